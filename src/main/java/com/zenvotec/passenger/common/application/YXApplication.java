/*
 * Android application object started once per process. onCreate first publishes itself as the
 * static instance, creates the database manager and reads the flavor, server URL and WXID from
 * manifest meta-data. It then loads the axis offset table from a raw resource. Push, crash
 * reporting and text-to-speech start there only for flavors other than benben and huanggai. For
 * those two, the TTS controller is created on first request. Navigation screens attach that
 * controller as an AMap listener through this class.
 */
package com.zenvotec.passenger.common.application;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.InputStream;

import cn.jpush.android.api.JPushInterface;

import com.amap.api.navi.AMapNavi;
import com.pgyersdk.PgyerActivityManager;
import com.pgyersdk.crash.PgyCrashManager;
import com.zenvotec.passenger.common.database.DatabaseManager;
import com.zenvotec.passenger.common.jpush.TagAliasOperatorHelper;
import com.zenvotec.passenger.common.util.HttpRequester;
import com.zenvotec.passenger.common.util.ModifyOffset;
import com.zenvotec.passenger.common.util.ProductDefine;
import com.zenvotec.passenger.common.util.SettingUtils;
import com.zenvotec.passenger.common.util.StringUtils;
import com.zenvotec.passenger.common.util.TTSController;
import com.zenvotec.passenger.gansu.R;

public class YXApplication extends Application {
	private static final String TAG = YXApplication.class.getSimpleName();
	/**
	 * Set at the very start of onCreate, so getInstance returns null before then; OrderDao reads
	 * it while being constructed.
	 */
	private static YXApplication instance = null;
	private String phoneNumber;
	private long uid;
	/**
	 * Set to true only at the end of initThirdParty, so it stays false for benben and huanggai
	 * unless initThirdParty is called later.
	 */
	private boolean initDone = false;
	private SharedPreferences sharedPreferences;
	private TTSController ttsController;
	private static DatabaseManager dbManager;
	private static ModifyOffset modifyOffset;
	public static boolean isHuangGai = false;
	public String wxId;
	public static YXApplication getInstance() {
		return instance;
	}

	public static ModifyOffset getModifyOffset() {
		return modifyOffset;
	}
	public String getWxId() {
		return wxId;
	}
	/**
	 * 获取数据库
	 */
	public SQLiteDatabase getDatabase() {
		return dbManager.getDatabase();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		InputStream inStream = null;
		// 初始化数据库
		dbManager = DatabaseManager.getInstance(this);
		// Must run before the check below, because that check reads
		// ProductDefine.productFlavorType, which this call sets.
		loadProductFlavor();
		// 读取文件
		try {
			inStream = this.getResources().openRawResource(R.raw.axisoffset);
			modifyOffset = ModifyOffset.getInstance(inStream);
		} catch (Exception e) {
			e.printStackTrace();
		}

		if(ProductDefine.productFlavorType!=ProductDefine.PRODUCT_BEN_BEN&&ProductDefine.productFlavorType!=ProductDefine.PRODUCT_HUANG_GAI)
			initThirdParty();
	}

	private void loadProductFlavor() {
		try {
			ApplicationInfo appInfo = getPackageManager().getApplicationInfo(
					getPackageName(), PackageManager.GET_META_DATA);
			String productFlavor = appInfo.metaData.getString("PRODUCT_FLAVORS");
			// An empty flavor leaves productFlavorType and isHuangGai untouched. An unmatched
			// value keeps the old type but still recomputes isHuangGai.
			if (!StringUtils.isEmpty(productFlavor)) {
				if (productFlavor.equals("huanggai"))
					ProductDefine.productFlavorType = ProductDefine.PRODUCT_HUANG_GAI;
				else if (productFlavor.equals("benben"))
					ProductDefine.productFlavorType = ProductDefine.PRODUCT_BEN_BEN;
				else if (productFlavor.equals("pinganhonghu"))
					ProductDefine.productFlavorType = ProductDefine.PRODUCT_PING_AN_HONG_HU;
				else if (productFlavor.equals("dangdangyueche"))
					ProductDefine.productFlavorType = ProductDefine.PRODUCT_DANG_DANG_YUE_CHE;
				else if (productFlavor.equals("nanyangyuhang"))
					ProductDefine.productFlavorType = ProductDefine.PRODUCT_NAN_YANG_YU_HANG;
				isHuangGai = (ProductDefine.productFlavorType == ProductDefine.PRODUCT_HUANG_GAI);
			}
			HttpRequester.setUrl(true, appInfo.metaData.getString("URL"));
			wxId = appInfo.metaData.getString("WXID");
			
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	public void initThirdParty() {
		JPushInterface.init(this);
		JPushInterface.setDebugMode(false);
		PgyCrashManager.register();
		PgyerActivityManager.set(this);
		setPushAlias();
		initTts();
		setInitDone(true);
	}

	public boolean isInitDone() {
		return initDone;
	}

	public void setInitDone(boolean initDone) {
		this.initDone = initDone;
	}


	private void loadPreferences() {
		// The preferences object is cached, but both values are re-read on each call so the latest
		// saved login is used.
		if (sharedPreferences == null) {
			sharedPreferences = getSharedPreferences("setting", Context.MODE_PRIVATE);
		}
		phoneNumber = sharedPreferences.getString("PhoneNumber", null);
		uid = sharedPreferences.getLong("UID", -1);
	}

	public void setPushAlias() {
		loadPreferences();
		// UID defaults to -1 when nothing is stored, so an alias is set only once a positive user
		// id is saved. The alias is the stored phone number.
		if (uid > 0) {
			Log.e(TAG, "set alias: " + phoneNumber);
			TagAliasOperatorHelper.TagAliasBean tagAliasBean = new TagAliasOperatorHelper.TagAliasBean();
			tagAliasBean.action = TagAliasOperatorHelper.ACTION_SET;
			tagAliasBean.alias = phoneNumber;
			tagAliasBean.isAliasAction = true;
			// The shared static counter is bumped before the call so each request carries a new
			// sequence number.
			TagAliasOperatorHelper.sequence++;
			TagAliasOperatorHelper.getInstance().handleAction(YXApplication.this, TagAliasOperatorHelper.sequence, tagAliasBean);
		}
	}
	
	@Override
	public void onTerminate() {
		super.onTerminate();
		PgyCrashManager.unregister();
	}
	


	private void initTts() {
		ttsController = TTSController.getInstance(this);
		ttsController.init();
	}

	public TTSController getTtsController() {
		// This lazy creation covers benben and huanggai, where initThirdParty and so initTts never
		// ran.
		if (ttsController == null) {
			initTts();
		}
		return ttsController;
	}

	public void startSpeaking() {
		// Both speak methods do nothing until the controller exists, which happens in
		// initThirdParty or getTtsController.
		if (ttsController != null) {
			ttsController.startSpeaking();
		}
	}

	public void stopSpeaking() {
		if (ttsController != null) {
			ttsController.stopSpeaking();
		}
	}

	/**
	 * Add does nothing when the sound setting is off; remove always detaches, so a listener added
	 * before the sound was turned off is still removed.
	 */
	public void addNaviListener(AMapNavi aMapNavi) {
		if(!SettingUtils.isSound(YXApplication.this)){
			return;
		}
		if (aMapNavi != null) {
			// The TTS controller itself is the listener; getTtsController creates it if needed.
			aMapNavi.addAMapNaviListener(getTtsController());
			startSpeaking();
		}
	}

	public void removeNaviListener(AMapNavi aMapNavi) {
		if (aMapNavi != null) {
			// This also goes through getTtsController, so with no controller yet one is created
			// and then detached.
			aMapNavi.removeAMapNaviListener(getTtsController());
			stopSpeaking();
		}
	}

}
