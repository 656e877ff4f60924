// Stand-in for Pgyer's activity tracker: it only keeps the application it is given.
package com.pgyersdk;

import android.app.Application;

public class PgyerActivityManager {
    public static Application application;

    public static void set(Application app) {
        application = app;
    }
}
