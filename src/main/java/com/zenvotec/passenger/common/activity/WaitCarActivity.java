/*
 * Runs the passenger's waiting-for-driver screen. Driver details come either from the launching
 * intent's extras or from a JPush payload; they fill the header and the qualification panel, and
 * the pickup point is marked on an AMap map. A Timer asks the server for the vehicle position
 * every 3 seconds off the main thread, and replies come back through the handler. Each reply moves
 * the car marker and asks the AMap navigation engine for a route from pickup to driver, whose
 * length and time appear in the marker's info window. Confirming boarding sets orderStarted, stops
 * polling and routes from pickup to destination instead. Worker threads never touch views; they
 * pass server replies to the handler by message code.
 */
package com.zenvotec.passenger.common.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.navi.AMapNavi;
import com.amap.api.navi.AMapNaviListener;
import com.amap.api.navi.model.AMapLaneInfo;
import com.amap.api.navi.model.AMapNaviCameraInfo;
import com.amap.api.navi.model.AMapNaviCross;
import com.amap.api.navi.model.AMapNaviInfo;
import com.amap.api.navi.model.AMapNaviLocation;
import com.amap.api.navi.model.AMapNaviPath;
import com.amap.api.navi.model.AMapNaviTrafficFacilityInfo;
import com.amap.api.navi.model.AMapServiceAreaInfo;
import com.amap.api.navi.model.AimLessModeCongestionInfo;
import com.amap.api.navi.model.AimLessModeStat;
import com.amap.api.navi.model.NaviInfo;
import com.amap.api.navi.model.NaviLatLng;
import com.amap.api.navi.view.RouteOverLay;
import com.autonavi.tbt.TrafficFacilityInfo;
import com.zenvotec.passenger.common.application.YXApplication;
import com.zenvotec.passenger.common.database.OrderDao;
import com.zenvotec.passenger.common.util.Constants;
import com.zenvotec.passenger.common.util.HttpRequester;
import com.zenvotec.passenger.common.util.ImageUtil;
import com.zenvotec.passenger.common.util.PointDouble;
import com.zenvotec.passenger.common.util.Tools;
import com.zenvotec.passenger.common.view.IntCallback;
import com.zenvotec.passenger.common.view.PopupMenu;
import com.zenvotec.passenger.gansu.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements InfoWindowAdapter so getInfoWindow renders the car marker's distance and time popup,
 * and IntCallback so the popup menu reports the chosen row to onResult.
 */
public class WaitCarActivity extends BaseActivity implements AMap.InfoWindowAdapter, IntCallback {

	private static final String TAG = WaitCarActivity.class.getSimpleName();
	/**
	 * Message codes the handler switches on; each message carries the server reply string of one
	 * HTTP post in obj, and 1002 and 1004 are handled as bare literals below.
	 */
	private static final int UPDATE_POSITION = 1001;
	private static final int GET_ORDER_STATE = 1003;
	private static final int COMPLAINE_SUCCESS = 1005;
	private static final int FINISH_WAITING_ACTIVITY = 1010;

	// 页面是否处于前台
	public static boolean resumed = false;

	// UI 相关变量
	private TextView tvTitle;
	private TextView cancelCallView;
	private ImageView imgDriverPhoto;
	private ImageView imgQualification;
	private ImageView imgPullMore;
	private LinearLayout llDropDown;
	private RelativeLayout rlGetInCar;
	private RelativeLayout rlDriverQualification;

	private MapView mapView;
	private AMap aMap;

	// 司机位置相关变量
	private MarkerOptions startMarkerOptions;
	private Marker startMarker;
	private MarkerOptions carMarkerOptions;
	private Marker carMarker;
	private Timer positionTimer;
	private TimerTask positionTask;
	/**
	 * Last polled driver position after s2c conversion, zero until the first successful poll;
	 * planRouteToDriver routes to this point.
	 */
	private double driverLat;
	private double driverLon;

	// 司机信息相关变量
	private int carType;
	private String driverName;
	private String driverHeadImg;
	private double driverStar;
	private String carStyle;
	private String driverNo;
	private String company;
	private String watchMobile;
	private String validDate;
	private String certificateUrl = "";

	private ProgressBar progressBar;

	private OrderDao orderDao;

	private String fromWhere;
	// 导航相关变量
	private List<NaviLatLng> naviFromPoints = new ArrayList<NaviLatLng>();
	private List<NaviLatLng> naviToPoints = new ArrayList<NaviLatLng>();
	private AMapNavi naviEngine;
	private AMapNaviListener naviListener;
    private RouteOverLay routeOverlay;
    
	private PopupMenu morePopupMenu;
	/**
	 * Switches the screen from waiting to riding: it changes which route onCalculateRouteSuccess
	 * draws, the back-key toast, whether onResume replans, and whether polled positions trigger
	 * route planning.
	 */
	private boolean orderStarted = false;
	private boolean qualificationExpanded = false;

	/**
	 * Created on the main thread, so handleMessage runs there and may update views even though the
	 * HTTP posts run on Timer or worker threads.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			String result = null;
			switch (msg.what) {

				case UPDATE_POSITION:
					result = (String) msg.obj;
					handlePositionResult(result);
					break;
				case 1002:
					result = (String) msg.obj;
					handleCancelResult(result);
					break;
				case GET_ORDER_STATE:
					result = (String) msg.obj;
					handleOrderStateResult(result);
					break;
				case 1004:
					result = (String) msg.obj;
					handleCallResult(result);
					break;
				case COMPLAINE_SUCCESS:
					result = (String) msg.obj;
					handleComplainResult(result);
					break;
				case FINISH_WAITING_ACTIVITY:
					finish();
					break;
				default:
					break;
			}
		};
	};

	// UI 控件变量
	private Button btnCallDriver;
	private Button btnConfirmGetIn;
	private Button btnNotGetIn;
	private Button btnNavi;
	private Button btnMore;

	private TextView tvLpn, tvCarType, tvDriverName, tvDriverStar, tvCarStyle, tvDriverNum;
	private TextView tvServerCompany, tvSupervisePhone, tvValidPeriod;
	/**
	 * Filled by loadIntentData; latitude and longitude hold the passenger's pickup point in map
	 * coordinates, while endLatitude and endLongitude are set only for the GetInCar source and
	 * otherwise stay 0, which confirmGetIn reads as no destination.
	 */
	String lpn;
	long orderId;
	double latitude;
	double longitude;
	double endLatitude;
	double endLongitude;
	private String emergencyHelpTelText = "";
	String driverTel;
	long vehicleId;
	long userId;
	/**
	 * Built once in startPositionPolling and reused unchanged by every poll.
	 */
	JSONObject positionParams;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.setUpContent(savedInstanceState, R.layout.activity_wait_car);

		// mapView is assigned only in afterInit, so this call depends on setUpContent having
		// already run afterInit.
		mapView.onCreate(savedInstanceState);

	}
	
	@Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only the GetInCar source acts here: it switches to the boarding layout, turns the cancel
        // button into an emergency-help button, and takes the destination and help number from the
        // new push payload.
        fromWhere = intent.getStringExtra("FromWhere");
		if (fromWhere.equals("GetInCar")) {
			rlGetInCar.setVisibility(View.VISIBLE);
			cancelCallView.setText("紧急求助");
			cancelCallView.setTextColor(getResources().getColor(R.color.get_in_car_unselected));

			try {
				Bundle bundle = intent.getExtras();
				String jsonInfo = bundle.getString("cn.jpush.android.EXTRA");
				JSONObject json = new JSONObject(jsonInfo);
				String info = json.optString("msg");
				// The msg field holds JSON text with escaped quotes; stripping every backslash
				// turns it into parsable text for the second JSONObject.
				info = info.replace("\\", "");
				json = new JSONObject(info);
				// Coordinates arrive as integer microdegrees, e.g. 36061089 / 1000000.0 gives
				// 36.061089; a missing key gives optInt 0 and so 0.0.
				endLatitude = (double) (json.optInt("endLat")) / 1000000.0d;
				endLongitude = (double) (json.optInt("endLon")) / 1000000.0d;

				// Every coordinate received from the server goes through s2c before use, so
				// markers and routes share one coordinate system.
				PointDouble p = YXApplication.getModifyOffset().s2c(new PointDouble(endLatitude, endLongitude));
				endLatitude = p.getLat();
				endLongitude = p.getLon();

				this.emergencyHelpTelText = json.optString("emergencyHelpTel");

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
    }

	@Override
	protected void initViews() {
		super.initViews();
		tvTitle = (TextView) findViewById(R.id.tv_title);
		tvTitle.setText("等待司机");
		btnCallDriver = (Button) findViewById(R.id.btn_call_driver);
		btnCallDriver.setOnClickListener(this);
		btnMore = (Button) findViewById(R.id.btn_more);
		btnMore.setOnClickListener(this);
		cancelCallView = (TextView) findViewById(R.id.btn_cancel_call);
		cancelCallView.setVisibility(View.VISIBLE);
		cancelCallView.setOnClickListener(this);

		imgDriverPhoto = (ImageView) findViewById(R.id.img_driver_photo);
		imgQualification = (ImageView) findViewById(R.id.img_qualification);
		imgPullMore = (ImageView) findViewById(R.id.img_pull_more);
		tvLpn = (TextView) findViewById(R.id.tv_lpn);
		tvCarType = (TextView) findViewById(R.id.tv_carType);
		tvDriverName = (TextView) findViewById(R.id.tv_driverName);
		tvDriverStar = (TextView) findViewById(R.id.tv_driver_star);
		tvCarStyle = (TextView) findViewById(R.id.tv_car_style);
		tvDriverNum = (TextView) findViewById(R.id.tv_driver_num);
		tvServerCompany = (TextView) findViewById(R.id.tv_server_company);
		tvSupervisePhone = (TextView) findViewById(R.id.tv_supervise_phone);
		tvValidPeriod = (TextView) findViewById(R.id.tv_valid_period);
		rlGetInCar = (RelativeLayout) findViewById(R.id.rl_get_in_car);
		llDropDown = (LinearLayout) findViewById(R.id.ll_drop_down);
		llDropDown.setOnClickListener(this);
		rlDriverQualification = (RelativeLayout) findViewById(R.id.rl_driver_qualification);
		btnConfirmGetIn = (Button) findViewById(R.id.btn_confirm_get_in);
		btnConfirmGetIn.setOnClickListener(this);
		btnNotGetIn = (Button) findViewById(R.id.btn_not_get_in);
		btnNotGetIn.setOnClickListener(this);
		btnNavi = (Button) findViewById(R.id.btn_navi);
		btnNavi.setOnClickListener(this);

		// The label order fixes the indexes onResult receives: 0 for position sharing and 1 for
		// emergency help.
		morePopupMenu = new PopupMenu(this, 0,
				new String[] { "位置分享", "紧急求助" }, new int[] {
						R.drawable.complaints, R.drawable.bailout }, this);

		progressBar = (ProgressBar) findViewById(R.id.progressBar);
	}

	@Override
	protected void initData() {
		super.initData();
		// Order matters: loadIntentData fills the fields that showDriverInfo shows and that
		// startPositionPolling needs (vehicleId and the pickup point).
		loadIntentData();
		showDriverInfo();
		startPositionPolling();
		registerFinishReceiver();
	}

	/**
	 * 注册页面跳转的接收，跳转到上车、你在哪或支付页面时结束当前页面
	 */
	private void registerFinishReceiver() {
		registerIntentCallback(new CommonActivity.IntentCallback() {

				@Override
				public void onIntentReceived(Context context, Intent intent) {
					String toWhere = intent.getStringExtra("ToWhere");
					if (toWhere != null && (
							toWhere.equals("GetInCarActivity") || 
							toWhere.equals("WhereAreYouActivity")||
							toWhere.equals("PayActivity"))){
					// Finishes through a delayed handler message rather than calling finish here.
					handler.sendEmptyMessageDelayed(FINISH_WAITING_ACTIVITY, 500);
					}
				}
			});
	}

	private void startPositionPolling() {
		positionParams = new JSONObject();
		try {
			// Converts the pickup point with c2s and scales it to a microdegree string, e.g.
			// 36.061089 becomes "36061089"; the int cast truncates toward zero.
			PointDouble p = YXApplication.getModifyOffset().c2s(new PointDouble(latitude, longitude));
			positionParams.put("lon", "" + ((int) (p.getLon() * 1000000.0d)));
			positionParams.put("lat", "" + ((int) (p.getLat() * 1000000.0d)));
			positionParams.put("vid", vehicleId);

		} catch (JSONException e) {
			e.printStackTrace();
		}
		positionTimer = new Timer();
		positionTask = new TimerTask() {

			@Override
			public void run() {
				// Runs on the Timer thread and blocks there; a null or error-text result is still
				// posted, and handlePositionResult ignores it.
				String result = HttpRequester.doPost(positionParams, HttpRequester.getVehPositionURL);
				handler.obtainMessage(UPDATE_POSITION, result).sendToTarget();
			}
		};
		// The first poll runs at once, then every 3000 ms, until confirmGetIn or onDestroy cancels
		// the timer and task.
		positionTimer.scheduleAtFixedRate(positionTask, 0, 3000);
	}

	private void showDriverInfo() {

		// 标题信息，显示车型、车号、司机姓名，
		if (carType == Constants.CarType_ZhuanChe) {// 专车
			tvCarType.setText(R.string.cartype_zhuanche);
		} else if (carType == Constants.CarType_Taxi) {// 出租车
			tvCarType.setText(R.string.cartype_taxi);
		}

		tvDriverName.setText(driverName);
		tvDriverStar.setText(String.valueOf(driverStar));
		tvCarStyle.setText(carStyle);// 车品牌型号
		tvLpn.setText(lpn);// 车牌号码
		// 车资料：司机工号、所属公司、监督电话、从业资格证有效期
		tvDriverNum.setText("工号：" + driverNo);
		tvServerCompany.setText("服务单位：" + company);
		tvSupervisePhone.setText("监督电话：" + watchMobile);
		tvValidPeriod.setText("有效期：" + validDate);

		// Only the pickup marker is drawn here; the car marker appears after the first successful
		// poll.
		showStartMarker(latitude, longitude);
		ImageUtil.getInstance().loadBitmap(ImageUtil.TYPE_DRIVER, imgDriverPhoto, driverHeadImg, true);
		ImageUtil.getInstance().loadBitmap(ImageUtil.TYPE_CERTIFICATE, imgQualification, certificateUrl, false);
	}

	private void loadIntentData() {

		orderDao = new OrderDao(WaitCarActivity.this);
		fromWhere = this.getIntent().getStringExtra("FromWhere");
		// Three sources carry driver data as plain extras with integer microdegree coordinates;
		// the DriverInfo and GetInCar sources carry it inside a JPush JSON payload.
		if (fromWhere.equals("MainActivity")
				|| fromWhere.equals("HistoryOrderListActivity")
				|| fromWhere.equals("WaitAnswerPopWin")) { 
				// 从主界面或者历史订单进入，从intent获取司机数据
			lpn = this.getIntent().getStringExtra("lpn");
			orderId = this.getIntent().getLongExtra("orderId", -1);
			driverTel = this.getIntent().getStringExtra("tel");
			vehicleId = this.getIntent().getLongExtra("vid", -1);
			latitude = (double) this.getIntent().getIntExtra("lat", 0) / 1000000.0d;
			longitude = (double) this.getIntent().getIntExtra("lon", 0) / 1000000.0d;

			PointDouble p = YXApplication.getModifyOffset().s2c(new PointDouble(latitude, longitude));
			latitude = p.getLat();
			longitude = p.getLon();

			carType = this.getIntent().getIntExtra("carType", Constants.CarType_ZhuanChe);
			driverName = this.getIntent().getStringExtra("driverName");
			driverHeadImg = this.getIntent().getStringExtra("driverHeadImg");
			driverStar = this.getIntent().getDoubleExtra("driverStar", 0);
			carStyle = this.getIntent().getStringExtra("carStyle");
			driverNo = this.getIntent().getStringExtra("driverNo");
			company = this.getIntent().getStringExtra("company");
			watchMobile = this.getIntent().getStringExtra("watchMobile");
			validDate = this.getIntent().getStringExtra("validDate");
			certificateUrl = this.getIntent().getStringExtra("certificateUrl");
			emergencyHelpTelText = this.getIntent().getStringExtra("emergencyHelpTel");

			// Stores the driver assignment on the local order record; orderId is narrowed to int
			// for the DAO.
			orderDao.updateDriverInfo((int) orderId, lpn, vehicleId, driverTel, "司机信息下发", driverName);
			
		} else if (fromWhere.equals("DriverInfo")||fromWhere.equals("GetInCar")) { // 从推送消息进入，解析推送消息内容获得司机信息
			try {
				Bundle bundle = this.getIntent().getExtras();
				String jsonInfo = bundle.getString("cn.jpush.android.EXTRA");
				JSONObject json = new JSONObject(jsonInfo);
				String info = json.optString("msg");
				info = info.replace("\\", "");
				json = new JSONObject(info);

				vehicleId = json.optLong("vid");
				// The isNull guards leave a field at its earlier value when the payload lacks the
				// key or holds JSON null.
				if(!json.isNull("lpn")) lpn = json.optString("lpn");
				if(!json.isNull("tel")) this.driverTel = json.optString("tel");
				this.userId = json.optLong("uid");
				this.orderId = json.optLong("orderId");

				carType = json.optInt("carType");
				latitude = (double) json.optInt("lat") / 1000000.0d;
				longitude = (double) json.optInt("lon") / 1000000.0d;

				PointDouble p = YXApplication.getModifyOffset().s2c(new PointDouble(latitude, longitude));
				latitude = p.getLat();
				longitude = p.getLon();

				driverStar = json.optDouble("driverStar");
				if(!json.isNull("driverName")) driverName = json.optString("driverName");
				if(!json.isNull("driverHeadImg")) driverHeadImg = json.optString("driverHeadImg");
				if(!json.isNull("carStyle"))this.carStyle = json.optString("carStyle");
				if(!json.isNull("driverNo")) this.driverNo = json.optString("driverNo");
				if(!json.isNull("company")) this.company = json.optString("company");
				if(!json.isNull("watchMobile")) this.watchMobile = json.optString("watchMobile");
				if(!json.isNull("validDate")) validDate = json.optString("validDate");
				if(!json.isNull("certificateUrl")) this.certificateUrl = json.optString("certificateUrl");
				if(!json.isNull("emergencyHelpTel")) this.emergencyHelpTelText = json.optString("emergencyHelpTel");
				// A GetInCar payload also opens the screen in its boarding state and supplies the
				// destination, converted the same way as the pickup point.
				if (fromWhere.equals("GetInCar")) {
					tvTitle.setText("订单执行中");
					rlGetInCar.setVisibility(View.VISIBLE);
					cancelCallView.setText("紧急求助");
					cancelCallView.setTextColor(getResources().getColor(R.color.get_in_car_unselected));
					endLatitude = (double) (json.optInt("endLat")) / 1000000.0d;
					endLongitude = (double) (json.optInt("endLon")) / 1000000.0d;
					p = YXApplication.getModifyOffset().s2c(new PointDouble(endLatitude, endLongitude));
					endLatitude = p.getLat();
					endLongitude = p.getLon();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void afterInit() {
		super.afterInit();
		// The navigation engine is an app-wide instance; this screen's listener is attached to it
		// in onResume.
		naviEngine = AMapNavi.getInstance(this);
		mapView = (MapView) findViewById(R.id.map);
		if (aMap == null) {
			aMap = mapView.getMap();
		}
		// One overlay is created here and reused for the destination route in
		// onCalculateRouteSuccess.
		routeOverlay = new RouteOverLay(aMap, null, this);

		UiSettings uiSettings = aMap.getUiSettings();
		uiSettings.setZoomControlsEnabled(false);
		uiSettings.setCompassEnabled(true);
		uiSettings.setScaleControlsEnabled(true);
	}


	@Override
	public void onResult(int index) {
		switch (index) {
		case 0:
			// Passes latitude and longitude as doubles in map coordinates, unlike the integer
			// microdegree lat and lon extras that loadIntentData reads.
			Intent i = new Intent(this, SharePositionActivity.class);
			i.putExtra("orderId", orderId);
			i.putExtra("lpn", this.lpn);
			i.putExtra("lat", latitude);
			i.putExtra("lon", longitude);
			i.putExtra("vid", vehicleId);
			i.putExtra("carType", carType);
			i.putExtra("driverName", driverName);
			i.putExtra("driverHeadImg", driverHeadImg);
			i.putExtra("driverStar", driverStar);
			i.putExtra("carStyle", carStyle);
			startActivity(i);
			morePopupMenu.dismiss();
			break;
		case 1:
			// Uses whichever help number loadIntentData or onNewIntent stored last.
			dialPhoneNumber(emergencyHelpTelText);
			morePopupMenu.dismiss();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// After the map is destroyed, both timer and task are cancelled so no further polls post
		// to the handler.
		mapView.onDestroy();
		mapView = null;
		if (positionTimer != null)
			positionTimer.cancel();
		positionTimer = null;
		if (positionTask != null)
			positionTask.cancel();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mapView.onResume();
		resumed = true;
		// After boarding, each resume asks for the destination route again; the result arrives
		// asynchronously through the listener attached below.
		if (orderStarted)
			planRouteToDestination();
		aMap.setInfoWindowAdapter(this);
		// The engine is shared, so this screen's listener is attached again on every resume.
		AMapNavi.getInstance(this).setAMapNaviListener(getNaviListener());
	}

	@Override
	protected void onPause() {
		super.onPause();
		mapView.onPause();
		resumed = false;
	}

	/**
	 * 移动地图到（lat,lon）所在的地方
	 * 
	 * @param lat
	 * @param lon
	 */
	private void moveMapTo(double lat, double lon, int level) {
		// -1 works as a sentinel: a level of -1 skips the zoom, and lat and lon both -1 skip the
		// move.
		if (level != -1)
			aMap.moveCamera(CameraUpdateFactory.zoomTo(level));
		if (lat != -1 || lon != -1)
			aMap.moveCamera(CameraUpdateFactory.changeLatLng(new LatLng(lat, lon)));
	}

	/**
	 * 显示乘客所在位置marker
	 * 
	 * @param lat
	 * @param lon
	 */
	private void showStartMarker(double lat, double lon) {
		// Keeps a single pickup marker by removing a visible earlier one before adding the new
		// one.
		if (startMarker != null && startMarker.isVisible())
			startMarker.remove();
		startMarkerOptions = new MarkerOptions();
		startMarkerOptions.position(new LatLng(lat, lon));
		startMarkerOptions.draggable(false);
		startMarkerOptions.icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getResources(),
				R.drawable.icon_start_all)));
		startMarkerOptions.setFlat(false);
		startMarker = aMap.addMarker(startMarkerOptions);
	}

	/**
	 * 显示司机所在位置marker
	 * 
	 * @param lat
	 * @param lon
	 */
	private void showCarMarker(double lat, double lon) {
		carMarkerOptions = new MarkerOptions();
		carMarkerOptions.position(new LatLng(lat, lon));
		carMarkerOptions.draggable(false);
		carMarkerOptions.icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getResources(),
				R.drawable.icon_car)));
		carMarkerOptions.setFlat(false);
		carMarker = aMap.addMarker(carMarkerOptions);
	}

	private void updateCarPosition(double lat, double lon) {
		// Creates the car marker on the first call; later calls only move the existing marker.
		if (carMarker == null || carMarkerOptions == null) {
			showCarMarker(lat, lon);
		}
		carMarker.setPosition(new LatLng(lat, lon));
	}

	private void showCarInfoWindow(String distance, String time) {
		// The title carries the distance in metres and the snippet the minutes, both as strings;
		// getInfoWindow parses the title back into an int.
		if (carMarker != null && carMarker.isVisible()) {
			carMarker.setTitle(distance);
			carMarker.setSnippet(time);
			carMarker.showInfoWindow();
		}
	}

	private void confirmGetIn() {
		// Boarding turns the screen into the riding state, hides the boarding prompt and cancel
		// button, and stops the position polling.
		orderStarted = true;
		btnNavi.setVisibility(View.VISIBLE);
		rlGetInCar.setVisibility(View.GONE);
		tvTitle.setText("订单执行中");
		cancelCallView.setVisibility(View.GONE);
		btnMore.setVisibility(View.VISIBLE);
		if (positionTimer != null)
			positionTimer.cancel();
		if (positionTask != null)
			positionTask.cancel();

		// A zero destination coordinate means no GetInCar payload supplied one, so no route is
		// requested.
		if (endLatitude != 0 && endLongitude != 0) {
			planRouteToDestination();
		}

	}

	@Override
	public void onClick(final View v) {
		switch (v.getId()) {
		case R.id.btn_call_driver:
			dialPhoneNumber(String.valueOf(driverTel));
			break;

		case R.id.btn_cancel_call:
			// The same button has two roles: emergency call in the GetInCar state, cancel dialog
			// otherwise.
			if (fromWhere.equals("GetInCar")) {
				dialPhoneNumber(this.emergencyHelpTelText);
			} else {
				showCancelDialog();
			}
			break;
		case R.id.btn_more:
			morePopupMenu.showAt(v, 0, 0);
			break;
		case R.id.btn_navi:
			Intent intent = new Intent(WaitCarActivity.this, NaviCustomActivity.class);
			// NaviCustomActivity receives orderId as an int extra, while SharePositionActivity
			// receives it as a long.
			intent.putExtra("orderId", (int) orderId);
			startActivity(intent);
			break;
			case R.id.btn_not_get_in:
				// On confirmation a worker thread posts a cancel with reason 2, and the reply goes
				// to handleComplainResult, which opens the complaint screen on success.
				showDialogWithButtons("提示", "请再次确认是否上车?", "未上车", new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						new Thread(new Runnable() {
							@Override
							public void run() {
								JSONObject params = new JSONObject();
								try {
									params.put("orderId", orderId);
									params.put("reason", 2);// 未上车
									String result = HttpRequester.doPost(params, HttpRequester.cancelCallURL);
									handler.obtainMessage(COMPLAINE_SUCCESS, result).sendToTarget();
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						}).start();
						dismissDialog();
					}
				}, "取消", null);
				break;
		case R.id.btn_confirm_get_in:
			confirmGetIn();
			break;
		case R.id.ll_drop_down:
			if (qualificationExpanded) {
				qualificationExpanded = false;
				rlDriverQualification.setVisibility(View.GONE);
				imgPullMore.setImageResource(R.drawable.pull);
			} else {
				qualificationExpanded = true;
				rlDriverQualification.setVisibility(View.VISIBLE);
				imgPullMore.setImageResource(R.drawable.drop_down);
			}
			break;
		}
	}

	private void showCancelDialog() {
		// The cancel button does not cancel directly: it first fetches the order state, and
		// handleOrderStateResult decides whether to send the cancel.
		showDialogWithButtons("提示", "司机正在火速赶来，请耐心等待！", "取消订单", new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				progressBar.setVisibility(View.VISIBLE);
				new Thread(new Runnable() {

					@Override
					public void run() {
						JSONObject orderParams = new JSONObject();
						String result = null;
						try {
							orderParams.put("orderId", orderId);
							result = HttpRequester.doPost(orderParams, HttpRequester.getOrderStateURL);
							handler.obtainMessage(GET_ORDER_STATE, result).sendToTarget();
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}).start();
				dismissDialog();
			}

		}, "继续等待", null);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is always consumed with a toast in both states, so this screen cannot be left by
		// the back key; other keys return false.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (!orderStarted)
				showToast("司机正在火速赶来，请耐心等待");
			else
				showToast("订单正在执行，无法返回");
			return true;
		}
		return false;
	}

	private void planRouteToDriver() {
		// Routes from the pickup point to the driver's last polled position; only the route's
		// length and time are used, not the path.
		naviFromPoints.clear();
		naviFromPoints.add(new NaviLatLng(latitude, longitude));
		naviToPoints.clear();
		naviToPoints.add(new NaviLatLng(driverLat, driverLon));
		calculateRoute();
	}

	private void planRouteToDestination() {
		if (!naviFromPoints.isEmpty()) {
			naviFromPoints.clear();
			naviFromPoints = new ArrayList<NaviLatLng>();
		}
		if (!naviToPoints.isEmpty()) {
			naviToPoints.clear();
			naviToPoints = new ArrayList<NaviLatLng>();
		}
		naviFromPoints.add(new NaviLatLng(latitude, longitude));
		naviToPoints.add(new NaviLatLng(endLatitude, endLongitude));
		calculateRoute();
	}

	private int calculateRoute() {
		// Passes strategy 2 and no waypoints; true only means the request started, and success
		// arrives later in onCalculateRouteSuccess.
		if (!naviEngine.calculateDriveRoute(naviFromPoints, naviToPoints, null, 2)) {
			return 1; // 路径计算失败
		}
		return 2;// 路径计算触发成功
	}

	private AMapNaviListener getNaviListener() {
		// Created once and reused across resumes; of its callbacks, only onCalculateRouteSuccess
		// does any work.
		if (naviListener == null) {
			naviListener = new AMapNaviListener() {

				@Override
				public void updateCameraInfo(AMapNaviCameraInfo[] aMapCameraInfos) {

				}

				@Override
				public void updateAimlessModeStatistics(AimLessModeStat aimLessModeStat) {

				}

				@Override
				public void updateAimlessModeCongestionInfo(AimLessModeCongestionInfo aimLessModeCongestionInfo) {

				}

				@Override
				public void onServiceAreaUpdate(AMapServiceAreaInfo[] amapServiceAreaInfos) {

				}

				@Override
				public void onPlayRing(int arg0) {
				}

				@Override
				@Deprecated
				public void onNaviInfoUpdated(AMapNaviInfo naviInfo) {

				}

				@Override
				public void onNaviInfoUpdate(NaviInfo naviinfo) {
				}

				@Override
				public void onInitNaviSuccess() {
				}

				@Override
				public void onInitNaviFailure() {
				}

				@Override
				public void onGpsOpenStatus(boolean enabled) {
				}

				@Override
				public void onGetNavigationText(int type, String text) {
				}

				@Override
				public void onEndEmulatorNavi() {

				}

				@Override
				public void onCalculateRouteSuccess() {
					// The same callback serves both routes; orderStarted decides whether the
					// result is the destination route or the route to the driver.
					AMapNaviPath path = naviEngine.getNaviPath();
					if (path != null) {
						// 如果乘客还没上车，就在界面上显示司机离乘客的距离和剩余时间，否则显示乘客目的地的路线
						if (orderStarted) {
							routeOverlay.setAMapNaviPath(path);
							routeOverlay.addToMap();
							routeOverlay.zoomToSpan();
						} else {
							// Length is in metres and the time is integer-divided by 60, e.g.
							// getAllTime 750 gives 12 and 59 gives 0.
							int length = path.getAllLength();
							int necessaryTime = path.getAllTime()/60;
							showCarInfoWindow(length + "", "" + necessaryTime);
						}
					}
				}

				@Override
				public void onCalculateRouteFailure(int errorInfo) {
				}

				@Override
				public void onArrivedWayPoint(int wayID) {
				}

				@Override
				public void onArriveDestination() {
				}

				@Override
				public void notifyParallelRoad(int arg0) {
				}

				@Override
				public void hideLaneInfo() {
				}

				@Override
				public void hideCross() {
				}

				@Override
				public void showLaneInfo(AMapLaneInfo[] amapLaneInfos, byte[] laneBackgroundInfo,
						byte[] laneRecommendedInfo) {
				}

				@Override
				public void showCross(AMapNaviCross aMapNaviCross) {
				}

				@Override
				public void onReCalculateRouteForYaw() {
				}

				@Override
				public void onReCalculateRouteForTrafficJam() {
				}

				@Override
				public void onCalculateMultipleRoutesSuccess(int[] routeIds) {
				}

				@Override
				public void OnUpdateTrafficFacility(AMapNaviTrafficFacilityInfo aMapNaviTrafficFacilityInfo) {
				}

				@Override
				public void OnUpdateTrafficFacility(AMapNaviTrafficFacilityInfo[] aMapNaviTrafficFacilityInfos) {

				}

				@Override
				@Deprecated
				public void OnUpdateTrafficFacility(TrafficFacilityInfo arg0) {
				}

				@Override
				public void onStartNavi(int arg0) {
				}

				@Override
				public void onTrafficStatusUpdate() {
				}

				@Override
				public void onLocationChange(AMapNaviLocation arg0) {
				}
			};
		}
		return naviListener;
	}

	@Override
	public View getInfoWindow(Marker marker) {
		View infoWindow;
		LayoutInflater inflater = getLayoutInflater();
		// Inflates a fresh view on every call and fills it from the marker's title and snippet.
		infoWindow = inflater.inflate(R.layout.waitcar_pop_window, null);
		TextView distanceContent = (TextView) infoWindow.findViewById(R.id.tv_distance_content);

		String title = marker.getTitle();
		if (title != null) {
			// The title comes from showCarInfoWindow as a number string; e.g. 2345 shows
			// keepOneDecimal(2.345), while 800 shows 800 with the unit label set to metres.
			int distance = Integer.parseInt(title);
			if (distance > 1000) {
				distanceContent.setText(String.valueOf(Tools.keepOneDecimal(distance / 1000.0d)));
			} else {
				distanceContent.setText(String.valueOf(distance));
				TextView distanceTitle = (TextView) infoWindow.findViewById(R.id.tv_distance_title);
				distanceTitle.setText("米");
			}
		}
		String snippet = marker.getSnippet();
		if (snippet != null) {
			TextView timeText = (TextView) infoWindow.findViewById(R.id.tv_time);
			timeText.setText(snippet);
		}

		return infoWindow;
	}

	@Override
	public View getInfoContents(Marker arg0) {
		return null;
	}

	private void handlePositionResult(String result) {
		// A null reply or the HttpRequester error text means no usable answer, so the poll is
		// skipped without changing the map.
		if (result == null || result.equals("找不到服务器")) {
			return;
		}
		try {
			JSONObject response = new JSONObject(result);
			// rc 0 marks success; the vehicle position comes back in integer microdegrees like
			// every other server coordinate.
			if (response.optInt("rc") == 0) {
				int lat = response.optInt("lat");
				int lon = response.optInt("lon");
				PointDouble p = YXApplication.getModifyOffset().s2c(new PointDouble((double) lat / 1000000.0d,
						(double) lon / 1000000.0d));
				updateCarPosition(p.getLat(), p.getLon());

				driverLat = p.getLat();
				driverLon = p.getLon();
				// A zero coordinate is not used as a camera target; the marker is still moved.
				if (driverLat != 0 && driverLon != 0) {
					moveMapTo(driverLat, driverLon,15);
				}
				// Each successful poll plans a route to the driver, until boarding sets orderStarted;
				// on the main thread, where boarding also rebuilds the point lists.
				handler.post(new Runnable() {
					@Override
					public void run() {
						try {
							if (!orderStarted) {
								planRouteToDriver();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void handleCancelResult(String result) {
		progressBar.setVisibility(View.GONE);
		// Hides the progress bar first, so even an empty or failed reply ends the waiting state.
		if (result == null || result.equals("找不到服务器"))
			return;
		System.out.println("订单取消结果：" + result);
		try {
			JSONObject response = new JSONObject(result);
			int rc = response.optInt("rc");
			if (rc == 0) {
				Toast.makeText(WaitCarActivity.this, "取消订单成功", Toast.LENGTH_SHORT).show();
				// Marks the local order as cancelled by the passenger before finishing 500 ms
				// later.
				orderDao.updateState((int) orderId, Constants.DIANZHAO_STATUS_CANCEL_BY_PASSENGER);
				handler.sendEmptyMessageDelayed(FINISH_WAITING_ACTIVITY, 500);
			} else {
				Toast.makeText(WaitCarActivity.this, "取消订单失败", Toast.LENGTH_SHORT).show();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void handleOrderStateResult(String result) {
		if (result == null || result.equals("找不到服务器")) {
			progressBar.setVisibility(View.GONE);
			return;
		}
		System.out.println("订单状态：" + result);
		try {
			JSONObject response = new JSONObject(result);
			int rc = response.optInt("rc");
			if (rc == 0) {
				int orderState = response.optInt("state");
				System.out.println("订单状态：" + orderState);
				// Only an order in the DIANZHAO_STATUS_YINGZHAO state is cancelled, with reason 1;
				// the reply returns as message 1002 to handleCancelResult, which hides the
				// progress bar.
				if (orderState == Constants.DIANZHAO_STATUS_YINGZHAO) { // 向服务器发送取消订单请求
					new Thread(new Runnable() {

						@Override
						public void run() {
							JSONObject orderParams = new JSONObject();
							String result = null;
							try {
								orderParams.put("orderId", orderId);
								orderParams.put("reason", 1);
								result = HttpRequester.doPost(orderParams, HttpRequester.cancelCallURL);
								handler.obtainMessage(1002, result).sendToTarget();

							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}).start();
				} else { // 订单已结束
					// Any other state is treated as an order that has already ended: no cancel is
					// sent and the screen finishes.
					progressBar.setVisibility(View.GONE);
					Toast.makeText(WaitCarActivity.this, "订单已结束", Toast.LENGTH_SHORT).show();
					handler.sendEmptyMessageDelayed(FINISH_WAITING_ACTIVITY, 500);
				}
			} else {
				progressBar.setVisibility(View.GONE);
				Toast.makeText(WaitCarActivity.this, "取消订单失败，请重试（状态错误）。", Toast.LENGTH_SHORT).show();
			}
		} catch (JSONException e) {
			progressBar.setVisibility(View.GONE);
			e.printStackTrace();
		}
	}

	private void handleCallResult(String result) {
		// Shows a toast only for a parsable reply; a null or error-text reply returns without one.
		if (result == null || result.equals("找不到服务器"))
			return;
		try {
			JSONObject response = new JSONObject(result);
			int rc = response.optInt("rc");
			if (rc == 0) {
				Toast.makeText(WaitCarActivity.this, "正在通话中……", Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(WaitCarActivity.this, "通话连接失败", Toast.LENGTH_SHORT).show();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void handleComplainResult(String result) {
		progressBar.setVisibility(View.GONE);
		if (result == null || result.equals("找不到服务器"))
			return;
		try {
			JSONObject response = new JSONObject(result);
			int rc = response.optInt("rc");
			if (rc == 0) {
				// The local order takes the complaint variant of the passenger-cancel state,
				// unlike the plain cancel in handleCancelResult.
				orderDao.updateState((int) orderId, Constants.DIANZHAO_STATUS_CANCEL_BY_PASSENGER_FOR_COMPLAIN_DRIVER_DEFAULT);
				Intent intent = new Intent();
				intent.setClass(WaitCarActivity.this, ComplainActivity.class);
				intent.putExtra("orderId", (int) orderId);
				startActivity(intent);
				// Starts the complaint screen first and then finishes this one through the delayed
				// message.
				handler.sendEmptyMessageDelayed(FINISH_WAITING_ACTIVITY, 500);
				Toast.makeText(WaitCarActivity.this, "取消订单成功", Toast.LENGTH_LONG).show();

			}else{
				Toast.makeText(WaitCarActivity.this, "取消订单失败，请重试。", Toast.LENGTH_LONG).show();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
