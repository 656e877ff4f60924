// Part of the AMap stand-ins (no AMap class): reads the small POI table shipped in stubs/
// (amap/poi.txt) and holds the distance and route sums the search, location and navi stand-ins share.
package com.amap.api.services.core;

import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public final class PoiTable {

    /** One line of amap/poi.txt: name|address|district|city|lat|lng. */
    public static final class Poi {
        public final String name, address, district, city;
        public final double lat, lng;

        Poi(String[] f) {
            name = f[0];
            address = f[1];
            district = f[2];
            city = f[3];
            lat = Double.parseDouble(f[4]);
            lng = Double.parseDouble(f[5]);
        }
    }

    private static List<Poi> pois;

    private PoiTable() {
    }

    public static synchronized List<Poi> all() {
        if (pois == null) {
            List<Poi> list = new ArrayList<>();
            try (BufferedReader in = new BufferedReader(new InputStreamReader(
                    PoiTable.class.getResourceAsStream("/amap/poi.txt"), StandardCharsets.UTF_8))) {
                String line;
                while ((line = in.readLine()) != null) {
                    if (!line.isEmpty() && !line.startsWith("#")) {
                        list.add(new Poi(line.split("\\|")));
                    }
                }
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            pois = list;
        }
        return pois;
    }

    /** The table sorted by distance from the point, nearest first. */
    public static List<Poi> byDistance(final double lat, final double lng) {
        List<Poi> list = new ArrayList<>(all());
        Collections.sort(list, new Comparator<Poi>() {
            @Override
            public int compare(Poi a, Poi b) {
                return Double.compare(distance(lat, lng, a.lat, a.lng), distance(lat, lng, b.lat, b.lng));
            }
        });
        return list;
    }

    /** Great-circle distance in metres (haversine). */
    public static double distance(double lat1, double lng1, double lat2, double lng2) {
        double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
        double a = Math.pow(Math.sin((p2 - p1) / 2), 2)
                + Math.cos(p1) * Math.cos(p2) * Math.pow(Math.sin(Math.toRadians(lng2 - lng1) / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(a));
    }

    /** Road distance in metres along points given as {lat, lng}: straight legs times 1.3. */
    public static double roadMetres(List<double[]> points) {
        double m = 0;
        for (int i = 1; i < points.size(); i++) {
            double[] a = points.get(i - 1), b = points.get(i);
            m += distance(a[0], a[1], b[0], b[1]);
        }
        return m * 1.3;
    }

    /** Driving time in seconds at an average of 30 km/h. */
    public static long driveSeconds(double metres) {
        return Math.round(metres * 3.6 / 30);
    }

    /** Answers reach the caller on the main thread, later, as the SDK's do. */
    public static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
