/*
 * Serializable record of one past order. The full constructor accepts every field at its declared
 * width. Several setters take narrower types, which Java widens on assignment.
 */
package com.zenvotec.passenger.common.bean;

import java.io.Serializable;

public class HistoryOrderInfo implements Serializable {

	/**
	 * Fixed at 1 so serialized instances keep deserializing while the field layout stays
	 * compatible. getSerialversionuid returns the same value.
	 */
	private static final long serialVersionUID = 1L;
	private long uid;//用户ID
	private long ID;//订单ID
	private String startSite;//起点地址
	private String endSite;//终点地址
	/**
	 * All four coordinates are ints, not doubles; any scaling is chosen by whoever fills the
	 * object.
	 */
	private int startLon;//起点经度
	private int startLat;//起点纬度
	private int endLon;//终点经度
	private int endLat;//终点纬度
	private String lpn;//司机车牌号
	private String cancelReason;//取消原因
	private int state;
	private float amount;//金额
	private String ct;//创建时间
	private int appOrCall;

	public HistoryOrderInfo() {
	}

	public HistoryOrderInfo(long uid, long ID, String startSite, String endSite, int startLon, int startLat,
			int endLon, int endLat, String lpn, String cancelReason, int state, float amount, String ct, int appOrCall) {
		this.uid = uid;
		this.ID = ID;
		this.startSite = startSite;
		this.endSite = endSite;
		this.startLon = startLon;
		this.startLat = startLat;
		this.endLon = endLon;
		this.endLat = endLat;
		this.lpn = lpn;
		this.cancelReason = cancelReason;
		this.state = state;
		this.amount = amount;
		this.ct = ct;
		this.appOrCall = appOrCall;
	}

	/**
	 * getUid and setUid read and write uid.
	 */
	public long getUid() {
		return uid;
	}

	/**
	 * Takes an int, so a uid above 2147483647 can only come through the constructor. For example,
	 * 5 is widened to 5L.
	 */
	public void setUid(int uid) {
		this.uid = uid;
	}

	public long getID() {
		return ID;
	}

	/**
	 * Works like setUid: an int widened into the long ID.
	 */
	public void setID(int ID) {
		this.ID = ID;
	}

	public String getStartSite() {
		return startSite;
	}

	public void setStartSite(String startSite) {
		this.startSite = startSite;
	}

	public String getEndSite() {
		return endSite;
	}

	public void setEndSite(String endSite) {
		this.endSite = endSite;
	}

	public int getStartLon() {
		return startLon;
	}

	public void setStartLon(int startLon) {
		this.startLon = startLon;
	}

	public int getStartLat() {
		return startLat;
	}

	public void setStartLat(int startLat) {
		this.startLat = startLat;
	}

	public int getEndLon() {
		return endLon;
	}

	public void setEndLon(int endLon) {
		this.endLon = endLon;
	}

	public int getEndLat() {
		return endLat;
	}

	public void setEndLat(int endLat) {
		this.endLat = endLat;
	}

	public String getLpn() {
		return lpn;
	}

	public void setLpn(String lpn) {
		this.lpn = lpn;
	}

	public String getCancelReason() {
		return cancelReason;
	}

	public void setCancelReason(String cancelReason) {
		this.cancelReason = cancelReason;
	}

	public int getState() {
		return state;
	}

	/**
	 * Takes a byte, so this setter accepts only -128 to 127, though the field and constructor use
	 * int.
	 */
	public void setState(byte state) {
		this.state = state;
	}

	public float getAmount() {
		return amount;
	}

	public void setAmount(float amount) {
		this.amount = amount;
	}

	public String getCt() {
		return ct;
	}

	public void setCt(String ct) {
		this.ct = ct;
	}

	public int getAppOrCall() {
		return appOrCall;
	}

	/**
	 * Takes a byte like setState; the value is widened into the int field.
	 */
	public void setAppOrCall(byte appOrCall) {
		this.appOrCall = appOrCall;
	}

	public static long getSerialversionuid() {
		return serialVersionUID;
	}

}
