// Stand-in for AMap navigation's guidance information (old form); only a listener parameter type, never made.
package com.amap.api.navi.model;

public class AMapNaviInfo {
}
