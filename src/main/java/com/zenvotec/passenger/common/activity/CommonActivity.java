/*
 * Base activity that sets up a subclass's window and layout, shows toasts and one reusable dialog,
 * and passes broadcasts on to a callback. A subclass's onCreate calls setUpContent, which runs the
 * platform onCreate, sets window options, inflates the layout and then calls the initViews hook.
 * Every dialog method shares the single dialog field: it is built on first use and refilled on
 * each later call. registerIntentCallback stores a callback and a receiver, and onDestroy
 * unregisters that receiver and closes any open dialog.
 */
package com.zenvotec.passenger.common.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.zenvotec.passenger.common.util.StringUtils;
import com.zenvotec.passenger.common.util.Tools;
import com.zenvotec.passenger.common.view.CommonDialog;

public class CommonActivity extends AppCompatActivity implements OnClickListener {
	
	private static final String TAG=CommonActivity.class.getSimpleName();
	
	/**
	 * Set only by registerIntentCallback, so onDestroy unregisters only a receiver that was really
	 * registered. Unregistering one that was never registered throws IllegalArgumentException.
	 */
	private boolean receiverRegistered=false;
	private IntentReceiver intentReceiver;
	private IntentCallback callback;
	
	/**
	 * One dialog is shared by every show method: the first call creates it, and later calls
	 * overwrite its title, message and buttons.
	 */
	protected CommonDialog dialog;

	/**
	 * Call this from a subclass's onCreate instead of super.onCreate, because it calls
	 * AppCompatActivity.onCreate itself.
	 */
	protected void setUpContent(Bundle savedInstanceState, int resId) {
		super.onCreate(savedInstanceState);
		// 软键盘默认隐藏，弹出时窗口内容整体上移
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN |
							WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		// Must come before setContentView, because Android rejects a window feature request once
		// content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(resId);
		
		// Runs after setContentView, so findViewById in a subclass's initViews can find the
		// inflated views.
		initViews();
	}

	
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The flag is cleared before unregistering, so a second onDestroy pass cannot unregister
		// the receiver twice.
		if(receiverRegistered){
			receiverRegistered=false;
			unregisterReceiver(intentReceiver);
		}
		// Closes a dialog that is still showing, so it is not left attached to the destroyed
		// activity's window.
		dismissDialog();
	}

	protected void initData() {
		
	
	}
	protected void afterInit() {
		
	}
	/**
	 * 初始化控件
	 */
	protected void initViews() {
		
	}
	@Override
	public void onClick(View v) {
		
	}
	
	/**
	 * 注册一个意图接受者
	 * @param callback
	 */
	public void registerIntentCallback(IntentCallback callback){
		// The receiver gets only broadcasts whose action is "android.intent.action.message", and
		// it forwards each one to the stored callback.
		receiverRegistered=true;
		this.callback=callback;
		intentReceiver=new IntentReceiver();
		IntentFilter filter=new IntentFilter();
		filter.addAction("android.intent.action.message");
		registerReceiver(intentReceiver, filter);
	}
	
	public interface IntentCallback{
		/**
		 * 接受意图并进行操作
		 * @param context
		 * @param intent
		 */
		public void onIntentReceived(Context context, Intent intent);
	}
	
	public class IntentReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			// The callback is stored before the receiver is registered, so it is already set when
			// the first broadcast arrives.
			callback.onIntentReceived(context, intent);
		}
	}
	
	public void showToast(String msg){
		// A message that StringUtils.isEmpty accepts shows no toast.
		if(!StringUtils.isEmpty(msg)){
			Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
		}
	}
	
	public void showMessageDialog(String title, String msg){
		// Shows the dialog with both the confirm and cancel buttons visible.
		showDialogWithOptions(title, msg, true, true);
	}
	
	/**
	 * 显示一个带有标题和信息的对话框，并设置<b>确定</b>和<b>取消</b>按钮的显示与隐藏
	 * @param title
	 * @param msg
	 * @param isShowPositiveText
	 * @param isShowNegativeText
	 */
	public void showDialogWithOptions(String title, String msg, boolean isShowPositiveText, boolean isShowNegativeText){
		// The message given to the constructor is replaced by the setMessage call below.
		if (dialog == null) {
			dialog = new CommonDialog(this, msg);
		}
		
		// An open dialog is closed first, so it reopens showing the new content.
		if (dialog.isShowing()) {
			dialog.dismiss();
		}
		
		// An empty title falls back to "提示".
		title = StringUtils.isEmpty(title) ? "提示" : title;
		dialog.setTitle(title);
        dialog.setMessage(msg);
        dialog.setButtonsVisible(isShowPositiveText, isShowNegativeText);
        dialog.show();
	}
	
	/**
	 * 创建具有特定按钮监听的对话框
	 * @param title
	 * @param msg
	 * @param onPositiveClick
	 * @param onNegativeClick
	 */
	public void showDialogWithListeners(String title, String msg, OnClickListener onPositiveClick, OnClickListener onNegativeClick){
		if (dialog == null) {
			dialog = new CommonDialog(this, msg);
		}
		
		if (dialog.isShowing()) {
			dialog.dismiss();
		}
		
		title = StringUtils.isEmpty(title) ? "提示" : title;
		
		dialog.setTitle(title);
        dialog.setMessage(msg);
        dialog.setPositiveListener(onPositiveClick);
        dialog.setNegativeListener(onNegativeClick);
        dialog.show();
	}
	
	/**
	 * 创建具有特定按钮文字以及点击监听的对话框
	 * @param title
	 * @param msg
	 * @param positiveText
	 * @param onPositiveClick
	 * @param negativeText
	 * @param onNegativeClick
	 */
	public void showDialogWithButtons(String title, String msg, String positiveText, OnClickListener onPositiveClick, String negativeText, OnClickListener onNegativeClick){
		if (dialog == null) {
			dialog = new CommonDialog(this, msg);
		}
		
		if (dialog.isShowing()) {
			dialog.dismiss();
		}
		
		title = StringUtils.isEmpty(title) ? "提示" : title;
		
		dialog.setTitle(title);
        dialog.setMessage(msg);
        dialog.setPositiveText(positiveText);
        dialog.setPositiveListener(onPositiveClick);
        dialog.setNegativeText(negativeText);
        dialog.setNegativeListener(onNegativeClick);
        dialog.show();
	}
	
	/**
	 * 取消显示的对话框
	 */
	public void dismissDialog(){
		if(dialog != null && dialog.isShowing()){
			dialog.dismiss();
		}
	}
	
	/**
	 * 显示跳转到系统定位设置界面的提示Dialog
	 * @param title
	 * @param message
	 */
	public void showLocationSettingsDialog(String title, String message){
		// The settings button opens the system location-source settings and then closes the
		// dialog.
		showDialogWithButtons(title, message, "去设置", new OnClickListener() {
            
            @Override
            public void onClick(View v) {
            	Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            	startActivity(intent);
            	dismissDialog();
            }
        }, "残忍拒绝", null);
	}
	
	/**
	 * 显示一个拨打电话的对话框，若该号码为手机号，则进行相应的规则设置。
	 * @param phone
	 */
	public void showCallDialog(final String phone) {
		if(StringUtils.isEmpty(phone)){
			return;
		}
		
		// The literal text "null" counts as a missing number and shows a toast instead of the
		// dialog.
		if(StringUtils.isEmpty(phone) || phone.equals("null")){
			showToast("未取得有效号码");
			return;
		}
		
		String message=phone;
		// For a mobile number, the dialog shows the first 3 and last 4 characters around "****".
		// For example, 13800001234 becomes 138****1234.
		if(Tools.isMobileNO(phone)){
			//实现号码加密隐藏
			int len=phone.length();
			StringBuilder mobile=new StringBuilder();
			mobile.append(phone.substring(0, 3)).append("****").append(phone.substring(len-4, len));
			message=mobile.toString();
		}
		showDialogWithButtons("提示", message, "呼叫", new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_CALL);
				// Dials the full, unmasked number. ACTION_CALL starts the call directly and needs
				// the CALL_PHONE permission.
				intent.setData(Uri.parse("tel:" + phone));
				startActivity(intent);
				dismissDialog();
			}
		}, "取消", null);
	}
	
	
}
