/*
 * A settings screen for opening saved addresses, toggling sound, showing the app version, logging
 * out and switching the service server by city. To switch servers, the city picker stores the
 * chosen name and a worker thread posts it to the server lookup endpoint. The reply reaches the
 * main-thread handler, which either offers a popup of several servers or applies the single one.
 * Applying a server writes its URL to the "setting" prefs, resets UID to -1 and points
 * HttpRequester at it. requestUserOfService then looks up the logged-in phone on the new server
 * and stores the returned id.
 */
package com.zenvotec.passenger.common.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.kyleduo.switchbutton.SwitchButton;
import com.zenvotec.citylist.CityList;
import com.zenvotec.citylist.view.ItemClickListener;
import com.zenvotec.passenger.common.util.HttpRequester;
import com.zenvotec.passenger.common.util.SettingUtils;
import com.zenvotec.passenger.gansu.R;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener{

	/**
	 * Written into both sync timestamps on logout.
	 */
	private String defaultTimestamp = "0000-00-00 00:00:00";
	private RelativeLayout settingLayout;
	private RelativeLayout commonAddressLayout;
	private RelativeLayout serverAddressLayout;
	private RelativeLayout soundLayout;
	private RelativeLayout versionLayout;
	private SwitchButton soundSwitch;
	private SharedPreferences sharedPrefs;
	private SharedPreferences.Editor prefsEditor;
	private Button exitLoginButton;
	private Button backButton;
	private TextView cityText;
	private TextView versionText;
	private String serverCityName;
	private long uid;
	private SharedPreferences settingPrefs;
	private PopupWindow popupWindow;
	private final int stateIdle = 0;
	private final int stateLoading = 1;
	private final int stateError = 2;
	private final int stateDone = 3;
	/**
	 * Handler codes: 1002 carries the server lookup reply, 1003 the user lookup reply and 1004
	 * closes the server popup.
	 */
	private final int MSG_DISMISS_POPUP = 1004;
	/**
	 * Created with the no-argument constructor while the activity is built, so it runs on the main
	 * thread; worker threads post replies here so prefs and views are touched only there.
	 */
	private Handler handler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			if (msg.what == 1002) {
				onServerUrlResult(msg);
			} else if (msg.what == 1003) {
				onUidResult(msg);
			} else if (msg.what == MSG_DISMISS_POPUP) {
				if (popupWindow.isShowing()) {
					popupWindow.dismiss();
				}
			}
		};
	};
	private static final String TAG = SettingActivity.class.getSimpleName();
	private boolean loading = false;
	private boolean updating = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.setUpContent(savedInstanceState, R.layout.setting);
	}

	/**
	 * Uses cityText, which initViews assigns, so it relies on initViews having run first.
	 */
	@Override protected void initData() {
		super.initData();

        // "sp" holds login and sync flags reset on logout, while "setting" holds the server URL,
        // server city, UID and phone number.
        sharedPrefs = getSharedPreferences("sp", MODE_PRIVATE);
        prefsEditor = sharedPrefs.edit();
        settingPrefs = getSharedPreferences("setting", MODE_PRIVATE);
        // -1 means no user id is known for the current server; it is written again on every server
        // change and on logout.
        uid = settingPrefs.getLong("UID", -1);
        // Falls back to MainActivity.city until a server city has been stored.
        serverCityName = settingPrefs.getString("ServerCityName", MainActivity.city);
        cityText.setText(serverCityName);
	}

	@Override protected void initViews() {
		super.initViews();

		((TextView) findViewById(R.id.tv_title)).setText("设置");
		backButton = (Button) findViewById(R.id.btn_main_back);
		backButton.setVisibility(View.VISIBLE);
		backButton.setOnClickListener(this);

		settingLayout = (RelativeLayout) findViewById(R.id.rl_setting);
		commonAddressLayout = (RelativeLayout) findViewById(R.id.rl_changyongdizhi);
		commonAddressLayout.setOnClickListener(this);
		serverAddressLayout = (RelativeLayout) findViewById(R.id.rl_fuwuqidizhi);
		serverAddressLayout.setOnClickListener(this);
		soundLayout = (RelativeLayout) findViewById(R.id.rl_yinxiaokaiguan);
		soundLayout.setOnClickListener(this);
		versionLayout = (RelativeLayout) findViewById(R.id.rl_banbengengxin);
		versionLayout.setOnClickListener(this);


		soundSwitch = (SwitchButton) findViewById(R.id.btn_wutumoshi);
		// The listener is attached after the initial setChecked, so restoring the stored value
		// does not save it again.
		soundSwitch.setChecked(SettingUtils.isSound(this));
		soundSwitch.setOnCheckedChangeListener(this);
		
		cityText = (TextView) findViewById(R.id.tv_city);
		versionText = (TextView) findViewById(R.id.textView7);
		PackageInfo pinfo;
		try {
			// If the package cannot be found, the version label keeps its layout text.
			pinfo = this.getPackageManager().getPackageInfo(getPackageName(), 0);
			versionText.setText(pinfo.versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}


		exitLoginButton = (Button) findViewById(R.id.btn_exit_login2);
		exitLoginButton.setOnClickListener(this);
	}

	/**
	 * Handles message 1002. A null reply or the not-found text returns without touching prefs or
	 * the label, which already shows the picked city. An rc other than 0 is ignored.
	 */
	private void onServerUrlResult(Message msg) {
		String strResult = (String) msg.obj;
		if (strResult == null || strResult.equals("找不到服务器")) {
			return;
		}
		try {
			JSONObject jsonObject = new JSONObject(strResult);
			if (jsonObject.getInt("rc") == 0) {
				JSONArray jsonarray = jsonObject.getJSONArray("list");
				// With more than one server the user picks one in a popup. Otherwise entry 0 is
				// taken; an empty list throws JSONException there.
				if (jsonarray.length() > 1) {
					ArrayList<HashMap<String, String>> cityList = new ArrayList<HashMap<String, String>>();
					for (int i = 0; i<jsonarray.length(); i++) {
						HashMap<String, String> hashMap = new HashMap<String, String>();
						JSONObject object = jsonarray.getJSONObject(i);
						hashMap.put("name", object.getString("name"));
						hashMap.put("title", object.getString("title"));
						hashMap.put("url", object.getString("url"));
						cityList.add(hashMap);
					}
					// Once the user has left the screen its window is gone, so no popup is shown.
					if (cityList.size() > 1 && !isFinishing()) {
						showServerPopup(settingLayout, cityList);
					}
				}else {
					JSONObject object = jsonarray.getJSONObject(0);
					String cityName = object.getString("name");
					String url = object.getString("url");

					HttpRequester.setUrl(false, url);

					SharedPreferences.Editor editor = settingPrefs.edit();
					editor.putString("CurrentServerURL", url);
					// Stores the city the user picked, held in serverCityName, rather than the
					// name in the reply.
					editor.putString("ServerCityName", serverCityName);
					// The old id belongs to the previous server; onUidResult fills in the new one.
					editor.putLong("UID", -1);
					editor.commit();

					requestUserOfService();
				}


			}
		} catch (JSONException e) {
			e.printStackTrace();
			// The server did not switch, so the label goes back to the stored city.
			serverCityName = settingPrefs.getString("ServerCityName", MainActivity.city);
			cityText.setText(serverCityName);
			showToast("切换失败");
		}
	}

	/**
	 * Handles message 1003. optLong yields 0 when "id" is absent, so a reply of {"rc":0} leaves
	 * UID at -1 and asks the user to log in again. A reply of {"rc":0,"id":57} stores 57 as the
	 * UID.
	 */
	private void onUidResult(Message msg) {
		String strResult = (String) msg.obj;
		if (strResult == null || strResult.equals("找不到服务器")) {
			return;
		}
		JSONObject jsonObject;
		try {
			jsonObject = new JSONObject(strResult);
			if (jsonObject.getInt("rc") == 0) {
				long id = jsonObject.optLong("id");
				if (id != 0) {
					SharedPreferences.Editor editor = settingPrefs.edit();  
					editor.putLong("UID", id);
					editor.commit();
					showToast("切换成功");
				}else {
					showToast("切换成功,请重新登录");
				}

			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Lists each server's "title" in a focusable popup centred on the given view. Tapping a row
	 * applies that row's URL the same way the single-server branch does, then dismisses the popup
	 * and looks up the user.
	 */
	private void showServerPopup(View view, final ArrayList<HashMap<String, String>> cityList) {  
		LayoutInflater layoutInflater = (LayoutInflater) getSystemService("layout_inflater");
		View contentView = layoutInflater.inflate(R.layout.pop_city_listview, null);
		popupWindow = new PopupWindow(contentView,
				LinearLayout.LayoutParams.WRAP_CONTENT, 
				LinearLayout.LayoutParams.WRAP_CONTENT, true);
		ListView cityListView = (ListView) contentView.findViewById(R.id.lv);
		SimpleAdapter cityAdapter = new SimpleAdapter(this, cityList, 
				R.layout.pop_city_listview_item, new String[]{"title"},
				new int[]{R.id.tv_citytitle});
		cityListView.setAdapter(cityAdapter);

		cityListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View itemView, int pos,
					long id) {
				// Highlights the tapped row before the popup closes.
				itemView.setBackgroundResource(R.color.province_line_border);
				String url = cityList.get(pos).get("url");
				String name = cityList.get(pos).get("name");

				SharedPreferences.Editor editor = settingPrefs.edit();
				editor.putString("CurrentServerURL", url);
				editor.putString("ServerCityName", serverCityName);
				editor.putLong("UID", -1);
				editor.commit();
				HttpRequester.setUrl(false, url);
                
				if (popupWindow.isShowing()) {
					popupWindow.dismiss();
				}
				// A second dismissal through the handler one second later, which acts only if the
				// popup is still showing.
				handler.sendEmptyMessageDelayed(MSG_DISMISS_POPUP, 1000);
				requestUserOfService();
			}
		});
		  
		popupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.rounded_corners_pop));
		popupWindow.setOutsideTouchable(false);
		popupWindow.setFocusable(true);
		popupWindow.update();  
		popupWindow.showAtLocation(view, Gravity.CENTER_VERTICAL, 0, 0);  
	}

	/**
	 * Runs on a worker thread and posts the stored phone number as "tel" to getUserOfService, then
	 * hands the reply, possibly null, to the handler as 1003. With no stored phone, org.json drops
	 * the "tel" key instead of sending null.
	 */
	private void requestUserOfService() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				JSONObject jsonObject = new JSONObject();
				try {
					String phone = settingPrefs.getString("PhoneNumber", null);
					jsonObject.put("tel", phone);
					String strResult = HttpRequester.doPost(jsonObject, HttpRequester.getUserOfService);
					handler.obtainMessage(1003,
							strResult).sendToTarget();
				} catch (JSONException e) {
					e.printStackTrace();
				}                  
			}
		}).start();
    }


	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
			case R.id.rl_changyongdizhi:
				// 常用地址
				intent = new Intent(this, DizhiActivity.class);
				startActivity(intent);
				break;

			case R.id.rl_fuwuqidizhi:
				// The picker starts from the current server city; onItemChosen fires once the user
				// picks a city.
				final CityList cityList = new CityList(SettingActivity.this,
						serverCityName);
				cityList.setPickListener(new ItemClickListener() {

					@Override
					public void onItemChosen(AdapterView<?> adapterView, View itemView,
							int position, long rowId, String city) {
						serverCityName = city;
						// The label changes before the server answers; the JSONException path in
						// onServerUrlResult puts it back.
						cityText.setText(serverCityName);
						new Thread(new Runnable() {

							@Override
							public void run() {
								JSONObject jsonObject = new JSONObject();
								try {
									jsonObject.put("name", serverCityName);
									String strResult = HttpRequester.doPost(jsonObject,
											HttpRequester.baseGetCurrentServerURL);
									handler.obtainMessage(1002,
											strResult).sendToTarget();
								} catch (JSONException e) {
									e.printStackTrace();
								}                  
							}
						}).start();
					}
				});
				break;
			case R.id.btn_exit_login2:
				// 退出登录
				prefsEditor.putBoolean("isfirst", true);
				prefsEditor.putBoolean("isfirst_historyOrder", true);
				prefsEditor.putString("timestamp", defaultTimestamp);
				prefsEditor.putString("timestamp_historyOrder", defaultTimestamp);
				prefsEditor.putBoolean("isEnter", false);
				prefsEditor.commit();
				// Stops a second tap from repeating the logout before finish takes effect.
				exitLoginButton.setClickable(false);

				SharedPreferences.Editor editor = settingPrefs.edit();
				// Clears the phone number and user id so the next lookup has no user.
				editor.putString("PhoneNumber", null);
				editor.putLong("UID", -1);
				editor.commit();
				JPushInterface.setAlias(this, 0, new String());

				finish();
				break;
			case R.id.btn_main_back:
				finish();
				break;
			default:
				break;
		}
	}
	
	
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		switch (buttonView.getId()) {
		case R.id.btn_wutumoshi:
	        SettingUtils.saveSound(this, soundSwitch.isChecked());
            break;
		default:
			break;
		}
	}

}
