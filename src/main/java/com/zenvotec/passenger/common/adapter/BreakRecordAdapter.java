/*
 * Shows a list of break records. getView builds each row from the BreakInfo at its position: it
 * splits the ct timestamp into a day and a time through Tools and turns the numeric reason into a
 * label with getReasonText. setBreaks swaps in a new list and asks the list view to draw again.
 */
package com.zenvotec.passenger.common.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zenvotec.passenger.common.bean.BreakInfo;
import com.zenvotec.passenger.common.util.Tools;
import com.zenvotec.passenger.gansu.R;

import java.util.List;

/**
 * 违约记录列表
 *
 */
public class BreakRecordAdapter extends BaseAdapter {
	/**
	 * Held by reference and read directly by getCount and getView, so it must be non-null before
	 * the list view asks for rows.
	 */
	private List<BreakInfo> breaks = null;
	private Context context;

	/**
	 * 构造函数
	 * 
	 * @param context
	 *            上下文内容
	 * @param breaks
	 *            breaks数据
	 */
	public BreakRecordAdapter(Context context, List<BreakInfo> breaks) {
		this.context = context;
		this.breaks = breaks;
	}

	/**
	 * 个数
	 * 
	 * @return count 个数
	 */
	@Override
	public int getCount() {
		return breaks.size();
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
		// No record is returned here, so code that needs the BreakInfo for a row must look it up
		// by position in its own list.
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

		// Each call inflates a new row and fills a fresh holder. convertView is not reused and no
		// tag is set, so the holder only groups the lookups made within this call.
		ViewHolder holder = new ViewHolder();
		convertView = LayoutInflater.from(context).inflate(
				R.layout.break_record_item, null);

		holder.dayView = (TextView) convertView
				.findViewById(R.id.tv_break_day);
		holder.timeView = (TextView) convertView
				.findViewById(R.id.tv_break_time);
		holder.reasonView = (TextView) convertView
				.findViewById(R.id.tv_reason);

		holder.fromView = (TextView) convertView
				.findViewById(R.id.info_order_from);
		holder.toView = (TextView) convertView
				.findViewById(R.id.info_order_to);


		BreakInfo breakInfo = breaks.get(position);
		// The same ct string feeds both views: Tools.getTime gives the time shown and Tools.getDay
		// gives the day.
		String timeString = breakInfo.getCt();
		holder.timeView.setText(Tools.getTime(timeString));
		holder.dayView.setText(Tools.getDay(timeString));
		String fromText = breakInfo.getStartSite();
		String toText = breakInfo.getEndSite();
		String reasonText = getReasonText(breakInfo.getReason());
		holder.reasonView.setText(reasonText);
		holder.fromView.setText(fromText);
		holder.toView.setText(toText);
		return convertView;
	}

	/**
	 *根据违约原因生成违约信息内容
	 * 
	 * @param reason
	 *            违约原因
	 * @return 生成的String
	 */
	private String getReasonText(int reason) {
		String reasonText;
		// Codes 1 to 4 each have their own label. Any other value, such as 0 or 5, falls to the
		// default "未知原因".
		switch (reason) {
		case 1:
			reasonText = "乘客投诉司机违约";
			break;
		case 2:
			reasonText = "系统判断司机违约";
			break;
		case 3:
			reasonText = "乘客单方面取消订单违约";
			break;
		case 4:
			reasonText = "乘客不在上车位置，司机未接到乘客违约";
			break;
		default:
			reasonText = "未知原因";
		}
		return reasonText;
	}

	/**
	 * 更新数据
	 * 
	 * @param breaks
	 *            breaks对象
	 */
	public void setBreaks(List<BreakInfo> breaks) {
		// The new list replaces the old reference without a copy. notifyDataSetChanged makes the
		// list view call getCount and getView again against it.
		this.breaks = breaks;
		this.notifyDataSetChanged();
	}

	/**
	 * 缓存数据
	 */
	static final class ViewHolder {
		TextView dayView;
		TextView timeView;
		TextView reasonView;
		TextView fromView;
		TextView toView;
	}
}
