// Stand-in for AMap's input tips service: the stand-in's POI table filtered by keyword (in name
// or address) and by the query's city.
package com.amap.api.services.help;

import android.content.Context;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiTable;

import java.util.ArrayList;
import java.util.List;

public class Inputtips {

    public interface InputtipsListener {
        void onGetInputtips(List<Tip> tipList, int rCode);
    }

    private final InputtipsQuery query;
    private InputtipsListener listener;

    public Inputtips(Context context, InputtipsQuery query) {
        this.query = query;
    }

    public void setInputtipsListener(InputtipsListener listener) {
        this.listener = listener;
    }

    /** Answers with code 1000 on the main thread. */
    public void requestInputtipsAsyn() {
        PoiTable.post(new Runnable() {
            @Override
            public void run() {
                String city = cityName(query.city);
                List<Tip> tips = new ArrayList<>();
                for (PoiTable.Poi p : PoiTable.all()) {
                    if ((p.name.contains(query.keyword) || p.address.contains(query.keyword))
                            && (city.isEmpty() || cityName(p.city).equals(city))) {
                        tips.add(new Tip(p.name, p.district, p.address, new LatLonPoint(p.lat, p.lng)));
                    }
                }
                if (listener != null) {
                    listener.onGetInputtips(tips, 1000);
                }
            }
        });
    }

    /** "兰州市" and "兰州" name the same city. */
    private static String cityName(String city) {
        return city == null ? "" : city.trim().replaceAll("市$", "");
    }
}
