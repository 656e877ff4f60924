// Stand-in for AMap's geocoding result; forward geocoding is never asked for.
package com.amap.api.services.geocoder;

public class GeocodeResult {
}
