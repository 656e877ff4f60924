// Stand-in for Pgyer's description of a newer release (never built here: no update service answers).
package com.pgyersdk.update.javabean;

public class AppBean {
    private String versionName;
    private String downloadURL;

    public String getVersionName() {
        return versionName;
    }

    public String getDownloadURL() {
        return downloadURL;
    }
}
