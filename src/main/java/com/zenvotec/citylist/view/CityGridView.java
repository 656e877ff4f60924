/*
 * Grid whose measured height grows to fit every cell, because it replaces the height spec offered
 * by its parent before measuring.
 */
package com.zenvotec.citylist.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * 城市列表的索引网格
 * 
 */
public class CityGridView extends GridView {

	public CityGridView(Context context, AttributeSet attrs) {
		super(context,attrs);
	}

	// 高度按 AT_MOST 的极大值测量，使网格展开显示全部内容
	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// 536870911 is Integer.MAX_VALUE shifted right by two, the largest size a measure spec can
		// carry, so AT_MOST leaves room for every row.
		heightMeasureSpec = MeasureSpec.makeMeasureSpec(536870911,
				MeasureSpec.AT_MOST);
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
