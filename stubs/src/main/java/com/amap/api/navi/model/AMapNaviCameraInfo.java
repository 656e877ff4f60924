// Stand-in for AMap navigation's road camera information; only a listener parameter type, never made.
package com.amap.api.navi.model;

public class AMapNaviCameraInfo {
}
