/*
 * Lists POI entries, one row for each POIContent_poi. getView reuses a tagged row when it can, or
 * inflates a new one and caches its seven text views in a ViewHolder. It then writes the id, uid,
 * type, title, description and coordinates of the POI at that position. setPois replaces the
 * backing list and requests a redraw.
 */
package com.zenvotec.passenger.common.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zenvotec.passenger.common.bean.POIContent_poi;
import com.zenvotec.passenger.gansu.R;

import java.util.List;

/**
 * POI列表
 * 
 */
public class PoiAdapter extends BaseAdapter {
	/**
	 * Held by reference and read directly by getCount and getView, so it must be non-null when the
	 * list view first asks for rows.
	 */
	private List<POIContent_poi> pois = null;
	private Context context;

	/**
	 * 构造函数
	 * 
	 * @param context
	 *            上下文内容
	 * @param pois
	 *            pois数据
	 */
	public PoiAdapter(Context context, List<POIContent_poi> pois) {
		this.context = context;
		this.pois = pois;
	}

	/**
	 * 个数
	 * 
	 * @return count 个数
	 */
	@Override
	public int getCount() {
		// Logs the size each time getCount runs, and the list view calls getCount often during
		// layout.
		Log.e("getCount+list.size()", "" + pois.size());
		return pois.size();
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
		// Returns null, so callers must look up the POI by position in the list they passed in.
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
		ViewHolder holder;
		// A null convertView means no row can be recycled, so the views are looked up once here
		// and the holder is stored as the row's tag. The else branch reads that tag back.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(
					R.layout.poi_info_item, null);
			holder.titleView = (TextView) convertView
					.findViewById(R.id.tv_title);
			holder.descriptionView = (TextView) convertView
					.findViewById(R.id.tv_decription);
			holder.longitudeView = (TextView) convertView
					.findViewById(R.id.tv_lon);
			holder.latitudeView = (TextView) convertView
					.findViewById(R.id.tv_lat);
			holder.userIdView = (TextView) convertView
					.findViewById(R.id.tv_userID);
			holder.idView = (TextView) convertView.findViewById(R.id.tv_ID);

			holder.typeView = (TextView) convertView.findViewById(R.id.tv_type);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		POIContent_poi poiInfo = pois.get(position);
		int id = poiInfo.getId();
		int uid = poiInfo.getUid();
		String type = poiInfo.getType();
		String title = poiInfo.getTitle();
		String decription = poiInfo.getDecription();
		double longitude = poiInfo.getLongitude();
		double latitude = poiInfo.getLatitude();

		holder.titleView.setText(title);
		holder.descriptionView.setText(decription);
		// Numbers are made into strings by concatenation before setText; for example, id 12 shows
		// "12" and latitude 36.5 shows "36.5". Passing an int directly would make setText treat it
		// as a string resource id.
		holder.idView.setText("" + id);
		holder.latitudeView.setText("" + latitude);
		holder.longitudeView.setText("" + longitude);
		holder.userIdView.setText("" + uid);
		holder.typeView.setText(type);

		return convertView;
	}

	/**
	 * 更新数据
	 * 
	 * @param pois
	 *            pois对象
	 */
	public void setPois(List<POIContent_poi> pois) {
		// The new list is stored without a copy. notifyDataSetChanged makes the list view call
		// getCount and getView again so the rows show it.
		this.pois = pois;
		this.notifyDataSetChanged();
	}

	/**
	 * 缓存数据
	 */
	static final class ViewHolder {
		TextView idView;
		TextView titleView;
		TextView descriptionView;
		TextView longitudeView;
		TextView latitudeView;
		TextView userIdView;
		TextView typeView;
	}
}
