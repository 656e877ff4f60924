/*
 * Mutable holder for driver and vehicle details, with a plain getter and setter per field. Nothing
 * is validated, converted or computed from the values.
 */
package com.zenvotec.passenger.common.bean;

public class DriverInfo {
    private String lpn;
    private String vid;
    private String driverTel;
    private String driverNo;
    /**
     * This id is an int, while vid and driverNo are held as strings.
     */
    private int driverId;
    /**
     * Starts at -1 rather than 0, so a car type that was never set can be told apart from type 0.
     */
    private int carType = -1;
    private String driverName;
    private String driverHeadImg;
    /**
     * Stored as a double, so a rating such as 4.5 keeps its fraction. It is 0.0 when unset, which
     * can't be told apart from a real zero rating.
     */
    private double driverStar;

    private String carStyle;
    /**
     * Starts at 0 when never set, unlike carType.
     */
    private int seatType;
    
    private String company;
    private String watchMobile;
	/**
	 * Kept as the text it was set to; no date parsing happens here.
	 */
	private String validDate;
	private String certificateUrl;//证件照
    
	public String getLpn() {
		return lpn;
	}
	public void setLpn(String lpn) {
		this.lpn = lpn;
	}
	public String getVid() {
		return vid;
	}
	public void setVid(String vid) {
		this.vid = vid;
	}

	public String getDriverNo(){
		return driverNo;
	}
	public void setDriverNo(String driverNo){
		this.driverNo = driverNo;
	}
	public int getDriverId() {
		return driverId;
	}
	public void setDriverId(int driverId) {
		this.driverId = driverId;
	}
	public String getDriverTel() {
		return driverTel;
	}
	public void setDriverTel(String driverTel) {
		this.driverTel = driverTel;
	}
	public int getCarType() {
		return carType;
	}
	public void setCarType(int carType) {
		this.carType = carType;
	}
	public String getDriverName() {
		return driverName;
	}
	public void setDriverName(String driverName) {
		this.driverName = driverName;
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
	public int getSeatType() {
		return seatType;
	}
	public void setSeatType(int seatType) {
		this.seatType = seatType;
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
