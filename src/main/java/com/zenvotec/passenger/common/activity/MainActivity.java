/*
 * Drives the passenger's main map screen: it tracks the device location, turns the map center into
 * a pickup point by reverse geocoding, takes a destination from other screens, estimates distance
 * and fare, and places immediate, reserved or assigned car calls. Network work runs on short-lived
 * threads or a five-second Timer, and each reply is posted to messageHandler under a what code, so
 * the handle methods run on the main thread. Shared fields such as startPoi, endPoi, carType,
 * seatType and callType are read by those threads when they run. A send first checks the order
 * history for an unfinished order and submits only when none is found.
 */
package com.zenvotec.passenger.common.activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.LocationSource;
import com.amap.api.maps.MapView;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.amap.api.services.route.BusRouteResult;
import com.amap.api.services.route.DrivePath;
import com.amap.api.services.route.DriveRouteResult;
import com.amap.api.services.route.RideRouteResult;
import com.amap.api.services.route.RouteSearch;
import com.amap.api.services.route.WalkRouteResult;
import com.bigkoo.pickerview.OptionsPickerView;
import com.zenvotec.passenger.common.application.YXApplication;
import com.zenvotec.passenger.common.database.OrderDao;
import com.zenvotec.passenger.common.bean.DriverInfo;
import com.zenvotec.passenger.common.bean.OrderInfo;
import com.zenvotec.passenger.common.bean.POIContent_poi;
import com.zenvotec.passenger.common.bean.ProvinceBean;
import com.zenvotec.passenger.common.bean.TaxiInfo;
import com.zenvotec.passenger.common.util.Constants;
import com.zenvotec.passenger.common.util.HttpRequester;
import com.zenvotec.passenger.common.util.ImageUtil;
import com.zenvotec.passenger.common.util.NetworkUtil;
import com.zenvotec.passenger.common.util.PointDouble;
import com.zenvotec.passenger.common.util.StringUtils;
import com.zenvotec.passenger.common.util.Tools;
import com.zenvotec.passenger.common.util.Valuation;
import com.zenvotec.passenger.common.view.IntCallback;
import com.zenvotec.passenger.common.view.PopupMenu;
import com.zenvotec.passenger.common.view.PrivacyDialog;
import com.zenvotec.passenger.common.view.SearchView;
import com.zenvotec.passenger.gansu.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the map, location, geocode and route listener interfaces itself, so the SDK callbacks
 * registered in afterInit all land on this activity.
 */
public class MainActivity extends BaseActivity implements
		AMapLocationListener, AMap.InfoWindowAdapter,
		AMap.OnCameraChangeListener, AMap.OnInfoWindowClickListener,
		AMap.OnMarkerClickListener, LocationSource,
		GeocodeSearch.OnGeocodeSearchListener, RouteSearch.OnRouteSearchListener {
	private static final String tag = MainActivity.class.getSimpleName();
	/**
	 * Created in activate and released in deactivate; null whenever the map's location source is
	 * inactive.
	 */
	public AMapLocationClient locationClient = null;
	public AMapLocationClientOption locationOption = null;
	/**
	 * The three picker columns are kept as parallel lists: entry i of timeDayOptions owns the hour
	 * list at index i of timeHourOptions and the minute lists at index i of timeMinuteOptions.
	 * buildTimeOptions fills them, and the picker callback indexes them with the selected
	 * positions.
	 */
	private ArrayList<ProvinceBean> timeDayOptions;
	private ArrayList<ArrayList<String>> timeHourOptions;
	private ArrayList<ArrayList<ArrayList<String>>> timeMinuteOptions;
	/**
	 * Static, so other code can read the last fix that came with error code 0; set in
	 * onLocationChanged and used by the location button.
	 */
	public static Location currentLocation;
	/**
	 * City and district from the last successful reverse geocode; requestMeterConfig does nothing
	 * while either is empty.
	 */
	public static String city;
	public static String district;
	/**
	 * Tip set from the radio group, one of 0, 5, 10, 15 or 20, and sent as bonus with each order.
	 */
	private int bonus;
	/**
	 * One of CallType_Immediate, CallType_Appoint or CallType_Assign; it decides which request
	 * submitOrder builds and how handleCallResult reacts to the reply.
	 */
	private int callType = Constants.CallType_Immediate;
	private int carType = Constants.CarType_ZhuanChe, seatType = Constants.SEAT_TYPE_ECONOMIC_5;
	/**
	 * firstLocate is cleared on the first valid fix, which zooms to level 15 and starts the timer.
	 * recenterPending starts true so that first fix also recenters, and the location button sets
	 * it again to recenter on the next fix.
	 */
	private boolean firstLocate = true;
	private boolean recenterPending = true;

	private MapView mapView;
	private AMap aMap;
	private Timer gpsTimer;
	private TimerTask gpsTimerTask;
	private OnLocationChangedListener locationChangedListener;
	private DrawerLayout drawerLayout = null;
	private Button mainLeftButton, moreButton, sendButton, locationButton,
			chuzucheButton, zhuancheButton, zhipaiyongcheButton,
			immediateButton, appointButton;
	private TextView startAddressView, endAddressView, timeTextView,
			selectedCarView, predictMileView, predictMoneyView,
			personalNameView, personalGenderView, personalPhoneView;
	private ImageView menuImage, pullMoreImage,clearCarImage,personalPhotoImage;
	private ImageButton valuationButton;
	private LinearLayout unfinishedLayout, timeSelectedLayout,
			moreSelectLayout,  dropDownLayout,
			economic5seatLayout, comfortable5seatLayout, business7seatLayout,
			personalInfoLayout, myTripLayout, breakRecordLayout,
			settingLayout, privacyPolicyLayout;
	private RelativeLayout wangyueOptionLayout,searchCarLayout,selectedCarLayout;
	private RadioGroup tipRadioGroup;
	private RadioButton tipRadio0, tipRadio5, tipRadio10, tipRadio15,
			tipRadio20;
	private View maskView;
	private PopupWindow cityPopupWindow;
	private PopupMenu servicePopupMenu;
	/**
	 * True between gestures; onCameraChange uses it to record the camera target when a move
	 * starts, and onCameraChangeFinish sets it back.
	 */
	private boolean firstCameraChange = true;
	/**
	 * Set by the first back press and cleared by a timer after 2000 ms; a second press while it is
	 * set finishes the activity.
	 */
	private boolean exitPending = false;
	/**
	 * Pickup coordinates used for the route search, GPS uploads and the center marker; set by
	 * setCenterLocation and handleStartPoi.
	 */
	private LatLng startLatLng;
	private POIContent_poi startPoi, endPoi;
	private Marker centerMarker;
	/**
	 * Static so the broadcast callback and onClick can see whether a waiting popup is attached;
	 * while it is attached, onClick ignores every click.
	 */
	public static CallCarWaitPopup orderWaitingTracker;
	private MarkerOptions centerMarkerOptions, taxiMarkerOptions;
	/**
	 * Markers of nearby vehicles, each carrying its TaxiInfo as the marker object so that updates
	 * can match them by vid.
	 */
	private Set<Marker> taxiMarkers;
	private static int taxiTotalCount;
	private Set<TaxiInfo> taxiInfos;
	private GeocodeSearch geocodeSearch;
	/**
	 * referenceLatLng is the camera target when a gesture began; currentLatLng and finishLatLng
	 * are compared with it to tell whether the map really moved.
	 */
	private LatLng referenceLatLng = new LatLng(0, 0), finishLatLng = new LatLng(
			1, 1), currentLatLng = new LatLng(2, 2);
	/**
	 * Estimated trip length in km and fare, both kept to one decimal by onDriveRouteSearched and
	 * sent with the order.
	 */
	private double forecastMoney, forecastKilometre;
	/**
	 * Vehicles from the last plate search, in the same order as the results shown by
	 * carSearchView, so a result index maps straight to an entry here.
	 */
	private List<DriverInfo> driverInfos;
	private SearchView carSearchView;
	private RouteSearch routeSearch;
	/**
	 * The latest route query; a route result whose query is not equal to this one is ignored.
	 */
	private RouteSearch.DriveRouteQuery driveRouteQuery;
	/**
	 * settingPrefs holds PhoneNumber, UID, the chosen server and last-order data; spPrefs holds
	 * the chosen reservation time and the text of the last call reply.
	 */
	private SharedPreferences settingPrefs, spPrefs;
	private SharedPreferences.Editor spEditor;
	private DriverInfo selectedDriver;
	private String phoneNumber, passengerHeadUrl, passengerName;
	/**
	 * Read from settingPrefs, where -1 means no login; the field default 0 means it has not been
	 * read yet, which requestOrderList checks.
	 */
	private long uid;
	private int gender;
	private OrderDao orderDao;
	ProgressDialog progressDialog;
	private Thread orderThread;
	private OptionsPickerView timePicker;
	/**
	 * Current clock split by updateCurrentTime, with month counted from 1; the two indexes are the
	 * picker's start positions.
	 */
	private int year, month, day, hour, minute, initialHourIndex,
			initialMinuteIndex;
	private String monthText, dayText, hourText, minuteText;
	private int[] tabButtonIds;
	private ArrayList<HashMap<String, String>> cityList;
	
	/**
	 * Paging values sent with the order history request, so only the first page of ten orders is
	 * fetched.
	 */
	private final int pageSize = 10;
	private final int pageNo = 1;

	/**
	 * Created on the main thread together with the activity, so every handle method it calls runs
	 * on the UI thread although the replies come from worker threads. Each case gets the raw reply
	 * text in obj, except 1013, which also needs arg1, and 1007 and 1008, which carry no text.
	 */
	private Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			String ret = (String) msg.obj;
			switch (msg.what) {
			case 1000: // 实时车辆位置
				handleTaxiPositions(ret);
				break;
			case 1001: // 请求叫车
				handleCallResult(ret);
				break;
			case 1003: // 获取订单信息
				handleOrderInfo(ret);
				break;
			case 1013: // 获取历史订单列表
				handleHistoryOrders(msg);
				break;
			case 1002: // 获取未完成订单
				handleUnfinishedOrder(ret);
				break;
			case 1006: // 登录成功
				handleLoginResult(ret);
				break;
			case 1007: // 设置城市弹窗
				showCityPopup(drawerLayout, cityList);
				break;
			case 1008: // 消失弹窗
				if (cityPopupWindow != null && cityPopupWindow.isShowing()) {
					cityPopupWindow.dismiss();
					cityPopupWindow = null;
				}
				break;
			case 1009:
				handleCarList(ret);
				break;
			case 1010:
				handleAssignResult(ret);
				break;
			case 1011:
				handleMeterConfig(ret);
				break;
			case 1012:
				handlePassengerInfo(ret);
				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// mapView is assigned in initViews, and the MapView needs onCreate with the saved state
		// before it can draw.
		super.setUpContent(savedInstanceState, R.layout.activity_main);
		mapView.onCreate(savedInstanceState);
	}

	@Override
	protected void initData() {
		super.initData();

		orderDao = new OrderDao(this);
		// The tab ids are listed in display order; updateTabSelection treats the last one as the
		// assigned-car tab, and the screen starts on the zhuanche tab at index 1.
		tabButtonIds = new int[] { R.id.btn_chuzuche, R.id.btn_zhuanche,
				R.id.btn_zhipaiyongche };
		updateTabSelection(tabButtonIds[1]);
		settingPrefs = getSharedPreferences("setting", Context.MODE_PRIVATE);
		spPrefs = getSharedPreferences("sp", Context.MODE_PRIVATE);
		spEditor = spPrefs.edit();
		// Checks the order history once at start with isSubmitOrder 0, so an unfinished order can
		// be offered for resuming without sending a new one.
		requestOrderList(0);
		initTimePicker();
		// Other screens broadcast a ToWhere extra; WaitCarActivity or ClosePopWin closes the
		// waiting popup if it is still attached.
		registerIntentCallback(new CommonActivity.IntentCallback() {
			@Override
			public void onIntentReceived(Context context, Intent intent) {
				String toWhere = intent.getStringExtra("ToWhere");
				if (toWhere == null) {
					return;
				}

				if (toWhere.equals("WaitCarActivity") || toWhere.equals("ClosePopWin")) {
					if(null != orderWaitingTracker && orderWaitingTracker.attached){
						orderWaitingTracker.dismiss();
					}
				}
			}
		});
	}

	/**
	 * Fetches the first page of the passenger's order history on a new thread and posts the reply
	 * as 1013 with isSubmitOrder in arg1, so handleHistoryOrders knows whether to place an order
	 * when no unfinished one exists. A uid of 0 means user data has not been read yet, so it is
	 * loaded first.
	 */
	private void requestOrderList(final int isSubmitOrder){
		if(uid == 0)
			loadUserInfo();
		Thread requestThread = new Thread(new Runnable(
		) {
			@Override
			public void run(
			) {
				JSONObject request = new JSONObject(
				);
				try {
					request.put("uid", uid);
					request.put("pageSize", pageSize);
					request.put("pageNo", pageNo);
					String ret = HttpRequester.doPost(request,HttpRequester.getHisOrderListURL);
					// The reply is posted even when null, because handleHistoryOrders must close
					// the progress dialog in every case.
					messageHandler.obtainMessage(1013, isSubmitOrder,0, ret).sendToTarget();
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
		});
		requestThread.start();
	}
	/**
	 * Builds the picker once; its listener turns the three selected indexes into callType, the
	 * label text and a stored reservation time.
	 */
	private void initTimePicker() {
		timePicker = new OptionsPickerView<>(this);
		timePicker.setOnoptionsSelectListener(new OptionsPickerView.OnOptionsSelectListener() {

			@Override
			public void onOptionsSelect(int options1, int option2, int options3) {
				String time = null;
				// Index 0 of the day column is the 现在 entry, whose hour and minute columns hold
				// only a dash, so it needs no time text and makes the call immediate.
				if (timeDayOptions.get(options1).getPickerViewText().equals("现在")) {
					callType = Constants.CallType_Immediate;
					timeTextView.setText("现在");
				} else {
					callType = Constants.CallType_Appoint;
					// The labels look like 14点 and 40分; their first two characters are the digits
					// used for the time text.
					hourText = timeHourOptions.get(options1).get(option2);
					minuteText = timeMinuteOptions.get(options1).get(option2)
							.get(options3);

					// get hour and minute
					hourText = hourText.substring(0, 2);
					minuteText = minuteText.substring(0, 2);

					// today
					String today = year + "-" + monthText + "-" + dayText + " "
							+ hourText + ":" + minuteText;

					// next day of the same month
					String tomorrow = year + "-" + monthText + "-"
							+ String.format("%02d", day + 1) + " " + hourText
							+ ":" + minuteText;

					// first day of next month
					String firstOfNextMonth = year + "-"
							+ String.format("%02d", month + 1) + "-01 "
							+ hourText + ":" + minuteText;

					// first day of next year
					String firstOfNextYear = (year + 1) + "-01-01 " + hourText + ":"
							+ minuteText;

					// The time text has the form yyyy-MM-dd HH:mm, 16 characters, so substring(11)
					// leaves HH:mm for the label; submitOrder appends :00 when sending.
					if (timeDayOptions.get(options1).getPickerViewText()
							.equals("今天")) {
						time = today;
						// remove date and show hour/minute
						timeTextView.setText("今天 " + time.substring(11));

					} else if (timeDayOptions.get(options1).getPickerViewText()
							.equals("明天")) {

						// February 28th: the 29th follows only in a leap year
						if (month == 2 && day == 28) {
							// On the 28th of February the next day is the 1st of the next month
							// when the year is neither a multiple of 4 nor of 400, and the 29th
							// otherwise.
							if (year % 4 != 0 && year % 400 != 0) {
								time = firstOfNextMonth;
							} else {
								time = tomorrow;
							}

						} else if (month == 2 && day == 29) {
							time = firstOfNextMonth;

						// month edge case
						} else if (day == 31
								&& (month == 1 || month == 3 || month == 5
										|| month == 7 || month == 8 || month == 10)) {
							// The last day of a 31-day month other than December, and the 30th of
							// April, June, September or November, roll to the 1st of the next
							// month; the 31st of December rolls to the 1st of January of the next
							// year.
							time = firstOfNextMonth;

						// month edge case
						} else if ((month == 4 || month == 6 || month == 9 || month == 11)
								&& day == 30) {
							time = firstOfNextMonth;

						// year edge case
						} else if (day == 31 && month == 12) {
							time = firstOfNextYear;

						} else {
							time = tomorrow;
						}

						// remove date and show hour/minute
						timeTextView.setText("明天 " + time.substring(11));
					} else {
						time = "";
					}

					// The chosen time is saved under time in spPrefs; submitOrder reads it back
					// for a reserved call and for the clash check in the local database.
					spEditor.putString("time", time);
					spEditor.commit();
					maskView.setVisibility(View.GONE);
				}
			}
		});

	}

	@Override
	protected void initViews(
	) {
		super.initViews(
		);
		// Binds every view and click listener; onClick dispatches on the view id.
		mapView = (MapView) findViewById(R.id.map);
		maskView = findViewById(R.id.vMasker);
		moreButton = (Button) findViewById(R.id.btn_more);
		moreButton.setOnClickListener(this);

		timeTextView = (TextView) findViewById(R.id.tv_need_car_time);
		timeSelectedLayout = (LinearLayout) findViewById(R.id.ll_time_selected);
		timeSelectedLayout.setOnClickListener(this);
		moreSelectLayout = (LinearLayout) findViewById(R.id.ll_more_select);
		dropDownLayout = (LinearLayout)findViewById(R.id.ll_drop_down);
		dropDownLayout.setOnClickListener(this);
		
		drawerLayout = (DrawerLayout) findViewById(R.id.dl_main);
		drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
		drawerLayout.setFocusableInTouchMode(false);

		unfinishedLayout = (LinearLayout) findViewById(R.id.ll_mainui_unfinished);
		startAddressView = (TextView) findViewById(R.id.et_go_now1);
		startAddressView.setOnClickListener(this);
		endAddressView = (TextView) findViewById(R.id.et_go_now);
		endAddressView.setOnClickListener(this);
		selectedCarView = (TextView)findViewById(R.id.tv_selected_car);
		initServicePopup();

		sendButton = (Button) findViewById(R.id.btn_send);
		sendButton.setOnClickListener(this);
		locationButton = (Button) findViewById(R.id.btn_location);
		locationButton.setOnClickListener(this);

		tipRadio0 = (RadioButton) findViewById(R.id.btn_xiao_fei_0);
		// The zero-tip button starts checked, matching bonus's default of 0.
		tipRadio0.setChecked(true);
		tipRadio5 = (RadioButton) findViewById(R.id.btn_xiao_fei_5);
		tipRadio10 = (RadioButton) findViewById(R.id.btn_xiao_fei_10);
		tipRadio15 = (RadioButton) findViewById(R.id.btn_xiao_fei_15);
		tipRadio20 = (RadioButton) findViewById(R.id.btn_xiao_fei_20);

		chuzucheButton = (Button) findViewById(R.id.btn_chuzuche);
		chuzucheButton.setOnClickListener(this);
		zhuancheButton = (Button) findViewById(R.id.btn_zhuanche);
		zhuancheButton.setOnClickListener(this);
		zhipaiyongcheButton = (Button) findViewById(R.id.btn_zhipaiyongche);
		zhipaiyongcheButton.setOnClickListener(this);
		
		immediateButton = (Button) findViewById(R.id.btn_immediate);
		immediateButton.setOnClickListener(this);
		appointButton = (Button) findViewById(R.id.btn_appoint);
		appointButton.setOnClickListener(this);
		immediateButton.setSelected(true);
		appointButton.setSelected(false);
		
		menuImage = (ImageView) findViewById(R.id.btn_menu);
		menuImage.setOnClickListener(this);
		pullMoreImage = (ImageView)findViewById(R.id.img_pull_more);
		
		economic5seatLayout = (LinearLayout) findViewById(R.id.ll_economic_5seat);
		economic5seatLayout.setOnClickListener(this);
		comfortable5seatLayout = (LinearLayout) findViewById(R.id.ll_comfortable_5seat);
		comfortable5seatLayout.setOnClickListener(this);
		business7seatLayout = (LinearLayout) findViewById(R.id.ll_business_7seat);
		business7seatLayout.setOnClickListener(this);
		// The default seat type starts selected and clickable.
		setSeatTypeSelected(seatType, true);

		wangyueOptionLayout = (RelativeLayout) findViewById(R.id.wangyue_option);
		searchCarLayout = (RelativeLayout)findViewById(R.id.rl_search_car);
		selectedCarLayout = (RelativeLayout)findViewById(R.id.rl_seleted_car);
		predictMileView = (TextView) findViewById(R.id.predict_mile);
		predictMoneyView = (TextView) findViewById(R.id.predict_money);
		clearCarImage = (ImageView) findViewById(R.id.img_clear_selected_car);
		clearCarImage.setOnClickListener(this);
		valuationButton = (ImageButton)findViewById(R.id.img_valuation);
		valuationButton.setOnClickListener(this);
		carSearchView = (SearchView) findViewById(R.id.searchView);
		// A search sends the plate text to queryCarByLpn; picking a result selects that driver,
		// takes over the vehicle's car and seat types, and reloads the fare rules.
		carSearchView.setListener(new SearchView.SearchListener() {
			@Override
			public void onItemSelected(int resultID, String sourceText) {
				// resultID indexes driverInfos; the size check stops a read past a list that has
				// since been replaced, and the plate comparison below selects the driver only when
				// the shown text still matches that entry.
				if (StringUtils.isEmpty(sourceText)
						|| driverInfos.size() < resultID + 1) {
					showToast("车辆信息错误");
					return;
				}
				selectedCarView.setText(sourceText);
				selectedCarLayout.setVisibility(View.VISIBLE);
				if (sourceText.equals(driverInfos.get(resultID).getLpn())) {
					selectedDriver = driverInfos.get(resultID);
					carType = selectedDriver.getCarType();
					seatType = selectedDriver.getSeatType();
					requestMeterConfig();
					// A taxi hides the seat options; other vehicles show their own seat type
					// locked, because it comes from the vehicle.
					if (carType == Constants.CarType_Taxi) {
						dropDownLayout.setVisibility(View.GONE);
						moreSelectLayout.setVisibility(View.GONE);
					} else {
						setSeatTypeSelected(seatType, false);
						dropDownLayout.setVisibility(View.VISIBLE);
						pullMoreImage.setImageResource(R.drawable.pull);
					}
				}
			}

			@Override
			public void onSearch(String sourceText) {
				queryCarByLpn(sourceText);
			}

			@Override
			public void onClear() {
			}
		});
		mainLeftButton = (Button) findViewById(R.id.btn_main_left);
		mainLeftButton.setOnClickListener(this);

		// Maps the checked tip button to bonus; a check id matching none of the five buttons
		// leaves bonus unchanged.
		tipRadioGroup = (RadioGroup) findViewById(R.id.radio_group_tip);
		tipRadioGroup
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						if (tipRadio0.getId() == checkedId) {
							bonus = 0;
						} else if (tipRadio5.getId() == checkedId) {
							bonus = 5;
						} else if (tipRadio10.getId() == checkedId) {
							bonus = 10;
						} else if (tipRadio15.getId() == checkedId) {
							bonus = 15;
						} else if (tipRadio20.getId() == checkedId) {
							bonus = 20;
						}
					}
				});
	}

	/**
	 * Called each time the drawer is opened from the left button, before requestPassengerInfo
	 * fills these views.
	 */
	private void initPersonalViews() {
		personalPhotoImage = (ImageView) findViewById(R.id.img_personal_photo);
		personalNameView = (TextView) findViewById(R.id.tv_personal_name);
		personalGenderView = (TextView) findViewById(R.id.tv_personal_gender);
		personalPhoneView = (TextView) findViewById(R.id.tv_personal_phone);

		personalInfoLayout = (LinearLayout) findViewById(R.id.ll_personal_info);
		personalInfoLayout.setOnClickListener(this);
		myTripLayout = (LinearLayout) findViewById(R.id.ll_my_trip);
		myTripLayout.setOnClickListener(this);
		breakRecordLayout = (LinearLayout) findViewById(R.id.ll_break_record);
		breakRecordLayout.setOnClickListener(this);
		settingLayout = (LinearLayout) findViewById(R.id.ll_setting);
		settingLayout.setOnClickListener(this);
		privacyPolicyLayout = (LinearLayout) findViewById(R.id.ll_privacy_policy);
		privacyPolicyLayout.setOnClickListener(this);
	}

	@Override
	protected void afterInit() {
		super.afterInit();

		// Configures the map once views exist: geocode and route search objects, camera, marker
		// and info window listeners, the my-location style, and this activity as location source,
		// which leads the map to call activate.
		if (aMap == null) {
			aMap = mapView.getMap();
		}
		UiSettings ui = aMap.getUiSettings();
		ui.setZoomControlsEnabled(false);
		ui.setCompassEnabled(false);
		ui.setScaleControlsEnabled(true);
		// 地理编码搜索实例化
		geocodeSearch = new GeocodeSearch(this);
		geocodeSearch.setOnGeocodeSearchListener(this);

		aMap.setOnCameraChangeListener(this);
		aMap.setOnInfoWindowClickListener(this);

		// 路径规划实例化
		routeSearch = new RouteSearch(this);
		routeSearch.setRouteSearchListener(this);

		MyLocationStyle myLocationStyle = new MyLocationStyle();
		myLocationStyle
				.myLocationIcon(BitmapDescriptorFactory.fromResource(R.drawable.point));
		myLocationStyle.strokeColor(Color.argb(100, 0, 0, 180));
		myLocationStyle.radiusFillColor(Color.argb(10, 0, 0, 180));
		myLocationStyle.strokeWidth(2f);
		aMap.setMyLocationStyle(myLocationStyle);
		aMap.setMyLocationRotateAngle(180);
		aMap.setLocationSource(this);
		aMap.getUiSettings().setMyLocationButtonEnabled(false);
		aMap.setMyLocationEnabled(true);
		aMap.setMyLocationType(5); // 定位模式
		aMap.setOnMarkerClickListener(this);
		aMap.setInfoWindowAdapter(this);
		aMap.setPointToCenter(mapView.getWidth() / 2, mapView.getHeight() / 2);
		aMap.getUiSettings().setGestureScaleByMapCenter(true);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}

	/**
	 * Fills the picker lists from the clock values set by updateCurrentTime on a 10-minute grid.
	 * At 14:15 today offers hours 14 to 23, the first hour offering 40分 and 50分 and each later one
	 * 00分 to 50分. At 14:45 today starts at hour 15, whose first list is 10分 to 50分. At 14:05 the
	 * first hour offers 30分, 40分 and 50分.
	 */
	private void buildTimeOptions() {
		ArrayList<String> todayHourChoice = new ArrayList<>();

		// hours left today
		if (minute >= 0 && minute < 30) {
			for (int i = hour; i <= 23; i++) {
				todayHourChoice.add(String.format("%02d", i) + "点");
			}
			// initialHourIndex is set to the hour value itself; at hour 23 with minute 30 or later
			// today stays empty and the index keeps its old value.
			initialHourIndex = hour;
		} else if (30 <= minute && minute < 60) {
			if (hour == 23) {
				// no hour left today
			} else {
				for (int i = hour + 1; i <= 23; i++) {
					todayHourChoice.add(String.format("%02d", i) + "点");
				}
				initialHourIndex = hour + 1;
			}
		}

		// all hours of tomorrow
		ArrayList<String> tomorrowHourChoice = new ArrayList<>();
		for (int i = 0; i < 24; i++) {
			tomorrowHourChoice.add(String.format("%02d", i) + "点");
		}

		// all hours of a day
		ArrayList<String> fullDayHourChoice = new ArrayList<>();
		for (int i = 0; i < 24; i++) {
			fullDayHourChoice.add(String.format("%02d", i) + "点");
		}

		// minutes for today's hours
		ArrayList<ArrayList<String>> todayMinuteChoice = new ArrayList<>();

		// minutes for tomorrow's hours
		ArrayList<ArrayList<String>> tomorrowMinuteChoice = new ArrayList<>();

		// minutes for a full day
		ArrayList<ArrayList<String>> fullDayMinuteChoice = new ArrayList<>();

		ArrayList<String> minuteChoice = new ArrayList<>();
		if (minute >= 0 && minute < 10) {
			minuteChoice.add("30分");
			minuteChoice.add("40分");
			minuteChoice.add("50分");

			// The start indexes 3, 4 and 5 for the first three bands and 0, 1 and 2 for the last
			// three are the grid positions of the first minute offered, 30, 40, 50 and 00, 10, 20.
			initialMinuteIndex = 3;
		}

		if (10 <= minute && minute < 20) {
			minuteChoice.add("40分");
			minuteChoice.add("50分");

			initialMinuteIndex = 4;
		}
		if (20 <= minute && minute < 30) {
			minuteChoice.add("50分");

			initialMinuteIndex = 5;
		}
		if (30 <= minute && minute < 40) {
			for (int i = 0; i <= 5; i++) {
				minuteChoice.add(String.format("%02d", i * 10) + "分");
			}

			initialMinuteIndex = 0;
		}
		if (40 <= minute && minute < 50) {
			for (int i = 1; i <= 5; i++) {
				minuteChoice.add((i * 10) + "分");
			}

			initialMinuteIndex = 1;
		}
		if (50 <= minute && minute < 60) {
			for (int i = 2; i <= 5; i++) {
				minuteChoice.add((i * 10) + "分");
			}

			initialMinuteIndex = 2;
		}

		// add minute with the first hour for today near current time
		todayMinuteChoice.add(minuteChoice);

		// add minute for rest of today
		for (int i = 2; i <= 24; i++) {
			// Adds 23 full 00分 to 50分 lists after the first hour's list, 24 in all, whatever the
			// current hour.
			ArrayList<String> hourMinutes = new ArrayList<>();
			for (int j = 0; j <= 5; j++) {
				hourMinutes.add(String.format("%02d", j * 10) + "分");
			}

			todayMinuteChoice.add(hourMinutes);
		}

		// add minutes for tomorrow
		for (int i = 1; i <= 24; i++) {
			ArrayList<String> hourMinutes = new ArrayList<>();
			for (int j = 0; j <= 5; j++) {
				hourMinutes.add(String.format("%02d", j * 10) + "分");
			}

			tomorrowMinuteChoice.add(hourMinutes);
		}

		// add minutes for a full day
		for (int i = 1; i <= 24; i++) {
			ArrayList<String> hourMinutes = new ArrayList<>();
			for (int j = 0; j <= 5; j++) {
				hourMinutes.add(String.format("%02d", j * 10) + "分");
			}

			fullDayMinuteChoice.add(hourMinutes);
		}

		// dash as the hour of the "现在" option
		ArrayList<String> dashHourOption = new ArrayList<>();
		// The dash columns give the 现在 entry hour and minute columns of the same depth as the
		// others.
		dashHourOption.add("-");

		// dash as the minute of the "现在" option
		ArrayList<ArrayList<String>> dashMinuteOption = new ArrayList<>();
		ArrayList<String> dashMinutes = new ArrayList<>();
		dashMinutes.add("-");
		dashMinuteOption.add(dashMinutes);

		// clear current options
		timeDayOptions.clear();
		timeHourOptions.clear();
		timeMinuteOptions.clear();

		// in the last hour of the day only "现在" and "明天" are offered
		if (hour == 23) {
			// scrolling options
			timeDayOptions.add(new ProvinceBean(0, "现在", "", ""));
			// At hour 23 the today entry is left out, so 明天 sits at day index 1 instead of 2.
			timeDayOptions.add(new ProvinceBean(1, "明天", "", ""));

			timeHourOptions.add(dashHourOption);
			timeHourOptions.add(tomorrowHourChoice);

			timeMinuteOptions.add(dashMinuteOption);
			timeMinuteOptions.add(tomorrowMinuteChoice);
		} else if (hour != 23) {
			// scrolling options
			timeDayOptions.add(new ProvinceBean(0, "现在", "", ""));
			timeDayOptions.add(new ProvinceBean(0, "今天", "", ""));
			timeDayOptions.add(new ProvinceBean(1, "明天", "", ""));

			timeHourOptions.add(dashHourOption);
			timeHourOptions.add(todayHourChoice);
			timeHourOptions.add(tomorrowHourChoice);

			timeMinuteOptions.add(dashMinuteOption);
			timeMinuteOptions.add(todayMinuteChoice);
			timeMinuteOptions.add(tomorrowMinuteChoice);
		}

	}

	/**
	 * Starts an asynchronous driving-route search from startLatLng to the destination once both
	 * POIs exist; the result arrives in onDriveRouteSearched, which only accepts it if its query
	 * equals driveRouteQuery.
	 */
	private void searchDriveRoute() {
		// 初始化
		if (startPoi == null || endPoi == null) {
			return;
		}
		final RouteSearch.FromAndTo fromAndTo = new RouteSearch.FromAndTo(
				new LatLonPoint(startLatLng.latitude, startLatLng.longitude), new LatLonPoint(endPoi.getLatitude(), endPoi.getLongitude()));
		driveRouteQuery = new RouteSearch.DriveRouteQuery(fromAndTo, 2, null, null, "");
		routeSearch.calculateDriveRouteAsyn(driveRouteQuery);
	}

	/**
	 * Request code 1 is the start-address screen and 2 the destination screen, as launched in
	 * onClick; result codes 1, 2 and 3 all carry a POI.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 1:
			switch (resultCode) {
			case 1:
			case 2:
			case 3:
				handleStartPoi(data);
				break;
			}
			break;
		case 2:
			switch (resultCode) {
			case 1:
			case 2:
			case 3:
				handleEndPoi(data);
				break;
			}
			break;
		}
	}

	/**
	 * A POI with positive latitude and longitude becomes the pickup; the map recenters without a
	 * zoom change and nearby vehicles are refreshed. setCenterLocation also geocodes the point
	 * again, and onRegeocodeSearched then replaces startPoi and the shown title with the first POI
	 * it returns.
	 */
	private void handleStartPoi(Intent data){
		if (data != null) {
			POIContent_poi poi = (POIContent_poi) data
					.getSerializableExtra("StartPOIContent");
			if (poi.getLatitude() > 0 && poi.getLongitude() > 0) {
				startPoi = poi;
				startLatLng = new LatLng(startPoi.getLatitude(),
						startPoi.getLongitude());
				startAddressView.setText("" + startPoi.getTitle());
				startAddressView.setTextColor(Color.BLACK);
				setCenterLocation(startPoi.getLatitude(),
						startPoi.getLongitude(), -1);
				uploadGpsInBackground();
			} else {
				showToast("该poi没有位置信息！");
			}
		}
	}
	
	/**
	 * Needs a pickup first. Accepting a destination moves the camera and marker back to the
	 * pickup, shows the send button and options, and calls requestMeterConfig, whose reply leads
	 * to the route search and fare estimate.
	 */
	private void handleEndPoi(Intent data){
		if (startPoi == null) {
			showToast("请先设置出发地点");
			showMessageDialog("提示", "请先设置出发地点");
			return;
		}
		if (data != null) {
			POIContent_poi poi = (POIContent_poi) data
					.getSerializableExtra("EndPOIContent");
			if (poi.getLatitude() > 0 && poi.getLongitude() > 0) {
				endPoi = poi;
				moveMapCamera(startPoi.getLatitude(), startPoi.getLongitude(),
						-1);
				moveCenterMarker(startPoi.getLatitude(),
						startPoi.getLongitude());
				endAddressView.setText("" + endPoi.getTitle());
				endAddressView.setTextColor(getResources().getColor(
						R.color.main_title_text));

				sendButton.setVisibility(View.VISIBLE);

				wangyueOptionLayout.setVisibility(View.VISIBLE);
				dropDownLayout.setVisibility(View.VISIBLE);
				requestMeterConfig();
				mainLeftButton.setBackgroundResource(R.drawable.reture);
				if(carType == Constants.CarType_Taxi){
					dropDownLayout.setVisibility(View.GONE);
					moreSelectLayout.setVisibility(View.GONE);
				}else{
					dropDownLayout.setVisibility(View.VISIBLE);
					pullMoreImage.setImageResource(R.drawable.pull);
				}
			} else {
				showToast("该poi没有位置信息！");
			}
		}
	}
	

	/**
	 * Reads the phone number and uid saved at login; a missing UID reads as -1, which the click
	 * handlers treat as not logged in.
	 */
	private void loadUserInfo(){
		if (settingPrefs == null) {
			settingPrefs = getSharedPreferences("setting", Context.MODE_PRIVATE);
		}
		phoneNumber = settingPrefs.getString("PhoneNumber", null);
		uid = settingPrefs.getLong("UID", -1L);
	}
	
	/**
	 * The map view is released first, then deactivate stops and destroys the location client.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy(
		);
		mapView.onDestroy();
		mapView = null;
		deactivate();
	}

	/**
	 * Restarts the five-second vehicle refresh, reads the login data again, and reloads the fare
	 * rules for the current area.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		mapView.onResume();

		JPushInterface.onResume(MainActivity.this);

		startGpsTimer();
		loadUserInfo();
		requestMeterConfig();
	}

	/**
	 * Stops the timer and clears the estimate texts; vehicle markers are removed only once a first
	 * fix has been taken.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		mapView.onPause();

		JPushInterface.onPause(MainActivity.this);

		drawerLayout.closeDrawers();
		
		if(!firstLocate)
			clearTaxiMarkers();
		stopGpsTimer();
		predictMileView.setText("");
		predictMoneyView.setText("");
	}

	/**
	 * Removes each marker from the map and from the set through the iterator, so the set can
	 * shrink while it is walked, then empties taxiInfos and resets the count.
	 */
	private void clearTaxiMarkers(){
		if(taxiMarkers!= null){
			taxiTotalCount = 0;
			Iterator<Marker> it = taxiMarkers.iterator();
			while (it.hasNext()) {
				it.next().remove();
				it.remove();
			}
		}
		if(taxiInfos != null){
			taxiInfos.clear();
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mapView.onSaveInstanceState(outState);
	}

	/**
	 * Calendar.MONTH counts from 0, hence the increment; the two-digit texts feed the reserve time
	 * of an order.
	 */
	private void updateCurrentTime(){
		Calendar calendar = Calendar.getInstance();
		year = calendar.get(Calendar.YEAR);
		month = calendar.get(Calendar.MONTH);
		month++;
		day = calendar.get(Calendar.DATE);
		hour = calendar.get(Calendar.HOUR_OF_DAY);
		minute = calendar.get(Calendar.MINUTE);

		// two-digit texts
		monthText = String.format("%02d", month);
		dayText = String.format("%02d", day);
		hourText = String.format("%02d", hour);
		minuteText = String.format("%02d", minute);
	}
	
	/**
	 * Handles every click registered in initViews and initPersonalViews.
	 */
	@Override
	public void onClick(View v) {
		// ignore clicks while waiting for a car
		if (orderWaitingTracker != null && orderWaitingTracker.attached)
			return;

		switch (v.getId()) {
		case R.id.btn_menu:
		case R.id.btn_more:
			Log.e("", "UID: " + uid);
			// Logged in means a saved phone number and a uid other than -1; otherwise the phone
			// entry screen opens.
			if (phoneNumber != null && uid != -1L) {
				servicePopupMenu.showAt(v, 0, 0);
			} else {
				Intent inputIntent = new Intent();
				inputIntent.setClass(MainActivity.this,InputPhoneNumberActivity.class);
				startActivity(inputIntent);
			}
			break;
		case R.id.btn_location:
			// With a destination set only the marker moves, so the pickup stays fixed; otherwise
			// the pickup is reset to the current fix. recenterPending makes the next location
			// update recenter as well.
			if (currentLocation != null) {
				if (endPoi != null) {
					moveCenterMarker(currentLocation.getLatitude(),
							currentLocation.getLongitude());
				} else {
					setCenterLocation(currentLocation.getLatitude(),
							currentLocation.getLongitude(), -1);
					uploadGpsInBackground();
				}
				recenterPending = true;
			}
			break;
		case R.id.btn_zhuanche:
			// The zhuanche tab means carType 0 with an immediate call, and clears any chosen
			// vehicle. carType is set first: the rule request's thread reads it.
			carType = Constants.CarType_ZhuanChe;
			callType = Constants.CallType_Immediate;
			if(endPoi != null){
				timeSelectedLayout.setVisibility(View.VISIBLE);
				dropDownLayout.setVisibility(View.VISIBLE);
				pullMoreImage.setImageResource(R.drawable.pull);
				// Shows the last estimate at once while requestMeterConfig fetches rules for the
				// new car type.
				predictMoneyView.setText(String.valueOf(forecastMoney));
				predictMoneyView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
				valuationButton.setVisibility(View.VISIBLE);
				requestMeterConfig();
			}
			resetCarSelection();
			updateTabSelection(v.getId());
			setSeatTypeSelected(seatType, true);
			uploadGpsInBackground();
			break;
		// Taxi tab: taxis use the meter, so the fare reads 打表计费 and the seat options and rules
		// button are hidden.
		case R.id.btn_chuzuche:
			if (endPoi != null) {
				timeSelectedLayout.setVisibility(View.VISIBLE);
				moreSelectLayout.setVisibility(View.GONE);
				dropDownLayout.setVisibility(View.GONE);
				predictMoneyView.setText("打表计费");
				predictMoneyView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
				valuationButton.setVisibility(View.INVISIBLE);
			}
			carType = Constants.CarType_Taxi;
			callType = Constants.CallType_Immediate;
			resetCarSelection();
			updateTabSelection(v.getId());
			uploadGpsInBackground();
			break;

		// Assigned-car tab: the time row is hidden, and price views show only when both a vehicle
		// and a destination are set. carType keeps its value until a vehicle is picked.
		case R.id.btn_zhipaiyongche:
			if (selectedDriver != null && endPoi != null) {
				dropDownLayout.setVisibility(View.VISIBLE);
				pullMoreImage.setImageResource(R.drawable.pull);
				predictMoneyView.setText(String.valueOf(forecastMoney));
				predictMoneyView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
			}else{
				moreSelectLayout.setVisibility(View.GONE);
				dropDownLayout.setVisibility(View.GONE);
				predictMoneyView.setText("");
			}
			timeSelectedLayout.setVisibility(View.GONE);
			
			callType = Constants.CallType_Assign;
			updateTabSelection(v.getId());
			break;

		case R.id.img_clear_selected_car:
			resetCarSelection();
			break;
		case R.id.btn_immediate:
			callType = Constants.CallType_Immediate;
			immediateButton.setSelected(true);
			appointButton.setSelected(false);
			break;

		case R.id.btn_appoint:
			callType = Constants.CallType_Appoint;
			immediateButton.setSelected(false);
			appointButton.setSelected(true);
			break;

		// Toggles the seat options, with the arrow icon showing whether they are open.
		case R.id.ll_drop_down:
			if(moreSelectLayout.getVisibility() == View.VISIBLE){
				moreSelectLayout.setVisibility(View.GONE);		
				pullMoreImage.setImageResource(R.drawable.pull);
			}else{
				moreSelectLayout.setVisibility(View.VISIBLE);
				pullMoreImage.setImageResource(R.drawable.drop_down);
			}
			break;
		case R.id.img_valuation:
			// On the assigned tab the rules screen opens only after a vehicle is picked.
			if(callType==Constants.CallType_Assign && selectedDriver==null){
				showToast("请先选择车辆");
			}else{
				startActivity(new Intent(MainActivity.this,
						ValuationRulesActivity.class));
			}
			break;

		case R.id.ll_economic_5seat:
			// Each seat choice reloads the fare rules, whose reply reruns the route search and the
			// fare estimate.
			seatType = Constants.SEAT_TYPE_ECONOMIC_5;
			setSeatTypeSelected(Constants.SEAT_TYPE_ECONOMIC_5, true);
			requestMeterConfig();
			break;

		case R.id.ll_comfortable_5seat:
			seatType = Constants.SEAT_TYPE_COMFORTABLE_5;
			setSeatTypeSelected(Constants.SEAT_TYPE_COMFORTABLE_5, true);
			requestMeterConfig();
			break;

		case R.id.ll_business_7seat:
			seatType = Constants.SEAT_TYPE_BUSINESS_7;
			setSeatTypeSelected(Constants.SEAT_TYPE_BUSINESS_7, true);
			requestMeterConfig();
			break;

		case R.id.btn_main_left:
			// clear the destination, or open the personal drawer
			if (endPoi != null) {
				moreSelectLayout.setVisibility(View.GONE);
				dropDownLayout.setVisibility(View.GONE);
				wangyueOptionLayout.setVisibility(View.GONE);

				mainLeftButton.setBackgroundResource(R.drawable.personal_center);
				sendButton.setVisibility(View.GONE);

				// clear current end poi
				endPoi = null;
				endAddressView.setText("");

				forecastKilometre = 0.0;
				forecastMoney = 0.0;
				predictMileView.setText("");
				predictMoneyView.setText("");
				
				// Refreshes the clock fields, so hourText and minuteText no longer hold a picked
				// reservation time.
				updateCurrentTime();
				timeTextView.setText("现在");
				tipRadioGroup.check(R.id.btn_xiao_fei_0);
				seatType = Constants.SEAT_TYPE_ECONOMIC_5;
				setSeatTypeSelected(Constants.SEAT_TYPE_ECONOMIC_5, true);
			} else {
				if (phoneNumber == null) {
					Intent inputIntent = new Intent();
					inputIntent.setClass(MainActivity.this,
							InputPhoneNumberActivity.class);
					startActivity(inputIntent);
					return;
				}
				initPersonalViews();
				requestPassengerInfo();
				drawerLayout.openDrawer(Gravity.START);
			}
			break;

		case R.id.btn_send:
			// Requires a login, no attached waiting popup and a network. Instead of submitting at
			// once it shows the progress dialog and requests the order history with isSubmitOrder
			// 1; handleHistoryOrders submits only when no unfinished order exists.
			if (phoneNumber == null || uid == -1L) {
				Intent inputIntent = new Intent();
				inputIntent.setClass(MainActivity.this,
						InputPhoneNumberActivity.class);
				startActivity(inputIntent);
				return;
			}

			if (orderWaitingTracker != null && orderWaitingTracker.attached)
				return;

			if (!NetworkUtil.isNetworkAvailable(this)) {
				showToast("网络连接失败");
			} else {
				if (progressDialog == null || !progressDialog.isShowing()) {
					showProgressDialog();
					requestOrderList(1);
				}
			}
			break;

		case R.id.ll_setting:
		    startActivity(new Intent(this, SettingActivity.class));
		    break;

		case R.id.et_go_now1:
			// The address screens answer through onActivityResult under request codes 1 and 2.
			Intent intentFrom = new Intent();
			intentFrom.setClass(MainActivity.this, FromAddressActivity.class);
			startActivityForResult(intentFrom, 1);
			break;

		case R.id.et_go_now:
			Intent intentTo = new Intent();
			intentTo.setClass(MainActivity.this, ToAddressActivity.class);
			startActivityForResult(intentTo, 2);
			break;
		case R.id.ll_time_selected:
			// The picker lists are rebuilt from the clock on each open, so the offered hours
			// follow the current time.
			updateCurrentTime();

			timeDayOptions = new ArrayList<>();
			timeHourOptions = new ArrayList<>();
			timeMinuteOptions = new ArrayList<>();
			buildTimeOptions(); // set lists
			timePicker.setPicker(timeDayOptions, timeHourOptions,
					timeMinuteOptions, true, initialHourIndex,initialMinuteIndex);
			timePicker.setTitle("选择出发时间");
			timePicker.setCyclic(false, false, false);
			timePicker.setSelectOptions(0, 0, 0);
			timePicker.show();
			break;
		case R.id.ll_my_trip:
			startActivity(new Intent(this, HistoryOrderListActivity.class));
			break;

		case R.id.ll_break_record:
			startActivity(new Intent(this, BreakRecordListActivity.class));
			break;

		case R.id.ll_privacy_policy:
			new PrivacyDialog(this, null).showPolicy(false);
			break;

		case R.id.ll_personal_info:
			startActivity(new Intent(this, PersonalCenterActivity.class));
			overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
			break;
		}
	}

	/**
	 * A reserved call is checked locally first: orderDao.hasUnfinishedOrder gives -1 on a database
	 * error and 1 when an order already exists for that time. The request itself is built and
	 * posted on orderThread, which reads the POIs and type fields when it runs.
	 */
	private void submitOrder(){
		if (callType == Constants.CallType_Appoint) {
			if (hourText == null && minuteText == null) {
				showToast("请先选择预约时间！");
				return;
			}
			// The picked time is stored without seconds, so :00 is added before the database
			// check.
			String time = spPrefs.getString("time", "") + ":00";
			int ret = orderDao.hasUnfinishedOrder(time);
			if(ret == -1){
				showToast("数据库异常");
				return;
			}
			if (ret == 1) {
				showToast("您在该时间段已有一个预约订单");
				return;
			}
		}
		
		orderThread = new Thread(new Runnable() {
			@SuppressLint("SimpleDateFormat")
			@Override
			public void run() {
				JSONObject request = new JSONObject();

				try {
					// The POIs are checked on the worker thread, so the warnings go back through
					// runOnUiThread.
					if (startPoi == null || endPoi == null) {
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								if (startPoi == null) {
									startAddressView.setText("");
									showToast("请设置出发点");
								}
								if (endPoi == null) {
									endAddressView.setText("");
									showToast("请设置目的地");
								}
							}
						});
						return;
					}

					// Both points pass through c2s and are sent as integer millionths of a degree,
					// truncated by the cast: 36.0612345 becomes 36061234.
					PointDouble startGpsPoint = YXApplication.getModifyOffset().c2s(new PointDouble(startPoi.getLatitude(),
									startPoi.getLongitude()));

					PointDouble endGpsPoint = YXApplication.getModifyOffset()
							.c2s(new PointDouble(endPoi.getLatitude(),
									endPoi.getLongitude()));

					// start lat & long
					request.put("startLat", (int) (startGpsPoint.getLat() * 1e6) + "");
					request.put("startLon", (int) (startGpsPoint.getLon() * 1e6) + "");

					// end lat & long
					request.put("endLat", (int) (endGpsPoint.getLat() * 1e6) + "");
					request.put("endLon", (int) (endGpsPoint.getLon() * 1e6) + "");
					request.put("uid", uid);
					request.put("tel", phoneNumber);
					request.put("startSite", startPoi.getTitle());
					request.put("endSite", endPoi.getTitle());
					request.put("carType", carType);
					request.put("forecastKilometre", forecastKilometre);
					request.put("forecastMoney", forecastMoney);
					request.put("bonus", bonus);
					request.put("seatType", seatType);

					// Defaults are the plain call URL and code 1001; an assigned call switches
					// both, so its reply goes to handleAssignResult instead of handleCallResult.
					String url = HttpRequester.callInfoURL;
					int what = 1001;
					// reserve defaults to the present minute, with :00 as seconds.
					updateCurrentTime();
					String time = year + "-" + monthText + "-" + dayText + " "
							+ hourText + ":" + minuteText+":00";
					request.put("reserve", time);

					// 实时叫车
					if (callType == Constants.CallType_Immediate) {
						request.put("callType", Constants.CallType_Immediate);
						// save current time for later
						spEditor.putString("time", time);
						spEditor.commit();

						// 预约叫车
					} else if (callType == Constants.CallType_Appoint) {
						request.put("callType", Constants.CallType_Appoint);
						// A reserved call replaces reserve with the picked time saved in spPrefs.
						time = spPrefs.getString("time", "") + ":00";
						request.put("reserve", time);

					} else if (callType == Constants.CallType_Assign) {
						if (selectedDriver == null) {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									showToast("请先选择车辆！");
								}
							});
							return;
						} else{
							url = HttpRequester.callAssignOrder;
							what = 1010;
							request.put("callType", Constants.CallType_Assign);
							// An assigned call overrides carType and seatType with the picked
							// vehicle's values.
							request.put("carType", selectedDriver.getCarType());
							request.put("lpn", selectedDriver.getLpn());
							request.put("vid", selectedDriver.getVid());
							request.put("driverId", selectedDriver.getDriverId());
							request.put("seatType", selectedDriver.getSeatType());
						}
					}

					String ret = HttpRequester.doPost(request, url);
					// A null response is posted too, so that its handler can report the failure.
					messageHandler.obtainMessage(what, ret).sendToTarget();

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});

		orderThread.start();
	}
	
	/**
	 * Selects only the tab whose id matches; the plate search bar appears only for the last tab,
	 * zhipaiyongche.
	 */
	private void updateTabSelection(int id) {
		for(int i=0;i<tabButtonIds.length;i++){
			int tabId = tabButtonIds[i];
			Button button = (Button)findViewById(tabId);
			if(id == tabId){
				button.setSelected(true);
			}else{
				button.setSelected(false);
			}
		}
		if(id == tabButtonIds[tabButtonIds.length-1]){
			searchCarLayout.setVisibility(View.VISIBLE);
		}else{
			searchCarLayout.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Highlights one of the three seat layouts; a seatType matching none of them leaves the
	 * highlight unchanged. clickable false locks the choice while the seat type comes from a
	 * picked vehicle.
	 */
	private void setSeatTypeSelected(int seatType,boolean clickable) {
		if(seatType == Constants.SEAT_TYPE_ECONOMIC_5){
			economic5seatLayout.setSelected(true);
			comfortable5seatLayout.setSelected(false);
			business7seatLayout.setSelected(false);
		}else if(seatType == Constants.SEAT_TYPE_COMFORTABLE_5){
			economic5seatLayout.setSelected(false);
			comfortable5seatLayout.setSelected(true);
			business7seatLayout.setSelected(false);
		}else if(seatType == Constants.SEAT_TYPE_BUSINESS_7){
			economic5seatLayout.setSelected(false);
			comfortable5seatLayout.setSelected(false);
			business7seatLayout.setSelected(true);
		}
		
		if(clickable){
			economic5seatLayout.setClickable(true);
			comfortable5seatLayout.setClickable(true);
			business7seatLayout.setClickable(true);
		}else{
			economic5seatLayout.setClickable(false);
			comfortable5seatLayout.setClickable(false);
			business7seatLayout.setClickable(false);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back is handled in order: close the drawer, else clear the destination and reset the
		// options, else ask for a second press within two seconds. Other keys return false so the
		// system handles them.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// if left nav drawer is open, close it
			if (drawerLayout.isDrawerOpen(Gravity.START)) {
				drawerLayout.closeDrawer(Gravity.START);
				return true;
			}
			// clear the destination
			if (endPoi != null) {
				wangyueOptionLayout.setVisibility(View.GONE);
				mainLeftButton.setBackgroundResource(R.drawable.personal_center);
				sendButton.setVisibility(View.GONE);
				endAddressView.setText("");
				predictMileView.setText("");
				predictMoneyView.setText("");
				
				timeTextView.setText("现在");
				// The time shown is the time asked for: a reserved call becomes an immediate one.
				if (callType == Constants.CallType_Appoint) {
					callType = Constants.CallType_Immediate;
					immediateButton.setSelected(true);
					appointButton.setSelected(false);
				}
				tipRadioGroup.clearCheck();
				tipRadio0.setChecked(true);
				seatType = Constants.SEAT_TYPE_ECONOMIC_5;
				setSeatTypeSelected(Constants.SEAT_TYPE_ECONOMIC_5, true);

				endPoi = null;

				return true;
			}

			if (!exitPending) {
				exitPending = true;
				showToast("再按一次程序将退出程序！");

				// a second press within two seconds exits
				Timer exitTimer = new Timer();
				// Runs on the Timer's own thread and only clears the flag.
				exitTimer.schedule(new TimerTask() {
					@Override
					public void run() {
						exitPending = false;
					}
				}, 2000);
			} else {
				finish();
			}
		}

		return false;
	}

	/**
	 * Creates the marker on first use, then moves it and keeps it above the vehicle markers.
	 */
	private void moveCenterMarker(double lat, double lng) {
		if (centerMarker == null || centerMarkerOptions == null) {
			createCenterMarker();
		}
		centerMarker.setPosition(new LatLng(lat, lng));
		centerMarker.setToTop();
	}

	private void createCenterMarker() {
		centerMarkerOptions = new MarkerOptions();
		centerMarkerOptions.draggable(false);
		centerMarkerOptions.icon(BitmapDescriptorFactory
				.fromBitmap(BitmapFactory.decodeResource(getResources(),
						R.drawable.map_point_on)));
		centerMarkerOptions.setFlat(false);
		centerMarker = aMap.addMarker(centerMarkerOptions);
	}

	/**
	 * Searches within radius metres around the point; the answer arrives in onRegeocodeSearched.
	 * Meanwhile the marker's info window is shown with an empty title.
	 */
	private void reverseGeocode(double latitude, double longitude, int radius) {
		RegeocodeQuery query = new RegeocodeQuery(new LatLonPoint(latitude,
				longitude), radius, "autonavi");
		geocodeSearch.getFromLocationAsyn(query);
		updateCenterMarkerInfo("", null);
	}

	/**
	 * zoomLevel -1 keeps the current zoom; the position is applied only when both coordinates are
	 * positive.
	 */
	private void moveMapCamera(double latitude, double longitude, int zoomLevel) {
		if (aMap == null) {
			aMap = mapView.getMap();
		}
		if (zoomLevel != -1) {
			aMap.moveCamera(CameraUpdateFactory.zoomTo(zoomLevel));
		}
		if (latitude > 0 && longitude > 0) {
			aMap.moveCamera(CameraUpdateFactory.changeLatLng(new LatLng(
					latitude, longitude)));
		}
	}

	/**
	 * If the marker is missing or hidden it is placed at startLatLng first, when that is set,
	 * before the title and snippet are applied and its window shown.
	 */
	private void updateCenterMarkerInfo(String title, String snippet) {
		if (centerMarker == null || !centerMarker.isVisible()) {
			if (startLatLng != null) {
				moveCenterMarker(startLatLng.latitude, startLatLng.longitude);
			}
		}
		centerMarker.setTitle(title);
		centerMarker.setSnippet(snippet);
		centerMarker.showInfoWindow();
		centerMarker.setToTop();
	}

	/**
	 * Makes the point the new pickup: stores startLatLng, moves the camera and marker, and looks
	 * up its address within 200 m.
	 */
	private void setCenterLocation(double latitude, double longitude,
			int zoomLevel) {
		startLatLng = new LatLng(latitude, longitude);

		moveMapCamera(latitude, longitude, zoomLevel);
		moveCenterMarker(latitude, longitude);
		reverseGeocode(latitude, longitude, 200);
	}

	/**
	 * Called by the map once this activity is its location source: keeps the map's listener and
	 * starts a continuous high-accuracy location client with address data, a 1000 ms interval and
	 * a 10000 ms HTTP timeout, which delivers fixes to onLocationChanged.
	 */
	@Override
	public void activate(OnLocationChangedListener listener) {
		locationChangedListener = listener;
		locationClient = new AMapLocationClient(this.getApplicationContext());
		locationOption = new AMapLocationClientOption();
		// 设置定位监听
		locationClient.setLocationListener(this);
		// 设置定位模式为高精度模式
		locationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
		//设置定位期间携带地址信息
		locationOption.setNeedAddress( true );
		locationOption.setOnceLocation( false );
		 // 设置定位参数
		locationClient.setLocationOption(locationOption);
		// 单位是毫秒
		locationOption.setInterval(1000);
		locationOption.setHttpTimeOut(10000);
		// The option is set again after the interval and timeout, then location is stopped and
		// started so the client runs with these settings.
		if (locationClient != null) {
			locationClient.setLocationOption( locationOption );
			// 重新开始定位
			locationClient.stopLocation();
			locationClient.startLocation();
		}
	}

	@Override
	public void deactivate() {
		// Clearing the listener makes onLocationChanged ignore any fix that still arrives.
		locationChangedListener = null;
		if (locationClient != null) {
			locationClient.stopLocation();
			locationClient.onDestroy();
		}
		locationClient = null;
	}

	// 经纬度转地址
	@Override
	public void onRegeocodeSearched(RegeocodeResult regeocodeResult, int rCode) {
		// Code 1000 with an address sets the static city and district, reloads fare rules for
		// them, and makes the first POI the pickup at startLatLng. Failures with codes other than
		// 27 and 32 clear the pickup; those two codes leave it as it was.
		if (rCode == 1000 && regeocodeResult != null
				&& regeocodeResult.getRegeocodeAddress() != null) {
			city = regeocodeResult.getRegeocodeAddress().getCity();
			district = regeocodeResult.getRegeocodeAddress().getDistrict();
			requestMeterConfig();
			if (regeocodeResult.getRegeocodeAddress() != null
					&& regeocodeResult.getRegeocodeAddress().getPois() != null
					&& regeocodeResult.getRegeocodeAddress().getPois().size() > 0) {

				// 拖动poi的名称和地址（从新的定位点）
				String title = regeocodeResult.getRegeocodeAddress().getPois()
						.get(0).getTitle();
				String address = regeocodeResult.getRegeocodeAddress().getPois()
						.get(0).getSnippet();

				double lat = startLatLng.latitude;
				double lng = startLatLng.longitude;
				startPoi = new POIContent_poi(1, 1, "type", title,
						address, lat, lng);

				// change address after reverse geocoding finished
				startAddressView.setText(title);
				startAddressView.setTextColor(Color.BLACK);

			} else {
				startPoi = null;
				startAddressView.setText("");
				showToast("该位置没有poi信息！");
			}
		} else if (rCode != 27 && rCode != 32) {
			startPoi = null;
			startAddressView.setText("");
			showToast("该位置没有poi信息！");
		}
	}

	@Override
	public void onGeocodeSearched(GeocodeResult geocodeResult, int rCode) {

	}

	@Override
	public void onCameraChange(CameraPosition cameraPosition) {
		// The first change of a gesture records its target; later changes move the center marker
		// with the camera while no destination is set, so the marker stays under the map center.
		currentLatLng = cameraPosition.target;
		if (firstCameraChange) {
			referenceLatLng = cameraPosition.target;
			firstCameraChange = false;
		} else {
			currentLatLng = cameraPosition.target;
			if (currentLatLng.latitude != referenceLatLng.latitude
					|| currentLatLng.longitude != referenceLatLng.longitude) {
				// 如果已经设置了目的地，中心点就是起点，不用再重新设置了
				if (endPoi == null) {
					moveCenterMarker(currentLatLng.latitude,
							currentLatLng.longitude);
				}
			}
		}
	}

	@Override
	public void onCameraChangeFinish(CameraPosition cameraPosition) {
		// When the camera ends somewhere other than where the gesture began and no destination is
		// set, the new center becomes the pickup and nearby vehicles are refreshed.
		firstCameraChange = true;
		finishLatLng = cameraPosition.target;
		if (finishLatLng.latitude != referenceLatLng.latitude
				|| finishLatLng.longitude != referenceLatLng.longitude) {
			// 如果已经设置了目的地，查询起点就不用再响应相机的操作了
			if (endPoi == null) {
				setCenterLocation(finishLatLng.latitude,
						finishLatLng.longitude, -1);
				uploadGpsInBackground();
			}
		}
	}

	@Override
	public void onInfoWindowClick(Marker marker) {

	}

	@Override
	public View getInfoWindow(final Marker marker) {
		// Every info window uses the pop_window_main layout; the title and snippet set on the
		// marker are not bound into it here.
		return getLayoutInflater().inflate(R.layout.pop_window_main, null);
	}

	@Override
	public View getInfoContents(Marker marker) {
		// 这个和上面那个方法，可以实现只替换infowindow中间的內容，为null时使用默认样式
		return null;
	}

	@Override
	public boolean onMarkerClick(final Marker marker) {
		// Returning true consumes marker taps, so the SDK's default tap handling does not run.
		return true;
	}

	/**
	 * Passes the fix to the map's location dot and turns its icon to the camera bearing, then
	 * recenters the pickup unless a destination is set, in which case only the marker moves.
	 */
	private void updateLocation(Location location, int zoomLevel) {
		if (locationChangedListener != null && location != null) {
			locationChangedListener.onLocationChanged(location);
			if (aMap != null) {
				final CameraPosition cameraPosition = aMap.getCameraPosition();
				if (cameraPosition != null) {
					aMap.setMyLocationRotateAngle(cameraPosition.bearing);
				}
			}
			if (endPoi != null) {
				moveCenterMarker(location.getLatitude(),
						location.getLongitude());
				return;
			}
			setCenterLocation(location.getLatitude(), location.getLongitude(),
					zoomLevel);
		}
	}

	// rotates the taxi marker towards its new position, then moves it there step by step
	private void animateTaxiMarker(final Marker marker, final LatLng startPosi,
			final LatLng endPosi, int bearingDegree) {
		final float startAngle = marker.getRotateAngle();
		// The target angle is the negated bearing, matching the 360 - dir used when markers are
		// created; subtracting startAngle gives the turn needed. Turns larger than 180 degrees are
		// folded, so -270 becomes 90.
		float angle = -(float) calcBearing(startPosi.latitude,
				startPosi.longitude, endPosi.latitude, endPosi.longitude)
				- startAngle;
		if (Math.abs(angle) > 360) {
			if (angle > 0) {
				angle = angle - 360;
			} else {
				angle = 360 + angle;
			}
		}
		if (Math.abs(angle) > 180) {
			angle = 360f - Math.abs(angle);
		}
		// Rotation runs on its own thread in 50 steps of 20 ms, one second in all; the move thread
		// waits that second, then slides the marker toward endPosi in 200 steps of 20 ms, four
		// seconds.
		final float step = angle / 50f;

		Runnable rotateTask = new Runnable() {
			@Override
			public void run() {
				try {
					for (int i = 0; i < 50; i++) {
						// change angle
						marker.setRotateAngle(startAngle + step * i);
						Thread.sleep(20);
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		};
		Thread rotateThread = new Thread(rotateTask);
		rotateThread.start();

		// change position
		final double steplat = (endPosi.latitude - startPosi.latitude) / 200f;
		final double steplng = (endPosi.longitude - startPosi.longitude) / 200f;
		Runnable moveTask = new Runnable() {
			@Override
			public void run() {
				try {
					// wait for previous change angle runnable
					Thread.sleep(1000);

					double lat = startPosi.latitude;
					double lng = startPosi.longitude;

					for (int j = 0; j < 200; j++) {
						if (marker != null && marker.isVisible()) {
							marker.setPosition(new LatLng(lat + steplat * j,
									lng + steplng * j));
						}
						Thread.sleep(20);
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		};

		Thread moveThread = new Thread(moveTask);
		moveThread.start();
	}

	/**
	 * Returns the bearing in degrees clockwise from north, treating latitude and longitude as flat
	 * axes: due east is 90, south 180, west 270, and equal points give 0. For dLat 1 and dLon 1
	 * the angle is 45, so the result is 90 - 45 = 45; for dLat -1 and dLon 1 it is 90 + 45 = 135.
	 */
	private double calcBearing(double lat1, double lon1, double lat2,
			double lon2) {
		double dLon = lon2 - lon1;
		double dLat = lat2 - lat1;
		double result = 0;

		if (dLat == 0) { // 平行于纬线
			if (dLon > 0) {
				result = 90;
			} else if (dLon < 0) {
				result = 270;
			}
			return result;
		}

		if (dLon == 0) { // 平行于经线
			if (dLat < 0) {
				result = 180;
			}
			return result;
		}

		double angle = 180 / Math.PI * Math.atan(Math.abs(dLat) / Math.abs(dLon));
		// 四象限
		if (dLon > 0) {
			if (dLat > 0) {
				result = 90 - angle;
			} else {
				result = 90 + angle;
			}
		} else if (dLon < 0) {
			if (dLat > 0) {
				result = 270 + angle;
			} else {
				result = 270 - angle;
			}
		}

		return result;

	}

	/**
	 * A one-item menu; item 0 dials the service number, and the menu closes after any choice.
	 */
	private void initServicePopup() {
		servicePopupMenu = new PopupMenu(this, 0,
				new String[] { "客服电话" },
				new int[] { R.drawable.valuation_rules },
				new IntCallback() {
					@Override
					public void onResult(int selectedItem) {
						switch (selectedItem) {
						case 0:
							dialPhoneNumber("4000000000");
							break;
						}

						servicePopupMenu.dismiss();
					}
				});
	}

	/**
	 * Creates the dialog once and reuses it; touching outside does not close it, and
	 * handleHistoryOrders dismisses it.
	 */
	private void showProgressDialog(){
		if(progressDialog == null || !progressDialog.isShowing()){
		
			if(progressDialog==null)
				progressDialog = ProgressDialog.show(this, "请等待", "正在请求，请稍后");
			
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER); 
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.show();			
		}
	}
	
	private void dismissProgressDialog(){
		if(progressDialog != null && (progressDialog==null || progressDialog.isShowing()))
			progressDialog.dismiss();
	}
	
	/**
	 * Schedules uploadCurrentGps at once and then every 5000 ms on the Timer's own thread, where
	 * the blocking HTTP call can run. The guard keeps a second call from starting another timer
	 * while one exists.
	 */
	private void startGpsTimer() {
		if (gpsTimer == null || gpsTimerTask == null) {
			gpsTimer = new Timer();
			gpsTimerTask = new TimerTask() {
				@Override
				public void run() {
					uploadCurrentGps();
				}
			};
			gpsTimer.scheduleAtFixedRate(gpsTimerTask, 0, 5000);
		}
	}

	/**
	 * Both are set to null so startGpsTimer builds new ones; a cancelled Timer cannot be scheduled
	 * again.
	 */
	private void stopGpsTimer() {
		if (gpsTimer != null) {
			gpsTimer.cancel();
			gpsTimer = null;
		}
		if (gpsTimerTask != null) {
			gpsTimerTask.cancel();
			gpsTimerTask = null;
		}
	}
	/**
	 * Blocking: sends the pickup point with the current car and seat types and posts the reply as
	 * 1000, where handleTaxiPositions redraws nearby vehicles. Nothing is sent while no pickup is
	 * set.
	 */
	private void uploadCurrentGps() {
		messageHandler.obtainMessage().sendToTarget();
		if (startLatLng != null) {
			JSONObject gpsRequest = new JSONObject();

			try {
				PointDouble gpsPoint = YXApplication.getModifyOffset().c2s(
						new PointDouble(startLatLng.latitude,
								startLatLng.longitude));

				Log.i(tag, "高德坐标：" + startLatLng.latitude + ";"
						+ startLatLng.longitude);
				Log.i(tag, "GPS坐标" + gpsPoint.getLon() + ";" + gpsPoint.getLat());
				gpsRequest.put("lat", (int) (gpsPoint.getLat() * 1e6) + "");
				gpsRequest.put("lon", (int) (gpsPoint.getLon() * 1e6) + "");
				gpsRequest.put("carType", carType);
				gpsRequest.put("seatType", seatType);
				String ret = HttpRequester
						.doPost(gpsRequest, HttpRequester.upCurGpsURL);
				messageHandler.obtainMessage(1000,
						ret).sendToTarget();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Runs the same upload once on a new thread, so a changed pickup or car type refreshes the
	 * vehicles without waiting for the timer.
	 */
	private void uploadGpsInBackground() {
		Thread gpsThread = new Thread(new Runnable() {
			@Override
			public void run() {
				uploadCurrentGps();
			}
		});
		gpsThread.start();
	}

	/**
	 * Each list item needs title for display plus url and name. Choosing one points HttpRequester
	 * at that server, saves it, sets UID to -1 so the old login no longer counts, and asks the new
	 * server for the user's id by phone number.
	 */
	private void showCityPopup(View v,
			final ArrayList<HashMap<String, String>> list) {
		if (cityPopupWindow != null && cityPopupWindow.isShowing()) {
			cityPopupWindow.dismiss();
			cityPopupWindow = null;
		}
		View view = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE))
				.inflate(R.layout.pop_city_listview, null);
		cityPopupWindow = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT, true);
		ListView lv = (ListView) view.findViewById(R.id.lv);
		ListAdapter adapter = new SimpleAdapter(this, list,R.layout.pop_city_listview_item, new String[] { "title" },
				new int[] { R.id.tv_citytitle });
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View itemView,
					final int position, long id) {

				itemView.setBackgroundResource(R.color.province_line_border); // 点击省份背景颜色

				String serverUrl = list.get(position).get("url");
				String cityName = list.get(position).get("name");
				HttpRequester.setUrl(false, serverUrl);
				showToast("设置成功！");
				requestServiceCity();
				
				SharedPreferences.Editor settingEditor = settingPrefs.edit();
				settingEditor.putString("CurrentServerURL", serverUrl);
				settingEditor.putString("ServerCityName", cityName);
				settingEditor.putLong("UID", -1);
				settingEditor.commit();

				messageHandler.sendEmptyMessageDelayed(
						1008, 1000); // 停顿背景颜色后消失
			}
		});
		cityPopupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.rounded_corners_pop));
		cityPopupWindow.setOutsideTouchable(false);
		cityPopupWindow.setFocusable(true);
		cityPopupWindow.update(); // popup呈更新状态
		cityPopupWindow.showAtLocation(v, Gravity.CENTER_VERTICAL, 0, 0);
	}
	
	/**
	 * The reply is posted as 1006, and handleLoginResult stores the returned id as UID.
	 */
	private void requestServiceCity(){
		new Thread(new Runnable() {
			@Override
			public void run() {
				JSONObject getServiceRequest = new JSONObject();
				try {
					getServiceRequest.put("tel", phoneNumber);
					String ret = HttpRequester.doPost(getServiceRequest, HttpRequester.getUserOfService);
					messageHandler.obtainMessage(1006, ret).sendToTarget();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}
	
	/**
	 * Needs city and district from reverse geocoding; asks for the fare rules of the current car
	 * type, seat type and area, posted as 1011.
	 */
	private void requestMeterConfig(){
		if(StringUtils.isEmpty(city) || StringUtils.isEmpty(district)){
			return;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				try{
					JSONObject request = new JSONObject();
					request.put("carType", carType);
					request.put("seatType", seatType);
					request.put("cityName", city);
					request.put("countyName", district);
					String ret = HttpRequester.doPost(request, HttpRequester.getVehTaxiMeterConfig);
					messageHandler.obtainMessage(1011, ret).sendToTarget();
				}catch(JSONException e){
					e.printStackTrace();
				}
			}
		}).start();
	}
	
	@Override
	public void onLocationChanged(AMapLocation location) {
		// Ignores fixes while deactivated or with a nonzero error code. The first good fix zooms
		// to 15 and starts the timer; because recenterPending starts true, the same fix also runs
		// updateLocation again without a zoom change.
		if(null == locationChangedListener){
			return;
		}
			
		if(location == null){
			return;
		}
		if (location != null&& location.getErrorCode() == 0) {
			currentLocation = location;
			if (firstLocate) {
				firstLocate = false;
				updateLocation(location, 15);
				// 每5秒刷新一次车辆位置信息
				startGpsTimer();
			}
			// 手动点击定位
			if (recenterPending) {
				recenterPending = false;
				updateLocation(location, -1);
			}
		}		
	}
	@Override
	public void onBusRouteSearched(BusRouteResult result, int rCode) {
		
	}

	@Override
	public void onDriveRouteSearched(DriveRouteResult result, int rCode) {
		// The distance in metres is divided by 1000 and kept to one decimal by
		// Tools.keepOneDecimal. The minutes count as waiting time only when the average speed in
		// km per minute is at or below waitSpeed / 60: 12.3 km in 30 minutes is 0.41, above 0.2
		// for a waitSpeed of 12, so 0 minutes are charged. The fare is rounded to one decimal,
		// 23.46 giving 23.5.
		if (rCode == 1000) {
			DrivePath drivePath = result.getPaths().get(0);
			// A result for a replaced query is dropped.
			if(result.getDriveQuery().equals(driveRouteQuery)){
				forecastKilometre = Tools.keepOneDecimal(drivePath.getDistance()/1000.0);
				predictMileView.setText(String.valueOf(forecastKilometre));
				if(callType==Constants.CallType_Assign && selectedDriver==null){
					predictMoneyView.setText("");
				}else if(carType == Constants.CarType_Taxi){
					predictMoneyView.setText("打表计费");
					predictMoneyView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
				}else if(!Valuation.isHasData){
					predictMoneyView.setText("");
				}else{
					int forecastMinute = (int)(drivePath.getDuration()/60);
					if((forecastKilometre/forecastMinute)<=(Valuation.waitSpeed/60.0)){
						forecastMoney = Valuation.calculateTotalFee(forecastKilometre, forecastMinute);
					}else{
						forecastMoney = Valuation.calculateTotalFee(forecastKilometre, 0);
					}
					forecastMoney = Math.round(forecastMoney*10)/10.0;
					predictMoneyView.setText(String.valueOf(forecastMoney));
					predictMoneyView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
				}
			}
		}
	}

	@Override
	public void onWalkRouteSearched(WalkRouteResult result, int rCode) {
		
	}

	@Override
	public void onRideRouteSearched(RideRouteResult result, int rCode) {
		
	}

	/**
	 * Rebuilds taxiInfos from the list, with coordinates in integer millionths of a degree and dir
	 * as heading. With no markers yet, each vehicle gets one; otherwise markers whose vid vanished
	 * are removed, moved vehicles are animated and retagged, and new vids get new markers. An
	 * empty list, a nonzero rc or a missing reply clears all markers.
	 */
	private void handleTaxiPositions(String ret){
		if (ret == null || ret.equals("找不到服务器")) {
			clearTaxiMarkers();
			return;
		}
		
		Log.i(tag, "车辆位置：" + ret);

		try {
			JSONObject responseJson = new JSONObject(ret);
			if (responseJson.optInt("rc") == 0) {
				JSONArray array = responseJson.optJSONArray("list");
				taxiTotalCount = responseJson.optInt("totalCount");
				taxiInfos = new HashSet<>();
				for (int i = 0; i < array.length(); i++) {
					TaxiInfo taxiInfo = new TaxiInfo();
					JSONObject object = array.optJSONObject(i);
					int lat = object.optInt("lat");
					int lon = object.optInt("lon");
					int dir = object.optInt("dir");
					long vid = object.optLong("vid");
					taxiInfo.setLat(lat);
					taxiInfo.setLon(lon);
					taxiInfo.setDir(dir);
					taxiInfo.setVid(vid);
					taxiInfos.add(taxiInfo);
				}

				if (taxiInfos.size() > 0) {
					if (taxiMarkers == null || taxiMarkers.size() == 0) {
						taxiMarkers = new HashSet<>();
						for (TaxiInfo taxiInfo : taxiInfos) {
							// Server points are scaled back from millionths and passed through s2c
							// before placing; the flat icon, anchored at its center, is turned by
							// 360 - dir to show the heading.
							PointDouble mapPoint = YXApplication.getModifyOffset().s2c(
											new PointDouble(
													taxiInfo.getLat() / 1e6,
													taxiInfo.getLon() / 1e6));
							Log.e("forTaxiInfo.getLat()"
									, taxiInfo.getLat() / 1e6 + "");
							Log.e("forTaxiInfo.getLon()"
									, taxiInfo.getLon() / 1e6 + "");
							Log.e("forTaxiInfo.getDir()",
									taxiInfo.getDir() + "");
							taxiMarkerOptions = new MarkerOptions();
							taxiMarkerOptions.position(new LatLng(mapPoint.getLat(),
									mapPoint.getLon()));
							taxiMarkerOptions.draggable(false);
							taxiMarkerOptions
									.icon(BitmapDescriptorFactory
											.fromBitmap(BitmapFactory
													.decodeResource(
															getResources(),
															R.drawable.taxi_bearing)));
							taxiMarkerOptions.setFlat(true);
							taxiMarkerOptions.anchor(0.5f, 0.5f); // 中心偏移量
							taxiMarkerOptions.rotateAngle(360- taxiInfo.getDir());

							Marker marker = aMap.addMarker(taxiMarkerOptions);
							marker.setObject(taxiInfo);
							taxiMarkers.add(marker);
						}
					} else {
						// Removal goes through the iterator so the set can shrink while it is
						// walked.
						Iterator<Marker> it = taxiMarkers.iterator();
						while (it.hasNext()) {
							Marker taxiMarker = it.next();
							boolean exist = false;
							for (TaxiInfo taxiInfo : taxiInfos) {
								if (taxiInfo.getVid() == ((TaxiInfo) (taxiMarker
										.getObject())).getVid()) {
									exist = true;
									break;
								}
							}
							if (!exist) {
								taxiMarker.remove();
								it.remove();
							}
						}

						for (TaxiInfo taxiInfo : taxiInfos) {
							boolean hasFound = false;
							PointDouble mapPoint = YXApplication.getModifyOffset().s2c(
											new PointDouble(
													taxiInfo.getLat() / 1e6,
													taxiInfo.getLon() / 1e6));
							for (Marker taxiMarker : taxiMarkers) {
								if (taxiInfo.getVid() != ((TaxiInfo) (taxiMarker
										.getObject())).getVid()) {
									continue;
								}
								hasFound = true;

								// An unchanged position needs no animation, and the marker keeps
								// its current TaxiInfo.
								if (taxiInfo.getLat() == ((TaxiInfo) (taxiMarker
										.getObject())).getLat()
										&& taxiInfo.getLon() == ((TaxiInfo) (taxiMarker
												.getObject())).getLon())
									continue;
								Log.e("forTaxiInfo.getLat()", taxiInfo.getLat() + "");
								Log.e("forTaxiInfo.getLon()", taxiInfo.getLon() + "");
								Log.e("forTaxiInfo.getDir()", taxiInfo.getDir() + "");

								animateTaxiMarker(taxiMarker,taxiMarker.getPosition(),
										new LatLng(mapPoint.getLat(), mapPoint.getLon()),taxiInfo.getDir());
								// The marker is taken out and added back around setObject, and the
								// loop breaks at once, so the for-each never continues over the
								// set it just changed.
								taxiMarkers.remove(taxiMarker);
								taxiMarker.setObject(taxiInfo);
								taxiMarkers.add(taxiMarker);
								break;
							}

							if (!hasFound) {
								taxiMarkerOptions = new MarkerOptions();
								taxiMarkerOptions.position(new LatLng(mapPoint.getLat(), mapPoint.getLon()));
								taxiMarkerOptions.draggable(false);
								taxiMarkerOptions.icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory
												.decodeResource(
														getResources(),
														R.drawable.taxi_bearing)));
								taxiMarkerOptions.setFlat(true);
								taxiMarkerOptions.anchor(0.5f, 0.5f); // 中心偏移量
								taxiMarkerOptions.rotateAngle(360 - taxiInfo.getDir());

								Marker marker = aMap.addMarker(taxiMarkerOptions);
								marker.setObject(taxiInfo);
								taxiMarkers.add(marker);
							}
						}
					}
				} else {
					clearTaxiMarkers();
				}
			} else {
				clearTaxiMarkers();
			}
		} catch (JSONException e) {

			e.printStackTrace();
		}
	}
	
	// 请求叫车返回信息
	private void handleCallResult(String ret){
		// A missing reply reports a failed call. With rc 0 and 召车成功 in the text, an immediate call
		// saves the order as the last order and opens the waiting popup, while a reserved call
		// fetches the order's details, posted as 1003; any other outcome shows the text. The
		// branch follows callType as it is when the reply arrives.
		if (ret == null || ret.equals("找不到服务器")) {
			showToast("召车失败，请重新下单。");
			return;
		}

		try {
			JSONObject callResultJson = new JSONObject(ret);
			int result = callResultJson.optInt("rc");
			String text = callResultJson.optString("text");
			long orderId = 0;
			// The reply text is saved under text in spPrefs whatever the result.
			spEditor.putString("text", text);
			spEditor.commit();

			if (result == 0) {// 请求结果是成功的
				if (text.contains("召车成功")) {
					orderId = callResultJson.optLong("orderId");
					// 启动车辆等待页面

					if (callType == Constants.CallType_Immediate) {
						// 实时叫车
						SharedPreferences.Editor settingEditor = settingPrefs.edit();
						settingEditor.putLong("lastOrderId", orderId);
						settingEditor.putInt("lastOrderState", Constants.DIANZHAO_STATUS_CREAT_ORDER);
						settingEditor.commit();

						orderWaitingTracker = new CallCarWaitPopup(this, orderId);
					} else if (callType == Constants.CallType_Appoint) {
						// 预约叫车

						final long finalOrderId = orderId;
						Thread orderThread = new Thread(new Runnable() {
							@Override
							public void run() {
								JSONObject getOrderInfoRequest = new JSONObject();
								try {
									if (finalOrderId > 0) {
										getOrderInfoRequest.put("orderId", finalOrderId);
										String ret = HttpRequester.doPost(
																		getOrderInfoRequest,
																		HttpRequester.getOrderInfoURL);
										messageHandler.obtainMessage(1003, ret)
												.sendToTarget();
									}
								} catch (JSONException e) {

									e.printStackTrace();
								}
							}
						});
						orderThread.start();
					}
				} else {
					showToast(text);
				}
			} else {
				showToast(text);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	// 获取订单信息并加入数据库
	private void handleOrderInfo(String ret){
		// Turns the reserved order's details into an OrderInfo, stores it through orderDao and
		// opens OrderInfoActivity. The forecast values come from this screen's fields, not from
		// the reply, and the order id is narrowed to int.
		if (ret == null || ret.equals("找不到服务器")) {
			return;
		}

		try {
			JSONObject orderInfoJson = new JSONObject(ret);
			if(orderInfoJson != null && orderInfoJson.optInt("rc")==0){
				OrderInfo orderInfo = new OrderInfo();
				long orderId = orderInfoJson.optLong("id");
				int startLat = orderInfoJson.optInt("lat");
				int startLon = orderInfoJson.optInt("lon");
				int state = orderInfoJson.optInt("state");
				int callType = orderInfoJson.optInt("callType");
				String reserve = orderInfoJson.optString("reserve");
				int carType = orderInfoJson.optInt("carType");
				String startSite = orderInfoJson.optString("startSite");
				String endSite = orderInfoJson.optString("endSite");
				String ct = orderInfoJson.optString("ct");
				int endLon = orderInfoJson.optInt("endLon");
				int endLat = orderInfoJson.optInt("endLat");
				int bonus = orderInfoJson.optInt("bonus");
				String uniteNo = orderInfoJson.optString("uniteNo");
				
				orderInfo.setOrderId((int)orderId);
				orderInfo.setStartLat(startLat);
				orderInfo.setStartLon(startLon);
				orderInfo.setState(state);
				orderInfo.setCallType(callType);
				orderInfo.setReserve(reserve);
				orderInfo.setCarType(carType);
				orderInfo.setStartSite(startSite);
				orderInfo.setEndSite(endSite);
				orderInfo.setCt(ct);
				orderInfo.setEndLon(endLon);
				orderInfo.setEndLat(endLat);
				orderInfo.setForecastKilometre(forecastKilometre);
				orderInfo.setForecastMoney(forecastMoney);
				orderInfo.setBonus(bonus);
				orderInfo.setUniteNo(uniteNo);
				
				if(orderInfo != null){
					orderDao.insertOrder(orderInfo);
				}

				Intent intent = new Intent(MainActivity.this,
						OrderInfoActivity.class);
				intent.putExtra("OrderInfo", orderInfo);
				intent.putExtra("fromWhere", "waitForAnswer");
				startActivity(intent);
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	// 获取注册信息，并向服务器进行验证，成功后保存uid到本地
	private void handleLoginResult(String ret){
		// A nonzero id from the server is saved as UID; loadUserInfo reads it on the next
		// onResume.
		if (ret == null || ret.equals("找不到服务器")) {
			return;
		}

		try {
			JSONObject loginResultJson = new JSONObject(ret);
			if (loginResultJson.optInt("rc") == 0) {
				long newUid = loginResultJson.optLong("id");
				if (newUid != 0){
					SharedPreferences.Editor settingEditor = settingPrefs.edit();
					settingEditor.putLong("UID", newUid);
					settingEditor.commit();
				} else {
					showToast("登录失败,请重新登录");
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	private void handleHistoryOrders(Message msg){
		// The progress dialog closes first for every reply. The first order in state YINGZHAO,
		// HEAVY or WAIT_PAY is fetched in full and posted as 1002, and no new call is placed;
		// otherwise a list requested by the send button goes on to submitOrder.
		dismissProgressDialog();
		if (msg == null) {
			return;
		}
		
		int isSubmitOrder=msg.arg1;
		String ret = (String)msg.obj;
		if (ret == null || ret.equals("找不到服务器")) {
			return;
		}

		try {			
			JSONObject responseJson = new JSONObject(ret);
			Log.i(tag, "dealGetHisOrderList, ret=" + ret);
			if (responseJson.optInt("rc") == 0) {
				JSONArray orderArray = responseJson.optJSONArray("orderList");

				boolean hasUnfinishedOrder = false;
				int orderId = 0;
				// find the first unfinished order
				for (int i = 0; i < orderArray.length(); i++) {
					JSONObject order = orderArray.optJSONObject(i);

					// get the orderID of one unfinished order
					int state = order.optInt("state");
					if (state == Constants.DIANZHAO_STATUS_YINGZHAO || state == Constants.DIANZHAO_STATUS_HEAVY || state == Constants.DIANZHAO_STATUS_WAIT_PAY) {
						orderId = order.optInt("id");
						hasUnfinishedOrder = true;
						break;
					}

				}
				
				Log.i(tag,"dealGetHisOrderList, hasUnfinishedOrder="+hasUnfinishedOrder+", orderId="+orderId);

				if (hasUnfinishedOrder && orderId > 0) {
					final int finalOrderId = orderId;
					new Thread(new Runnable() {
						@Override
						public void run() {
							JSONObject getOrderInfoRequest = new JSONObject();
							try {
								getOrderInfoRequest.put("orderId", finalOrderId);
								String ret = HttpRequester.doPost(getOrderInfoRequest, HttpRequester.getOrderInfoURL);
								messageHandler.obtainMessage(1002, ret).sendToTarget();
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}).start();
				}else{
					// With no unfinished order, isSubmitOrder 1 means this list was requested by the send
					// button, so the order goes out now.
					if(1 == isSubmitOrder)
						submitOrder();		
				}
			} else {
				String errMsg = responseJson.optString("errMsg");
				Log.e(tag, "get order list err, " + errMsg);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	//获取未完成的订单
	private void handleUnfinishedOrder(String ret){
		// Offers to resume the order: state YINGZHAO reopens WaitCarActivity with the driver and
		// vehicle fields as extras, and any other unfinished state opens OrderInfoActivity with
		// the full OrderInfo. The fields are captured as finals because the dialog button runs
		// later.
		if(ret == null || ret.equals("找不到服务器")){
			return;
		}
		try{
			JSONObject unfinishedOrderJson = new JSONObject(ret);
			Log.e(tag, "dealUnfinishedOrder  ret=" + ret);
			if(unfinishedOrderJson != null && unfinishedOrderJson.optInt("rc") == 0){
				int state = unfinishedOrderJson.optInt("state");
				Log.i(tag,"未完成订单:" +  unfinishedOrderJson);

				if(state == Constants.DIANZHAO_STATUS_YINGZHAO || state == Constants.DIANZHAO_STATUS_HEAVY || state == Constants.DIANZHAO_STATUS_WAIT_PAY){
					long orderId = unfinishedOrderJson.optLong("id");
					final String lpn = unfinishedOrderJson.optString("lpn");
					final String tel = unfinishedOrderJson.optString("tel");
					final int lat = unfinishedOrderJson.optInt("lat");
					final int lon = unfinishedOrderJson.optInt("lon");
					final long vid = unfinishedOrderJson.optLong("vid");
					final int carType = unfinishedOrderJson.optInt("carType");
					final String driverName = unfinishedOrderJson.optString("driverName");
					final String driverHeadImg = unfinishedOrderJson.optString("driverHeadImg");
					final double driverStar = unfinishedOrderJson.optDouble("driverStar");
					final String carStyle = unfinishedOrderJson.optString("carStyle");
					final String driverNo = unfinishedOrderJson.optString("driverNo");
					final String company = unfinishedOrderJson.optString("company");
					final String watchMobile = unfinishedOrderJson.optString("watchMobile");
					final String validDate = unfinishedOrderJson.optString("validDate");
					final String certificateUrl = unfinishedOrderJson.optString("certificateUrl");
					final String emergencyHelpTel = unfinishedOrderJson.optString("emergencyHelpTel");
					int callType = unfinishedOrderJson.optInt("callType");
					String startSite = unfinishedOrderJson.optString("startSite");
					String endSite = unfinishedOrderJson.optString("endSite");
					
					String uniteNo = unfinishedOrderJson.optString("uniteNo");
					String upTime = unfinishedOrderJson.optString("upTime");
					String downTime = unfinishedOrderJson.optString("downTime");
					double vialogMile = unfinishedOrderJson.optDouble("vialogMile");
					int waitTime = unfinishedOrderJson.optInt("waitTime");
					double amount = unfinishedOrderJson.optDouble("amount");
					final OrderInfo orderInfo = new OrderInfo();
					orderInfo.setState(state);
					orderInfo.setCallType(callType);
					orderInfo.setCarType(carType);
					orderInfo.setOrderId((int)orderId);
					orderInfo.setStartLat(lat);
					orderInfo.setStartLon(lon);
					
					orderInfo.setLpn(lpn);
					orderInfo.setDriverTel(tel);
					orderInfo.setVid("" + vid);
					orderInfo.setDriverName(driverName);
					orderInfo.setDriverHeadImg(driverHeadImg);
					orderInfo.setDriverStar(driverStar);
					orderInfo.setCarStyle(carStyle);
					orderInfo.setDriverNo(driverNo);
					orderInfo.setCompany(company);
					orderInfo.setWatchMobile(watchMobile);
					orderInfo.setValidDate(validDate);
					orderInfo.setCertificateUrl(certificateUrl);
					orderInfo.setEmergencyHelpTel(emergencyHelpTel);
					
					orderInfo.setStartSite(startSite);
					orderInfo.setEndSite(endSite);
					orderInfo.setUniteNo(uniteNo);
					orderInfo.setUpTime(upTime);
					orderInfo.setDownTime(downTime);
					orderInfo.setVialogMile(vialogMile);
					orderInfo.setWaitTime(waitTime);
					orderInfo.setAmount(amount);
					
					if (state == Constants.DIANZHAO_STATUS_YINGZHAO) {
						showDialogWithButtons("提示", "您的上一个订单状态已经改变，是否恢复？", "恢复",
								new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										// 恢复等待车辆界面
										Intent intent = new Intent();
										intent.setClass(MainActivity.this, WaitCarActivity.class);
										intent.putExtra("FromWhere", "MainActivity");
										intent.putExtra("orderId", orderId);
										intent.putExtra("lpn", lpn);
										intent.putExtra("tel", tel);
										intent.putExtra("lat", lat);
										intent.putExtra("lon", lon);
										intent.putExtra("vid", vid);

										intent.putExtra("carType", carType);
										intent.putExtra("driverName", driverName);
										intent.putExtra("driverHeadImg", driverHeadImg);
										intent.putExtra("driverStar", driverStar);
										intent.putExtra("carStyle", carStyle);
										intent.putExtra("driverNo", driverNo);
										intent.putExtra("company", company);
										intent.putExtra("watchMobile", watchMobile);
										intent.putExtra("validDate", validDate);
										intent.putExtra("certificateUrl", certificateUrl);
										intent.putExtra("emergencyHelpTel", emergencyHelpTel);
										startActivity(intent);
										dismissDialog();
									}
								}, "取消", null);
					} else {
						// 查看未完成的订单
						showDialogWithButtons("提示", "您有未完成的订单，是否查看？", "查看",
								new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										// 跳转到订单信息页面
										Intent intent = new Intent(
												MainActivity.this,
												OrderInfoActivity.class);
										intent.putExtra("OrderInfo", orderInfo);
										intent.putExtra("fromWhere", "LastWaitForPay");
										intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
										startActivity(intent);
										dismissDialog();
									}
								}, "取消", null);
					}
				}
			}
		}catch(JSONException e){
			e.printStackTrace();
		}
	}

	// 获取个人信息，并更新侧边栏
	private void handlePassengerInfo(String ret){
		// Fills the drawer opened by the left button; gender 0 shows 男 and any other value 女. rc
		// is read with getInt, so a reply without rc ends in the catch.
		if(ret == null || ret.equals("找不到服务器")){
			return;
		}
		try{
			JSONObject passengerInfoJson = new JSONObject(ret);
			if(passengerInfoJson != null && passengerInfoJson.getInt("rc")==0){
				gender = passengerInfoJson.optInt("gender");
				passengerHeadUrl = passengerInfoJson.optString("passengerHeadUrl");
				if(!passengerInfoJson.isNull("name")){
					passengerName =	passengerInfoJson.optString("name");
					personalNameView.setText(passengerName);
				}
				if(gender == 0){
					personalGenderView.setText("男");
				}else{
					personalGenderView.setText("女");
				}
				personalPhoneView.setText(phoneNumber);
				
				ImageUtil.getInstance().loadBitmap(ImageUtil.TYPE_PASSENGER, personalPhotoImage, passengerHeadUrl,true);
			}
		}catch(JSONException e){
			e.printStackTrace();
		}
	}
	
	// 车牌模糊搜索
	private void queryCarByLpn(final String lpn){
		// Sends a partial plate for a fuzzy search; the reply goes to handleCarList as 1009.
		Thread requestThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					JSONObject request = new JSONObject();
					request.put("lpn", lpn);
					String ret = HttpRequester.doPost(request, HttpRequester.getCarInfoByLpn);
					messageHandler.obtainMessage(1009, ret).sendToTarget();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
		requestThread.start();
	}
	
	/**
	 * Replaces driverInfos and shows one lpn entry per vehicle in the same order, so the
	 * SearchView's result index points at the matching driver. An empty list shows a toast and
	 * keeps the previous driverInfos.
	 */
	private void handleCarList(String ret){
		if ( ret == null || ret.equals("找不到服务器")) {
			return;
		}

		try {
			JSONObject json = new JSONObject(ret);
			if (json.optInt("rc") == 0) {
				JSONArray array = json.optJSONArray("carList");
				if(array.length()>0){
					driverInfos = new ArrayList<>();
					List<HashMap<String, String>> lpnList = new ArrayList<>();
					for(int i=0;i<array.length();i++){
						DriverInfo driverInfo = new DriverInfo();
						JSONObject object = array.optJSONObject(i);
						driverInfo.setLpn(object.optString("lpn"));
						driverInfo.setVid(object.optString("vid"));
						driverInfo.setDriverNo(object.optString("driverNo"));
						driverInfo.setDriverId(object.optInt("driverId"));
						driverInfo.setDriverTel(object.optString("tel"));
						driverInfo.setCarType(object.optInt("carType"));
						driverInfo.setDriverName(object.optString("driverName"));
						driverInfo.setDriverHeadImg(object.optString("driverHeadImg"));
						driverInfo.setDriverStar(object.optDouble("driverStar"));
						driverInfo.setCarStyle(object.optString("carStyle"));
						driverInfo.setSeatType(object.optInt("seatType"));
						driverInfo.setCompany(object.optString("company"));
						driverInfo.setWatchMobile(object.optString("watchMobile"));
						driverInfo.setValidDate(object.optString("validDate"));
						driverInfo.setCertificateUrl(object.optString("certificateUrl"));
						
						driverInfos.add(driverInfo);
						HashMap<String, String> map = new HashMap<>();
						map.put("lpn", object.optString("lpn"));
						lpnList.add(map);
					}
					carSearchView.showResults(lpnList);
				}else{
					showToast("未查到相关车辆信息！");
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	// 指派叫车结果
	private void handleAssignResult(String ret){
		// A result of 1 means the call failed; 0 means it was placed, which saves the order as the
		// last order and opens the waiting popup as an immediate call does. The vehicle choice is
		// cleared after either answer with rc 0.
		if(ret == null || ret.equals("找不到服务器")) return;
		
		try{
			JSONObject jsonObject = new JSONObject(ret);
			if(jsonObject != null && jsonObject.optInt("rc") == 0){
				int result = jsonObject.optInt("result");
				if(result == 1){
					showToast("召车失败，请重新召车！");
				} else if(result == 0){
					int orderId = jsonObject.optInt("orderId");
					SharedPreferences.Editor settingEditor = settingPrefs.edit();
					settingEditor.putLong("lastOrderId", orderId);
					settingEditor.putInt("lastOrderState", Constants.DIANZHAO_STATUS_CREAT_ORDER);
					settingEditor.commit();
					orderWaitingTracker = new CallCarWaitPopup(this, orderId);
				}
				resetCarSelection();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Forgets the picked vehicle and empties the search box, its result list and the selected-car
	 * row.
	 */
	private void resetCarSelection(){
		selectedDriver = null;
		selectedCarView.setText("");
		carSearchView.setSearchText("");
		carSearchView.showResults((List<HashMap<String, String>>)null);
		selectedCarLayout.setVisibility(View.GONE);
	}
	// 车辆计费规则
	private void handleMeterConfig(String ret){
		// Rebuilds the static Valuation tables: init runs first, rows with valuationType 0 go to
		// the mileage lists and 1 to the waiting lists, and bubbleSort orders them. isHasData is
		// set true only when dayStart, a positive waitSpeed and at least one row are present. The
		// route search then runs whether or not rc was 0, unless parsing failed, so the estimate
		// uses the rules now held.
		if ( ret == null || ret.equals("找不到服务器")) {
			return;
		}
		
		Log.e(tag, "======>GetVehTaxiMeterConfig: " + ret);

		try {
			JSONObject json = new JSONObject(ret);
			if (json.optInt("rc") == 0) {
				Valuation.init();
				String dayStart = json.optString("dayStart");
				String nightStart = json.optString("nightStart");
				int waitSpeed = json.optInt("waitSpeed");
				int oddDispose = json.optInt("oddDispose");
				Valuation.dayStart = dayStart;
				Valuation.nightStart = nightStart;
				Valuation.waitSpeed = waitSpeed;
				Valuation.oddDispose = oddDispose;
				
				JSONArray array = json.getJSONArray("list");
				
				if(dayStart!=null&&waitSpeed>0 && array.length()>0){
					Valuation.isHasData = true;
				}
				
				if(array.length()>0){
					for(int i=0;i<array.length();i++){
						JSONObject object = array.optJSONObject(i);
						int valuationType = object.optInt("valuationType");
						int valuationWay = object.optInt("valuationWay");
						int distance = object.optInt("distance");
						double dayPrice = object.optDouble("dayPrice");
						double nightPrice = object.optDouble("nightPrice");
						
						if(valuationType == 0){
							Valuation.mileageDivide.add(distance);
							Valuation.mileageDay.add(dayPrice);
							Valuation.mileageNight.add(nightPrice);
							Valuation.mileageValuationWay.add(valuationWay);
						}else if(valuationType == 1){
							Valuation.waitDivide.add(distance);
							Valuation.waitDay.add(dayPrice);
							Valuation.waitNight.add(nightPrice);
							Valuation.waitValuationWay.add(valuationWay);
						}
					}
					
					Valuation.bubbleSort();
				}
			}
			searchDriveRoute();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Posts uid and sends the reply as 1012 to handlePassengerInfo.
	 */
	private void requestPassengerInfo() {
		Thread requestThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					JSONObject request = new JSONObject();
					request.put("uid", uid);
					String ret = HttpRequester.doPost(request, HttpRequester.getPassengerInfo);
					messageHandler.obtainMessage(1012, ret).sendToTarget();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});

		requestThread.start();
	}

}
