/*
 * Address search screen. Tapping the city label picks the city, and each change to the input sends
 * an AMap input-tips query for that city. Tips that carry a location become rows in the list, and
 * tapping a row returns it as the serializable "EndPOIContent" extra and finishes. The RequestType
 * extra (4, 5 or 6) only changes the input hint.
 */
package com.zenvotec.passenger.common.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.amap.api.services.help.Inputtips;
import com.amap.api.services.help.InputtipsQuery;
import com.amap.api.services.help.Tip;
import com.zenvotec.citylist.CityList;
import com.zenvotec.citylist.view.ItemClickListener;
import com.zenvotec.passenger.common.adapter.PoiAdapter;
import com.zenvotec.passenger.common.bean.POIContent_poi;
import com.zenvotec.passenger.common.util.StringUtils;
import com.zenvotec.passenger.gansu.R;

import java.util.ArrayList;
import java.util.List;

public class choiceDizhi extends BaseActivity implements TextWatcher,
		AdapterView.OnItemClickListener {
	private static final String TAG = ToAddressActivity.class.getSimpleName();
	private LinearLayout positionLayout;
	private TextView positionText;
	private EditText addressInput;
	private  ListView addressListView;
	private PoiAdapter poiAdapter;
	private List<POIContent_poi> poiList;
	private ProgressBar loadingBar;
	private Button backButton;
	private String keyword;
	private String currentCity;
	/**
	 * Created anew each time the city label is tapped; the back button closes it first if it is
	 * showing.
	 */
	private CityList cityList;

	private SharedPreferences prefs;
	private SharedPreferences.Editor editor;
	private boolean searchIdle = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.setUpContent(savedInstanceState, R.layout.choicedizhi);

	}

	@Override
	protected void initViews() {
		super.initViews();

		positionLayout = (LinearLayout) findViewById(R.id.ll_position);
		positionLayout.setOnClickListener(this);
		positionText = (TextView) findViewById(R.id.tv_position);

		addressListView = (ListView) findViewById(R.id.lv_go_address);

		addressInput = (EditText) findViewById(R.id.et_from_address);
		addressInput.addTextChangedListener(this);

		loadingBar = (ProgressBar) findViewById(R.id.pb_loading);

		backButton = (Button) findViewById(R.id.btn_address_back);
		backButton.setOnClickListener(this);

		// poiList is null on a fresh create, so the first successful tip reply builds the adapter.
		if (poiList != null) {
			poiAdapter = new PoiAdapter(choiceDizhi.this, poiList);
			addressListView.setAdapter(poiAdapter);
		}

		addressListView.setOnItemClickListener(this);
	}

	@Override
	protected void initData() {
		super.initData();
		prefs = getSharedPreferences("sp", MODE_PRIVATE);
		editor = prefs.edit();

		// When no city is known yet, a spinner takes the place of the city label until one is
		// picked.
		currentCity = MainActivity.city;
		if (!StringUtils.isEmpty(currentCity)) {
			positionText.setText(currentCity);
		} else {
			positionText.setVisibility(View.GONE);
			loadingBar.setVisibility(View.VISIBLE);
		}

		// A missing extra gives -1, and that or any other value leaves the layout's hint
		// unchanged.
		switch (getIntent().getIntExtra("RequestType", -1)) {
		case 4:
			addressInput.setHint("输入常用地址");
			break;
		case 5:
			addressInput.setHint("输入家的地址");
			break;
		case 6:
			addressInput.setHint("输入公司地址");
			break;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_address_back:
			if (cityList != null && cityList.isShowing()) {
				cityList.dismiss();
			} else {
				finish();
			}
			break;
		case R.id.ll_position:
			// The picker opens with MainActivity.city. A pick updates only currentCity, which
			// later queries use.
			cityList = new CityList(choiceDizhi.this, MainActivity.city);
			cityList.setPickListener(new ItemClickListener() {
				@Override
				public void onItemChosen(AdapterView<?> adapterView, View view,
						int i, long id, String cityName) {
					currentCity = cityName;
					positionText.setText(currentCity);
					positionText.setVisibility(View.VISIBLE);
					loadingBar.setVisibility(View.GONE);
				}
			});
			break;
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		keyword=s.toString().trim();
		// Clearing the text marks the search idle, so replies to earlier requests are dropped when
		// they arrive, as are those to a keyword typed over since.
		if (s.length() <= 0) {
			searchIdle = true;
			poiList = new ArrayList<POIContent_poi>();
			if (poiAdapter != null) {
				poiAdapter.setPois(poiList);
			}
		} else {
			searchIdle = false;
			// Captured per request so the reply can be matched against the current keyword.
			final String requested = keyword;
			Inputtips.InputtipsListener listener = new Inputtips.InputtipsListener() {

				@Override
				public void onGetInputtips(List<Tip> tipList, int rCode) {
					// 1000 is the AMap success code. Other codes, and replies to a keyword no
					// longer in the box, leave the list unchanged.
					if (rCode == 1000) {// 正确返回
						if (!searchIdle && requested.equals(keyword)) {
							List<POIContent_poi> resultPois = new ArrayList<POIContent_poi>();
							for (Tip tip : tipList) {
								// Tips without a point are skipped, so list positions count only
								// located tips.
								if(tip.getPoint()!=null){
									String title = tip.getName();
									String snippet = tip.getDistrict();
									double lat = tip.getPoint().getLatitude();
									double lon = tip.getPoint().getLongitude();
									resultPois.add(new POIContent_poi(1, 1, "type", title, snippet, lat, lon));
								}
								
							}
							poiList = resultPois;
							// A new adapter on each reply keeps it in step with poiList, which
							// onItemClick indexes.
							poiAdapter = new PoiAdapter(choiceDizhi.this,
									poiList);
							addressListView.setAdapter(poiAdapter);
						}
					}
				}
			};

			Inputtips inputTips = new Inputtips(choiceDizhi.this,
					new InputtipsQuery(keyword, currentCity));
			inputTips.setInputtipsListener(listener);
			inputTips.requestInputtipsAsyn();
		}
	}

	@Override
	public void afterTextChanged(Editable s) {
		
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putSerializable("EndPOIContent",
				poiList.get(position));
		intent.putExtras(bundle);
		setResult(5, intent);
		setResult(6, intent);
		setResult(4, intent);
		editor.commit();
		finish();
	}
}
