/*
 * Shows the assigned driver and car over a map centred on the user's current location, and shares
 * a picture of that panel to WeChat chat or Moments. Driver and car details come from the
 * launching Intent in initData. afterInit sets up the map and a single marker. A share checks
 * WeChat, then requests an async map screenshot; the screenshot replaces the live map with a
 * static image, and 100 ms later the info panel is captured as a bitmap and sent with a 150×150
 * thumbnail before the screen closes. The MapView receives the activity's lifecycle calls.
 */
package com.zenvotec.passenger.common.activity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.tencent.mm.opensdk.constants.Build;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.zenvotec.passenger.common.application.YXApplication;
import com.zenvotec.passenger.common.util.Constants;
import com.zenvotec.passenger.common.util.ImageUtil;
import com.zenvotec.passenger.common.util.Tools;
import com.zenvotec.passenger.gansu.R;

public class SharePositionActivity extends BaseActivity implements AMap.OnMapScreenShotListener{

    private static final String TAG = SharePositionActivity.class.getSimpleName();
	private TextView lpnText;
	private TextView carTypeText;
	private TextView driverNameText;
	private TextView driverStarText;
	private TextView carStyleText;
	private ImageView driverPhoto;
	String lpn;

	long vid;
	long orderId;
	private int carType;
	private String driverName;
	private String driverHeadImg;
	private double driverStar;
	private String carStyle;
	double lat, lon;
	private ImageView mapImage;
	private IWXAPI wxApi;
	private RelativeLayout positionInfoLayout;
	/**
	 * Holds the chosen WeChat scene from shareToWeChat until the async screenshot finishes.
	 */
	private int shareScene;
	/**
	 * Message 1001 is posted by onMapScreenShot once the static map image is in place.
	 */
	private Handler handler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 1001:
				sendImageToWeChat(captureInfoBitmap());
				break;

			default:
				break;
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.setUpContent(savedInstanceState, R.layout.activity_share_position);
		// showDriverInfo needs the views and Intent data, and mapView.onCreate needs afterInit to
		// have assigned mapView, so this relies on setUpContent having run initViews, initData and
		// afterInit.
		createWxApi();
		showDriverInfo();
		mapView.onCreate(savedInstanceState);
	}

	@Override protected void initViews() {
		super.initViews();
		((Button) findViewById(R.id.btn_call_driver)).setVisibility(View.GONE);
		driverPhoto = (ImageView) findViewById(R.id.img_driver_photo);
		mapImage = (ImageView) findViewById(R.id.imgview);

		lpnText = (TextView) findViewById(R.id.tv_lpn);
		carTypeText = (TextView) findViewById(R.id.tv_carType);
		driverNameText = (TextView) findViewById(R.id.tv_driverName);
		driverStarText = (TextView) findViewById(R.id.tv_driver_star);
		carStyleText = (TextView) findViewById(R.id.tv_car_style);
		
		positionInfoLayout = (RelativeLayout) findViewById(R.id.rl_position_info);
	}

	private MapView mapView;
	private AMap aMap;

	private Marker marker;

	private MarkerOptions markerOptions;

	private LatLng latLng;


	@Override
	protected void afterInit() {
		mapView = (MapView) findViewById(R.id.map);
		// Keeps an existing map instance instead of fetching it again.
		if (aMap == null) {
			aMap = mapView.getMap();
		}
		UiSettings uiSettings = aMap.getUiSettings();
		uiSettings.setZoomControlsEnabled(false);
		uiSettings.setCompassEnabled(true);
		uiSettings.setScaleControlsEnabled(true);
		// Without a known location the map keeps its default view and shows no marker.
		if (MainActivity.currentLocation != null) {
			latLng = new LatLng(MainActivity.currentLocation.getLatitude(), MainActivity.currentLocation.getLongitude());
			aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 16));
			updateMarker(latLng);
		}else {
			showToast("当前定位失败");
		}

	}

	@Override
	protected void initData() {
		super.initData();
		
		lpn = getIntent().getStringExtra("lpn");

		// Missing ids default to -1 and missing coordinates and rating default to 0.0.
		orderId = getIntent().getLongExtra("orderId", -1);
		vid = getIntent().getLongExtra("vid", -1);
		lat = getIntent().getDoubleExtra("lat", 0.0);
		lon = getIntent().getDoubleExtra("lon", 0.0);

		// A missing car type counts as CarType_ZhuanChe.
		carType = getIntent().getIntExtra("carType", Constants.CarType_ZhuanChe);
		driverName = getIntent().getStringExtra("driverName");
		driverHeadImg = getIntent().getStringExtra("driverHeadImg");
		driverStar = getIntent().getDoubleExtra("driverStar", 0.0);
		carStyle = getIntent().getStringExtra("carStyle");
	}

	private void createWxApi() {
		wxApi = WXAPIFactory.createWXAPI(this, YXApplication.getInstance().getWxId());
	}

	private void showDriverInfo() {
		// Any other car type leaves the type label as the layout sets it.
		if (carType == Constants.CarType_ZhuanChe) {
			carTypeText.setText(R.string.cartype_zhuanche);
		} else if(carType == Constants.CarType_Taxi) {
			carTypeText.setText(R.string.cartype_taxi);
		}
		driverNameText.setText(driverName);
		driverStarText.setText(String.valueOf(driverStar));
		carStyleText.setText(carStyle);
		lpnText.setText(lpn);

		ImageUtil.getInstance().loadBitmap(ImageUtil.TYPE_DRIVER, driverPhoto, driverHeadImg, true);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_cancel_share:
			finish();
			break;
		case R.id.ll_wechat:
			shareToWeChat(SendMessageToWX.Req.WXSceneSession);
			break;
		case R.id.ll_wxcircle:
			shareToWeChat(SendMessageToWX.Req.WXSceneTimeline);
			break;
		default:
			break;
		}
	}

	/**
	 * 更新Marker
	 * @param position marker新位置
	 */
	private void updateMarker(LatLng position){
		// The marker is created on first use and only moved afterwards.
		if(marker == null || markerOptions == null){
			createMarker();
		}
		marker.setPosition(position);
	}

	/**
	 * 创建新的Marker
	 */
	private void createMarker(){
		markerOptions = new MarkerOptions();
		markerOptions.draggable(false);
		markerOptions.icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.map_point_on)));
		markerOptions.setFlat(false);
		marker = aMap.addMarker(markerOptions);
	}

	private void shareToWeChat(int scene) {
		if (!wxApi.isWXAppInstalled()) {
			showToast("您尚未安装微信！");
		}
		else if (wxApi.getWXAppSupportAPI() < Build.TIMELINE_SUPPORTED_SDK_INT) {
			showToast("您安装的微信版本不支持分享功能");
		}else {
			shareScene = scene;
			// The result arrives in onMapScreenShot; nothing is shared until then.
			aMap.getMapScreenShot(this);
		}
	}

	/**
	 * 将图片发送到微信
	 */
	private void sendImageToWeChat(Bitmap bitmap) {
		if (bitmap != null) {
			WXImageObject imgObj = new WXImageObject(bitmap);
			WXMediaMessage msg = new WXMediaMessage();
			msg.mediaObject = imgObj;
			// The thumbnail is scaled before the source is recycled, because scaling reads the
			// source's pixels.
			Bitmap thumb = Bitmap.createScaledBitmap(bitmap, 150, 150, true);
			bitmap.recycle();
			msg.thumbData = Tools.bmpToByteArray(thumb, true);
			SendMessageToWX.Req req = new SendMessageToWX.Req();
			req.transaction = buildTransaction("img");
			req.message = msg;
			req.scene = shareScene;
			wxApi.sendReq(req);
			// Closes the screen once the request is handed to WeChat; a null bitmap sends nothing
			// and leaves it open.
			finish();
		}
	}
	
	private String buildTransaction(final String type) {
		// Builds the type followed by the current milliseconds, such as "img" plus the time, or
		// the time alone when type is null.
		return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
	}

	/**
	 * Renders the info panel, which by now shows the static map image, through its drawing cache
	 * into a new bitmap.
	 */
	private Bitmap captureInfoBitmap() {
		positionInfoLayout.buildDrawingCache();
		return Bitmap.createBitmap(positionInfoLayout.getDrawingCache());
	}

	@Override
	protected void onResume() {
		super.onResume();
		// AMap's MapView must receive each lifecycle call to resume, pause, save and release the
		// map.
		mapView.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mapView.onPause();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mapView.onSaveInstanceState(outState);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mapView.onDestroy();
	}

	@Override
	public void onMapScreenShot(Bitmap bitmap) {
	}

	@Override
	public void onMapScreenShot(Bitmap bitmap, int status) {
		// A nonzero status, per the log text, means the map finished rendering. The live MapView
		// is hidden behind the screenshot image, and the 100 ms delay lets the panel redraw before
		// it is captured.
		if (status != 0) {
			Log.i(TAG, "地图渲染完成，截屏无网格");
			mapView.setVisibility(View.GONE);
			mapImage.setBackground(new BitmapDrawable(bitmap));
			mapImage.setVisibility(View.VISIBLE);
			handler.sendEmptyMessageDelayed(1001, 100);
		}else {
			Log.i(TAG, "地图未渲染完成，截屏有网格");
		}
	}

}
