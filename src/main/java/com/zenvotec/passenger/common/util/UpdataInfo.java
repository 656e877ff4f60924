package com.zenvotec.passenger.common.util;

/**
 * Update check result: forced is 1 for a forced update, url is the APK to download.
 */
public class UpdataInfo {
    private int forced;
    private String url;

    public int getForced() {
        return forced;
    }

    public String getUrl() {
        return url;
    }
}
