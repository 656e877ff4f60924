// Stand-in for AMap's navigation view options: the settings are recorded.
package com.amap.api.navi;

/**
 * Setters only record values that nothing reads back, so, unlike AMap, the view's behaviour never
 * changes.
 */
public class AMapNaviViewOptions {
    boolean settingMenu, night, reCalculateForYaw, reCalculateForTrafficJam, trafficInfoUpdate, cameraInfoUpdate,
            screenAlwaysBright;

    public void setSettingMenuEnabled(boolean enabled) {
        settingMenu = enabled;
    }

    public void setNaviNight(boolean night) {
        this.night = night;
    }

    public void setReCalculateRouteForYaw(boolean enabled) {
        reCalculateForYaw = enabled;
    }

    public void setReCalculateRouteForTrafficJam(boolean enabled) {
        reCalculateForTrafficJam = enabled;
    }

    public void setTrafficInfoUpdateEnabled(boolean enabled) {
        trafficInfoUpdate = enabled;
    }

    public void setCameraInfoUpdateEnabled(boolean enabled) {
        cameraInfoUpdate = enabled;
    }

    public void setScreenAlwaysBright(boolean enabled) {
        screenAlwaysBright = enabled;
    }
}
