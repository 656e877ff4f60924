// Stand-in for AMap navigation's route overlay: marks the route's start and end on the map and
// zooms the camera to show the whole route.
package com.amap.api.navi.view;

import android.content.Context;
import android.util.DisplayMetrics;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.navi.model.AMapNaviPath;
import com.amap.api.navi.model.NaviLatLng;

import java.util.ArrayList;
import java.util.List;

public class RouteOverLay {
    private final AMap map;
    private final Context context;
    private final List<Marker> markers = new ArrayList<>();
    private AMapNaviPath path;

    public RouteOverLay(AMap map, AMapNaviPath path, Context context) {
        this.map = map;
        this.path = path;
        this.context = context;
    }

    public void setAMapNaviPath(AMapNaviPath path) {
        this.path = path;
    }

    /** Replaces the markers of an earlier addToMap. */
    public void addToMap() {
        for (Marker m : markers) {
            m.remove();
        }
        markers.clear();
        List<NaviLatLng> points = path.getCoordList();
        for (NaviLatLng p : new NaviLatLng[] {points.get(0), points.get(points.size() - 1)}) {
            markers.add(map.addMarker(new MarkerOptions().position(new LatLng(p.getLatitude(), p.getLongitude()))));
        }
    }

    /** Centres the route with the largest zoom (at most 18) that fits it in the map (else the screen). */
    public void zoomToSpan() {
        double south = 90, north = -90, west = 180, east = -180;
        for (NaviLatLng p : path.getCoordList()) {
            south = Math.min(south, p.getLatitude());
            north = Math.max(north, p.getLatitude());
            west = Math.min(west, p.getLongitude());
            east = Math.max(east, p.getLongitude());
        }
        DisplayMetrics screen = context.getResources().getDisplayMetrics();
        int[] size = map.getViewSize();
        int width = size[0] > 0 ? size[0] : screen.widthPixels, height = size[1] > 0 ? size[1] : screen.heightPixels;
        // Web Mercator: the world is 256 px wide at zoom 0 and doubles with each level.
        double ys = Math.abs(mercator(north) - mercator(south)) / (2 * Math.PI);
        double zoom = Math.min(18, Math.min(log2(width / 256.0 / ((east - west) / 360)),
                log2(height / 256.0 / ys)) - 0.5);
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng((south + north) / 2, (west + east) / 2),
                (float) zoom));
    }

    private static double mercator(double latitude) {
        return Math.log(Math.tan(Math.PI / 4 + Math.toRadians(latitude) / 2));
    }

    private static double log2(double x) {
        return Math.log(x) / Math.log(2);
    }
}
