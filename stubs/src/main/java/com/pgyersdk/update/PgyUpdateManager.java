// Stand-in for Pgyer's update manager: no update service answers here, so a check reports
// failure and a download fails, both on the main looper.
package com.pgyersdk.update;

import android.os.Handler;
import android.os.Looper;

import java.io.File;

public class PgyUpdateManager {
    // The manager registered last, until unRegister.
    private static PgyUpdateManager current;

    private UpdateManagerListener updateListener;
    private DownloadFileListener downloadListener;

    public static void downLoadApk(String url) {
        final PgyUpdateManager manager = current;
        if (manager != null && manager.downloadListener != null) {
            new Handler(Looper.getMainLooper()).post(() -> {
                if (current == manager) {
                    manager.downloadListener.downloadFailed();
                }
            });
        }
    }

    public static void installApk(File file) {
        // Nothing is ever downloaded here, so there is nothing to install.
    }

    public static void unRegister() {
        current = null;
    }

    public static class Builder {
        private final PgyUpdateManager manager = new PgyUpdateManager();

        // The switches only shape the SDK's own dialogs, which the stand-in does not show.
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
            final PgyUpdateManager m = manager;
            current = m;
            if (m.updateListener != null) {
                new Handler(Looper.getMainLooper()).post(() -> {
                    if (current == m) {
                        m.updateListener.checkUpdateFailed(new Exception("no update service answered"));
                    }
                });
            }
            return m;
        }
    }
}
