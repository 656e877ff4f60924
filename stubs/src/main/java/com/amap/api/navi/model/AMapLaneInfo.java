// Stand-in for AMap navigation's lane information; only a listener parameter type, never made.
package com.amap.api.navi.model;

public class AMapLaneInfo {
}
