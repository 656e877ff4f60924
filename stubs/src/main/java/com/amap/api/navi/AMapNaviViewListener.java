// Stand-in for AMap's navigation view listener. The plain view calls only onNaviViewLoaded.
package com.amap.api.navi;

public interface AMapNaviViewListener {
    void onNaviSetting();

    void onNaviCancel();

    void onNaviMapMode(int mode);

    void onNaviTurnClick();

    void onNextRoadClick();

    void onScanViewButtonClick();

    boolean onNaviBackClick();

    void onLockMap(boolean locked);

    void onNaviViewLoaded();
}
