/*
 * Reads and writes orderinfo rows through the connection taken from the application singleton at
 * construction. Methods are synchronized on the instance, and SQL errors are printed and
 * swallowed.
 */
package com.zenvotec.passenger.common.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zenvotec.passenger.common.application.YXApplication;
import com.zenvotec.passenger.common.bean.OrderInfo;
import com.zenvotec.passenger.common.util.StringUtils;

public class OrderDao {
	/**
	 * Evaluated during construction, so creating an OrderDao before the application's onCreate
	 * throws NullPointerException. The handle is never refreshed afterwards.
	 */
	private SQLiteDatabase database = YXApplication.getInstance().getDatabase();

	public OrderDao(Context context) {

	}
	/**
	 * 插入一条订单
	 * @param orderInfo
	 */
	public synchronized boolean insertOrder(OrderInfo orderInfo) {
		// Becomes true only when execSQL completes; it stays false when there is no database or
		// the insert throws.
		boolean result = false;
		try {
			if (null != database) {
				Object[] args = { 
						orderInfo.getOrderId(),     //订单编号
						orderInfo.getCallType(),    
						orderInfo.getReserve(),    //预约
						orderInfo.getCarType(),   //车辆类型
						orderInfo.getState(),
						orderInfo.getStartLon(),
						orderInfo.getStartLat(),
						orderInfo.getEndLon(),   
						orderInfo.getEndLat(),   
						orderInfo.getStartSite(),   
						orderInfo.getEndSite(),//终点地址 
						orderInfo.getCt()//创建时间
				};
				// Driver columns stay NULL here until updateDriverInfo fills them; the creation
				// time goes into orderTime.
				database.execSQL(
						"insert into orderinfo(orderId,callType,reserve,carType,state,startLon,startLat,endLon,endLat,startSite,endSite,orderTime) "
								+ "values(?,?,?,?,?,?,?,?,?,?,?,?)", args);
				result = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}
	/**
	 * 订单状态改变
	 * @param orderId
	 * @param state
	 */
	public  synchronized void updateState(int orderId , int state){
		if (null != database) {
			// Both values are ints, so the built SQL holds only numbers. Every row with this
			// orderId is updated, since the column is not unique.
			String sql = "update orderinfo set state =" + state
						+ " where orderId="+ orderId;
			try {
				database.execSQL(sql);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * 更新订单中的司机信息
	 * @param orderId
	 * @param lpn
	 * @param vid
	 * @param driverTel
	 */
	public  synchronized void updateDriverInfo(int orderId ,String lpn,long vid,String driverTel,String type,String driverName){
		if (null != database) {
			String sql;
			Object[] args;
			// An empty driverTel leaves the stored phone untouched. String.valueOf turns a null
			// lpn, type or driverName into the text "null", and vid 1024 into "1024".
			if(StringUtils.isEmpty(driverTel)) {
				sql = "update orderinfo set lpn =?, vid=?, leixing=?, driverName=? where orderId="+ orderId ;
				args = new Object[] { String.valueOf(lpn), String.valueOf(vid), String.valueOf(type), String.valueOf(driverName) };
			} else {
				sql = "update orderinfo set lpn =?, vid=?, driverTel=?, leixing=?, driverName=? where orderId="+ orderId ;
				args = new Object[] { String.valueOf(lpn), String.valueOf(vid), driverTel, String.valueOf(type), String.valueOf(driverName) };
			}
			try {
				database.execSQL(sql, args);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * 是否存在未完成订单
	 */
	public synchronized int hasUnfinishedOrder(String userId){
		// Returns -1 when there is no database or the query fails. Returns 1 if a row matches this
		// reserve value with callType 1 and state 0, 2 or 3, and 2 if none does.
		int hasOrder = -1;
		Cursor cursor = null;
		try{
			if(null != database){
				String sql = "select * from orderinfo where reserve = ? and callType=1 and state in(0, 2, 3)";
				cursor = database.rawQuery(sql, new String[] { String.valueOf(userId) });
				
				if(null != cursor){
					if(cursor.moveToNext()){
						hasOrder = 1;
					}else{
						hasOrder = 2;
					}
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			if(null != cursor){
				cursor.close();
			}
		}
		return hasOrder;
	}
}
