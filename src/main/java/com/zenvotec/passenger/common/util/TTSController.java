/*
 * Speaks navigation events through a speech synthesizer held by a lazily created shared instance.
 * getInstance keeps the first context given, and init then registers the app id and creates and
 * configures the synthesizer; playText also creates one if it is missing. The isfinish flag gates
 * playback: onSpeakBegin clears it, and onCompleted or startSpeaking sets it, so text that arrives
 * during speech is dropped rather than queued. Navigation callbacks speak either a fixed phrase or
 * the navigator's own text; the rest are empty.
 */
package com.zenvotec.passenger.common.util;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.amap.api.navi.AMapNaviListener;
import com.amap.api.navi.model.AMapLaneInfo;
import com.amap.api.navi.model.AMapNaviCameraInfo;
import com.amap.api.navi.model.AMapNaviCross;
import com.amap.api.navi.model.AMapNaviInfo;
import com.amap.api.navi.model.AMapNaviLocation;
import com.amap.api.navi.model.AMapNaviTrafficFacilityInfo;
import com.amap.api.navi.model.AMapServiceAreaInfo;
import com.amap.api.navi.model.AimLessModeCongestionInfo;
import com.amap.api.navi.model.AimLessModeStat;
import com.amap.api.navi.model.NaviInfo;
import com.autonavi.tbt.TrafficFacilityInfo;
import com.iflytek.cloud.ErrorCode;
import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.SpeechConstant;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechSynthesizer;
import com.iflytek.cloud.SpeechUtility;
import com.iflytek.cloud.SynthesizerListener;
import com.zenvotec.passenger.gansu.R;

/**
 * 语音合成功能集成
 */
public class TTSController extends Activity  implements AMapNaviListener, SynthesizerListener{
	private static final String TAG = "TTSController";

	private Context mContext;

	private SpeechSynthesizer mSpeechSynthesizer;

	private Toast mToast;
	/**
	 * Set by getInstance; only the first caller's context is kept.
	 */
	public static TTSController ttsManager;
	/**
	 * True when idle; playText speaks only while it is set.
	 */
	boolean isfinish=true;
	
	/**
	 * Stores the context only; nothing is created until init or playText.
	 */
	TTSController(Context context) {

		this.mContext = context;

	}

	public static TTSController getInstance(Context context) {

		if (ttsManager == null) {

			ttsManager = new TTSController(context);

		}

		return ttsManager;

	}

	public void init() {

		// The utility is registered with the app id before the synthesizer is created.
		SpeechUtility.createUtility(mContext, "appid=" + mContext.getString(R.string.app_id));

		mSpeechSynthesizer = SpeechSynthesizer.createSynthesizer(mContext, mTtsInitListener);

		initSpeechSynthesizer();

	}

	/**
	 * Passes this as the listener so onSpeakBegin and onCompleted update isfinish; calls made
	 * during speech do nothing.
	 */
	public void playText(String playText) {
		if(isfinish){
			
		if (null == mSpeechSynthesizer) {

			mSpeechSynthesizer = SpeechSynthesizer.createSynthesizer(mContext, mTtsInitListener);

			initSpeechSynthesizer();

		}

		mSpeechSynthesizer.startSpeaking(playText, this);
		}
		

	}

	/**
	 * Does nothing if no synthesizer was created; it leaves isfinish unchanged.
	 */
	public void stopSpeaking() {

		if (null != mSpeechSynthesizer) {

			mSpeechSynthesizer.stopSpeaking();

		}

	}
	
	/**
	 * Only re-enables playback by setting isfinish; it speaks nothing.
	 */
	public void startSpeaking(){
		
		isfinish=true;
		
	}

	private void initSpeechSynthesizer() {

		// Voice, speed, volume and pitch come from string resources; all are skipped if creation
		// returned null.
		if (mSpeechSynthesizer != null) {

			mSpeechSynthesizer.setParameter(SpeechConstant.VOICE_NAME, mContext.getString(R.string.preference_default_tts_role));

			mSpeechSynthesizer.setParameter(SpeechConstant.SPEED, "" + mContext.getString(R.string.preference_key_tts_speed));

			mSpeechSynthesizer.setParameter(SpeechConstant.VOLUME, "" + mContext.getString(R.string.preference_key_tts_volume));

			mSpeechSynthesizer.setParameter(SpeechConstant.PITCH, "" + mContext.getString(R.string.preference_key_tts_pitch));

		}

	}

	private InitListener mTtsInitListener = new InitListener() {

		@Override
		public void onInit(int code) {

			Log.d(TAG, "InitListener init() code = " + code);

			// Any code other than success is shown in a toast.
			if (code != ErrorCode.SUCCESS) {

				showTip("初始化失败,错误码："+code);

			}

		}

	};

	@Override

	public void onSpeakBegin() {

		isfinish=false;

	}



	@Override

	public void onSpeakPaused() {

	}



	@Override

	public void onSpeakResumed() {

	}



	@Override

	public void onSpeakProgress(int arg0, int arg1, int arg2) {

	}



	@Override

	public void onCompleted(SpeechError error) {

		isfinish = true;

	}



	@Override

	public void onEvent(int eventType, int arg1, int arg2, Bundle obj) {

	}

	@Override

	public void onBufferProgress(int arg0, int arg1, int arg2, String arg3) {

	}

	

	/**
	 * Stops current speech; the synthesizer stays allocated.
	 */
	public void destroy() {

		if (mSpeechSynthesizer != null) {

			mSpeechSynthesizer.stopSpeaking();

		}

	}



	@Override
	@Deprecated
	public void OnUpdateTrafficFacility(TrafficFacilityInfo arg0) {
			}

	@Override
	public void hideCross() {

	}

	@Override
	public void hideLaneInfo() {

	}

	@Override
	public void onArriveDestination() {
		// Fixed phrases also pass through the isfinish gate, so they can be dropped.
		playText("到达目的地");
	}

	@Override
	public void onArrivedWayPoint(int arg0) {

	}

	@Override
	public void onCalculateRouteFailure(int eid) {
		playText("路径计算失败，请检查网络或输入参数");
	}

	@Override
	public void onCalculateRouteSuccess() {
		playText("路径计算就绪");
	}

	@Override
	public void onEndEmulatorNavi() {
		playText("导航结束");
	}

	@Override
	public void onGetNavigationText(int type, String text) {
		// Speaks the navigator's guidance text as given.
		playText(text);
	}

	@Override
	public void onInitNaviFailure() {
				
	}

	@Override
	public void onInitNaviSuccess() {

	}

	@Override
	public void onLocationChange(AMapNaviLocation location) {
	}

	@Override
	public void onReCalculateRouteForTrafficJam() {
		playText("前方路线拥堵，路线重新规划");
	}

	@Override
	public void onReCalculateRouteForYaw() {
		playText("您已偏航");
	}

	@Override
	@Deprecated
	public void onNaviInfoUpdated(AMapNaviInfo arg0) {

	}

	@Override
	public void onStartNavi(int type) {
	}

	@Override
	public void onTrafficStatusUpdate() {
	}

	@Override
	public void showCross(AMapNaviCross aMapNaviCross) {

	}

	@Override
	public void showLaneInfo(AMapLaneInfo[] laneInfos,
			byte[] laneBackgroundInfo, byte[] laneRecommendedInfo) {

	}

	@Override
	public void updateCameraInfo(AMapNaviCameraInfo[] arg0) {

	}

	@Override
	public void onServiceAreaUpdate(AMapServiceAreaInfo[] amapServiceAreaInfo) {

	}

	@Override
	public void onNaviInfoUpdate(NaviInfo naviInfo) {

	}

	@Override
	public void onCalculateMultipleRoutesSuccess(int[] ints) {

	}

	@Override
	public void notifyParallelRoad(int i) {

	}

	@Override
	public void updateAimlessModeStatistics(
			AimLessModeStat aimLessModeStat) {

	}

	@Override
	public void updateAimlessModeCongestionInfo(
			AimLessModeCongestionInfo aimLessModeCongestionInfo) {

	}

	@Override
	public void onPlayRing(int i) {

	}

	@Override
	public void onGpsOpenStatus(boolean b) {

	}

	
	/**
	 * Reuses one Toast, so a new tip replaces the text of the previous one instead of stacking.
	 */
	private void showTip(String tip) {

		if (mToast == null) {

			mToast = Toast.makeText(mContext, "", Toast.LENGTH_SHORT);

		}

		mToast.setText(tip);

		mToast.show();

	}

	@Override
	public void OnUpdateTrafficFacility(AMapNaviTrafficFacilityInfo arg0) {
		
	}

	@Override
	public void OnUpdateTrafficFacility(AMapNaviTrafficFacilityInfo[] arg0) {
		
	}

}
