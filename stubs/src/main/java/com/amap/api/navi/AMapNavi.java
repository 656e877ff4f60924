// Stand-in for AMap's navigation engine: one shared instance per application; a drive route is
// the straight line through its points times a road factor, driven at an average speed. Its only
// prompt is the opening guidance text.
package com.amap.api.navi;

import android.content.Context;

import com.amap.api.navi.model.AMapNaviPath;
import com.amap.api.navi.model.NaviLatLng;
import com.amap.api.services.core.PoiTable;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AMapNavi {
    public static final int GPSNaviMode = 1;

    private static AMapNavi instance;

    private final Context app;
    private final List<AMapNaviListener> listeners = new CopyOnWriteArrayList<>();
    private AMapNaviPath path;
    private int naviMode;
    private boolean gps;

    private AMapNavi(Context app) {
        this.app = app;
    }

    /** A new application (as each Robolectric test has) gets a new engine. */
    public static synchronized AMapNavi getInstance(Context context) {
        if (instance == null || instance.app != context.getApplicationContext()) {
            instance = new AMapNavi(context.getApplicationContext());
        }
        return instance;
    }

    /** Same as addAMapNaviListener. */
    public void setAMapNaviListener(AMapNaviListener listener) {
        addAMapNaviListener(listener);
    }

    public void addAMapNaviListener(AMapNaviListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeAMapNaviListener(AMapNaviListener listener) {
        listeners.remove(listener);
    }

    /**
     * Plans from the first start point through the way points to the first end point. False when
     * a start or end is missing; otherwise the listeners hear onCalculateRouteSuccess later, on
     * the main thread, and getNaviPath gives the route.
     */
    public boolean calculateDriveRoute(List<NaviLatLng> from, List<NaviLatLng> to, List<NaviLatLng> wayPoints,
            int strategy) {
        if (from == null || from.isEmpty() || to == null || to.isEmpty()) {
            return false;
        }
        final List<NaviLatLng> points = new ArrayList<>();
        points.add(from.get(0));
        if (wayPoints != null) {
            points.addAll(wayPoints);
        }
        points.add(to.get(0));
        PoiTable.post(new Runnable() {
            @Override
            public void run() {
                path = new AMapNaviPath(points);
                for (AMapNaviListener l : listeners) {
                    l.onCalculateRouteSuccess();
                }
            }
        });
        return true;
    }

    public AMapNaviPath getNaviPath() {
        return path;
    }

    /**
     * Starts along the last planned route; false without one. The listeners then hear, on the main
     * thread, the route's length and time as guidance text, unless navigation stopped meanwhile.
     */
    public boolean startNavi(int mode) {
        if (path == null) {
            return false;
        }
        naviMode = mode;
        for (AMapNaviListener l : listeners) {
            l.onStartNavi(mode);
        }
        final String text = String.format("开始导航，全程%.1f公里，大约需要%d分钟", path.getAllLength() / 1000.0,
                (path.getAllTime() + 59) / 60);
        PoiTable.post(new Runnable() {
            @Override
            public void run() {
                for (AMapNaviListener l : listeners) {
                    if (naviMode != 0) {
                        l.onGetNavigationText(1, text);
                    }
                }
            }
        });
        return true;
    }

    public void stopNavi() {
        naviMode = 0;
    }

    public boolean startGPS() {
        gps = true;
        return true;
    }
}
