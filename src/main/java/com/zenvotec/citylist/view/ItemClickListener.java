package com.zenvotec.citylist.view;

import android.view.View;
import android.widget.AdapterView;

/*
 * 列表项选择监听接口
 */
public interface ItemClickListener {

	/**
	 * @param id
	 * @param name
	 */
	public abstract void onItemChosen(AdapterView<?> parent,View itemView,int position,long id,String name);

}
