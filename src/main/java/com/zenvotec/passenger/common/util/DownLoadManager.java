/*
 * Streams a file from a URL into the root of external storage, naming it after the URL's last path
 * segment. It updates a progress dialog with the byte count as data arrives.
 */
package com.zenvotec.passenger.common.util;

import android.app.ProgressDialog;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownLoadManager {

    /**
     * Downloads url into external storage under the URL's file name, showing the bytes read on
     * pd. Runs on a worker thread.
     */
    public static File getFileFromServer(String url, ProgressDialog pd) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        // getContentLength returns -1 when the server sends no length, and that value then becomes
        // the dialog's maximum.
        pd.setMax(conn.getContentLength());
        File file = new File(Environment.getExternalStorageDirectory(),
                url.substring(url.lastIndexOf('/') + 1));
        InputStream in = conn.getInputStream();
        OutputStream out = new FileOutputStream(file);
        // The finally block closes both streams even when a read or write throws. The IOException
        // still reaches the caller, and the partly written file is left in place.
        try {
            byte[] buffer = new byte[8192];
            int total = 0;
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
                total += len;
                pd.setProgress(total);
            }
        } finally {
            out.close();
            in.close();
        }
        return file;
    }
}
