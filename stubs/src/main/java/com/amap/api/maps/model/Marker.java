// Stand-in for AMap's marker: position, icon, angle, texts and an attached object, kept on its
// map. Position and angle may be changed from any thread.
package com.amap.api.maps.model;

import com.amap.api.maps.AMap;

public final class Marker {
    private final AMap map;
    private final BitmapDescriptor icon;
    private final float anchorU, anchorV;
    private volatile LatLng position;
    private volatile float rotateAngle;
    private volatile boolean visible = true;
    private String title, snippet;
    private Object object;

    /**
     * The draggable and flat options are not copied, so unlike AMap the marker cannot be dragged
     * and always faces the screen; icon and anchor stay fixed, as there is no setIcon or
     * setAnchor.
     */
    public Marker(AMap map, MarkerOptions options) {
        this.map = map;
        position = options.position;
        icon = options.icon;
        anchorU = options.anchorU;
        anchorV = options.anchorV;
        rotateAngle = options.rotateAngle;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
        map.refresh();
    }

    public float getRotateAngle() {
        return rotateAngle;
    }

    public void setRotateAngle(float angle) {
        rotateAngle = angle;
        map.refresh();
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }

    public float getAnchorU() {
        return anchorU;
    }

    public float getAnchorV() {
        return anchorV;
    }

    /** False once removed. */
    public boolean isVisible() {
        return visible;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSnippet() {
        return snippet;
    }

    public void setSnippet(String snippet) {
        this.snippet = snippet;
    }

    public Object getObject() {
        return object;
    }

    public void setObject(Object object) {
        this.object = object;
    }

    public void showInfoWindow() {
        map.showInfoWindow(this);
    }

    /** Drawn above the other markers. */
    public void setToTop() {
        map.markerToTop(this);
    }

    public void remove() {
        visible = false;
        map.removeMarker(this);
    }
}
