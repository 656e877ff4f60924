/*
 * Shows and edits the signed-in passenger's profile: name, gender and head photo, with the phone
 * number shown read-only. initData reads the phone and UID from the "setting" preferences and
 * fetches the profile on a worker thread, and the reply comes back to the main-thread handler as
 * message 1005, which fills the views. The first tap on the edit button turns on edit mode, and
 * the second either uploads a picked photo through PhotoUploadTask and then saves, or saves at
 * once, in both cases through message 1008. saveProfile posts the merged fields, and its reply,
 * message 1004, closes the page on success. The fields name, gender, headUrl, selectedGender and
 * uploadedKey carry state between these steps.
 */
package com.zenvotec.passenger.common.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.zenvotec.passenger.common.util.DensityUtil;
import com.zenvotec.passenger.common.util.HttpRequester;
import com.zenvotec.passenger.common.util.ImageUtil;
import com.zenvotec.passenger.common.util.MiPictureHelper;
import com.zenvotec.passenger.common.util.StringUtils;
import com.zenvotec.passenger.gansu.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class PersonalCenterActivity extends BaseActivity {
	private static final String TAG = PersonalCenterActivity.class.getSimpleName();
	
	private TextView editButton;
	private Button backButton;
	private EditText nameEdit;
	private EditText telEdit;
	private LinearLayout photoLayout;
	private LinearLayout genderLayout;
	private TextView genderText;
	/**
	 * Filled in initData with index 0 "男" and index 1 "女", which are the same codes the server
	 * uses for gender, so a list position chosen in the popup serves as both a row index and the
	 * gender value sent.
	 */
	ArrayList <HashMap<String, String>> genderList = new ArrayList<HashMap<String,String>>();
	private ImageView photoView;
	private PopupWindow genderPopup;
	/**
	 * Stays -1 until a row is picked in the popup; while it is -1, saveProfile sends the gender
	 * loaded from the server instead.
	 */
	private int selectedGender = -1;
	/**
	 * Decides which set of cases onClick uses; only the edit button changes it, and only to true.
	 */
	private boolean editing = false;
	private SharedPreferences prefs;
	private String phoneNumber;
	private long uid;
	private String name;
	private int gender;
	private String headUrl;
	/**
	 * Set from an upload reply; while it is null, saveProfile sends the loaded headUrl unchanged.
	 */
	private String uploadedKey;
	
    /**
     * Worker threads and the upload task post their results here so that all view changes happen
     * on the main thread; codes are 1001 gender picked, 1003 close, 1004 save reply, 1005 profile
     * reply and 1008 start save.
     */
    private final Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch(msg.what){
			case 1001:
				dismissGenderPopup();
				// selectedGender was set by the item click 100 ms before this message arrives, so
				// it is 0 or 1.
				genderText.setText(genderList.get(selectedGender).get("gender"));
				break;
			case 1003:
				closePage();
				break;
			case 1004:
				String submitResult = (String) msg.obj;
				if(submitResult != null) {
					// A reply equal to this fixed text is skipped; any other reply is parsed as
					// JSON, and a parse error is only logged.
					if(!submitResult.equals("找不到服务器")) {
						try {
							JSONObject jsonObject = new JSONObject(submitResult);
							int rc = jsonObject.getInt("rc");
							// Only rc 0 counts as success; any other rc leaves the page open with
							// no message.
							if(rc == 0) {
								showToast("更新成功！");
								// The 100 ms delay lets the toast appear before closePage finishes
								// the activity.
								handler.sendEmptyMessageDelayed(1003, 100);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
				break;
			case 1005:
				String infoResult = (String) msg.obj;
				if(infoResult != null) {
					if(!infoResult.equals("找不到服务器")) {
						try {
							JSONObject jsonObject = new JSONObject(infoResult);
							int rc = jsonObject.getInt("rc");
							if(rc == 0) {
								// optInt gives 0 when the field is absent, so a missing gender
								// shows as 男; any value other than 0 shows as 女.
								gender = jsonObject.optInt("gender"); // 0：男 1：女
								headUrl = jsonObject.optString("passengerHeadUrl");
								// A null or absent name leaves both the field and the edit box as
								// they were.
								if(!jsonObject.isNull("name")) {
									name = jsonObject.optString("name");
									nameEdit.setText(name);
								}
								if(gender == 0) {
									genderText.setText("男");
								} else {
									genderText.setText("女");
								}
								ImageUtil.getInstance().loadBitmap(ImageUtil.TYPE_PASSENGER, photoView, headUrl, true);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
				break;
			case 1008:
				saveProfile();
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.setUpContent(savedInstanceState, R.layout.activity_personal_center);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		dismissGenderPopup();
	}
	
	/**
	 * Reads the phone and UID on the main thread before starting the worker, which then only reads
	 * those fields; the reply, or whatever doPost returns, is handed to the handler as message
	 * 1005.
	 */
	private void loadPassengerInfo() {
		// A missing UID becomes -1 and is still sent.
		prefs = getSharedPreferences("setting", MODE_PRIVATE);
		phoneNumber = prefs.getString("PhoneNumber", null);
		telEdit.setText(phoneNumber);
		uid = prefs.getLong("UID", -1);
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					JSONObject jsonObject = new JSONObject();
					jsonObject.put("uid", uid);
					String infoResult = HttpRequester.doPost(jsonObject, HttpRequester.getPassengerInfo);
					handler.obtainMessage(1005, infoResult).sendToTarget();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	@Override
	protected void initData() {
		super.initData();
		// The gender list is filled after the request starts; this is harmless because the 1005
		// reply does not read genderList and the list is only used once the popup opens.
		loadPassengerInfo();
		HashMap<String, String> maleItem = new HashMap<String, String>();
		maleItem.put("gender", "男");
		genderList.add(maleItem);
		HashMap<String, String> femaleItem = new HashMap<String, String>();
		femaleItem.put("gender", "女");
		genderList.add(femaleItem);
	}

	@Override
	protected void initViews() {
		super.initViews();
		TextView tvTitle = (TextView) findViewById(R.id.tv_title);
		tvTitle.setText("个人信息");
		backButton = (Button) findViewById(R.id.btn_main_back);
		backButton.setVisibility(View.VISIBLE);
		backButton.setOnClickListener(this);
		editButton = (TextView) findViewById(R.id.btn_cancel_call);
		editButton.setOnClickListener(this);
		editButton.setVisibility(View.VISIBLE);
		editButton.setText("编辑");
		nameEdit = (EditText) findViewById(R.id.tv_name);
		// Both boxes start disabled; edit mode enables only the name, so the phone number stays
		// read-only.
		nameEdit.setEnabled(false);
		telEdit = (EditText) findViewById(R.id.tv_tel);
		telEdit.setEnabled(false);
		photoLayout = (LinearLayout) findViewById(R.id.ll_photo);
		photoLayout.setOnClickListener(this);
		genderLayout = (LinearLayout) findViewById(R.id.ll_gender);
		genderLayout.setOnClickListener(this);
		genderText = (TextView) findViewById(R.id.tv_gender);
		photoView = (ImageView) findViewById(R.id.img_photo);
	}
	
	@Override
	public void onClick(View v) {
		if(!editing) {
			switch (v.getId()) {
		    case R.id.btn_main_back:
		        closePage();
		        break;
		    case R.id.btn_cancel_call:
		    	editing = true;
		    	nameEdit.setEnabled(true);
		    	editButton.setText("完成");
		    	break;
		    }    
		} else {
			switch (v.getId()) {
		    case R.id.btn_main_back:
		        finish();
		        break;
		    case R.id.ll_gender:
		    	showGenderPopup();
		    	break;
		    case R.id.ll_photo:
		    	pickImage();
		    	break;
		    case R.id.btn_cancel_call:	  	
		    	submitProfile();
		    	break;
			}
		}
	}
	
	/**
	 * Merges the edits with the loaded values: a name that is blank after trimming, such as "  ",
	 * keeps the loaded name, while other text is sent untrimmed; age is always 18.
	 */
	private void saveProfile() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					JSONObject jsonObject = new JSONObject();
					jsonObject.put("passengerId", uid);
					jsonObject.put("tel", phoneNumber);
					jsonObject.put("name", nameEdit.getText().toString().trim().isEmpty() ? 
							name : nameEdit.getText().toString());
					jsonObject.put("gender", selectedGender == -1 ? gender : selectedGender);
					jsonObject.put("passengerHeadUrl", uploadedKey == null ? headUrl : 
						HttpRequester.upLoadImg.replace("upload", uploadedKey));
					jsonObject.put("age", 18);
					String submitResult = HttpRequester.doPost(jsonObject, HttpRequester.updatePassengerInfo);
					handler.obtainMessage(1004, submitResult).sendToTarget();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}
	
	/**
	 * Clearing the field after dismissing means the next showGenderPopup builds a fresh window; a
	 * popup that is not showing is left alone.
	 */
	private void dismissGenderPopup() {
		if(genderPopup != null && genderPopup.isShowing()) {
	        genderPopup.dismiss();
	        genderPopup = null;
        }
	}
	
	private void closePage() {
		finish();
		overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
	}
	
	/**
	 * 显示性别选择类型
	 */
	private void showGenderPopup() {
		if(genderPopup != null && genderPopup.isShowing()) {
			genderPopup.dismiss();
			genderPopup = null;
		}
		setWindowAlpha(0.7f);
		View contentView = LayoutInflater.from(this).inflate(R.layout.pop_hot_area, null);
		genderPopup = new PopupWindow(contentView,
				DensityUtil.getWidth(this) - DensityUtil.dip2px(this, 90), ViewGroup.LayoutParams.WRAP_CONTENT,true);
		genderPopup.setBackgroundDrawable(new ColorDrawable());
		genderPopup.setOutsideTouchable(false);
		genderPopup.setFocusable(true);
		genderPopup.update();
		genderPopup.showAtLocation((View) getWindow().getDecorView().findViewById(android.R.id.content), 
				Gravity.CENTER_VERTICAL, 0, 0);
		// The listener is attached after showAtLocation, but it still fires on any later
		// dismissal.
		genderPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				setWindowAlpha(1.0f);
			}
		});
		TextView tvTitle = (TextView) contentView.findViewById(R.id.tv_hot_title);
		tvTitle.setText("请选择性别");
		Button btnComfirm = (Button) contentView.findViewById(R.id.btn_hot_comfirm);
		btnComfirm.setOnClickListener(this);
		ListView listHotArea = (ListView) contentView.findViewById(R.id.listview_hot_area);
		SimpleAdapter adapter = new SimpleAdapter(this, genderList,//数据源
                R.layout.pop_hot_area_item,//ListItem的XML实现
                new String[] {"gender"}, 
                new int[] {R.id.tv_area}
        );
		listHotArea.setAdapter(adapter);
		listHotArea.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				selectedGender = position;
				Message message = handler.obtainMessage(1001);
		        handler.sendMessageDelayed(message, 100);
			}
		});
	}
	
	/**
	 * 设置添加屏幕的背景透明度
	 * @param bgAlpha
	 */
	public void setWindowAlpha(float bgAlpha){
		// Alpha applies to the whole activity window and runs from 0.0, fully transparent, to 1.0,
		// opaque.
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.alpha = bgAlpha;
		getWindow().setAttributes(lp);
	}
	
	/**
	 * The chosen image comes back through onActivityResult with request code 1002.
	 */
	private void pickImage() {
		Intent intent = new Intent();  
        /* 开启Pictures画面Type设定为image */  
        intent.setType("image/*");  
        /* 使用Intent.ACTION_PICK这个Action */  
        intent.setAction(Intent.ACTION_PICK);  
        /* 取得相片后返回本画面 */  
        startActivityForResult(intent, 1002);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled pick (any result other than RESULT_OK) leaves the current photo and picPath
		// unchanged.
		if (resultCode == RESULT_OK) {
			handleImageResult(requestCode, data);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
    /**
     * Resolves the content Uri to a file path with MiPictureHelper and accepts only .png, .jpg and
     * .jpeg in all-lower or all-upper case, so ".Jpg" is rejected. The resized bitmap is kept for
     * upload, and a non-null picPath later tells submitProfile that a photo is waiting.
     */
    private void handleImageResult(int requestCode, Intent data) {
        if (requestCode == 1002) {
        	if(data == null) {
        		showToast("选择图片文件出错");
        		return;
        	}
            imageUri = data.getData();
            if(imageUri == null) {
	            showToast("选择图片文件出错");
	            return;
            }
        }
        picPath = MiPictureHelper.getPath(this, imageUri);
        Log.i("picPath", "picPath = " + picPath); 
        if(picPath == null || !(picPath.endsWith(".png") || picPath.endsWith(".PNG") || 
        		picPath.endsWith(".jpg") || picPath.endsWith(".JPG") || picPath.endsWith(".jpg") || 
        		picPath.endsWith(".jpeg") || picPath.endsWith(".JPEG"))) {
        	showToast("选择图片文件不正确");
        	return;
        }
        bitmap = ImageUtil.getResizedBitmap(picPath);
        photoView.setImageBitmap(bitmap);
    }
	private ProgressDialog progressDialog;
	/**
	 * 提交个人信息
	 */
	private void submitProfile() {
		// The dialog cannot be cancelled, which blocks further taps until the upload task closes
		// it; without a picked photo the save starts at once.
		if(picPath != null) {
			progressDialog = ProgressDialog.show(this, "请等待", "正在请求，请稍后");
			progressDialog.setCancelable(false);
			PhotoUploadTask task = new PhotoUploadTask();
			task.execute("");
		} else {
			handler.sendEmptyMessage(1008);
		}
	}
	
	private String uploadResult;
	
	private Uri imageUri;
	
	/**
	 * doInBackground returns the uploadResult field that uploadAvatar fills in. onPostExecute runs
	 * on the main thread, closes the dialog and starts the save only when code is 0. An empty
	 * result, as left by an IOException during upload, closes the dialog with no message.
	 */
	private class PhotoUploadTask extends AsyncTask<String, Integer, String> {
		
		@Override
		protected String doInBackground(String... params) {
			uploadAvatar();
			return uploadResult;
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if(progressDialog != null)
				progressDialog.cancel();
			if(!StringUtils.isEmpty(result)) {
				try {
					JSONObject jsonObject = new JSONObject(result);
					// uploadedKey is taken from every parsed reply before code is checked;
					// optString gives an empty string when "key" is missing.
					uploadedKey = jsonObject.optString("key");
					int code = jsonObject.optInt("code");
					if(code == 0) { // 图片上传成功
						showToast("上传成功");
						handler.sendEmptyMessage(1008);
					} else {
						showToast("上传失败");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	private Bitmap bitmap;
	private String picPath = null;
	/**
	 * 抓拍照片上传
	 */
	private void uploadAvatar() {
		File cacheFile = new File(getCacheDir().getAbsoluteFile()
				+ File.separator + "person.png");
		// A failed upload must not hand back an earlier upload's reply.
		uploadResult = null;
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(cacheFile);
			if (bitmap
					.compress(Bitmap.CompressFormat.PNG, 100, fos)) {
				fos.flush();
				fos.close();
			}
			InputStream in = postMultipartFile(
					HttpRequester.upLoadImg, cacheFile.getPath(), null,
					cacheFile.getName(), null);
			uploadResult = readStreamToString(in);
			in.close();
			Log.i("res", uploadResult);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			Log.i(TAG, "delete temp file " + cacheFile.getAbsolutePath() + ", result:" + cacheFile.delete());
		}
	}
	
	/**
     * 读数据流
     * @param is
     * @return
     * @throws IOException
     */
    public String readStreamToString(InputStream is) throws IOException {
    	// Joins the lines without their line breaks, so multi-line JSON still parses; bytes are
    	// decoded with the platform default charset.
    	BufferedReader br = new BufferedReader(new InputStreamReader(is));
        StringBuffer sb = new StringBuffer();
        String line = br.readLine();
        while (line != null) {
            sb.append(line);
            line = br.readLine();
        }
        return sb.toString();
    }
    
    /**
     * 
     * @param url
     * @param filePath
     * @param field : name
     * @param filename : name.jpg
     * @param mime : type
     * @return
     * @throws IOException
     */
    public static InputStream postMultipartFile(String url, String filePath, String field,
    		String filename, String mime) throws IOException{
        String NEWLINE = "\r\n";
        // Each delimiter line in the body is "--" followed by this boundary, and the final one
        // ends with an extra "--".
        String PREFIX = "--", BOUNDARY = "------" + System.currentTimeMillis();
        File file = new File(filePath);
        if (!file.exists())  
            throw new FileNotFoundException(filePath);  
        
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestMethod("POST");
        conn.setDoInput(true);   
        conn.setDoOutput(true);  
        conn.setUseCaches(false);  
        
        field = field == null ? "file" : field;
        filename = filename == null ? file.getName() : filename;
        mime = mime == null ? "application/octet-stream" : mime;
        StringBuilder sb = new StringBuilder();
        sb.append(PREFIX);  
        sb.append(BOUNDARY);  
        sb.append(NEWLINE);  
        sb.append("Content-Disposition: form-data; name=\"").append(field).append("\"; filename=\"")  
                .append(filename).append("\"").append(NEWLINE);  
        sb.append("Content-Type: ").append(mime).append(NEWLINE).append(NEWLINE);  
 
        byte[] head = sb.toString().getBytes("UTF-8");  
        // The leading CRLF ends the file data before the closing delimiter.
        byte[] foot = (NEWLINE + PREFIX + BOUNDARY + PREFIX + NEWLINE).getBytes("UTF-8");  
        
        // For a 150-byte head, a 20000-byte file and a 40-byte foot, the header is 20190.
        long length = head.length + file.length() + foot.length;  
        conn.setRequestProperty("Connection", "keep-alive");
        conn.setRequestProperty("Charset", "UTF-8");  
        conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);  
        conn.setRequestProperty("Content-Length", Long.toString(length));  
        
        OutputStream out = null;  
        InputStream in = null;
        try {  
            out = conn.getOutputStream();  
            in = new FileInputStream(file);  
            out.write(head);  
            int bytes = 0;  
            byte[] bufferOut = new byte[1024 * 8];  
            // Copies the file in 8 KB chunks; read returns -1 at the end, which ends the loop.
            while ((bytes = in.read(bufferOut)) > 0) {  
                out.write(bufferOut, 0, bytes);  
            }  
            out.write(foot);  
            out.flush();  
        } finally {
            if (in != null)  
                in.close();  
            if (out != null)  
                out.close();
        }  
        // HttpURLConnection throws an IOException here when the server answers with an HTTP error
        // status.
        return conn.getInputStream();
    } 
}
