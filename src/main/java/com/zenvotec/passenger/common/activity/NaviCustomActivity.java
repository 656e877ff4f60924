/*
 * Runs full-screen GPS turn-by-turn navigation with the AMap navigation view and the shared
 * AMapNavi instance. onCreate sets up the view, applies the view options and starts GPS
 * navigation. Each onResume re-applies the options, attaches the navigation listener, registers
 * the AMapNavi with YXApplication, starts GPS, restarts navigation after the first resume and
 * registers a broadcast receiver; onPause undoes each of these and stops navigation. The static
 * isActive flag tells other code whether the screen is in the foreground. The screen closes on the
 * view's cancel, on the back key, or on a broadcast whose ToWhere is "PayActivity".
 */
package com.zenvotec.passenger.common.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;

import com.amap.api.navi.AMapNavi;
import com.amap.api.navi.AMapNaviListener;
import com.amap.api.navi.AMapNaviView;
import com.amap.api.navi.AMapNaviViewListener;
import com.amap.api.navi.AMapNaviViewOptions;
import com.amap.api.navi.model.AMapLaneInfo;
import com.amap.api.navi.model.AMapNaviCameraInfo;
import com.amap.api.navi.model.AMapNaviCross;
import com.amap.api.navi.model.AMapNaviInfo;
import com.amap.api.navi.model.AMapNaviLocation;
import com.amap.api.navi.model.AMapNaviTrafficFacilityInfo;
import com.amap.api.navi.model.AMapServiceAreaInfo;
import com.amap.api.navi.model.AimLessModeCongestionInfo;
import com.amap.api.navi.model.AimLessModeStat;
import com.amap.api.navi.model.NaviInfo;
import com.amap.api.navi.model.NaviLatLng;
import com.autonavi.tbt.TrafficFacilityInfo;
import com.zenvotec.passenger.common.application.YXApplication;
import com.zenvotec.passenger.gansu.R;

import java.util.ArrayList;
import java.util.List;

public class NaviCustomActivity extends Activity implements AMapNaviViewListener {
	/**
	 * Static, so it can be read without a reference to the activity; it is true from onResume
	 * until onPause.
	 */
	public static boolean isActive = false;

	private AMapNaviView naviView;
	private AMapNavi aMapNavi;
	private AMapNaviListener naviListener;
	private IntentReceiver intentReceiver;

	/**
	 * These flags are read only by applyViewOptions and nothing here changes them, so every resume
	 * applies the same settings.
	 */
	private boolean nightMode = false;
	private boolean reCalculateForYaw = true;
	private boolean reCalculateForTrafficJam = true;
	private boolean trafficInfoUpdate = true;
	private boolean cameraInfoUpdate = true;
	private boolean screenAlwaysBright = true;
	/**
	 * False until the first onResume. It tells that first resume, where onCreate has already
	 * started navigation, apart from later ones.
	 */
	private boolean hasStarted = false;

	private List<NaviLatLng> startPoints = new ArrayList<NaviLatLng>();
	private List<NaviLatLng> endPoints = new ArrayList<NaviLatLng>();

	/**
	 * Registered in onResume for the action "android.intent.action.message" and unregistered in
	 * onPause, so it only hears broadcasts while the screen is in the foreground.
	 */
	public class IntentReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String toWhere = intent.getStringExtra("ToWhere");
			// A broadcast without ToWhere, or with any other value, is ignored.
			if ("PayActivity".equals(toWhere)) {
				NaviCustomActivity.this.finish();
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The title feature has to be requested before any content view is set.
		super.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_navicustom);
		aMapNavi = AMapNavi.getInstance(this);

		initNaviView(savedInstanceState);
		// Navigation starts here, before onResume has attached the navigation listener.
		aMapNavi.startNavi(AMapNavi.GPSNaviMode);
	}

	private void initNaviView(Bundle savedInstanceState) {
		naviView = (AMapNaviView) findViewById(R.id.customnavimap);
		// The navigation view needs the activity lifecycle passed on to it. onSaveInstanceState,
		// onResume, onPause and onDestroy below each forward to it as well.
		naviView.onCreate(savedInstanceState);
		naviView.setAMapNaviViewListener(this);
		applyViewOptions();
	}

	private void applyViewOptions() {
		if (naviView != null) {
			AMapNaviViewOptions viewOptions = new AMapNaviViewOptions();
			viewOptions.setSettingMenuEnabled(true);
			viewOptions.setNaviNight(nightMode);
			viewOptions.setReCalculateRouteForYaw(reCalculateForYaw);
			viewOptions.setReCalculateRouteForTrafficJam(reCalculateForTrafficJam);
			viewOptions.setTrafficInfoUpdateEnabled(trafficInfoUpdate);
			viewOptions.setCameraInfoUpdateEnabled(cameraInfoUpdate);
			viewOptions.setScreenAlwaysBright(screenAlwaysBright);
			naviView.setViewOptions(viewOptions);
			naviView.setNaviMode(0);
		}
	}

	/**
	 * 懒加载导航监听器，路径计算成功后开始GPS导航
	 */
	private AMapNaviListener getNaviListener() {
		// Created once and then reused, so onPause removes the same instance that onResume set; a
		// new object each call would not match the registered listener.
		if (naviListener == null) {
			naviListener = new AMapNaviListener() {

				@Override
				public void onTrafficStatusUpdate() {

				}

				@Override
				public void onStartNavi(int type) {

				}

				@Override
				public void onReCalculateRouteForYaw() {

				}

				@Override
				public void onReCalculateRouteForTrafficJam() {

				}

				@Override
				public void onLocationChange(AMapNaviLocation arg0) {

				}

				@Override
				public void onInitNaviSuccess() {

				}

				@Override
				public void onInitNaviFailure() {

				}

				@Override
				public void onGetNavigationText(int arg0, String arg1) {

				}

				@Override
				public void onEndEmulatorNavi() {

				}

				@Override
				public void onCalculateRouteSuccess() {
					// Once a route is calculated, GPS navigation starts again. The other callbacks
					// here are empty.
					AMapNavi.getInstance(NaviCustomActivity.this).startNavi(AMapNavi.GPSNaviMode);
				}

				@Override
				public void onCalculateRouteFailure(int arg0) {

				}

				@Override
				public void onArrivedWayPoint(int index) {

				}

				@Override
				public void onArriveDestination() {

				}

				@Override
				public void onGpsOpenStatus(boolean status) {

				}

				@Override
				@Deprecated
				public void OnUpdateTrafficFacility(TrafficFacilityInfo arg0) {

				}

				@Override
				public void OnUpdateTrafficFacility(AMapNaviTrafficFacilityInfo arg0) {

				}

				@Override
				public void hideCross() {

				}

				@Override
				public void hideLaneInfo() {

				}

				@Override
				public void onCalculateMultipleRoutesSuccess(int[] arg0) {

				}

				@Override
				public void onNaviInfoUpdate(NaviInfo arg0) {

				}

				@Override
				@Deprecated
				public void onNaviInfoUpdated(AMapNaviInfo arg0) {

				}

				@Override
				public void showCross(AMapNaviCross arg0) {

				}

				@Override
				public void showLaneInfo(AMapLaneInfo[] laneInfos, byte[] selectedLane, byte[] backgroundLane) {

				}

				@Override
				public void OnUpdateTrafficFacility(AMapNaviTrafficFacilityInfo[] arg0) {

				}

				@Override
				public void notifyParallelRoad(int i) {

				}

				@Override
				public void onPlayRing(int arg0) {

				}

				@Override
				public void onServiceAreaUpdate(AMapServiceAreaInfo[] amapServiceAreaInfos) {

				}

				@Override
				public void updateAimlessModeCongestionInfo(AimLessModeCongestionInfo aimLessModeCongestionInfo) {

				}

				@Override
				public void updateAimlessModeStatistics(AimLessModeStat aimLessModeStat) {

				}

				@Override
				public void updateCameraInfo(AMapNaviCameraInfo[] aMapNaviCameraInfos) {

				}
			};
		}
		return naviListener;
	}

	@Override
	public void onNaviSetting() {

	}

	@Override
	public void onNaviCancel() {
		// Closes the screen; onPause then detaches the listener and stops navigation.
		finish();
	}

	@Override
	public void onNaviMapMode(int arg0) {

	}

	@Override
	public void onNaviTurnClick() {

	}

	@Override
	public void onNextRoadClick() {

	}

	@Override
	public void onScanViewButtonClick() {

	}

	@Override
	public boolean onNaviBackClick() {
		return false;
	}

	@Override
	public void onLockMap(boolean arg0) {

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the view's state into the Bundle that initNaviView later passes back to
		// naviView.onCreate.
		naviView.onSaveInstanceState(outState);
	}

	@Override
	public void onResume() {
		super.onResume();
		applyViewOptions();
		// The listener, the application registration and the broadcast receiver are all attached
		// on every resume and removed again in onPause.
		aMapNavi.setAMapNaviListener(getNaviListener());
        YXApplication.getInstance().addNaviListener(aMapNavi);
		naviView.onResume();
		aMapNavi.startGPS();
		// onCreate starts navigation; after a pause has stopped it, each resume starts it again.
		if (hasStarted) {
			aMapNavi.startNavi(AMapNavi.GPSNaviMode);
		}
		hasStarted = true;
		isActive = true;

		// A new receiver is made on each resume. The previous one was unregistered in onPause, so
		// only one is registered at a time.
		intentReceiver = new IntentReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("android.intent.action.message");
		registerReceiver(intentReceiver, filter);
	}

	@Override
	public void onPause() {
		// The view is paused before super.onPause, the reverse of onResume, where it resumes after
		// super.
		naviView.onPause();
		super.onPause();
		aMapNavi.removeAMapNaviListener(getNaviListener());
        YXApplication.getInstance().removeNaviListener(aMapNavi);
		// Navigation stops on every pause; onResume starts it again.
		aMapNavi.stopNavi();
		isActive = false;
		
		// Pairs with the registerReceiver call in onResume.
		unregisterReceiver(intentReceiver);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		naviView.onDestroy();
		// Navigation is also stopped here, in addition to the stop in onPause.
		aMapNavi.stopNavi();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back closes the screen, and the key event is still passed to super.
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Later getIntent calls return this newest intent.
		setIntent(intent);
	}

	@Override
	public void onNaviViewLoaded() {

	}

}
