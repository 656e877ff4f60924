package com.zenvotec.passenger.common.activity;

import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.zenvotec.passenger.gansu.R;

/**
 * Shows the page whose URL arrives in the "KEY_OPEN_WEBVIEW_FILE_URL" intent extra.
 */
public class PrivacyActivity extends BaseActivity {
	
	private WebView webView;
	private String pageUrl;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.setUpContent(savedInstanceState, R.layout.activity_privacy);
		webView = (WebView) findViewById(R.id.mWebView);
		// DOM storage and web database are off (the app cache is gone since API 33), so the page keeps no local storage.
		webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
		webView.getSettings().setDomStorageEnabled(false);
		webView.getSettings().setDatabaseEnabled(false);
		pageUrl = getIntent().getStringExtra("KEY_OPEN_WEBVIEW_FILE_URL");
		loadPageUrl();
	}
	
	private void loadPageUrl() {
		webView.loadUrl(pageUrl);
	}
}
