/*
 * Holds one order's data as plain mutable fields, each with a getter and setter that store and
 * return the value unchanged with no validation. Null strings and out-of-range numbers are kept
 * exactly as passed. Because the class implements Serializable, an instance can go through Java
 * serialization only while every instance field stays a serializable type, as the primitives and
 * Strings here are.
 */
package com.zenvotec.passenger.common.bean;

import java.io.Serializable;

public class OrderInfo implements Serializable {
	
    /**
     * Only read through the static getTag, which returns it without an instance; being static, it
     * is not part of an instance's serialized state.
     */
    private static final String TAG = "OrderInfo";

    /**
     * A plain int with no check, so an order whose id was never set reads 0, the int default.
     */
    private int orderId;//订单Id
	
	private String startSite;//起点地点
	
	private String endSite;//目的地地点
	
	private String leixing;
	
	/**
	 * Longitude and latitude are stored as int, so no fractional part survives; the scale used by
	 * callers must match between the code that sets these values and the code that reads them.
	 */
	private int startLon;//起点经度
	
	private int startLat;//起点纬度
	
	private int endLon;//目的地经度
	
	private int endLat;//目的地纬度
	
	/**
	 * Holds whatever status code the setter receives; nothing here limits it to known values, and
	 * an unset object reads 0.
	 */
	private int state;//乘客状态
	
	private String lpn;//车牌号
	
	private String cancelReason;//订单取消原因


	/**
	 * Held as a double exactly as given; no rounding or currency scaling is applied in this class.
	 */
	private double amount;//订单花费费用

	/**
	 * Times such as ct, reserve, upTime and downTime are plain strings; this class neither parses
	 * nor enforces any format.
	 */
	private String ct;//创建订单时间

	private int appOrCall;

	/**
	 * Starts at -1, unlike the other int fields, which default to 0, so an object whose call type
	 * was never set can be told apart from one set to 0.
	 */
	private int callType = -1; // 预约状态

	private String reserve; // 预约时间

	/**
	 * Same -1 starting value as callType, marking a car type that was never assigned.
	 */
	private int carType = -1;

	private String vid; // 单位呼叫中指定车辆id号

	private String driverTel; // 司机手机号

	private String flag;
	
	private String driverName;//司机姓名
	/**
	 * An int rather than a boolean, so any value may be stored; an unset object reads 0.
	 */
	private int isComplain; // 是否已投诉
	
	private String driverHeadImg;
	
	private double driverStar;
	private String carStyle;
	private double forecastKilometre;
	private double forecastMoney;
	private double orderStar;
	private int bonus;
	private String upTime;
	private String downTime;
	private double vialogMile;
	private int waitTime;
	
	
	/**
	 * These contact and credential strings stay null until their setters run, and their getters
	 * return null in that case.
	 */
	private String emergencyHelpTel; 
	private String callCenterTel; 
	private String customerServiceTel; 
	private String uniteNo; 
	private String driverNo; 
	private String company; 
	private String watchMobile; 
	private String validDate; 
	private String certificateUrl; 
	
	public int getOrderId() {
		return orderId;
	}
	public void setOrderId(int orderId) {
		this.orderId = orderId;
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
	public void setState(int state) {
		this.state = state;
	}
	public double getAmount() {
		return amount;
	}
	public void setAmount(double amount) {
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
	public void setAppOrCall(int appOrCall) {
		this.appOrCall = appOrCall;
	}
	public int getCallType() {
		return callType;
	}
	/**
	 * Accepts any int, including -1, so a caller can put the field back to its unset marker.
	 */
	public void setCallType(int callType) {
		this.callType = callType;
	}
	public String getReserve() {
		return reserve;
	}
	public void setReserve(String reserve) {
		this.reserve = reserve;
	}
	public int getCarType() {
		return carType;
	}
	public void setCarType(int carType) {
		this.carType = carType;
	}
	public String getVid() {
		return vid;
	}
	public void setVid(String vid) {
		this.vid = vid;
	}
	public String getDriverTel() {
		return driverTel;
	}
	public void setDriverTel(String driverTel) {
		this.driverTel = driverTel;
	}
	public String getFlag() {
		return flag;
	}
	public void setFlag(String flag) {
		this.flag = flag;
	}
	public String getLeixing() {
		return leixing;
	}
	public void setLeixing(String leixing) {
		this.leixing = leixing;
	}
	
	public String getDriverName() {
		return driverName;
	}
	public void setDriverName(String driverName) {
		this.driverName = driverName;
	}
	
	public int getIsComplain() {
		return isComplain;
	}
	public void setIsComplain(int isComplain) {
		this.isComplain = isComplain;
	}
	public String getDriverHeadImg() {
		return driverHeadImg;
	}
	public void setDriverHeadImg(String driverHeadImg) {
		this.driverHeadImg = driverHeadImg;
	}
	public double getDriverStar() {
		return driverStar;
	}
	public void setDriverStar(double driverStar) {
		this.driverStar = driverStar;
	}
	
	public String getCarStyle() {
		return carStyle;
	}
	public void setCarStyle(String carStyle) {
		this.carStyle = carStyle;
	}
	public double getForecastKilometre() {
		return forecastKilometre;
	}
	public void setForecastKilometre(double forecastKilometre) {
		this.forecastKilometre = forecastKilometre;
	}
	public double getForecastMoney() {
		return forecastMoney;
	}
	public void setForecastMoney(double forecastMoney) {
		this.forecastMoney = forecastMoney;
	}
	public double getOrderStar() {
		return orderStar;
	}
	public void setOrderStar(double orderStar) {
		this.orderStar = orderStar;
	}
	public int getBonus() {
		return bonus;
	}
	public void setBonus(int bonus) {
		this.bonus = bonus;
	}
	public String getUpTime() {
		return upTime;
	}
	public void setUpTime(String upTime) {
		this.upTime = upTime;
	}
	public String getDownTime() {
		return downTime;
	}
	public void setDownTime(String downTime) {
		this.downTime = downTime;
	}
	public double getVialogMile() {
		return vialogMile;
	}
	public void setVialogMile(double vialogMile) {
		this.vialogMile = vialogMile;
	}
	public int getWaitTime() {
		return waitTime;
	}
	public void setWaitTime(int waitTime) {
		this.waitTime = waitTime;
	}
	/**
	 * Static, so it returns the TAG constant without needing an instance.
	 */
	public static String getTag() {
		return TAG;
	}
	public String getEmergencyHelpTel() {
		return emergencyHelpTel;
	}
	public void setEmergencyHelpTel(String emergencyHelpTel) {
		this.emergencyHelpTel = emergencyHelpTel;
	}
	public String getCallCenterTel() {
		return callCenterTel;
	}
	public void setCallCenterTel(String callCenterTel) {
		this.callCenterTel = callCenterTel;
	}
	public String getCustomerServiceTel() {
		return customerServiceTel;
	}
	public void setCustomerServiceTel(String customerServiceTel) {
		this.customerServiceTel = customerServiceTel;
	}
	public String getUniteNo() {
		return uniteNo;
	}
	public void setUniteNo(String uniteNo) {
		this.uniteNo = uniteNo;
	}
	public String getDriverNo() {
		return driverNo;
	}
	public void setDriverNo(String driverNo) {
		this.driverNo = driverNo;
	}
	public String getCompany() {
		return company;
	}
	public void setCompany(String company) {
		this.company = company;
	}
	public String getWatchMobile() {
		return watchMobile;
	}
	public void setWatchMobile(String watchMobile) {
		this.watchMobile = watchMobile;
	}
	public String getValidDate() {
		return validDate;
	}
	public void setValidDate(String validDate) {
		this.validDate = validDate;
	}
	public String getCertificateUrl() {
		return certificateUrl;
	}
	public void setCertificateUrl(String certificateUrl) {
		this.certificateUrl = certificateUrl;
	}
	
}
