// Stand-in for AMap's geocoding service: reverse geocoding over the stand-in's POI table
// (city and district of the nearest POI, the POIs within the query's radius).
package com.amap.api.services.geocoder;

import android.content.Context;

import com.amap.api.services.core.PoiItem;
import com.amap.api.services.core.PoiTable;

import java.util.ArrayList;
import java.util.List;

public class GeocodeSearch {

    public interface OnGeocodeSearchListener {
        void onRegeocodeSearched(RegeocodeResult result, int rCode);

        void onGeocodeSearched(GeocodeResult result, int rCode);
    }

    private OnGeocodeSearchListener listener;

    public GeocodeSearch(Context context) {
    }

    public void setOnGeocodeSearchListener(OnGeocodeSearchListener listener) {
        this.listener = listener;
    }

    /** Answers with code 1000 on the main thread. */
    public void getFromLocationAsyn(final RegeocodeQuery query) {
        // Builds the answer from the local POI table and always reports 1000, AMap's success code,
        // where the real service queries its server and can return error codes.
        PoiTable.post(new Runnable() {
            @Override
            public void run() {
                double lat = query.point.getLatitude(), lng = query.point.getLongitude();
                List<PoiTable.Poi> near = PoiTable.byDistance(lat, lng);
                List<PoiItem> pois = new ArrayList<>();
                for (PoiTable.Poi p : near) {
                    if (PoiTable.distance(lat, lng, p.lat, p.lng) <= query.radius) {
                        pois.add(new PoiItem(p.name, p.address));
                    }
                }
                RegeocodeAddress address = new RegeocodeAddress(near.get(0).city, near.get(0).district, pois);
                if (listener != null) {
                    listener.onRegeocodeSearched(new RegeocodeResult(address), 1000);
                }
            }
        });
    }
}
