/*
 * Supplies a fixed set of nine named places in two different orders. Each place has a name, an
 * address text and two decimal coordinates, the first near 24 and the second near 118.
 */
package com.zenvotec.passenger.common.bean;

import java.util.ArrayList;
import java.util.List;

public class CommonPOI {
	 
	/**
	 * Both methods share this one list and each call clears and refills it. A list returned
	 * earlier is the same object and changes under whoever holds it.
	 */
	private static List<POIContent> commonPOI = new ArrayList<POIContent>();
	
	public static List<POIContent> getCommonPOI(){
		commonPOI.clear();
		commonPOI.add(new POIContent("软件园二期（东门）","福建省厦门市思明区",24.48572792,118.18784416));
		commonPOI.add(new POIContent("厦门火车站","厦门火车站",24.46827856,118.11542451));
		commonPOI.add(new POIContent("高崎机场","高崎机场",24.53457227,118.13185573));
		commonPOI.add(new POIContent("厦门北站","集美区岩通路",24.63625118,118.07384491));
		commonPOI.add(new POIContent("万达广场","湖里区金山路",24.50487842,118.17709923));
		commonPOI.add(new POIContent("明发商业广场","厦门市思明区莲前西路29-101号 ",24.47759918,118.12195301));
		commonPOI.add(new POIContent("罗宾森购物广场","思明区厦禾路885号",24.46877659,118.11249018));
		commonPOI.add(new POIContent("梧村长途汽车站","厦禾路925-927号",24.47047085,118.11585903));
		commonPOI.add(new POIContent("厦门大学","福建省厦门市思明南路422号",24.43863254,118.09804916));
		return commonPOI;
	}
	/**
	 * Holds the same nine entries as getCommonPOI in another order. For example, the entry last
	 * there comes first here.
	 */
	public static List<POIContent> getCommonPOI2(){
		commonPOI.clear();
		commonPOI.add(new POIContent("厦门大学","福建省厦门市思明南路422号",24.43863254,118.09804916));
		commonPOI.add(new POIContent("梧村长途汽车站","厦禾路925-927号",24.47047085,118.11585903));
		commonPOI.add(new POIContent("明发商业广场","厦门市思明区莲前西路29-101号 ",24.47759918,118.12195301));
		commonPOI.add(new POIContent("厦门北站","集美区岩通路",24.63625118,118.07384491));
		commonPOI.add(new POIContent("罗宾森购物广场","思明区厦禾路885号",24.46877659,118.11249018));
		commonPOI.add(new POIContent("软件园二期（东门）","福建省厦门市思明区",24.48572792,118.18784416));
		commonPOI.add(new POIContent("厦门火车站","厦门火车站",24.46827856,118.11542451));
		commonPOI.add(new POIContent("高崎机场","高崎机场",24.53457227,118.13185573));
		commonPOI.add(new POIContent("万达广场","湖里区金山路",24.50487842,118.17709923));
		return commonPOI;
	}
}
