package com.zenvotec.passenger.common.util;

public class StringUtils {

    /**
     * True for null and "". The text "null" is not empty.
     */
    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }
}
