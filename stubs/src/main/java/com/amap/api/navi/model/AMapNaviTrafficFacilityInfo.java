// Stand-in for AMap navigation's traffic facility information; only a listener parameter type, never made.
package com.amap.api.navi.model;

public class AMapNaviTrafficFacilityInfo {
}
