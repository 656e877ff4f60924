// Stand-in for AMap's ride route result; ride routes are never asked for.
package com.amap.api.services.route;

public class RideRouteResult {
}
