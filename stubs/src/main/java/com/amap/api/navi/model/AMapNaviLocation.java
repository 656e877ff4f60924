// Stand-in for AMap navigation's location during navigation; only a listener parameter type, never made.
package com.amap.api.navi.model;

public class AMapNaviLocation {
}
