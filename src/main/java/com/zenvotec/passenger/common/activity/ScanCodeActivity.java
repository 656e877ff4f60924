/*
 * Shows the scan-to-pay screen: onCreate loads the activity_scan_code layout through setUpContent
 * and sets the title to 扫码支付.
 */
package com.zenvotec.passenger.common.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.zenvotec.passenger.gansu.R;

public class ScanCodeActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.setUpContent(savedInstanceState, R.layout.activity_scan_code);
		TextView tvTitle = (TextView) findViewById(R.id.tv_title);
		tvTitle.setText("扫码支付");
	}
	
}
