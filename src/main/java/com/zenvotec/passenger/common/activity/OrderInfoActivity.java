/*
 * Shows the details of one ride order and lets the passenger cancel it, call the driver, customer
 * service or emergency help, file a complaint, and start a payment. The order arrives either as a
 * serialized OrderInfo extra or as JSON inside a push-notification bundle. handleIntent loads it,
 * and refreshOrderView then sets text and visibility from the order state and the fromWhere extra.
 * The cancel, rating and ICBC pay-request calls run on plain background threads. Each posts its
 * raw response to the handler field under code 1001 or 1004, and the handler updates the UI on the
 * main thread or passes the signed payment data to the ICBC pay SDK. onCreate must run
 * handleIntent before initMoreMenu and refreshOrderView, because both of them read orderInfo.
 */
package com.zenvotec.passenger.common.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.icbc.paysdk.model.PayReq;
import com.icbc.paysdk.model.ShopInfo;
import com.icbc.paysdk.model.ThirdPayReq;
import com.icbc.paysdk.services.ReqManager;
import com.zenvotec.passenger.common.application.YXApplication;
import com.zenvotec.passenger.common.bean.OrderInfo;
import com.zenvotec.passenger.common.database.OrderDao;
import com.zenvotec.passenger.common.util.Constants;
import com.zenvotec.passenger.common.util.DensityUtil;
import com.zenvotec.passenger.common.util.HttpRequester;
import com.zenvotec.passenger.common.util.ImageUtil;
import com.zenvotec.passenger.common.util.StringUtils;
import com.zenvotec.passenger.common.util.Tools;
import com.zenvotec.passenger.common.view.IntCallback;
import com.zenvotec.passenger.common.view.PopupMenu;
import com.zenvotec.passenger.gansu.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * setUpContent, registerIntentCallback, showToast, showDialogWithListeners, dismissDialog and
 * dialPhoneNumber are inherited, since none of them is defined in this class.
 */
public class OrderInfoActivity extends BaseActivity {
	private TextView tvOrderState; //订单状态
	private Button btnBack;//返回
	private Button btnMore;//更多
	private Button btnScanCode; //扫码支付
	private TextView tvOrderTime; //订单时间
	private TextView tvOrderDay; //订单日期
	private TextView tvOrderFrom; //订单起点
	private TextView tvOrderTo; //订单终点
	private TextView tvCallType; //呼叫方式
	private Button btnCallDriver; //致电司机
	private TextView tvOrderNo; //订单号
	private TextView tvOrderMoney; //订单金额
	private TextView tvDistance; //行驶距离
	private TextView tvWaitTime; //用时
	private TextView tvCarType; //车型
	private TextView tvDriverName; //司机名称
	private TextView tvLpn; //车牌号码
	private TextView tvPredictMile; //预估里程
	private TextView tvPredictMoney; //预估费用
	private TextView tvContent; //取消原因内容
	private RelativeLayout rlFee, rlEvaluate, rlPredict; //里程/费用，评价&完成，预估里程/金额
	private LinearLayout llPayStyle; //支付方式
	private TextView tvCarStyle, tvBonus; //车辆型号
	private RatingBar ratingBar; //评价
	private TextView tvDriverStar;//司机评分
	private TextView tvCancelCall; //取消订单
	/**
	 * Replaced on each handled intent. It is changed in place after a successful cancel (state)
	 * and after a complaint result (isComplain).
	 */
	private OrderInfo orderInfo; // 订单对象
	private TextView tvReserveTime;
	private TextView tvDownDay, tvDownTime;//下车日期、下车时间
	private ImageView imgDriverPhoto; //司机头像
	/**
	 * Copied from orderInfo at load time. fillCarInfo loads the driver photo from this copy, not
	 * from orderInfo.
	 */
	private String driverHeadImg; //司机头像
	private LinearLayout llDriverInfo; //司机信息
	private SharedPreferences preferences;
	/**
	 * Read from the "setting" preferences under key "UID", or -1 when absent. It is sent only with
	 * the rating in submitAssessment.
	 */
	private long uid;
	private Button btnIcbcPay;//工银e支付
	private PopupMenu moreMenu;
	private TextView tvTitle;
	private PopupWindow popupWindow;
	/**
	 * Names the screen that opened this one. The values checked are waitForPay, LastWaitForPay,
	 * historyOrder and payAgain. It decides the title, whether the back button shows, whether the
	 * back key is blocked, and whether a cancel result is returned.
	 */
	private String fromWhere;
	private ProgressBar progressBar;
	/**
	 * Static, so other classes can read it without an instance. It is true only between onResume
	 * and onPause.
	 */
	public static boolean isForeground = false;
	private OrderDao orderDao;
	/**
	 * Rows for the payment popup. Position 0 must stay WeChat and position 1 Alipay, because
	 * onItemClick picks the app by position, not by label.
	 */
	private List<Map<String, String>> payTypes = new ArrayList<Map<String, String>>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.setUpContent(savedInstanceState, R.layout.order_info_detail);
		// Read before refreshOrderView, which uses fromWhere to choose the title and the
		// back-button visibility.
		fromWhere = getIntent().getStringExtra("fromWhere");
		handleIntent(getIntent());
		initMoreMenu();
		refreshOrderView();
		
		// Stays 0 if the bitmap cannot be decoded.
		int ratingBarHeight = 0;
		try {
			ratingBarHeight = BitmapFactory.decodeResource(getResources(),
					R.drawable.ratingbar_all).getHeight();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// 跳转到等车页面或工行支付成功时关闭本页
		registerIntentCallback(new CommonActivity.IntentCallback() {
			@Override
			public void onIntentReceived(Context context, Intent intent) {
				String toWhere = intent.getStringExtra("ToWhere");
				if(toWhere != null) {
					if(toWhere.equals("WaitCarActivity")) {
						finish();
					}else if(toWhere.equals("ICBCPaySuss")) {
						finish();
					}
				}
			}
		});
	
		// Forces the rating bar to the height of the ratingbar_all bitmap. If decoding throws,
		// ratingBarHeight stays 0 and the bar gets zero height.
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) ratingBar.getLayoutParams();
		params.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
		params.height = ratingBarHeight;
		ratingBar.setLayoutParams(params);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		fromWhere = intent.getStringExtra("fromWhere");
		// A payAgain intent keeps the current intent and the displayed order unchanged. Any other
		// value replaces getIntent() and rebuilds the screen for the new order.
		if ("payAgain".equals(fromWhere)){
		} else {
			setIntent(intent);
			// Resets views that refreshOrderView only changes in some branches. Without this, a
			// cancelled order's reason text or hidden driver block would carry over to the next
			// order.
			tvContent.setVisibility(View.GONE);
			llDriverInfo.setVisibility(View.VISIBLE);
			handleIntent(intent);
			refreshOrderView();
		}
	}

	@Override
	protected void initViews() {
		super.initViews();
		tvTitle = (TextView) findViewById(R.id.tv_title);
		btnBack = (Button) findViewById(R.id.btn_main_back);
		btnBack.setVisibility(View.VISIBLE);
		btnBack.setOnClickListener(this);
		btnMore = (Button) findViewById(R.id.btn_more);
		btnMore.setVisibility(View.VISIBLE);
		btnMore.setOnClickListener(this);
		tvCancelCall = (TextView) findViewById(R.id.btn_cancel_call);
		tvCancelCall.setOnClickListener(this);
		btnScanCode = (Button) findViewById(R.id.btn_scan_code);
		btnScanCode.setOnClickListener(this);
		// Starting visibility. refreshOrderView and showWaitingState turn these on per order
		// state.
		btnScanCode.setVisibility(View.GONE);
		btnCallDriver = (Button) findViewById(R.id.btn_call_driver);
		btnCallDriver.setVisibility(View.GONE);
		btnCallDriver.setOnClickListener(this);

		tvOrderState = (TextView) findViewById(R.id.tv_order_state);
		tvOrderTime = (TextView) findViewById(R.id.info_order_time);
		tvOrderDay = (TextView) findViewById(R.id.info_order_day);
		tvDownTime = (TextView) findViewById(R.id.info_down_time);
		tvDownDay = (TextView) findViewById(R.id.info_down_day);
		tvOrderMoney = (TextView) findViewById(R.id.tv_order_money);
		tvDistance = (TextView) findViewById(R.id.tv_distance);
		tvWaitTime = (TextView) findViewById(R.id.tv_waittime);
		tvBonus = (TextView) findViewById(R.id.tv_bonus);

		tvOrderNo = (TextView) findViewById(R.id.info_order_state);
		tvOrderFrom = (TextView) findViewById(R.id.info_order_from);
		tvOrderTo = (TextView) findViewById(R.id.info_order_to);
		tvCallType = (TextView) findViewById(R.id.info_call_type);
		tvReserveTime = (TextView) findViewById(R.id.info_car_type);
		tvReserveTime.setVisibility(View.GONE);

		tvCarType = (TextView) findViewById(R.id.tv_carType);
		tvDriverName = (TextView) findViewById(R.id.tv_driverName);
		tvLpn = (TextView) findViewById(R.id.tv_lpn);
		tvPredictMile = (TextView) findViewById(R.id.tv_predict_mile);
		tvPredictMoney = (TextView) findViewById(R.id.tv_predict_money);
		tvCarStyle = (TextView) findViewById(R.id.tv_car_style);
		tvDriverStar = (TextView) findViewById(R.id.tv_driver_star);
		tvContent = (TextView) findViewById(R.id.tv_content);
		ratingBar = (RatingBar) findViewById(R.id.rb_evaluation);
		rlFee = (RelativeLayout) findViewById(R.id.rl_fee);
		rlEvaluate = (RelativeLayout) findViewById(R.id.rl_evaluate);
		llPayStyle = (LinearLayout) findViewById(R.id.ll_pay_style);
		rlPredict = (RelativeLayout) findViewById(R.id.rl_predict);
		llDriverInfo = (LinearLayout)findViewById(R.id.ll_driver_info); //司机信息
		imgDriverPhoto = (ImageView) findViewById(R.id.img_driver_photo);
		btnIcbcPay = (Button)findViewById(R.id.btn_icbc_pay);
		btnIcbcPay.setOnClickListener(this);
		btnIcbcPay.setVisibility(View.VISIBLE);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
	}


	/**
	 * Loads the order, then rebuilds the payment list. Clearing first keeps the list at exactly
	 * two rows when onNewIntent calls this again.
	 */
	private void handleIntent(Intent intent) {
		loadOrder(intent);
		if (payTypes != null) {
			payTypes.clear();
			Map<String, String> weChatPay = new HashMap<String, String>();
			weChatPay.put("payType", "微信支付");
			payTypes.add(weChatPay);
			Map<String, String> alipay = new HashMap<String, String>();
			alipay.put("payType", "支付宝支付");
			payTypes.add(alipay);
		}
	}

	/**
	 * The serialized OrderInfo extra wins. Only when it is missing and the intent has extras is
	 * the order built from the push payload. With neither, orderInfo is null when getDriverHeadImg
	 * is called.
	 */
	private void loadOrder(Intent intent) {
		// A new DAO is made per load. The handler uses it to store the cancelled state.
		orderDao = new OrderDao(this);
		preferences = getSharedPreferences("setting", Context.MODE_PRIVATE);
		uid = preferences.getLong("UID", -1);
		orderInfo = (OrderInfo) intent.getSerializableExtra("OrderInfo");
		if  (orderInfo == null && intent.getExtras() != null) {
			orderInfo = new OrderInfo();
			parseJpushExtras(intent.getExtras());
		}
		driverHeadImg = orderInfo.getDriverHeadImg();
	}

	// 解析极光推送过来的订单信息
	private void parseJpushExtras(Bundle bundle) {
		try {
			// The push library's extra is JSON whose "msg" field is itself JSON text, so it is
			// parsed twice.
			String extras = bundle.getString("cn.jpush.android.EXTRA");
			if (extras != null) {
				JSONObject json = new JSONObject(extras);
				String msg = json.optString("msg");
				// Strips every backslash before the second parse, turning {\"id\":5} into
				// {"id":5}. Backslashes inside values are removed as well.
				msg = msg.replace("\\", "");
				JSONObject msgJson = new JSONObject(msg);
				// optInt returns 0 for a missing or non-numeric key, and optDouble returns NaN.
				// Because "orderId" is read after "id", its value (0 if absent) replaces the one
				// set here.
				orderInfo.setOrderId(msgJson.optInt("id")); // 订单ID
				orderInfo.setState(msgJson.optInt("state"));
				orderInfo.setVid(String.valueOf(msgJson.optInt("vid"))); // 车辆ID
				orderInfo.setOrderId(msgJson.optInt("orderId"));
				// Coordinates are read with optInt, so any fraction in the payload is dropped.
				orderInfo.setStartLat(msgJson.optInt("lat"));
				orderInfo.setStartLon(msgJson.optInt("lon"));
				orderInfo.setCallType(msgJson.optInt("callType"));
				orderInfo.setCarType(msgJson.optInt("carType"));
				orderInfo.setEndLat(msgJson.optInt("endLat"));
				orderInfo.setEndLon(msgJson.optInt("endLon"));
				orderInfo.setAmount(msgJson.optDouble("amount"));
				orderInfo.setDriverStar(msgJson.optDouble("driverStar"));
				orderInfo.setBonus(msgJson.optInt("bonus"));
				orderInfo.setVialogMile(msgJson.optDouble("vialogMile"));
				orderInfo.setWaitTime(msgJson.optInt("waitTime"));
				// String fields are set only when the key exists and is not JSON null. Otherwise
				// OrderInfo keeps its own default for that field.
				if(!msgJson.isNull("lpn")){
					orderInfo.setLpn(msgJson.optString("lpn"));
				}
				if(!msgJson.isNull("tel")){
					orderInfo.setDriverTel(msgJson.optString("tel"));
				}
				if(!msgJson.isNull("driverHeadImg")){
					orderInfo.setDriverHeadImg(msgJson.optString("driverHeadImg"));
				}
				if(!msgJson.isNull("reserve")){
					orderInfo.setReserve(msgJson.optString("reserve"));
				}
				if(!msgJson.isNull("driverName")){
					orderInfo.setDriverName(msgJson.optString("driverName"));
				}
				if(!msgJson.isNull("startSite")){
					orderInfo.setStartSite(msgJson.optString("startSite"));
				}
				if(!msgJson.isNull("endSite")){
					orderInfo.setEndSite(msgJson.optString("endSite"));
				}
				if(!msgJson.isNull("ct")){
					orderInfo.setCt(msgJson.optString("ct"));
				}
				if(!msgJson.isNull("driverName")){
					orderInfo.setDriverName(msgJson.optString("driverName"));
				}
				if(!msgJson.isNull("carStyle")){
					orderInfo.setCarStyle(msgJson.optString("carStyle"));
				}
				if(!msgJson.isNull("upTime")){
					orderInfo.setUpTime(msgJson.optString("upTime"));
				}
				if(!msgJson.isNull("downTime")){
					orderInfo.setDownTime(msgJson.optString("downTime"));
				}
				if(!msgJson.isNull("uniteNo")){
					orderInfo.setUniteNo(msgJson.optString("uniteNo"));
				}
				if(!msgJson.isNull("customerServiceTel")){
					orderInfo.setCustomerServiceTel(msgJson.optString("customerServiceTel"));
				}
				if(!msgJson.isNull("emergencyHelpTel")){
					orderInfo.setEmergencyHelpTel(msgJson.optString("emergencyHelpTel"));
				}
			}
		}catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Fills driver and car data, then the title, call type, amount, order number, addresses and
	 * creation time. It then applies the per-state layout in the switch below.
	 */
	private void refreshOrderView() {
		fillCarInfo();
		// Both pay-flow sources get the payment title. Every other source, including none, gets
		// the trip-details title.
		if (!StringUtils.isEmpty(fromWhere)
				&& (fromWhere.equals("waitForPay") || fromWhere.equals("LastWaitForPay"))) {
			tvTitle.setText("订单支付");
		} else {
			tvTitle.setText("行程详情");
		}
		// A call type matching none of the three constants leaves the label as the layout set it.
		int callType = orderInfo.getCallType();
		if (callType == Constants.CallType_Immediate) {
			//即时
			tvCallType.setText(R.string.calltype_immediate);
			tvCallType.setTextColor(getResources().getColor(R.color.predict_mile_money));
		} else if (callType == Constants.CallType_Appoint) {
			//预约
			tvCallType.setText(R.string.calltype_appoint);
			tvCallType.setTextColor(getResources().getColor(R.color.appoint_order_text));
			tvReserveTime.setVisibility(View.VISIBLE);
			String reserve = orderInfo.getReserve();
			if(reserve != null && !reserve.equals("")) {
				// The reserve string is shown as day then time, both formatted by Tools from the
				// same value.
				tvReserveTime.setText(Tools.getDay(reserve)+" "+Tools.getTime(reserve));
			}
		} else if (callType == Constants.CallType_Assign) {
			//指派
			tvCallType.setText(R.string.calltype_assign);
			tvCallType.setTextColor(getResources().getColor(R.color.textColorHint));
		}
		tvOrderMoney.setText(String.valueOf(orderInfo.getAmount()));
		// Bonus 5 gives "含5元奖励".
		tvBonus.setText("含"+orderInfo.getBonus()+"元奖励");
		tvOrderNo.setText("单号:"+orderInfo.getUniteNo());
		tvOrderFrom.setText(orderInfo.getStartSite());
		tvOrderTo.setText(orderInfo.getEndSite());
		// The creation time is shown by default. The boarded/pay/success branch below overwrites
		// these two views with upTime.
		String time = orderInfo.getCt();
		tvOrderTime.setText(Tools.getTime(time));
		tvOrderDay.setText(Tools.getDay(time));

		int state = orderInfo.getState();
		// A state matching no case keeps the visibility set in initViews, and tvOrderState keeps
		// its earlier text.
		switch (state) {
		case Constants.DIANZHAO_STATUS_CREAT_ORDER:
		case Constants.DIANZHAO_STATUS_QIANGDAN:
			// 等待司机接单
			showWaitingState(state);
			break;
		case Constants.DIANZHAO_STATUS_WAIT_EXECUTE:
			// 等待司机执行
			showWaitingState(state);
			break;
		case Constants.DIANZHAO_STATUS_HEAVY:
		case Constants.DIANZHAO_STATUS_WAIT_PAY:
		case Constants.DIANZHAO_STATUS_SUCCESS:
			// 已上车、待支付或已完成
			btnCallDriver.setVisibility(View.GONE);
			tvCancelCall.setVisibility(View.GONE);
			btnMore.setVisibility(View.VISIBLE);
			rlFee.setVisibility(View.VISIBLE);
			rlEvaluate.setVisibility(View.VISIBLE);
			llPayStyle.setVisibility(View.VISIBLE);

			// With no fromWhere, the fee, rating and pay sections all stay visible and the back
			// button stays shown. With waitForPay, the sections stay visible, the state text is
			// not set here, and the back button is hidden.
			if (!StringUtils.isEmpty(fromWhere)){
				if (fromWhere.equals("historyOrder") || fromWhere.equals("LastWaitForPay")) {
					// A boarded trip has no fare yet, so fee, rating and payment are hidden again.
					if (orderInfo.getState() == Constants.DIANZHAO_STATUS_HEAVY) {
						tvOrderState.setText("您已上车");
						rlFee.setVisibility(View.GONE);
						rlEvaluate.setVisibility(View.GONE);
						llPayStyle.setVisibility(View.GONE);
					} else if (orderInfo.getState() == Constants.DIANZHAO_STATUS_WAIT_PAY) {
						tvTitle.setText("订单支付");
						tvOrderState.setText("待支付");
					} else if (orderInfo.getState() == Constants.DIANZHAO_STATUS_SUCCESS) {
						// A completed order shows its stored rating read-only, so it cannot be
						// changed and sent again.
						ratingBar.setRating((float) orderInfo.getOrderStar());//评分
						ratingBar.setIsIndicator(true);
						llPayStyle.setVisibility(View.GONE);
						tvOrderState.setText("订单已完成");
					}
				}
				// The back button is hidden for every non-empty source except LastWaitForPay.
				// Leaving then depends on onKeyDown.
				if (!fromWhere.equals("LastWaitForPay")) {
					btnBack.setVisibility(View.GONE);
				}
			}
			tvDownTime.setVisibility(View.VISIBLE);
			tvDownDay.setVisibility(View.VISIBLE);
			// For trips that have started, pickup and drop-off times replace the creation time.
			tvOrderTime.setText(Tools.getTime(orderInfo.getUpTime()));
			tvOrderDay.setText(Tools.getDay(orderInfo.getUpTime()));
			tvDownTime.setText(Tools.getTime(orderInfo.getDownTime()));
			tvDownDay.setText(Tools.getDay(orderInfo.getDownTime()));
			tvDistance.setText("行驶"+Tools.keepOneDecimal(orderInfo.getVialogMile())+"公里，");
			// The minutes shown are Tools.subtractTime(downTime, upTime) divided by 60.
			tvWaitTime.setText("用时"+Tools.subtractTime(orderInfo.getDownTime(),orderInfo.getUpTime())/60+"分钟");
			break;
		// Only four of these states get a reason line, and those four also hide the driver block.
		// The others show just the cancelled status and keep the driver block visible.
		case Constants.DIANZHAO_STATUS_FAIL_FOR_NOT_EMPTY_CAR:
		case Constants.DIANZHAO_STATUS_CANCEL_BY_DRIVER_FOR_ACCIDENT:
		case Constants.DIANZHAO_STATUS_CANCEL_BY_DRIVER_FOR_TRAFFIC_JAM:
		case Constants.DIANZHAO_STATUS_CANCEL_BY_DRIVER_FOR_OTHER_REASON:
		case Constants.DIANZHAO_STATUS_CANCEL_BY_DRIVER_FOR_PASSENGER_DEFAULT:
		case Constants.DIANZHAO_STATUS_CANCEL_BY_PASSENGER_FOR_COMPLAIN_DRIVER_DEFAULT:
		case Constants.DIANZHAO_STATUS_FAIL_FOR_SYSTEM_JUDGES_DRIVER_DEFAULT:
		case Constants.DIANZHAO_STATUS_CANCEL_BY_PASSENGER:
		case Constants.DIANZHAO_STATUS_FAIL_FOR_NOT_DRIVER_QIANGDAN:
		case Constants.DIANZHAO_STATUS_FAIL_FOR_TIME_OUT:
			//取消原因
			tvContent.setVisibility(View.VISIBLE);
			if (orderInfo.getState() == Constants.DIANZHAO_STATUS_FAIL_FOR_NOT_EMPTY_CAR) {
				tvContent.setText("取消原因：未找到空车");
				llDriverInfo.setVisibility(View.INVISIBLE);
			} else if (orderInfo.getState() == Constants.DIANZHAO_STATUS_CANCEL_BY_PASSENGER) {
				tvContent.setText("取消原因：您主动取消订单");
				llDriverInfo.setVisibility(View.INVISIBLE);
			} else if (orderInfo.getState() == Constants.DIANZHAO_STATUS_FAIL_FOR_NOT_DRIVER_QIANGDAN) {
				tvContent.setText("取消原因：没有司机抢答");
				llDriverInfo.setVisibility(View.INVISIBLE);
			} else if (orderInfo.getState() == Constants.DIANZHAO_STATUS_FAIL_FOR_TIME_OUT) {
				tvContent.setText("取消原因：超过订单时效");
				llDriverInfo.setVisibility(View.INVISIBLE);
			}
			tvOrderState.setText("订单已取消");
			// A cancelled order can no longer be cancelled, nor its driver called.
			btnCallDriver.setVisibility(View.GONE);
			tvCancelCall.setVisibility(View.GONE);
			rlFee.setVisibility(View.GONE);
			rlEvaluate.setVisibility(View.GONE);
			llPayStyle.setVisibility(View.GONE);
			break;
		}
	}

	/**
	 * Used before a trip starts. Without a driver yet, the driver block is hidden. Once a driver
	 * is assigned (WAIT_EXECUTE), the call button appears. Both cases allow cancelling and hide
	 * the more-menu, fee, rating and pay sections.
	 */
	private void showWaitingState(int state) {
		if (state == Constants.DIANZHAO_STATUS_CREAT_ORDER || state == Constants.DIANZHAO_STATUS_QIANGDAN) {
			tvOrderState.setText("等待司机接单");
			llDriverInfo.setVisibility(View.INVISIBLE);
		} else if (state == Constants.DIANZHAO_STATUS_WAIT_EXECUTE) {
			tvOrderState.setText("等待司机执行");
			btnCallDriver.setVisibility(View.VISIBLE);
		}
		tvCancelCall.setVisibility(View.VISIBLE);
		btnMore.setVisibility(View.GONE);
		rlFee.setVisibility(View.GONE);
		rlEvaluate.setVisibility(View.GONE);
		llPayStyle.setVisibility(View.GONE);
		rlPredict.setVisibility(View.GONE);

		// Predicted mileage and fare are written even though rlPredict was hidden just above.
		tvPredictMile.setText(String.valueOf(orderInfo.getForecastKilometre()));
		tvPredictMoney.setText(String.valueOf(orderInfo.getForecastMoney()));
	}


	/**
	 * 填充车辆信息
	 */
	private void fillCarInfo() {
		// A car type other than the two constants leaves tvCarType unchanged.
		int carType = orderInfo.getCarType();
		if (carType == Constants.CarType_ZhuanChe) {
			//专车
			tvCarType.setText(R.string.cartype_zhuanche);
		} else if (carType == Constants.CarType_Taxi) {
			//出租车
			tvCarType.setText(R.string.cartype_taxi);
		}
		// Empty fields leave the view's current text in place. After onNewIntent this can still be
		// the previous order's value.
		if (!StringUtils.isEmpty(orderInfo.getDriverName())) {
			tvDriverName.setText(orderInfo.getDriverName());
		}
		if (!StringUtils.isEmpty(orderInfo.getLpn())) {
			tvLpn.setText(orderInfo.getLpn());
		}
		if (!StringUtils.isEmpty(orderInfo.getCarStyle())) {
			tvCarStyle.setText(orderInfo.getCarStyle());
		}
		tvDriverStar.setText(String.valueOf(orderInfo.getDriverStar()));
		// Uses driverHeadImg cached in loadOrder. The final true is passed through to ImageUtil as
		// given.
		ImageUtil.getInstance().loadBitmap(ImageUtil.TYPE_DRIVER, imgDriverPhoto, driverHeadImg, true);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Closes the payment popup if it is still showing when the activity is destroyed.
		dismissPopup();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		isForeground = true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		isForeground = false;
	}
	
	@Override
	public void onClick(View v) {
		// The popup's confirm button (btn_hot_comfirm) also uses this listener. Its id matches no
		// case, so it reaches default and does nothing.
		switch (v.getId()) {
		case R.id.btn_main_back:
			// 返回
			finish();
			break;
		case R.id.btn_more:
			moreMenu.showAt(v, 0, 0);
			break;
		case R.id.btn_cancel_call:
			//取消呼叫
			showCancelDialog();
			break;
		case R.id.btn_icbc_pay:
			// Both payment buttons first send the rating with PAY_TYPE_NOT_CRASH, then start
			// payment without waiting for that post to finish.
			submitAssessment(Constants.PAY_TYPE_NOT_CRASH);
			requestIcbcPay(Constants.ICBC_CLIENT_TYPE_HTML);
			break;
		case R.id.btn_scan_code:
			submitAssessment(Constants.PAY_TYPE_NOT_CRASH);
			showPayPopup();
			break;
		case R.id.btn_call_driver:
			dialPhoneNumber(orderInfo.getDriverTel());
			break;
		default:
			break;
		}
	}

	/**
	 * Posts uniteNo, amount and clientType to the ICBC pay endpoint. The response string, which
	 * may be null, reaches the handler as message 1004. A JSONException sends no message at all.
	 */
	private void requestIcbcPay(final int clientType) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					JSONObject jsonObject = new JSONObject();
					jsonObject.put("uniteNo", orderInfo.getUniteNo());
					jsonObject.put("amount", orderInfo.getAmount());
					jsonObject.put("clientType", clientType);
					String result = HttpRequester.doPost(jsonObject, HttpRequester.payByICBC);
					handler.obtainMessage(1004, result).sendToTarget();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}).start();

	}

	private void submitAssessment(final int payType) {
		// The rating is read on the UI thread before the thread starts. The int cast truncates, so
		// 3.5 stars is sent as 3.
		final int rating = (int) ratingBar.getRating();
		new Thread(new Runnable() {
			@Override
			public void run() {
				JSONObject jsonObject = new JSONObject();
				try {
					jsonObject.put("uid", uid);
					jsonObject.put("orderId", orderInfo.getOrderId());
					jsonObject.put("vid", orderInfo.getVid());
					// The review text is always this fixed string. Only the star count comes from
					// the user.
					jsonObject.put("text", "评价描述");
					jsonObject.put("star", rating);
					jsonObject.put("payType", payType);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// The response is discarded, so a failed rating post is not reported.
				HttpRequester.doPost(jsonObject, HttpRequester.assessURL);
			}
		}).start();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// State WAIT_PAY with fromWhere "waitForPay" shows the toast and consumes the key. The
			// same state with "historyOrder", or with no fromWhere, finishes the page.
			if (orderInfo != null && orderInfo.getState() == Constants.DIANZHAO_STATUS_WAIT_PAY
					&& !StringUtils.isEmpty(fromWhere) && !fromWhere.equals("historyOrder")) {
				showToast("请先对订单进行评价与支付");
				return true;
			} else {
				finish();
			}
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Only the confirm button gets a listener. Passing null for the second one leaves that button
	 * to the base dialog's handling.
	 */
	private void showCancelDialog() {
		showDialogWithListeners("提示", "确认取消订单？", 
				new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The progress bar stays visible until the handler receives message 1001.
				progressBar.setVisibility(View.VISIBLE);
				new Thread(new Runnable() {
					@Override
					public void run() {
						JSONObject jsonObject = new JSONObject();
						try {
							jsonObject.put("orderId", orderInfo.getOrderId());
							// Every cancel from this page sends reason 1.
							jsonObject.put("reason", 1);
							String result = HttpRequester.doPost(
									jsonObject, HttpRequester.cancelCallURL);
							handler.obtainMessage(1001, result).sendToTarget();
						} catch (JSONException e) {
							e.printStackTrace();
						}	
					}
				}).start();
				dismissDialog();
			}
		}, 
				null);
	}
	
    /**
     * Builds the three-entry menu. When the order was already complained about, entry 0 reads
     * "已投诉" and PopupMenu gets 1, otherwise 0. onActivityResult calls this again so the label and
     * state follow a new complaint.
     */
    private void initMoreMenu() {
        String[] menus = new String[]{"投诉", "客服", "紧急求助"};
        int state = 1;
        if (orderInfo.getIsComplain() == 1) {
            menus[0] = "已投诉";
        } else {
            state = 0;
        }
        moreMenu = new PopupMenu(this, state, menus,
                new int[]{R.drawable.complaints, R.drawable.service, R.drawable.bailout},
                new IntCallback() {
                    @Override
                    public void onResult(int data) {
                        // data is the index into menus: 0 complaint, 1 customer service, 2
                        // emergency help.
                        switch (data){
                            case 0:
                                Intent intent = new Intent(OrderInfoActivity.this, ComplainActivity.class);
                                intent.putExtra("orderId", orderInfo.getOrderId());
                                // Request code 1. onActivityResult checks only the result code,
                                // not this request code.
                                startActivityForResult(intent, 1);
                                moreMenu.dismiss();
                                break;
                            case 1:
                                if(orderInfo != null){
                                    dialPhoneNumber(orderInfo.getCustomerServiceTel());
                                    moreMenu.dismiss();
                                }
                                break;
                            case 2:
                                if(orderInfo != null){
                                    dialPhoneNumber(orderInfo.getEmergencyHelpTel());
                                    moreMenu.dismiss();
                                }
                                break;
                        }
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only result code 1 with data is handled. isComplain true stores 1 and false stores 2, so
        // any value other than 1 rebuilds the menu with the "投诉" label.
        if (1 == resultCode && data != null){
            orderInfo.setIsComplain(data.getBooleanExtra("isComplain", false) ? 1 : 2);
            initMoreMenu();
        }
    }

	/**
	 * Created when the activity is constructed, on the main thread, so handleMessage runs on the
	 * main looper and may touch views.
	 */
	Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 1001) {
				progressBar.setVisibility(View.GONE);
				String result = (String) msg.obj;
				// A null result or the "找不到服务器" string is ignored after the progress bar is
				// hidden, so the user gets no message.
				if (result != null && !result.equals("找不到服务器")) {
					System.out.println("订单取消结果：" + result);
					try {
						JSONObject jsonObject = new JSONObject(result);
						int rc = jsonObject.optInt("rc");
						// rc 0 is success. The new state goes into both orderInfo and the local
						// database, so lists reading OrderDao see the cancellation.
						if (rc == 0) {
							// 39：乘客主动取消
							orderInfo.setState(Constants.DIANZHAO_STATUS_CANCEL_BY_PASSENGER);
							orderDao.updateState(orderInfo.getOrderId(), Constants.DIANZHAO_STATUS_CANCEL_BY_PASSENGER);
							showToast("取消订单成功");
							// A result (order id plus the new state) is returned only when the
							// page was opened with a fromWhere value.
							if (!StringUtils.isEmpty(fromWhere)) {
								Intent intent = new Intent();
								intent.putExtra("orderId", orderInfo.getOrderId());
								intent.putExtra("orderState", Constants.DIANZHAO_STATUS_CANCEL_BY_PASSENGER);
								setResult(1, intent);
							}
							// finish runs about one second later on a separate thread. The UI
							// thread is not blocked and the success toast shows first.
							new Thread(new Runnable() {
								@Override
								public void run() {
									try {
										Thread.sleep(1000);
										finish();
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
								}
							}).start();
						} else {
							showToast("取消订单失败");
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}else if(msg.what == 1004) {
				String result = (String)msg.obj;
				if(result != null&&!result.equals("找不到服务器")){
					try {
						JSONObject jsonObject = new JSONObject(result);
						int rc = jsonObject.optInt("rc");
						// Response fields that are missing or JSON null stay as empty strings.
						if(rc==0){
							String interfaceName = "",interfaceVersion="",tranData = "",merSignMsg = "",merCert = "";
							if (!jsonObject.isNull("interfaceName")) {
								interfaceName = jsonObject.optString("interfaceName");
							}
							if (!jsonObject.isNull("interfaceVersion")) {
								interfaceVersion = jsonObject.optString("interfaceVersion");
							}
							if (!jsonObject.isNull("tranData")) {
								tranData = jsonObject.optString("tranData");
							}
							if (!jsonObject.isNull("merSignMsg")) {
								merSignMsg = jsonObject.optString("merSignMsg");
							}
							if (!jsonObject.isNull("merCert")) {
								merCert = jsonObject.optString("merCert");
							}
							Log.e("OrderInfoActivity", "======>interfaceName: "+ interfaceName);
							Log.e("OrderInfoActivity", "======>interfaceVersion: "+ interfaceVersion);
							Log.e("OrderInfoActivity", "======>tranData: "+ tranData);
							Log.e("OrderInfoActivity", "======>merSignMsg: "+ merSignMsg);
							Log.e("OrderInfoActivity", "======>merCert: "+ merCert);
							// The SDK's static host is set before any request object is built.
							com.icbc.paysdk.constants.Constants.PAY_LIST_IP = "https://b2c.icbc.com.cn";
							PayReq payReq = new PayReq();
							// Both request objects use this fixed interface name and version, not
							// the interfaceName and interfaceVersion read from the response. Only
							// tranData, merCert and merSignMsg come from the server.
							payReq.setInterfaceName("ICBC_WAPB_THIRD");
							payReq.setInterfaceVersion("1.0.0.0");
							payReq.setTranData(tranData);
							payReq.setMerCert(merCert);
							payReq.setMerSignMsg(merSignMsg);
							ReqManager.getInstance().setICBCPayReq(payReq);

							ThirdPayReq thirdPayReq = new ThirdPayReq();
							thirdPayReq.setInterfaceName("ICBC_WAPB_THIRD");
							thirdPayReq.setInterfaceVersion("1.0.0.0");

							thirdPayReq.setTranData(tranData);
							thirdPayReq.setMerCert(merCert);
							thirdPayReq.setMerSignMsg(merSignMsg);
							ReqManager.getInstance().setThirdPayReq(thirdPayReq);

							ShopInfo shopInfo = new ShopInfo();
							shopInfo.setShopName(getString(R.string.app_name));//商户名称
							// String.valueOf(double) formats 12.5 as "12.5" and 12 as "12.0".
							shopInfo.setTotalAmount(String.valueOf(orderInfo.getAmount()));//订单总金额
							shopInfo.setShopCode("YOUR_ICBC_SHOP_CODE"); // 商户编号
							shopInfo.setWXAppid(YXApplication.getInstance().getWxId());//微信appid
							// Hands both stored requests and the shop info to the SDK, with this
							// activity as the context.
							ReqManager.getInstance().handleReq(OrderInfoActivity.this, shopInfo);
						}else{
							showToast("支付失败");
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}				}
			}
		}
	};

	private void showPayPopup() {
	        // Closes any popup already showing, so only one payment chooser exists at a time.
	        if (null != popupWindow && popupWindow.isShowing()) {
	            popupWindow.dismiss();
				popupWindow = null;
	        }
		// Dims the whole window to 70%. The dismiss listener below sets it back to 1.
		setWindowAlpha(0.7f);
		final View view = LayoutInflater.from(this).inflate(R.layout.pop_hot_area, null);
		// The popup is the screen width minus 90dp wide, and its height wraps the list.
		popupWindow = new PopupWindow(view, DensityUtil.getWidth(this)-DensityUtil.dip2px(this, 90),
				WindowManager.LayoutParams.WRAP_CONTENT, true);
		popupWindow.setBackgroundDrawable(new ColorDrawable());  //背景透明
		popupWindow.setOutsideTouchable(false);
		popupWindow.setFocusable(true);
		popupWindow.update();
		popupWindow.showAtLocation((View) getWindow().getDecorView().findViewById(android.R.id.content), Gravity.CENTER_VERTICAL, 0, 0);
		popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {  // PopupWindow消失时恢复窗口背景透明度
				setWindowAlpha(1f);
			}
		});

		TextView tvTitle = (TextView) view.findViewById(R.id.tv_hot_title);
		tvTitle.setText("请选择支付方式");
		Button btnComfirm = (Button) view.findViewById(R.id.btn_hot_comfirm);
		btnComfirm.setOnClickListener(this);
		ListView listView = (ListView) view.findViewById(R.id.listview_hot_area);
		SimpleAdapter adapter = new SimpleAdapter(this, payTypes, R.layout.pop_hot_area_item,
				new String[] { "payType" }, new int[] { R.id.tv_area });
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Position follows payTypes order. The app is opened and this page finishes only
				// if the app is installed. The popup is dismissed in every case.
				if (position==0) {
					if (Tools.isAppAvailable(OrderInfoActivity.this, "com.tencent.mm")) {
						openWeChat(OrderInfoActivity.this);
						finish();
					} else {
						showToast("您尚未安装微信");
					}
				}else if (position==1) {
					if (Tools.isAppAvailable(OrderInfoActivity.this, "com.eg.android.AlipayGphone")) {
						openAlipay(OrderInfoActivity.this);
						finish();
					} else {
						showToast("您尚未安装支付宝");
					}
				}
				dismissPopup();
			}
		});
	}

	/**
	 * 设置添加屏幕的背景透明度
	 */
	public void setWindowAlpha(float bgAlpha) {
		// Alpha from 0.0 to 1.0 applies to the whole activity window, not only to the background
		// behind the popup.
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.alpha = bgAlpha; //0.0-1.0
		getWindow().setAttributes(lp);
	}
	
	/**
	 * Dismisses only a popup that is showing, then drops the reference so showPayPopup builds a
	 * fresh one.
	 */
	private void dismissPopup() {
		if (null != popupWindow && popupWindow.isShowing()) {
			popupWindow.dismiss();
			popupWindow = null;
		}
	}

	/*
		微信跳转
	 */
	public void openWeChat(Context context){
		// Starts WeChat's launcher activity by explicit component with the scanner-shortcut extra.
		// Any exception is caught and ignored, so a failed launch is silent.
		try {
			Intent intent = new Intent();
			ComponentName cmp = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.LauncherUI");
			intent.putExtra("LauncherUI.From.Scaner.Shortcut", true);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.setAction(Intent.ACTION_VIEW);
			intent.setComponent(cmp);
			context.startActivity(intent);
		}catch (Exception e){
		}
	}

	/*
		支付宝跳转
	 */
	public void openAlipay(Context context){
		// Opens Alipay through its URI scheme. No exception is caught here, so
		// ActivityNotFoundException propagates if nothing handles the URI. onItemClick checks that
		// the app is installed before calling this.
		Uri uri = Uri.parse("alipayqr://platformapi/startapp?saId=10000007");
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		context.startActivity(intent);
	}

}
