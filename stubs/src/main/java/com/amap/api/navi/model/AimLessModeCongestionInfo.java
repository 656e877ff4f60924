// Stand-in for AMap navigation's cruise-mode congestion information; only a listener parameter type, never made.
package com.amap.api.navi.model;

public class AimLessModeCongestionInfo {
}
