/*
 * Follows connectivity broadcasts and keeps the shared BaseActivity.apnConnected flag current,
 * showing a toast only when the state changes to connected.
 */
package com.zenvotec.passenger.common.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.Toast;

import com.zenvotec.passenger.common.activity.BaseActivity;

public class NetWorkStatusReceiver extends BroadcastReceiver{

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
			boolean isConnected = false;
			// Any positive APN type counts as connected.
			if (NetworkUtil.getAPNType(context) > 0) {
				isConnected = true;
			}
			// Acting only on a change keeps repeated broadcasts from repeating the toast.
			if (isConnected != BaseActivity.apnConnected) {
				BaseActivity.apnConnected = isConnected;
				if (BaseActivity.apnConnected) {
					Toast.makeText(context, "网络已连接", Toast.LENGTH_LONG).show();
				}
			}
		}
	}
}
