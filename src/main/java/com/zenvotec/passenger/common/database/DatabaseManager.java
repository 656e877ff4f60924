/*
 * Owns the app's single SQLite file. A lazily created singleton wraps an SQLiteOpenHelper, and
 * getDatabase hands out one static connection, opened on first use and reopened once closed. The
 * helper creates the address and order tables when the file is first made and seeds two
 * placeholder address rows.
 */
package com.zenvotec.passenger.common.database;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.zenvotec.passenger.common.application.YXApplication;

public class DatabaseManager {
	
	private static String TAG = DatabaseManager.class.getSimpleName();
	private static DatabaseManager instance = null;
	private DbOpenHelper helper;
	//数据库中所有表都访问此对象  
    private static SQLiteDatabase database = null;
    /**
     * Passed to SQLiteOpenHelper. Raising it triggers onUpgrade, which leaves the tables as they
     * are.
     */
    private final int version = 1;  
    final String dbName = "passenger.db";
	private DatabaseManager(YXApplication yxapp) {
		this.helper = new DbOpenHelper(yxapp);

	}

	/**
	 * Only the first call's argument is used; later calls return the existing instance and ignore
	 * theirs.
	 */
	public static DatabaseManager getInstance(YXApplication yxapp) {
		if (instance == null) {
			instance = new DatabaseManager(yxapp);
		}
		return instance;
	}

	public  SQLiteDatabase getDatabase() {
        // Check for existance of database  
        if (isDatabaseClosed()) {
        	 // This is logged on every open or reopen, not only when the file is first created.
        	 Log.i(TAG, "create db");
        	 try{
        			// If opening for writing throws, this falls back to getReadableDatabase, whose
        			// handle may reject writes.
        			database = helper.getWritableDatabase(); // create the database  
        		} catch (Exception e) {
        			database = helper.getReadableDatabase();
        		}
        }  
        return database;
	}

    public boolean isDatabaseClosed() {  
        return (database == null || !database.isOpen());  
    }

	private class DbOpenHelper extends SQLiteOpenHelper {

		public DbOpenHelper(YXApplication yxapp) {
			super(yxapp, dbName, null, version);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			
			db.execSQL("CREATE TABLE IF NOT EXISTS dizhi (id INTEGER PRIMARY KEY,"
					+ "IDa INTEGER,"//地址id
					+ "uid INTEGER,"
					+ "type VARCHAR(100),"// 地址类型
					+ "title VARCHAR(100)," // 地址title：家  公司
					+ "decription VARCHAR(100)," // 地址的名称
					+ "latitude VARCHAR(100)," // 纬度
					+ "longitude VARCHAR(100))");// 经度
			
			db.execSQL("CREATE TABLE IF NOT EXISTS orderinfo (id INTEGER PRIMARY KEY,"
					+ "orderId INTEGER ,"
					+ "callType INTEGER ,"
					+ "reserve VARCHAR(100),"
					+ "carType INTEGER ,"
					+ "state INTEGER ,"
					+ "startLon INTEGER ,"
					+ "startLat INTEGER,"
					+ "endLon INTEGER,"
					+ "endLat INTEGER,"
					+ "startSite VARCHAR(100),"
					+ "endSite VARCHAR(100),"
					+ "lpn VARCHAR(50),"
					+ "vid VARCHAR(50),"
					+ "driverTel VARCHAR(100),"
					+ "amount VARCHAR(50),"
					+ "flag VARCHAR(200),"
					+ "orderTime VARCHAR(200),"
					+ "leixing VARCHAR(200),"
					+ "driverName VARCHAR(200))");
			// Seeds two rows with IDa 110 and 111, uid 0 and coordinates 0.0 stored in VARCHAR
			// columns. These rows exist only in a freshly created database.
			ContentValues homeCv = new ContentValues();
			homeCv.put("IDa", 110);
			homeCv.put("uid", 0);
			homeCv.put("type", 0);
			homeCv.put("title", "设置家的地址");
			homeCv.put("decription", "");//名称
			homeCv.put("latitude", 0.00);
			homeCv.put("longitude", 0.00);
			db.insert("dizhi", null, homeCv);
			
			ContentValues companyCv = new ContentValues();
			companyCv.put("IDa", 111);
			companyCv.put("uid", 0);
			companyCv.put("type", 0);
			companyCv.put("title", "设置公司的地址");
			companyCv.put("decription", "");//名称
			companyCv.put("latitude", 0.00);
			companyCv.put("longitude", 0.00);
			db.insert("dizhi", null, companyCv);
			
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}


	}
}
