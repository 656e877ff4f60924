// Stand-in for AMap's bus route result; bus routes are never asked for.
package com.amap.api.services.route;

public class BusRouteResult {
}
