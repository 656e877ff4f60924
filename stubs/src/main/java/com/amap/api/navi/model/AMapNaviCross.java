// Stand-in for AMap navigation's junction picture; only a listener parameter type, never made.
package com.amap.api.navi.model;

public class AMapNaviCross {
}
