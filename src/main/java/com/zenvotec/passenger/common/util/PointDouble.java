package com.zenvotec.passenger.common.util;

/**
 * A point in degrees, latitude first. ModifyOffset reads the fields directly.
 */
public class PointDouble {
    double lat;
    double lon;

    public PointDouble(double lat, double lon) {
        this.lat = lat;
        this.lon = lon;
    }

    public double getLat() {
        return lat;
    }

    public double getLon() {
        return lon;
    }
}
