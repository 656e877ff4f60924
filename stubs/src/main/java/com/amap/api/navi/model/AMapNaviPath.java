// Stand-in for AMap navigation's route: its points, length (metres) and time (seconds), computed
// as the search stand-in's drive routes are.
package com.amap.api.navi.model;

import com.amap.api.services.core.PoiTable;

import java.util.ArrayList;
import java.util.List;

public class AMapNaviPath {
    private final List<NaviLatLng> points;
    private final int length, time;

    public AMapNaviPath(List<NaviLatLng> points) {
        this.points = points;
        List<double[]> p = new ArrayList<>();
        for (NaviLatLng n : points) {
            p.add(new double[] {n.getLatitude(), n.getLongitude()});
        }
        double metres = PoiTable.roadMetres(p);
        length = (int) Math.round(metres);
        time = (int) PoiTable.driveSeconds(metres);
    }

    public List<NaviLatLng> getCoordList() {
        return points;
    }

    public int getAllLength() {
        return length;
    }

    public int getAllTime() {
        return time;
    }
}
