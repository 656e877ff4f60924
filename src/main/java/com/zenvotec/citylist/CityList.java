package com.zenvotec.citylist;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zenvotec.citylist.bean.CityModel;
import com.zenvotec.citylist.view.CityAdapter;
import com.zenvotec.citylist.view.CityGridView;
import com.zenvotec.citylist.view.ItemClickListener;

import java.util.ArrayList;

/**
 * City picker shown at the bottom of the activity as soon as it is made. The current city is
 * named at the top and checked in the grid; a pick reports the city's name and closes the list.
 * Not focusable, so the screen's own back button stays usable to close it.
 */
public class CityList extends PopupWindow implements AdapterView.OnItemClickListener {
    private static final String[] CITIES = {"兰州", "天水", "酒泉", "嘉峪关", "张掖", "武威",
            "白银", "平凉", "庆阳", "定西", "陇南", "临夏", "金昌", "甘南",
            "北京", "上海", "广州", "深圳", "西安", "成都"};

    private ArrayList<CityModel> cities = new ArrayList<CityModel>();
    private ItemClickListener pickListener;

    /**
     * context must be an Activity. A current city matches a list entry by prefix, so "兰州市"
     * checks "兰州".
     */
    public CityList(Context context, String currentCity) {
        super(context);
        int padding = (int) (12 * context.getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(Color.WHITE);
        layout.setPadding(padding, padding, padding, padding);

        TextView currentView = new TextView(context);
        currentView.setText("当前城市：" + (currentCity == null ? "" : currentCity));
        layout.addView(currentView);

        CityGridView grid = new CityGridView(context, null);
        grid.setNumColumns(4);
        grid.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        for (String name : CITIES) {
            cities.add(new CityModel(name));
        }
        grid.setAdapter(new CityAdapter(context, cities));
        for (int i = 0; i < CITIES.length; i++) {
            if (currentCity != null && currentCity.startsWith(CITIES[i])) {
                grid.setItemChecked(i, true);
            }
        }
        grid.setOnItemClickListener(this);
        layout.addView(grid);

        setContentView(layout);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        showAtLocation(((Activity) context).getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
    }

    public void setPickListener(ItemClickListener listener) {
        pickListener = listener;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (pickListener != null) {
            pickListener.onItemChosen(parent, view, position, id, cities.get(position).getName());
        }
        dismiss();
    }
}
