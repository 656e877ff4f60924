/*
 * Overlays a full-screen waiting panel on the host Activity's content view while a placed order
 * waits for a driver, and acts on the order state the server reports. Two Timers drive it. One
 * posts message 1001 every second to redraw the elapsed time and the notified-car count. The other
 * posts each order-info reply as 1002. A main-thread Handler routes every message: it may open
 * WaitCarActivity, show a call-center prompt, or run the two-step cancel flow (1003 carries the
 * fresh state, 1004 the cancel reply). dismiss() stops both timers, removes the panel and clears
 * attached, which the poll handler and the dialog helpers check.
 */
package com.zenvotec.passenger.common.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvotec.passenger.common.database.OrderDao;
import com.zenvotec.passenger.common.util.Constants;
import com.zenvotec.passenger.common.util.HttpRequester;
import com.zenvotec.passenger.common.util.StringUtils;
import com.zenvotec.passenger.common.view.CommonDialog;
import com.zenvotec.passenger.gansu.R;

import java.text.SimpleDateFormat;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class CallCarWaitPopup implements View.OnClickListener {
	private static final String TAG = CallCarWaitPopup.class.getSimpleName();
	private Context context;
	private RelativeLayout popLayout;
	private View rootView;
	private TextView carNumText;
	private TextView timeText;
	private Button cancelButton;
	private ImageView loadingImage;
	private ProgressBar progressBar;

	private SharedPreferences prefs;
	private ViewGroup container;
	/**
	 * True from construction until dismiss(). handleOrderInfo, showDialog and
	 * showDialogWithButtons do nothing once it is false, so late replies cannot act on a removed
	 * panel.
	 */
	public boolean attached = false;
	/**
	 * One dialog reused by every prompt. It is created on first use, and its text and listeners
	 * are replaced each time it is shown.
	 */
	protected CommonDialog dialog;
	private Timer refreshTimer;
	private TimerTask refreshTask;
	/**
	 * Seconds shown on the clock, advanced once per 1001 tick. It also gates the hand-off to
	 * WaitCarActivity (above 40) and the timeout prompt (above 90).
	 */
	private int elapsedSeconds = 0;
	/**
	 * Taken from the latest successful poll reply and redrawn on every tick.
	 */
	private int notifyCarNum = 0;
	private boolean timedOut = false;
	/**
	 * Stays empty until a poll reply carries a non-null callCenterTel; the call-center dialog
	 * shows and dials it.
	 */
	private String callCenterTel = "";
	private Timer pollTimer;
	private TimerTask pollTask;
	/**
	 * Request body shared by every poll run; orderId is put into it again before each post.
	 */
	private JSONObject orderJson;
	private OrderDao orderDao;
	private long orderId;

	/**
	 * The context must be an Activity, because its decor view supplies the content container. Both
	 * timers start here, so polling begins as soon as the object exists.
	 */
	public CallCarWaitPopup(Context context, long orderId) {
		this.context = context;
		this.orderId = orderId;
		// Set before the timers start, since the handlers and dialog helpers check it.
		attached = true;
		container = (ViewGroup) ((Activity) this.context).getWindow()
				.getDecorView().findViewById(android.R.id.content);
		// Passing container as root attaches the layout and returns container itself. So rootView
		// is the content view, and popLayout below is the child that dismiss() removes.
		rootView = LayoutInflater.from(this.context).inflate(
				R.layout.pop_generate_order, container);

		popLayout = (RelativeLayout) rootView.findViewById(R.id.rl_pop);
		// Layout params that make the panel fill the whole content area.
		popLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT));

		loadingImage = (ImageView) rootView.findViewById(R.id.img_loading);
		Animation loadingAnim = AnimationUtils.loadAnimation(this.context,
				R.anim.generate_order_loading);
		loadingAnim.setInterpolator(new LinearInterpolator());
		loadingImage.setAnimation(loadingAnim);

		progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
		orderDao = new OrderDao(this.context);
		carNumText = (TextView) rootView.findViewById(R.id.tv_notifyCarNum);
		timeText = (TextView) rootView.findViewById(R.id.tv_time);
		cancelButton = (Button) rootView.findViewById(R.id.btn_cancel);
		cancelButton.setOnClickListener(this);

		prefs = this.context.getSharedPreferences("setting", Context.MODE_PRIVATE);

		refreshTimer = new Timer();
		refreshTask = new TimerTask() {

			@Override
			public void run() {
				// TimerTask runs on the Timer's own thread and views may only be touched on the
				// main thread, so the tick is handed to the Handler.
				handler.obtainMessage(1001).sendToTarget();
			}
		};
		// Zero delay, so the first tick draws 00:00 at once; after that it ticks once a second.
		refreshTimer.schedule(refreshTask, 0, 1000);

		orderJson = new JSONObject();
		pollTimer = new Timer();
		pollTask = new TimerTask() {

			public void run() {

				try {
					// Every run sleeps first, so the first request goes out about 3 s after
					// construction.
					Thread.sleep(3000);
					orderJson.put("orderId", CallCarWaitPopup.this.orderId);
				} catch (InterruptedException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
				// With orderId of zero or less no request is sent and no 1002 message is posted.
				if (CallCarWaitPopup.this.orderId > 0) {
					// 获取最新订单状态
					String result = HttpRequester.doPost(orderJson,
							HttpRequester.getOrderInfoURL);
					// A null or failed result is still posted; handleOrderInfo filters it out.
					handler.obtainMessage(1002, result).sendToTarget();
				}
			}
		};
		pollTimer.schedule(pollTask, 0, 10000);
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.btn_cancel:

			showCancelConfirm();

			break;

		default:
			break;
		}

	}

	/**
	 * Asks for confirmation. On yes, it stops the on-screen clock while the poll timer keeps
	 * running, shows the spinner, and re-fetches order info off the main thread so
	 * handleCancelState can decide whether a cancel is allowed.
	 */
	private void showCancelConfirm() {

		showDialog("正在为您寻找空车，您确定要取消叫车吗？", new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (refreshTimer != null) {
					refreshTimer.cancel();
				}
				if (refreshTask != null) {
					refreshTask.cancel();
				}
				// The spinner stays up until handleCancelResult hides it on failure or dismiss()
				// removes the panel.
				progressBar.setVisibility(View.VISIBLE);

				new Thread(new Runnable() {

					@Override
					public void run() {
						JSONObject json = new JSONObject();
						try {
							// With orderId of zero or less no request is sent and no 1003 message
							// follows.
							if (orderId > 0) {
								json.put("orderId", orderId);
								// 获取取消订单标识
								String result = HttpRequester.doPost(json,
										HttpRequester.getOrderInfoURL);
								// Off the main thread the dismiss is posted, so it goes first or
								// it would close the dialog that the reply may open.
								hideDialog();
								handler.obtainMessage(1003, result)
										.sendToTarget();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}

					}
				}).start();

			}
		}, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// No only closes the dialog; the clock and the poll keep running.
				hideDialog();

			}
		});

	}

	/**
	 * The no-argument Handler binds to the Looper of the thread that creates this object, so the
	 * popup must be built on the main thread.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			if (msg.what == 1001) {
				refreshElapsed();
			} else if (msg.what == 1002) {
				// 处理 订单状态轮训 结果
				handleOrderInfo(msg);
			} else if (msg.what == 1003) {
				// 处理 取消订单标识结果
				handleCancelState(msg);
			} else if (msg.what == 1004) {
				// 处理 取消订单结果
				handleCancelResult(msg);
			}
		}
	};

	/**
	 * Runs once a second on the main thread. It renders elapsedSeconds as mm:ss with the car
	 * count, then advances the counter.
	 */
	private void refreshElapsed() {

		// The check runs before the increment, so the prompt appears on the tick that shows 01:31.
		// Stopping the clock here leaves the poll timer running.
		if (elapsedSeconds > 90 && !timedOut) {
			if (refreshTimer != null) {
				refreshTimer.cancel();
			}
			if (refreshTask != null) {
				refreshTask.cancel();
			}
			showCallCenterDialog("等待时间超出司机抢答时效，请您重新叫车。");
		}

		// The seconds are formatted as a millisecond instant; for example 75 becomes 75000 ms,
		// shown as 01:15.
		String elapsedText = new SimpleDateFormat("mm:ss").format(elapsedSeconds
				* 1000);
		carNumText.setText(String.valueOf(notifyCarNum));
		timeText.setText(elapsedText);
		elapsedSeconds++;
	}

	/**
	 * Parses a poll reply. With rc 0 it stores the car count and any call-center number. A
	 * no-driver or timeout state records the state, stops both timers and offers the call center.
	 * An accepted state hands off to WaitCarActivity only after more than 40 s; until then each
	 * poll checks again.
	 */
	private void handleOrderInfo(Message msg) {
		String result = (String) msg.obj;
		// A null result or the "找不到服务器" string is ignored, and the next poll tries again. A
		// reply that arrives after dismiss is dropped.
		if (attached && result != null && !result.equals("找不到服务器")) {
			JSONObject data;
			try {
				data = new JSONObject(result);

				if (data.optInt("rc") == 0) {

					notifyCarNum = data.optInt("notifyCarNum");
					int orderState = data.optInt("state");
					if (!data.isNull("callCenterTel")) {
						callCenterTel = data.optString("callCenterTel");
					}
					System.out.println("订单状态：" + orderState + ", 电召中心号码： "
							+ callCenterTel);
					if (orderState == Constants.DIANZHAO_STATUS_FAIL_FOR_NOT_DRIVER_QIANGDAN || orderState == Constants.DIANZHAO_STATUS_FAIL_FOR_TIME_OUT) {// 没有司机应答 / 订单超时
						// commit() writes lastImmediateOrderState to the "setting" prefs
						// synchronously before the prompt appears.
						SharedPreferences.Editor prefsEditor = prefs.edit();
						prefsEditor.putInt("lastImmediateOrderState",
								orderState);
						prefsEditor.commit();
						if (pollTimer != null) {
							pollTimer.cancel();
						}
						if (pollTask != null) {
							pollTask.cancel();
						}
						if (refreshTimer != null) {
							refreshTimer.cancel();
						}
						if (refreshTask != null) {
							refreshTask.cancel();
						}

						showCallCenterDialog(orderState == Constants.DIANZHAO_STATUS_FAIL_FOR_NOT_DRIVER_QIANGDAN ? "没有司机应答，请重新叫车。"
								: "订单超过时效，请重新叫车。");

					} else if (orderState == Constants.DIANZHAO_STATUS_YINGZHAO) {
						// Before 41 s an accepted order is not handed off, and the next poll
						// repeats the check.
						if (elapsedSeconds > 40) {
							SharedPreferences.Editor prefsEditor = prefs.edit();
							prefsEditor.putInt("lastImmediateOrderState",
									orderState);
							prefsEditor.commit();

							long id = data.optLong("id");
							String lpn = data.optString("lpn");
							String tel = data.optString("tel");
							int lat = data.optInt("lat");
							int lon = data.optInt("lon");
							long vid = data.optLong("vid");
							int carType = data.optInt("carType");
							String driverName = data.optString("driverName");
							String driverHeadImg = data
									.optString("driverHeadImg");
							double driverStar = data.optDouble("driverStar");
							String carStyle = data.optString("carStyle");
							String driverNo = data.optString("driverNo");
							String company = data.optString("company");
							String watchMobile = data.optString("watchMobile");
							String validDate = data.optString("validDate");
							
							String certificateUrl = data.optString("certificateUrl");
							String emergencyHelpTel = data.optString("emergencyHelpTel");
							
							Intent orderIntent = new Intent();
							orderIntent.setClass(context,
									WaitCarActivity.class);
							orderIntent.putExtra("FromWhere",
									"WaitAnswerPopWin");
							orderIntent.putExtra("orderId", id);
							orderIntent.putExtra("lpn", lpn);
							orderIntent.putExtra("tel", tel);
							orderIntent.putExtra("lat", lat);
							orderIntent.putExtra("lon", lon);
							orderIntent.putExtra("vid", vid);
							orderIntent.putExtra("carType", carType);
							orderIntent.putExtra("driverName", driverName);
							orderIntent.putExtra("driverHeadImg",
									driverHeadImg);
							orderIntent.putExtra("driverStar", driverStar);
							orderIntent.putExtra("carStyle", carStyle);
							orderIntent.putExtra("driverNo", driverNo);
							orderIntent.putExtra("company",company);
							orderIntent.putExtra("watchMobile", watchMobile);
							orderIntent.putExtra("validDate", validDate);
							orderIntent.putExtra("certificateUrl", certificateUrl);
							orderIntent.putExtra("emergencyHelpTel", emergencyHelpTel);							
							context.startActivity(orderIntent);
							// Dismissing after the start removes the panel and stops both timers.
							dismiss();
						}
					}
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Acts on the freshly fetched state. In the grab-order state it posts the cancel request with
	 * reason 1 on a new thread and answers with 1004. If a driver has accepted, it offers to open
	 * WaitCarActivity. Any other state ends with a toast and dismiss(). A null or failed reply
	 * changes nothing, and the spinner stays up.
	 */
	private void handleCancelState(Message msg) {
		String result = (String) msg.obj;
		if (result != null && !result.equals("找不到服务器")) {
			JSONObject data;
			try {
				data = new JSONObject(result);
				if (data.optInt("rc") == 0) {
					int state = data.optInt("state");
					if (state == Constants.DIANZHAO_STATUS_QIANGDAN) {// 可以取消
						/** 取消订单 */
						new Thread(new Runnable() {
							@Override
							public void run() {
								JSONObject json = new JSONObject();
								try {
									json.put("orderId", orderId);
									json.put("reason", 1);
									String result = HttpRequester.doPost(json,
											HttpRequester.cancelCallURL);
									handler.obtainMessage(1004, result)
											.sendToTarget();
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						}).start();
					} else if (state == Constants.DIANZHAO_STATUS_YINGZHAO) { // 有司机接单，不能取消
						long id = data.optLong("id");
						String lpn = data.optString("lpn");
						String tel = data.optString("tel");
						int lat = data.optInt("lat");
						int lon = data.optInt("lon");
						long vid = data.optLong("vid");
						int carType = data.optInt("carType");
						String driverName = data.optString("driverName");
						String driverHeadImg = data.optString("driverHeadImg");
						showDialog("已经有司机接单了，请与司机联系后再取消订单。",
								new View.OnClickListener() {

									@Override
									public void onClick(View v) {
										Intent orderIntent = new Intent();
										orderIntent.setClass(context,
												WaitCarActivity.class);
										orderIntent.putExtra("FromWhere",
												"WaitAnswerPopWin");
										orderIntent.putExtra("orderId", id);
										orderIntent.putExtra("lpn", lpn);
										orderIntent.putExtra("tel", tel);
										orderIntent.putExtra("lat", lat);
										orderIntent.putExtra("lon", lon);
										orderIntent.putExtra("vid", vid);
										orderIntent.putExtra("carType", carType);
										orderIntent.putExtra("driverName",
												driverName);
										orderIntent.putExtra("driverHeadImg",
												driverHeadImg);
										// These fields are read from data when the user taps,
										// whereas those above were read when the dialog was built.
										orderIntent.putExtra("driverStar", data.optDouble("driverStar"));
										orderIntent.putExtra("carStyle", data.optString("carStyle"));
										orderIntent.putExtra("driverNo", data.optString("driverNo"));
										orderIntent.putExtra("company", data.optString("company"));
										orderIntent.putExtra("watchMobile", data.optString("watchMobile"));
										orderIntent.putExtra("validDate", data.optString("validDate"));
										orderIntent.putExtra("certificateUrl", data.optString("certificateUrl"));
										orderIntent.putExtra("emergencyHelpTel", data.optString("emergencyHelpTel"));
										context.startActivity(orderIntent);
										dismiss();
									}
								}, null);
					} else { // 订单已结束
						Toast.makeText(context, "订单已结束", Toast.LENGTH_SHORT)
								.show();
						dismiss();
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * rc 0 marks the order locally as cancelled by the passenger and closes the panel. Any other
	 * rc shows a toast and hides the spinner, leaving the panel and the poll running so the user
	 * can retry.
	 */
	private void handleCancelResult(Message msg) {
		String result = (String) msg.obj;
		if (result != null && !result.equals("找不到服务器")) {
			JSONObject data;
			try {
				data = new JSONObject(result);
				int rc = data.optInt("rc");

				// 当下取消成功 更新订单状态
				if (rc == 0) {
					Toast.makeText(context, "取消叫车成功", Toast.LENGTH_SHORT)
							.show();
					// The cast keeps only the low 32 bits of orderId.
					orderDao.updateState((int) orderId, Constants.DIANZHAO_STATUS_CANCEL_BY_PASSENGER);
					dismiss();
				} else {
					Toast.makeText(context, "取消叫车失败，请重试。",
							Toast.LENGTH_SHORT).show();
					progressBar.setVisibility(View.GONE);
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * The attached check makes a second call do nothing.
	 */
	public void dismiss() {
		if (attached) {
			attached = false;
			hideDialog();
			if (refreshTimer != null) {
				refreshTimer.cancel();
			}
			if (refreshTask != null) {
				refreshTask.cancel();
			}
			if (pollTimer != null) {
				pollTimer.cancel();
			}
			if (pollTask != null) {
				pollTask.cancel();
			}
			container.removeView(popLayout);
			// Drops ticks and replies already queued, so they cannot redraw or act on the removed
			// panel.
			handler.removeMessages(1002);
			handler.removeMessages(1001);
			handler.removeMessages(1003);
		}
	}

	/**
	 * If the shared dialog is already open, it is closed and reopened with the new message and
	 * listeners.
	 */
	public void showDialog(String message, View.OnClickListener positiveListener,
			View.OnClickListener negativeListener) {
		if (attached) {
			if (dialog == null) {
				dialog = new CommonDialog(context, message);
			}
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
			dialog.setTitle("提示");
			dialog.setMessage(message);
			dialog.setPositiveListener(positiveListener);
			dialog.setNegativeListener(negativeListener);
			dialog.show();
		}
	}

	/**
	 * Same as showDialog, but it also sets both button labels.
	 */
	public void showDialogWithButtons(String message, String positiveButton,
			View.OnClickListener positiveListener, String negativeButton,
			View.OnClickListener negativeListener) {
		if (attached) {
			if (dialog == null) {
				dialog = new CommonDialog(context, message);
			}
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
			dialog.setTitle("提示");
			dialog.setMessage(message);
			dialog.setPositiveText(positiveButton);
			dialog.setPositiveListener(positiveListener);
			dialog.setNegativeText(negativeButton);
			dialog.setNegativeListener(negativeListener);
			dialog.show();
		}
	}

	public void hideDialog() {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}

	/**
	 * Two-stage prompt. The first dialog's positive button replaces it with one that shows
	 * callCenterTel and a call button. The other button at either stage dismisses the whole panel.
	 */
	private void showCallCenterDialog(String message) {
		showDialogWithButtons(message, "电召中心", new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showDialogWithButtons(callCenterTel, "呼叫", new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Only a non-empty number other than the text "null" is dialed; otherwise
						// a toast appears and the panel stays.
						if (!StringUtils.isEmpty(callCenterTel)
								&& !callCenterTel.equals("null")) {
							// ACTION_CALL places the call directly and needs the CALL_PHONE
							// permission.
							Intent intent = new Intent(Intent.ACTION_CALL);
							intent.setData(Uri.parse("tel:" + callCenterTel));
							context.startActivity(intent);
							dismiss();
						} else {
							Toast.makeText(context, "未取得有效号码",
									Toast.LENGTH_SHORT).show();
						}

					}
				}, "取消", new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						dismiss();
						
					}
				});
			}
		},"确定", new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();
				
			}
		});
		
	}

}
