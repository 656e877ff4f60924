/*
 * Shows the passenger's orders as list rows. getView takes the OrderInfo at a position and fills a
 * recycled or newly inflated row: the ct timestamp is split into day and time through Tools, the
 * state code becomes a label through getStateText, and the amount, call type, car type, order
 * number and both sites are also filled in. Row views are looked up once and kept in a ViewHolder
 * tag. setOrders replaces the list and triggers a redraw.
 */
package com.zenvotec.passenger.common.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvotec.passenger.common.bean.OrderInfo;
import com.zenvotec.passenger.common.util.Constants;
import com.zenvotec.passenger.common.util.Tools;
import com.zenvotec.passenger.gansu.R;

import java.util.List;

/**
 * 订单列表
 * 
 */
public class OrderListAdapter extends BaseAdapter {
	/**
	 * Kept by reference without a copy; getCount, getView and the log line all call it directly,
	 * so it must be non-null.
	 */
	private List<OrderInfo> orders = null;
	private Context context;

	/**
	 * 构造函数
	 * 
	 * @param context
	 *            上下文内容
	 * @param orders
	 *            orders数据
	 */
	public OrderListAdapter(Context context, List<OrderInfo> orders) {
		this.context = context;
		this.orders = orders;
	}

	/**
	 * 个数
	 * 
	 * @return count 个数
	 */
	@Override
	public int getCount() {
		return orders.size();
	}

	/**
	 * Item项
	 * 
	 * @param position
	 *            参数
	 * @return item item项
	 */
	@Override
	public Object getItem(int position) {
		// Returns null, so click handlers have to use the position to index the list they gave to
		// the adapter.
		return null;
	}

	/**
	 * Item的id
	 * 
	 * @param position
	 *            参数
	 * @return id Item项id
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * 获取view
	 * 
	 * @position 参数
	 * @return view view
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Logs the list size and this row's start site on every getView call, so the position must
		// already be valid here.
		Log.i("list", orders.size() + "&&"
				+ orders.get(position).getStartSite());
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(
					R.layout.order_info_list_item, null);
			holder.orderTimeView = (TextView) convertView
					.findViewById(R.id.info_order_time);
			holder.orderDayView = (TextView) convertView
					.findViewById(R.id.info_order_day);
			holder.orderStateView = (TextView) convertView
					.findViewById(R.id.info_order_state);
			holder.fromView = (TextView) convertView
					.findViewById(R.id.info_order_from);
			holder.toView = (TextView) convertView
					.findViewById(R.id.info_order_to);

			holder.moneyView = (TextView) convertView
					.findViewById(R.id.info_order_money);
			// The money, car type and order number views, the money title and the enter arrow are
			// set visible only when the row is built. Recycled rows keep that state, so the reuse
			// branch skips it.
			holder.moneyView.setVisibility(View.VISIBLE);
			holder.callTypeView = (TextView) convertView
					.findViewById(R.id.info_call_type);

			holder.carTypeView = (TextView) convertView
					.findViewById(R.id.info_car_type);
			holder.carTypeView.setVisibility(View.VISIBLE);

			holder.orderNoView = (TextView) convertView
					.findViewById(R.id.info_order_no);
			holder.orderNoView.setVisibility(View.VISIBLE);
			((TextView) convertView.findViewById(R.id.info_order_money_title))
					.setVisibility(View.VISIBLE);
			((ImageView) convertView.findViewById(R.id.img_info_enter))
					.setVisibility(View.VISIBLE);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		OrderInfo orderInfo = orders.get(position);
		String timeString = orderInfo.getCt();
		holder.orderTimeView.setText(Tools.getTime(timeString));
		holder.orderDayView.setText(Tools.getDay(timeString));
		int orderstate = orderInfo.getState();
		String startSite = orderInfo.getStartSite();
		String endSite = orderInfo.getEndSite();
		double amount = orderInfo.getAmount();
		
		holder.orderNoView.setText("单号:" + orderInfo.getUniteNo());
		
		// The amount is passed along, but getStateText picks the label from the state code alone.
		String orderStateText = getStateText(orderstate, amount);
		// Both branches set the text, so a reused row never keeps the previous order's amount. For
		// example, 0 or a negative amount gives an empty field, while 23.5 shows "23.5".
		if (amount > 0)
			holder.moneyView.setText(String.valueOf(amount));
		else {
			holder.moneyView.setText("");
		}
		int callType = orderInfo.getCallType();
		// Each call type sets both a string resource and its own colour from the resources of the
		// context given to the constructor.
		if (callType == Constants.CallType_Immediate) {
			holder.callTypeView.setText(R.string.calltype_immediate);
			holder.callTypeView.setTextColor(context.getResources().getColor(
					R.color.predict_mile_money));
		} else if (callType == Constants.CallType_Appoint) {
			holder.callTypeView.setText(R.string.calltype_appoint);
			holder.callTypeView.setTextColor(context.getResources().getColor(
					R.color.appoint_order_text));
		} else if (callType == Constants.CallType_Assign) {
			holder.callTypeView.setText(R.string.calltype_assign);
			holder.callTypeView.setTextColor(context.getResources().getColor(
					R.color.textColorHint));
		}

		// Only the two listed car types get a label here.
		int carType = orderInfo.getCarType();
		if (carType == Constants.CarType_ZhuanChe) {
			holder.carTypeView.setText(R.string.cartype_zhuanche);
		} else if (carType == Constants.CarType_Taxi) {
			holder.carTypeView.setText(R.string.cartype_taxi);
		}

		holder.orderStateView.setText(orderStateText);
		holder.fromView.setText(startSite);
		holder.toView.setText(endSite);
		return convertView;
	}

	/**
	 * 根据参数状态生成订单状态内容
	 * 
	 * @param state
	 *            参数状态
	 * @return param content
	 */
	private String getStateText(int state, double money) {
		String orderStateText;
		// Maps a state code to its label; some labels cover several codes. For example,
		// DIANZHAO_STATUS_CANCEL_BY_DRIVER_FOR_TRAFFIC_JAM falls through with the other three
		// driver-cancel cases to "司机取消". The two no-car and no-grab failures both give "无人接单".
		switch (state) {
		case Constants.DIANZHAO_STATUS_CREAT_ORDER:
			orderStateText = "待接单";
			break;
		case Constants.DIANZHAO_STATUS_QIANGDAN:
			orderStateText = "待抢单";
			break;
		case Constants.DIANZHAO_STATUS_YINGZHAO:
			orderStateText = "应召中";
			break;
		case Constants.DIANZHAO_STATUS_WAIT_EXECUTE:
			orderStateText = "待执行";
			break;
		case Constants.DIANZHAO_STATUS_HEAVY:
			orderStateText = "已上车";
			break;
		case Constants.DIANZHAO_STATUS_WAIT_PAY:
			orderStateText = "待支付";
			break;
		case Constants.DIANZHAO_STATUS_SUCCESS:
			orderStateText = "已完成";
			break;
		case Constants.DIANZHAO_STATUS_CANCEL_BY_DRIVER_FOR_ACCIDENT:
		case Constants.DIANZHAO_STATUS_CANCEL_BY_DRIVER_FOR_TRAFFIC_JAM:
		case Constants.DIANZHAO_STATUS_CANCEL_BY_DRIVER_FOR_OTHER_REASON:
		case Constants.DIANZHAO_STATUS_CANCEL_BY_DRIVER_FOR_PASSENGER_DEFAULT:
			orderStateText = "司机取消";
			break;
		case Constants.DIANZHAO_STATUS_FAIL_FOR_NOT_EMPTY_CAR:
		case Constants.DIANZHAO_STATUS_FAIL_FOR_NOT_DRIVER_QIANGDAN:
			orderStateText = "无人接单";
			break;
		case Constants.DIANZHAO_STATUS_CANCEL_BY_PASSENGER_FOR_COMPLAIN_DRIVER_DEFAULT:
		case Constants.DIANZHAO_STATUS_FAIL_FOR_SYSTEM_JUDGES_DRIVER_DEFAULT:
			orderStateText = "司机违约";
			break;
		case Constants.DIANZHAO_STATUS_CANCEL_BY_PASSENGER:
			orderStateText = "乘客取消";
			break;
		case Constants.DIANZHAO_STATUS_FAIL_FOR_TIME_OUT:
			orderStateText = "订单超时";
			break;
		// Any code not listed above, including new codes from the server, is shown as "状态异常"
		// instead of raising an error.
		default:
			orderStateText = "状态异常";

		}
		return orderStateText;
	}

	/**
	 * 更新数据
	 * 
	 * @param orders
	 *            orders对象
	 */
	public void setOrders(List<OrderInfo> orders) {
		// The reference is replaced and notifyDataSetChanged makes the list view recount through
		// getCount and rebuild the visible rows against the new list.
		this.orders = orders;
		this.notifyDataSetChanged();
	}

	/**
	 * 缓存数据
	 */
	static final class ViewHolder {
		TextView orderStateView;
		TextView orderTimeView;
		TextView orderDayView;
		TextView fromView;
		TextView toView;
		TextView moneyView;
		TextView callTypeView;
		TextView carTypeView;
		TextView orderNoView;
	}
}
