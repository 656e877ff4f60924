/*
 * Shows the signed-in passenger's past orders as a paged list and sends a tapped order to a detail
 * page or a waiting page, depending on its state. Each request runs on its own background thread
 * and posts the server reply to the main-thread handler under a numeric code: 1001 for the first
 * page, 1002 for later pages, 1003 when the request body cannot be built, and 1005 or 1006 for a
 * single-order status check. The first page creates the adapter and footer. Later pages start from
 * onScrollStateChanged when the list stops at its last row, and pageNo, hasMore and loading
 * together allow only one load-more request at a time. orderList is shared by the adapter, item
 * clicks and the result update.
 */
package com.zenvotec.passenger.common.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvotec.passenger.common.adapter.OrderListAdapter;
import com.zenvotec.passenger.common.bean.OrderInfo;
import com.zenvotec.passenger.common.util.Constants;
import com.zenvotec.passenger.common.util.HttpRequester;
import com.zenvotec.passenger.gansu.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The class serves as its own scroll and item-click listener, but showOrders registers both only
 * when the first page arrives, so neither callback runs before orderList holds data.
 */
public class HistoryOrderListActivity extends BaseActivity implements AbsListView.OnScrollListener,
		AdapterView.OnItemClickListener {
	private static final String TAG = HistoryOrderListActivity.class.getSimpleName();
	private ProgressBar progressBar;
	private List<OrderInfo> orderList;
	private ListView listView;
	private TextView emptyView;
	private OrderListAdapter adapter;
	private Button backButton;
	/**
	 * Every loadOrders and queryOrderState call overwrites this, so it only refers to the request
	 * thread started most recently.
	 */
	private Thread loadThread;
	private View footerView;// 底部布局
	private ProgressBar loadMoreProgress;
	private TextView loadMoreText;
	/**
	 * Starts false and becomes true once the first page returns orders. It turns false again when
	 * the first page is shorter than pageSize or a later page comes back empty; while it is false,
	 * reaching the bottom only shows the end-of-list footer.
	 */
	private boolean hasMore;
	
	private String phoneNumber;
	/**
	 * Read from the "setting" preferences, or -1 when absent, and sent unchanged in every page
	 * request.
	 */
	private long uid;
	private int lastVisibleItem;// 当前最后一个可见的item位置
	private int totalItemCount;// 当前ListView加载的总数据数量
	private SharedPreferences preferences;
	
	private String lastOrderTime = "0000-00-00 00:00:00";
	/**
	 * Rows asked for per page. showOrders also uses it as the threshold: a first page with fewer
	 * rows means there is nothing more to load.
	 */
	private int pageSize = 10;
	/**
	 * One-based page number. It is raised before each load-more request and lowered again when
	 * that page comes back empty or fails.
	 */
	private int pageNo = 1;
	/** True while a load-more request runs, so another trip to the bottom sends none. */
	private boolean loading;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.setUpContent(savedInstanceState, R.layout.activity_history_order_list);
	}

	@Override
	protected void initViews() {
		super.initViews();
		TextView txtTitle = (TextView) findViewById(R.id.tv_title);
		txtTitle.setText("我的行程");
		backButton = (Button) findViewById(R.id.btn_main_back);
		backButton.setVisibility(View.VISIBLE);
		backButton.setOnClickListener(this);
		listView = (ListView) findViewById(R.id.lv_my_trips);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		emptyView = (TextView) findViewById(R.id.tv_result);
		// Inflated without a parent and attached to the list only in showOrders. Its child views
		// are looked up here so the load-more code can toggle them before and after that.
		footerView = this.getLayoutInflater().inflate(R.layout.load_more, null);
		loadMoreProgress = (ProgressBar)footerView.findViewById(R.id.pb_load_more);
		loadMoreText = (TextView)footerView.findViewById(R.id.tv_load_more);
		
		preferences = getSharedPreferences("setting", Context.MODE_PRIVATE);
		phoneNumber = preferences.getString("PhoneNumber", null);
		uid = preferences.getLong("UID", -1);
	}

	@Override
	protected void initData() {
		super.initData();
		// Requests page 1, since pageNo still holds its initial value; the reply arrives under
		// code 1001.
		loadOrders(pageSize,pageNo,1001);
		// 跳转到候车页时关闭本页
		registerIntentCallback(new CommonActivity.IntentCallback() {
			
			@Override
			public void onIntentReceived(Context context, Intent intent) {
				String toWhere = intent.getStringExtra("ToWhere");
				if(toWhere != null && toWhere.equals("WaitCarActivity")) {
					finish();
				}
			}
		});
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.btn_main_back:
			finish();
			break;

		default:

			break;

		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		System.out.println("ListView的scrollState:" + scrollState);
		// With 11 rows counted (footer included), first visible 5 and 6 visible give
		// lastVisibleItem 10, which equals 11-1, so this counts as the bottom. It only reacts once
		// scrolling has stopped, and the loading flag blocks a second request while one is
		// running.
		if (lastVisibleItem == totalItemCount-1
				&& scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && !loading) {
			Log.i(TAG, "拉到最底部");
			if (hasMore) {
				loading = true;
				loadMoreProgress.setVisibility(View.VISIBLE);
				loadMoreText.setVisibility(View.INVISIBLE);
				footerView.setVisibility(View.VISIBLE);
				// Raised before the call so loadOrders asks for the next page; the 1002 branch
				// lowers it again on failure.
				pageNo++;
				loadOrders(pageSize, pageNo, 1002);
			} else {
				loadMoreProgress.setVisibility(View.GONE);
				loadMoreText.setText("我是有底线的");
				footerView.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Once the footer is attached these counts include it, so lastVisibleItem reaching
		// totalItemCount-1 means the footer row is on screen.
		this.totalItemCount = totalItemCount;
		this.lastVisibleItem = firstVisibleItem + visibleItemCount - 1 ;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// 底部布局不对应订单
		if (position >= orderList.size()) {
			return;
		}
		final OrderInfo orderInfo = orderList.get(position);		
		// Mapping by state: a created order opens with target 1, a grabbed order runs a 1006
		// status check, an answered order asks for confirmation and then runs a 1005 check, a
		// wait-execute order opens with target 2, and every other state, unknown values included,
		// opens with target 3.
		switch (orderInfo.getState()) {
		case Constants.DIANZHAO_STATUS_CREAT_ORDER:// 待应答
			openOrderInfo(1, orderInfo);
			break;
		case Constants.DIANZHAO_STATUS_QIANGDAN:// 查询订单状态
			showToast("正在查询订单状态...");
			queryOrderState(orderInfo,1006);
			break;
		case Constants.DIANZHAO_STATUS_YINGZHAO:// 询问是否进入候车页
			showDialogWithButtons("提示", "司机师傅正在火速赶来，是否前往查看？", "是的",	new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// The 1005 branch of the handler hides this spinner again when the
							// reply arrives.
							progressBar.setVisibility(View.VISIBLE);
							queryOrderState(orderInfo, 1005);
						}
					}, "不了", null);
			break;
		case Constants.DIANZHAO_STATUS_WAIT_EXECUTE:// 待执行
			openOrderInfo(2, orderInfo);
			break;
		case Constants.DIANZHAO_STATUS_HEAVY:
		case Constants.DIANZHAO_STATUS_WAIT_PAY:
		case Constants.DIANZHAO_STATUS_SUCCESS:
			openOrderInfo(3, orderInfo);
			break;
		case Constants.DIANZHAO_STATUS_FAIL_FOR_NOT_EMPTY_CAR:
			openOrderInfo(3, orderInfo);
			break;
		case Constants.DIANZHAO_STATUS_CANCEL_BY_DRIVER_FOR_ACCIDENT:
		case Constants.DIANZHAO_STATUS_CANCEL_BY_DRIVER_FOR_TRAFFIC_JAM:
		case Constants.DIANZHAO_STATUS_CANCEL_BY_DRIVER_FOR_OTHER_REASON:
		case Constants.DIANZHAO_STATUS_CANCEL_BY_DRIVER_FOR_PASSENGER_DEFAULT:
			openOrderInfo(3, orderInfo);
			break;
		case Constants.DIANZHAO_STATUS_CANCEL_BY_PASSENGER_FOR_COMPLAIN_DRIVER_DEFAULT:
		case Constants.DIANZHAO_STATUS_FAIL_FOR_SYSTEM_JUDGES_DRIVER_DEFAULT:
			openOrderInfo(3, orderInfo);
			break;
		case Constants.DIANZHAO_STATUS_CANCEL_BY_PASSENGER:
			openOrderInfo(3, orderInfo);
			break;
		case Constants.DIANZHAO_STATUS_FAIL_FOR_NOT_DRIVER_QIANGDAN:
			openOrderInfo(3, orderInfo);
			break;
		case Constants.DIANZHAO_STATUS_FAIL_FOR_TIME_OUT:
			openOrderInfo(3, orderInfo);
			break;
		default:
			openOrderInfo(3, orderInfo);
			break;
		}
	}

	/**
	 * Targets 1, 2 and 3 become the fromWhere labels "waitForAnswer", "waitForExcute" and
	 * "historyOrder"; any other number leaves the label empty. The order is passed as a
	 * Serializable under "OrderInfo" and started with request code 1, so changes come back through
	 * onActivityResult.
	 */
	private void openOrderInfo(int target, OrderInfo orderInfo) {
		String fromWhere = "";
		switch (target) {
		case 1:
			fromWhere = "waitForAnswer";
			break;
		case 2:
			fromWhere = "waitForExcute";
			break;
		case 3:
			fromWhere = "historyOrder";
			break;
		default:
			break;
		}
		Intent intent = new Intent();
		intent.setClass(this, OrderInfoActivity.class);
		Bundle b = new Bundle();
		b.putSerializable("OrderInfo", orderInfo);
		intent.putExtras(b);
		intent.putExtra("fromWhere", fromWhere);
		startActivityForResult(intent, 1);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only result code 1 is acted on; the request code is not checked. Every order whose id
		// matches the returned orderId takes the returned state, and missing extras read as 0. The
		// adapter is notified once for each match.
		if (resultCode == 1) {
			// 更新返回订单的状态
			int orderId = data.getIntExtra("orderId", 0);
			int state = data.getIntExtra("orderState", 0);
			for (int i = 0; i < orderList.size(); i++) {
				if (orderList.get(i).getOrderId() == orderId) {
					orderList.get(i).setState(state);
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back closes the page directly; returning false reports the key as not handled.
			finish();
		}
		return false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	// 填充历史订单列表
	private void showOrders(JSONArray orders,boolean isFirst) {
		// Hides the first-load spinner. Each JSON row becomes a new OrderInfo appended to
		// orderList, so pages build up in the order the server sends them.
		progressBar.setVisibility(View.GONE);
		for (int i = 0; i < orders.length(); i++) {
			OrderInfo order = new OrderInfo();
			JSONObject orderJson = orders.optJSONObject(i);
			// The opt getters give 0 for a missing int key and NaN for a missing double key
			// instead of throwing. Coordinates are read as whole ints.
			int id = orderJson.optInt("id");
			int startLon = orderJson.optInt("startLon");
			int startLat = orderJson.optInt("startLat");
			int endLon = orderJson.optInt("endLon");
			int endLat = orderJson.optInt("endLat");
			int state = orderJson.optInt("state");
			double amount = orderJson.optDouble("amount");
			int appOrCall = orderJson.optInt("appOrCall");
			int callType = orderJson.optInt("callType");
			int carType = orderJson.optInt("carType");
			int isComplain = orderJson.optInt("isComplain");
			double driverStar = orderJson.optDouble("driverStar");
			double orderStar = orderJson.optDouble("star");
			int bonus = orderJson.optInt("bonus");
			double vialogMile = orderJson.optDouble("vialogMile");
			int waitTime = orderJson.optInt("waitTime");
			// Each text field is set only when its key is present and not JSON null; otherwise the
			// OrderInfo field keeps its default.
			if(!orderJson.isNull("startSite"))
				order.setStartSite(orderJson.optString("startSite"));
			if(!orderJson.isNull("endSite"))
				order.setEndSite(orderJson.optString("endSite"));
			if(!orderJson.isNull("lpn"))
				order.setLpn(orderJson.optString("lpn"));
			if(!orderJson.isNull("cancelReason"))
				order.setCancelReason(orderJson.optString("cancelReason"));
			if(!orderJson.isNull("ct"))
				order.setCt(orderJson.optString("ct"));
			if(!orderJson.isNull("reserve")) 
				order.setReserve(orderJson.optString("reserve"));
			if(!orderJson.isNull("driverName"))
				order.setDriverName(orderJson.optString("driverName"));
			if(!orderJson.isNull("driverHeadImg")) 
				order.setDriverHeadImg(orderJson.optString("driverHeadImg"));
			if(!orderJson.isNull("carStyle")) 
				order.setCarStyle(orderJson.optString("carStyle"));
			if(!orderJson.isNull("downTime"))
				order.setDownTime(orderJson.optString("downTime"));
			if(!orderJson.isNull("upTime"))
				order.setUpTime(orderJson.optString("upTime"));
			if(!orderJson.isNull("tel"))
				order.setDriverTel(orderJson.optString("tel"));
			if(!orderJson.isNull("emergencyHelpTel"))
				order.setEmergencyHelpTel(orderJson.optString("emergencyHelpTel"));
			if(!orderJson.isNull("customerServiceTel"))
				order.setCustomerServiceTel(orderJson.optString("customerServiceTel"));
			if(!orderJson.isNull("uniteNo"))
				order.setUniteNo(orderJson.optString("uniteNo"));
			
			order.setOrderId(id);
			order.setStartLon(startLon);
			order.setStartLat(startLat);
			order.setEndLon(endLon);
			order.setEndLat(endLat);
			order.setState(state);
			order.setAmount(amount);
			order.setAppOrCall(appOrCall);
			order.setCallType(callType);
			order.setCarType(carType);
			order.setIsComplain(isComplain);
			order.setDriverStar(driverStar);
			order.setOrderStar(orderStar);
			order.setBonus(bonus);
			order.setVialogMile(vialogMile);
			order.setWaitTime(waitTime);
			orderList.add(order);
		}
		
		// On the first page the footer is added before setAdapter, which ListView requires on
		// older platform versions, and both listeners are attached here. For example, with
		// pageSize 10 and a first page of 7 rows, hasMore is cleared and the footer shows the end
		// text at once.
		if(isFirst) {
			adapter = new OrderListAdapter(this, orderList);
			listView.addFooterView(footerView);
			listView.setAdapter(adapter);
			listView.setOnScrollListener(this);
			listView.setOnItemClickListener(this);
			if(orders.length() < pageSize) {// 如果当前页码条数小于设置的值,则说明没有更多数据
				hasMore = false;
	            loadMoreProgress.setVisibility(View.GONE);
	            loadMoreText.setText("我是有底线的");
	            footerView.setVisibility(View.VISIBLE);
	        } 
		} else {
			// A later page hands the adapter the same, now longer list and hides the footer until
			// the next trip to the bottom. A short later page does not clear hasMore: the next
			// trip asks for the following page, which comes back empty, lowers pageNo and clears
			// hasMore.
			adapter.setOrders(orderList);
			footerView.setVisibility(View.GONE);
		}
	}

	/**
	 * Built with the no-argument constructor while the activity is constructed, so it is bound to
	 * the main thread's looper and handleMessage can update views. msg.what is the code the caller
	 * passed, and msg.obj is the reply string.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Log.i("msg",msg.toString());
			switch (msg.what) {
			// 首次加载结果
			case 1001:
				String msgObj = (String) msg.obj;
				progressBar.setVisibility(View.GONE);
				// A reply counts as failed when it is null or equals that fixed text; an rc of 0
				// means success.
				if (msgObj != null && !msgObj.equals("找不到服务器")) {
					try {
						JSONObject jobj = new JSONObject(msgObj);
						int rc = jobj.optInt("rc");
						if (rc == 0) {
							// orderList is created only here, on a successful first reply;
							// showOrders and the load-more branch append to it afterwards.
							orderList = new ArrayList<OrderInfo>();
							JSONArray orders = jobj.optJSONArray("orderList");
							// An empty first page shows the no-data text and sets no adapter or
							// scroll listener, so load-more can never start.
							if(orders == null || orders.length() == 0) {
								hasMore = false;
								emptyView.setText(R.string.no_data);
							} else {
								hasMore = true;
								showOrders(orders,true);
							}
						} else {
							String errMsg = jobj.optString("errMsg");
							emptyView.setText(R.string.no_data);
							emptyView.setVisibility(View.VISIBLE);
						}
					} catch (JSONException e) {
						Log.e("jiexi", "jiexi");
						e.printStackTrace();
						emptyView.setText(R.string.no_data);
						emptyView.setVisibility(View.VISIBLE);
					}
				} else {
					emptyView.setText(R.string.no_data);
					emptyView.setVisibility(View.VISIBLE);
				}
				break;
			// 加载更多结果
			case 1002:
				// The footer text was hidden while the page loaded; it tells the outcome. A failed
				// page takes its number back, so the next trip to the bottom asks for it again.
				loadMoreText.setVisibility(View.VISIBLE);
				loading = false;
				String moreOrder = (String)msg.obj;
				if(moreOrder != null && !moreOrder.equals("找不到服务器")) {
					try {
						JSONObject jObject = new JSONObject(moreOrder);
						int rc = jObject.optInt("rc");
						if(rc == 0) {
							JSONArray orders = jObject.optJSONArray("orderList");
							if(orders != null && orders.length() > 0) {
								lastOrderTime = lastOrderTime + orders.length();
								showOrders(orders,false);
							} else {
								hasMore = false;
								pageNo--;
								progressBar.setVisibility(View.GONE);
								loadMoreProgress.setVisibility(View.GONE);
								loadMoreText.setText("我是有底线的");
							}
						} else {
							pageNo--;
							progressBar.setVisibility(View.GONE);
							loadMoreProgress.setVisibility(View.GONE);
							loadMoreText.setText("加载失败");
						}
					} catch (JSONException e) {
						e.printStackTrace();
						pageNo--;
						loadMoreProgress.setVisibility(View.GONE);
						loadMoreText.setText("加载失败");
					}
				} else {
					pageNo--;
					progressBar.setVisibility(View.GONE);
					loadMoreProgress.setVisibility(View.GONE);
					loadMoreText.setText("加载失败");
				}
				break;
			// 请求参数出错
			case 1003:
				// loadOrders posts 1003 when it cannot build the request JSON; it is shown the
				// same way as an empty first page.
				progressBar.setVisibility(View.GONE);
				emptyView.setText(R.string.no_data);
				emptyView.setVisibility(View.VISIBLE);
				break;
			case 1004:
				loadMoreProgress.setVisibility(View.GONE);
				loadMoreText.setText("加载失败");
				break;
				
			// 订单状态为2时,跳转到候车页
			case 1005:
				// Only an order that is still in the answered state opens the waiting page, with
				// the driver and vehicle details as extras. Any other state or a non-zero rc shows
				// a toast, and a failed reply or a parse error only hides the spinner.
				progressBar.setVisibility(View.GONE);
				String orderReply = (String) msg.obj;
				if (orderReply != null && !orderReply.equals("找不到服务器")) {
					try {
						JSONObject jobj = new JSONObject(orderReply);
						int rc = jobj.optInt("rc");
						if (rc == 0) {
							int state = jobj.optInt("state");
							if (state == Constants.DIANZHAO_STATUS_YINGZHAO) {
								long orderId = jobj.optLong("id");
								String lpn = jobj.optString("lpn");
								String tel = jobj.optString("tel");
								int lat = jobj.optInt("lat");
								int lon = jobj.optInt("lon");
								long vid = jobj.optLong("vid");
								int carType = jobj.optInt("carType");
								String driverName = jobj.optString("driverName");
								String driverHeadImg = jobj.optString("driverHeadImg");
								double driverStar = jobj.optDouble("driverStar");
								String carStyle = jobj.optString("carStyle");
								String driverNo = jobj.optString("driverNo");
								String company = jobj.optString("company");
								String watchMobile = jobj.optString("watchMobile");
								String validDate = jobj.optString("validDate");
								String certificateUrl = jobj.optString("certificateUrl");
								String emergencyHelpTel = jobj.optString("emergencyHelpTel");
								Intent intent = new Intent();
								intent.setClass(HistoryOrderListActivity.this, WaitCarActivity.class);
								intent.putExtra("FromWhere", "HistoryOrderListActivity");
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
								intent.putExtra("certificateUrl",certificateUrl);
								intent.putExtra("emergencyHelpTel",emergencyHelpTel);
								startActivity(intent);
								// Closing the list after starting the waiting page means Back from
								// that page does not return here.
								finish();
							} else {
								showToast("订单状态已改变，请刷新订单。");
							}
						} else {
							showToast("订单恢复失败，请重试。");
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				break;
				
			// 订单状态为0或1时,提示正在等待司机抢答
			case 1006:
				// The order only counts as still waiting when the server reports the created or
				// grabbed state; any other state asks the user to refresh.
				progressBar.setVisibility(View.GONE);
				String orderState = (String) msg.obj;
				if (orderState != null && !orderState.equals("找不到服务器")) {
					try {
						JSONObject jobj = new JSONObject(orderState);
						int rc = jobj.optInt("rc");
						System.out.println("下发抢答：" + orderState);
						if (rc == 0) {
							int state = jobj.optInt("state");
							if (state == Constants.DIANZHAO_STATUS_CREAT_ORDER || state == Constants.DIANZHAO_STATUS_QIANGDAN) {
								Toast.makeText(HistoryOrderListActivity.this, "订单正在等待司机抢答", Toast.LENGTH_LONG).show();
							} else {
								showToast("订单状态已改变，请刷新订单。");
							}
						} else {
							showToast("订单恢复失败，请重试。");
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				break;
				
			default:
				break;
			}
		}
	};
	
	// 加载历史列表
	private void loadOrders(final int pageSize, final int pageNo, final int code) {
		// The parameters shadow the fields, so the thread uses the values from the moment of the
		// call. doPost blocks this background thread, and its reply, which may be null, is posted
		// under the caller's code. Only JSONException is caught.
		loadThread = new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					JSONObject requestJson = new JSONObject();
					requestJson.put("uid", uid);
					requestJson.put("pageSize", pageSize);
					requestJson.put("pageNo", pageNo);
					String result = HttpRequester.doPost(requestJson,
							HttpRequester.getHisOrderListURL);
					handler.obtainMessage(code, result).sendToTarget();
				} catch (JSONException e) {
					e.printStackTrace();
					handler.obtainMessage(1003).sendToTarget();
				}

			}

		});
		loadThread.start();

	}

	// 查询订单状态
	private void queryOrderState(final OrderInfo orderInfo, final int code) {
		// The reply is posted under the given code only when the order id is positive; otherwise
		// no message is sent, and a JSONException only prints its trace.
		loadThread = new Thread(new Runnable() {

			@Override
			public void run() {
				JSONObject requestJson = new JSONObject();
				try {
					if (orderInfo.getOrderId() > 0) {
						requestJson.put("orderId", orderInfo.getOrderId());
						String result = HttpRequester.doPost(requestJson,HttpRequester.getOrderInfoURL);
						handler.obtainMessage(code, result).sendToTarget();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}

		});
		loadThread.start();
	}
}
