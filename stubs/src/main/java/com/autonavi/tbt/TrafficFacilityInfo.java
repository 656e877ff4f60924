// Stand-in for AMap navigation's old traffic facility information; only a listener parameter type.
package com.autonavi.tbt;

public class TrafficFacilityInfo {
}
