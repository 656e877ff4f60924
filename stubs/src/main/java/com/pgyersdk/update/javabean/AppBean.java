// Stand-in for Pgyer's description of a newer release, as the update check hands it on.
package com.pgyersdk.update.javabean;

public class AppBean {
    private final String versionName;
    private final String downloadURL;

    public AppBean(String versionName, String downloadURL) {
        this.versionName = versionName;
        this.downloadURL = downloadURL;
    }

    public String getVersionName() {
        return versionName;
    }

    public String getDownloadURL() {
        return downloadURL;
    }
}
