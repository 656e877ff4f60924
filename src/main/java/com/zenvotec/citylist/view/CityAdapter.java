/*
 * Feeds a list view with city rows. The constructor keeps the caller's city list, and getCount
 * reports its size. getView inflates a row for a position, or reuses a recycled one, and stores
 * its text views in a ViewHolder tag so later calls only set the city name.
 */
package com.zenvotec.citylist.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zenvotec.citylist.res.Ids;
import com.zenvotec.citylist.res.Layouts;
import com.zenvotec.citylist.bean.CityModel;

import java.util.ArrayList;

/**
 * 城市列表中城市的Adapter
 */
public class CityAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private ArrayList<CityModel> cityList=new ArrayList<CityModel>();

	/**
	 * 初始化
	 * @param context context
	 * @param cities cities
	 */
	public CityAdapter(Context context,ArrayList<CityModel> cities) {
		inflater=LayoutInflater.from(context);
		// The caller's list is kept by reference, not copied, so the empty list created above is
		// dropped. The list passed in must not be null, because getCount calls size on it
		// directly.
		cityList=cities;
	}
	
	/**
	 * 获得数目
	 * @return count
	 */
	@Override
	public int getCount(){
		return cityList.size();
	}
	/**
	 * 对象
	 * @param position position
	 * @return  id
	 */
	@Override
	public Object getItem(int position){
		return position;
	}
	/**
	 * id
	 * @param position position
	 * @return  id
	 */
	@Override
	public long getItemId(int position){
		return position;
	}
	
	/**
	 * 获取view
	 */
	@Override
	public View getView(int position,View convertView,ViewGroup parent){
		
		ViewHolder holder;
		if (convertView==null) {
			convertView=inflater.inflate(Layouts.cityItem,null);
			holder=new ViewHolder();
			holder.nameView=(TextView)convertView.findViewById(Ids.cityName);
			holder.hiddenView=(TextView)convertView.findViewById(Ids.hiddenField);
			// The hidden field is set to GONE only when a row is first built. A recycled row keeps
			// that state, so the reuse branch does not repeat it.
			holder.hiddenView.setVisibility(View.GONE);			
			convertView.setTag(holder);
		} else {
			holder=(ViewHolder)convertView.getTag();
		}
		
		holder.nameView.setText(cityList.get(position).getName());
		return convertView;
	}

	class ViewHolder{
		TextView nameView;            //城市名
		TextView hiddenView;         //隐藏字段
	}


}
