// Stand-in for iFlytek's cloud speech setup: it keeps the parameters (the app id) it is given.
package com.iflytek.cloud;

import android.content.Context;

public class SpeechUtility {
    public final String params;

    private SpeechUtility(String params) {
        this.params = params;
    }

    public static SpeechUtility createUtility(Context context, String params) {
        return new SpeechUtility(params);
    }
}
