/*
 * Holds a place's title, address and coordinates, all fixed at construction, with no accessors
 * declared.
 */
package com.zenvotec.passenger.common.bean;

/**
 * 常用地点：名称、地址和经纬度
 */
public class POIContent {
	private String title;
	private String address;
	private double latitude;
	private double longitude;

	public POIContent(String title, String address, double latitude, double longitude) {
		this.title = title;
		this.address = address;
		this.latitude = latitude;
		this.longitude = longitude;
	}
}
