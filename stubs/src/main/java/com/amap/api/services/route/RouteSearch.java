// Stand-in for AMap's route planning service: a drive route's distance is the straight line
// between its points times a road factor, its duration that distance at an average speed.
package com.amap.api.services.route;

import android.content.Context;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiTable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RouteSearch {

    public interface OnRouteSearchListener {
        void onBusRouteSearched(BusRouteResult result, int rCode);

        void onDriveRouteSearched(DriveRouteResult result, int rCode);

        void onWalkRouteSearched(WalkRouteResult result, int rCode);

        void onRideRouteSearched(RideRouteResult result, int rCode);
    }

    public static class FromAndTo {
        final LatLonPoint from, to;

        public FromAndTo(LatLonPoint from, LatLonPoint to) {
            this.from = from;
            this.to = to;
        }
    }

    public static class DriveRouteQuery {
        final FromAndTo fromAndTo;
        final List<LatLonPoint> passedBy;

        /** mode, the areas and the road to avoid do not change the straight-line estimate. */
        public DriveRouteQuery(FromAndTo fromAndTo, int mode, List<LatLonPoint> passedByPoints,
                List<List<LatLonPoint>> avoidPolygons, String avoidRoad) {
            this.fromAndTo = fromAndTo;
            this.passedBy = passedByPoints;
        }
    }

    private OnRouteSearchListener listener;

    public RouteSearch(Context context) {
    }

    public void setRouteSearchListener(OnRouteSearchListener listener) {
        this.listener = listener;
    }

    /** Answers with code 1000 on the main thread; the result carries the query object it answers. */
    public void calculateDriveRouteAsyn(final DriveRouteQuery query) {
        PoiTable.post(new Runnable() {
            @Override
            public void run() {
                List<double[]> points = new ArrayList<>();
                points.add(new double[] {query.fromAndTo.from.getLatitude(), query.fromAndTo.from.getLongitude()});
                if (query.passedBy != null) {
                    for (LatLonPoint p : query.passedBy) {
                        points.add(new double[] {p.getLatitude(), p.getLongitude()});
                    }
                }
                points.add(new double[] {query.fromAndTo.to.getLatitude(), query.fromAndTo.to.getLongitude()});
                double metres = PoiTable.roadMetres(points);
                DrivePath path = new DrivePath((float) metres, PoiTable.driveSeconds(metres));
                if (listener != null) {
                    listener.onDriveRouteSearched(new DriveRouteResult(query, Collections.singletonList(path)), 1000);
                }
            }
        });
    }
}
