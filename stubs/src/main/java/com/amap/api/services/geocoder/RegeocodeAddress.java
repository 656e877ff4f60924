// Stand-in for AMap's reverse-geocoded address: city, district and the POIs nearest first.
package com.amap.api.services.geocoder;

import com.amap.api.services.core.PoiItem;

import java.util.List;

/**
 * AMap's own address also offers province, formatted address and more; only these three fields
 * exist here.
 */
public class RegeocodeAddress {
    private final String city, district;
    private final List<PoiItem> pois;

    public RegeocodeAddress(String city, String district, List<PoiItem> pois) {
        this.city = city;
        this.district = district;
        this.pois = pois;
    }

    public String getCity() {
        return city;
    }

    public String getDistrict() {
        return district;
    }

    public List<PoiItem> getPois() {
        return pois;
    }
}
