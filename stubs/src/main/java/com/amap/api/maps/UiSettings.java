// Stand-in for AMap's UI settings: the flags are recorded; the plain map view draws no controls.
package com.amap.api.maps;

public class UiSettings {
    boolean zoomControls = true, compass, scaleControls, myLocationButton, gestureScaleByMapCenter;

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControls = enabled;
    }

    public void setCompassEnabled(boolean enabled) {
        compass = enabled;
    }

    public void setScaleControlsEnabled(boolean enabled) {
        scaleControls = enabled;
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButton = enabled;
    }

    public void setGestureScaleByMapCenter(boolean enabled) {
        gestureScaleByMapCenter = enabled;
    }
}
