// Stand-in for Pgyer's update manager. The update service is played by the stand-in platform server
// at the host of the app's URL setting (manifest meta-data "URL"): GET /update/latest gives the latest
// release published there through /operator/release. The check compares its version code with the
// running app's; the download is a real HTTP fetch into the app's storage. Callbacks come on the
// main looper, to the manager registered last.
package com.pgyersdk.update;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.pgyersdk.PgyerActivityManager;
import com.pgyersdk.update.javabean.AppBean;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class PgyUpdateManager {
    // The manager registered last, until unRegister.
    private static PgyUpdateManager current;

    private UpdateManagerListener updateListener;
    private DownloadFileListener downloadListener;

    public static void downLoadApk(final String url) {
        final PgyUpdateManager manager = current;
        if (manager == null || manager.downloadListener == null) {
            return;
        }
        final DownloadFileListener listener = manager.downloadListener;
        new Thread(() -> {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                long length = connection.getContentLengthLong();
                File file = new File(PgyerActivityManager.application.getExternalFilesDir(null),
                        url.substring(url.lastIndexOf('/') + 1));
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    long done = 0;
                    int shown = -1;
                    for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
                        out.write(buffer, 0, n);
                        done += n;
                        final int percent = length > 0 ? (int) (done * 100 / length) : 0;
                        if (percent != shown) {
                            shown = percent;
                            post(manager, () -> listener.onProgressUpdate(percent));
                        }
                    }
                }
                post(manager, () -> listener.downloadSuccessful(file));
            } catch (IOException e) {
                post(manager, listener::downloadFailed);
            }
        }).start();
    }

    /** Hands the file to the system's package installer. */
    public static void installApk(File file) {
        Intent intent = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PgyerActivityManager.application.startActivity(intent);
    }

    public static void unRegister() {
        current = null;
    }

    private static void post(final PgyUpdateManager manager, final Runnable callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (current == manager) {
                callback.run();
            }
        });
    }

    /** Asks the update service for its latest release and compares it with the running app. */
    private void check() {
        try {
            Application app = PgyerActivityManager.application;
            PackageManager packages = app.getPackageManager();
            String setting = packages.getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA)
                    .metaData.getString("URL");
            HttpURLConnection connection = (HttpURLConnection) new URL(new URL(setting), "/update/latest").openConnection();
            JSONObject latest;
            try (InputStream in = connection.getInputStream()) {
                latest = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
            if (latest.optLong("versionCode") > packages.getPackageInfo(app.getPackageName(), 0).getLongVersionCode()) {
                AppBean bean = new AppBean(latest.getString("versionName"), latest.getString("downloadURL"));
                post(this, () -> updateListener.onUpdateAvailable(bean));
            } else {
                post(this, updateListener::onNoUpdateAvailable);
            }
        } catch (Exception e) {
            post(this, () -> updateListener.checkUpdateFailed(e));
        }
    }

    public static class Builder {
        private final PgyUpdateManager manager = new PgyUpdateManager();

        // The switches only shape the SDK's own dialogs, which the stand-in does not show; a
        // download always replaces the file of the same release.
        public Builder setForced(boolean forced) {
            return this;
        }

        public Builder setUserCanRetry(boolean canRetry) {
            return this;
        }

        public Builder setDeleteHistroyApk(boolean delete) {
            return this;
        }

        public Builder setUpdateManagerListener(UpdateManagerListener listener) {
            manager.updateListener = listener;
            return this;
        }

        public Builder setDownloadFileListener(DownloadFileListener listener) {
            manager.downloadListener = listener;
            return this;
        }

        public PgyUpdateManager register() {
            current = manager;
            if (manager.updateListener != null) {
                new Thread(manager::check).start();
            }
            return manager;
        }
    }
}
