// Stand-in for AMap search's PoiItem: a POI near a reverse-geocoded point.
package com.amap.api.services.core;

public class PoiItem {
    private final String title, snippet;

    public PoiItem(String title, String snippet) {
        this.title = title;
        this.snippet = snippet;
    }

    public String getTitle() {
        return title;
    }

    /** The POI's address. */
    public String getSnippet() {
        return snippet;
    }
}
