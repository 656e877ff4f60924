// Stand-in for AMap's walk route result; walk routes are never asked for.
package com.amap.api.services.route;

public class WalkRouteResult {
}
