package com.zenvotec.passenger.common.bean;

/**
 * A vehicle near the passenger: position in degrees x 1e6, heading in degrees, vehicle id.
 */
public class TaxiInfo {
    private int lat;
    private int lon;
    private int dir;
    private long vid;

    public int getLat() {
        return lat;
    }

    public void setLat(int lat) {
        this.lat = lat;
    }

    public int getLon() {
        return lon;
    }

    public void setLon(int lon) {
        this.lon = lon;
    }

    public int getDir() {
        return dir;
    }

    public void setDir(int dir) {
        this.dir = dir;
    }

    public long getVid() {
        return vid;
    }

    public void setVid(long vid) {
        this.vid = vid;
    }
}
