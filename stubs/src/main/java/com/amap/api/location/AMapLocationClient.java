// Stand-in for AMap's location client: reads the last known fix of Android's LocationManager
// (GPS, else network) and hands it to the listener, at once and then every interval.
package com.amap.api.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

public class AMapLocationClient {
    private final LocationManager manager;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private AMapLocationListener listener;
    private long interval = 2000;
    private boolean once;

    private final Runnable locate = new Runnable() {
        @Override
        public void run() {
            if (listener != null) {
                listener.onLocationChanged(fix());
            }
            if (!once) {
                handler.postDelayed(this, interval);
            }
        }
    };

    public AMapLocationClient(Context context) {
        manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public void setLocationListener(AMapLocationListener listener) {
        this.listener = listener;
    }

    /** The option is read now; later changes to it need another call. */
    public void setLocationOption(AMapLocationClientOption option) {
        interval = option.interval;
        once = option.onceLocation;
    }

    public void startLocation() {
        handler.removeCallbacks(locate);
        handler.post(locate);
    }

    public void stopLocation() {
        handler.removeCallbacks(locate);
    }

    public void onDestroy() {
        stopLocation();
        listener = null;
    }

    private AMapLocation fix() {
        try {
            Location l = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (l == null) {
                l = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
            return l != null ? new AMapLocation(l) : new AMapLocation(13, "no fix from GPS or network");
        } catch (SecurityException e) {
            return new AMapLocation(12, "no location permission");
        }
    }
}
