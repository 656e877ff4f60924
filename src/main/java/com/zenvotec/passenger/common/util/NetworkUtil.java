/*
 * Reduces the active connection to a code of 0, 1 or 2, and derives network availability from that
 * code.
 */
package com.zenvotec.passenger.common.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtil {

    /**
     * 0 when not connected, 1 for WiFi, 2 for any other connected network.
     */
    public static int getAPNType(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // No active network, or one that is not yet connected, counts as 0.
        if (info == null || !info.isConnected()) {
            return 0;
        }
        return info.getType() == ConnectivityManager.TYPE_WIFI ? 1 : 2;
    }

    public static boolean isNetworkAvailable(Context context) {
        // This is true for WiFi and for every other connected type.
        return getAPNType(context) > 0;
    }
}
