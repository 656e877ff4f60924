// Stand-in for AMap's location source: the map activates it when my-location is enabled and is
// told each fix through the listener it passes.
package com.amap.api.maps;

import android.location.Location;

public interface LocationSource {

    interface OnLocationChangedListener {
        void onLocationChanged(Location location);
    }

    void activate(OnLocationChangedListener listener);

    void deactivate();
}
