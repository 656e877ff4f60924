// Stand-in for Pgyer's crash reporting: there is no crash service, so both calls do nothing.
package com.pgyersdk.crash;

public class PgyCrashManager {

    public static void register() {
    }

    public static void unregister() {
    }
}
