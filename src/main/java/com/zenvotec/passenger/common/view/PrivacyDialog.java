/*
 * Shows a consent dialog whose text links three key phrases to policy pages opened in
 * PrivacyActivity, and records the user's choice. The constructor sets the layout and opens the
 * "setting" preferences. showPolicy must then be called to find the views, show the dialog, style
 * the text, size the window and attach the button listeners. Agree and exit write IS_AGREE_POLICY
 * and report the result through PolicyCallback; back only closes the dialog.
 */
package com.zenvotec.passenger.common.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenvotec.passenger.common.activity.PrivacyActivity;
import com.zenvotec.passenger.common.util.ProductDefine;
import com.zenvotec.passenger.gansu.R;

public class PrivacyDialog extends Dialog implements View.OnClickListener {

	private Context mContext;
	private Button exitButton;
	private Button agreeButton;
	private Button backButton;
	private TextView policyTextView;
	private SharedPreferences mPreferences;
	private SharedPreferences.Editor mEditor;
	private PolicyCallback mCallback;
	private RelativeLayout consentLayout;

	public PrivacyDialog(Context context, PolicyCallback callback) {
		super(context, R.style.PrivacyThemeDialog);
		this.mContext = context;
		mPreferences = context.getSharedPreferences("setting", Context.MODE_PRIVATE);
		mEditor = mPreferences.edit();
		mCallback = callback;
		setContentView(R.layout.dialog_privacy);
		// With both flags off, the back key and outside touches leave the dialog open.
		setCancelable(false);
		setCanceledOnTouchOutside(false);
	}

	public void showPolicy(boolean isAgree) {
		policyTextView = findViewById(R.id.tv_privacy_tips);
		exitButton = findViewById(R.id.btn_exit);
		agreeButton = findViewById(R.id.btn_agree);
		backButton = findViewById(R.id.btn_back);
		// With isAgree false, the rl_consent layout is hidden and the back button is shown.
		if (!isAgree) {
			consentLayout = findViewById(R.id.rl_consent);
			consentLayout.setVisibility(View.GONE);
			backButton.setVisibility(View.VISIBLE);
		}
		show();

		String htmlString = mContext.getResources().getString(R.string.privacy_tips_haode);
		// ProductDefine.productFlavorType decides which tips string is shown.
		if (ProductDefine.productFlavorType == ProductDefine.PRODUCT_BEN_BEN) {
			htmlString = mContext.getResources().getString(R.string.privacy_tips_benben);
		}

		String key1 = mContext.getResources().getString(R.string.privacy_tips_key1);
		String key2 = mContext.getResources().getString(R.string.privacy_tips_key2);
		String key3 = mContext.getResources().getString(R.string.privacy_tips_key3);
		// Each key must occur in the chosen text, since indexOf returns -1 when it does not and
		// setSpan rejects a negative start. Only the first occurrence of each key is styled.
		int startIndex1 = htmlString.indexOf(key1);
		int startIndex2 = htmlString.indexOf(key2);
		int startIndex3 = htmlString.indexOf(key3);

		// 设置颜色
		SpannableString spannableString = new SpannableString(htmlString);
		spannableString.setSpan(new ForegroundColorSpan(mContext.getResources().getColor(R.color.blue)), startIndex1, startIndex1 + key1.length(),
				Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
		spannableString.setSpan(new ForegroundColorSpan(mContext.getResources().getColor(R.color.blue)), startIndex2, startIndex2 + key2.length(),
				Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
		spannableString.setSpan(new ForegroundColorSpan(mContext.getResources().getColor(R.color.blue)), startIndex3, startIndex3 + key3.length(),
				Spanned.SPAN_EXCLUSIVE_INCLUSIVE);

		// 设置大小
		spannableString.setSpan(new AbsoluteSizeSpan(16, true), startIndex1, startIndex1 + key1.length(),
				Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
		spannableString.setSpan(new AbsoluteSizeSpan(16, true), startIndex2, startIndex2 + key2.length(),
				Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
		spannableString.setSpan(new AbsoluteSizeSpan(16, true), startIndex3, startIndex3 + key3.length(),
				Spanned.SPAN_EXCLUSIVE_INCLUSIVE);

		spannableString.setSpan(new ClickableSpan() {
			@Override
			public void onClick(View widget) {
				openPolicyPage("http://policy.example:8060/privacy.html");
			}

			@Override
			public void updateDrawState(TextPaint ds) {
				ds.setUnderlineText(false);
			}
		}, startIndex1, startIndex1 + key1.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
		spannableString.setSpan(new ClickableSpan() {
			@Override
			public void onClick(View widget) {
				openPolicyPage("http://policy.example:8060/registration.html");
			}

			@Override
			public void updateDrawState(TextPaint ds) {
				ds.setUnderlineText(false);
			}
		}, startIndex2, startIndex2 + key2.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
		spannableString.setSpan(new ClickableSpan() {
			@Override
			public void onClick(View widget) {
				openPolicyPage("http://policy.example:8060/interlinkage.html");
			}

			@Override
			public void updateDrawState(TextPaint ds) {
				ds.setUnderlineText(false);
			}
		}, startIndex3, startIndex3 + key3.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);

		// LinkMovementMethod routes taps to the ClickableSpans; the transparent highlight hides
		// the tap background.
		policyTextView.setHighlightColor(Color.TRANSPARENT);
		policyTextView.setMovementMethod(LinkMovementMethod.getInstance());
		policyTextView.setText(spannableString);

		// The context must be an Activity for this cast. The dialog is 80 % of the screen width,
		// e.g. 864 px on a 1080 px display.
		Display d = ((Activity) mContext).getWindowManager().getDefaultDisplay(); //为获取屏幕宽、高
		android.view.WindowManager.LayoutParams p = getWindow().getAttributes();  //获取对话框当前的参数值
		p.width = (int) (d.getWidth() * 0.8);    //宽度设置为屏幕的0.8
		p.gravity = Gravity.CENTER;
		getWindow().setAttributes(p);     //设置生效

		exitButton.setOnClickListener(this);
		agreeButton.setOnClickListener(this);
		backButton.setOnClickListener(this);
	}

	private void openPolicyPage(String url) {
		Intent intent = new Intent(mContext, PrivacyActivity.class);
		intent.putExtra("KEY_OPEN_WEBVIEW_FILE_URL", url);
		// NEW_TASK lets startActivity work when the context is not an Activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(intent);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_back:
				// Closes without writing a preference or calling back.
				dismiss();
				break;
			case R.id.btn_exit:
				dismiss();
				// commit() writes synchronously, so the stored choice is in place before the
				// callback runs.
				mEditor.putBoolean("IS_AGREE_POLICY", false).commit();
				if (mCallback != null) {
					mCallback.onPolicyResult(false);
				}

				break;
			case R.id.btn_agree:
				dismiss();
				mEditor.putBoolean("IS_AGREE_POLICY", true).commit();
				if (mCallback != null) {
					mCallback.onPolicyResult(true);
				}
				break;
			default:
				break;
		}
	}

	public interface PolicyCallback {
		void onPolicyResult(boolean isAgree);
	}

}
