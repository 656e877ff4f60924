package com.zenvotec.passenger.common.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Times from the server are "yyyy-MM-dd HH:mm:ss".
 */
public class Tools {

    /**
     * Mainland mobile number: 11 digits starting with 13-19.
     */
    public static boolean isMobileNO(String mobile) {
        return mobile != null && mobile.matches("1[3-9]\\d{9}");
    }

    /**
     * Rounds to one decimal, 12.345 gives 12.3.
     */
    public static double keepOneDecimal(double value) {
        return Math.round(value * 10) / 10.0;
    }

    /**
     * "MM-dd" of a server time; "" when there is none.
     */
    public static String getDay(String time) {
        return time == null || time.length() < 16 ? "" : time.substring(5, 10);
    }

    /**
     * "HH:mm" of a server time; "" when there is none.
     */
    public static String getTime(String time) {
        return time == null || time.length() < 16 ? "" : time.substring(11, 16);
    }

    /**
     * Seconds from earlier to later; 0 when either is missing or malformed.
     */
    public static long subtractTime(String later, String earlier) {
        if (later == null || earlier == null) {
            return 0;
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
        try {
            return (format.parse(later).getTime() - format.parse(earlier).getTime()) / 1000;
        } catch (ParseException e) {
            return 0;
        }
    }

    public static boolean isAppAvailable(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * JPEG bytes for a WeChat thumbnail, which must stay under 32 KB: the quality steps down
     * until it fits.
     */
    public static byte[] bmpToByteArray(Bitmap bmp, boolean needRecycle) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int quality = 100;
        do {
            out.reset();
            bmp.compress(Bitmap.CompressFormat.JPEG, quality, out);
            quality -= 10;
        } while (out.size() > 32 * 1024 && quality > 0);
        if (needRecycle) {
            bmp.recycle();
        }
        return out.toByteArray();
    }
}
