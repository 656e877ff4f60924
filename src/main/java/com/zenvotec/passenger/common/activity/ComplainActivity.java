/*
 * Lets a passenger choose one of six complaint reasons for an order and submit it. The layout is
 * built through setUpContent and initViews. initData fills the list from string resources and
 * reads the order id from the starting intent. A tap on a row moves a check image to it.
 * Submitting posts the order id and reason code on a background thread, and the reply goes to a
 * main-thread handler that reports the outcome and, on success, returns a result and closes the
 * activity.
 */
package com.zenvotec.passenger.common.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvotec.passenger.common.util.HttpRequester;
import com.zenvotec.passenger.gansu.R;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ComplainActivity extends BaseActivity implements AdapterView.OnItemClickListener{

	private ListView listView;
	private Button backButton;
	private Button commitButton;
	
	private ArrayList<String> reasons = new ArrayList<String>(); 
	/**
	 * The order of these ids fixes the reason codes: the id at index i is sent as reason i + 1.
	 */
	private int[] reasonIds;
	
	//上次选中的理由索引
	private int selectedReason = -1;
	
	private long orderId;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Replaces super.onCreate: setUpContent calls it and also inflates activity_complain.
		super.setUpContent(savedInstanceState, R.layout.activity_complain);
	}
	
	@Override
	protected void initViews() {
		super.initViews();
		((TextView)findViewById(R.id.tv_title)).setText("乘客投诉");
		commitButton = (Button) findViewById(R.id.btn_commit_complain);
		commitButton.setOnClickListener(this);
		backButton = (Button)findViewById(R.id.btn_main_back);
		backButton.setOnClickListener(this);
		backButton.setVisibility(View.VISIBLE);
		
		listView= (ListView) findViewById(R.id.listview);
		listView.setOnItemClickListener(this);
		
	}
	
	@Override
	protected void initData() {
		super.initData();
		reasonIds = new int[]{
				R.string.complain_cancel_order,
				R.string.complain_bad_attitude,
				R.string.complain_arrive_late,
				R.string.complain_change_route,
				R.string.complain_charge_more_fare,
				R.string.complain_driver_no_come};
		
		for (int i = 0; i < reasonIds.length; i++) {
			// List positions match reasonIds indexes, so a row position maps straight to a reason
			// code.
			reasons.add(i, getResources().getString(reasonIds[i]));
		}
		
		ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.complain_item, R.id.tv_complain, reasons);
		listView.setAdapter(adapter);
		
		Intent intent = getIntent();
		// Defaults to -1 when the extra is absent, and a complaint is sent only when orderId > 0.
		orderId = intent.getIntExtra("orderId", -1);
	}
	
	/**
	 * Created while the activity is constructed on the main thread, so it is bound to the main
	 * looper and can show toasts and call finish.
	 */
	Handler handler=new Handler(){
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			String result=(String) msg.obj;
			// A null reply or the text "找不到服务器" counts as a failed complaint.
			if(result==null || result.equals("找不到服务器")){
				showMessage("投诉失败!");
			}else{
				try {
					JSONObject json=new JSONObject(result);
					// optInt returns 0 when "rc" is absent or not a number, so such a reply also
					// counts as success.
					if(json.optInt("rc")==0){
						showMessage("投诉成功！");
						Intent intent = new Intent();
						intent.putExtra("isComplain", true);
						// Result code 1 with isComplain set to true tells the calling activity
						// that the complaint went through.
						setResult(1, intent);
						finish();
					}else{
						showMessage("投诉失败!");
					}
				} catch (JSONException e) {
					e.printStackTrace();
					showMessage("投诉失败!");
				}
			}
		}
	};
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Tapping the already selected row changes nothing.
		if (selectedReason != position) {
			if (selectedReason != -1) {
				// Child views are the visible rows only, so the position is made relative to the first one.
				View previous = parent.getChildAt(selectedReason - parent.getFirstVisiblePosition());
				// The previous row is null when it is scrolled out of view, so there is no check
				// image to hide.
				if (previous != null) {
					previous.findViewById(R.id.img_selected).setVisibility(View.GONE);
				}
			}
			
			view.findViewById(R.id.img_selected).setVisibility(View.VISIBLE);
			selectedReason = position;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_commit_complain:
			// A complaint needs a reason; none is sent until one is picked.
			if (selectedReason == -1) {
				showMessage("请选择投诉原因");
				break;
			}
			// 提交投诉到服务器
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					JSONObject json=new JSONObject();
					try {
						// If orderId is 0 or less, no request is sent and no message is shown.
						if(orderId>0){
							json.put("orderId", orderId);
							// Positions are 0-based, so the reason code is position + 1.
							json.put("reason", selectedReason+1);
							String result=HttpRequester.doPost(json, HttpRequester.complain);
							// Hands the raw reply string to the handler on the main thread. A null
							// reply is reported as a failure there.
							handler.obtainMessage(0, result).sendToTarget();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}).start();
			break;
		case R.id.btn_main_back:
			finish();
			break;
		}
	}
	
	private void showMessage(String message){
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
	}

}
