// Stand-in for iFlytek's cloud speech synthesis: no audio is made; a text is "spoken" at once,
// its begin and completion callbacks coming on the main looper.
package com.iflytek.cloud;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public class SpeechSynthesizer {
    // The last text handed to startSpeaking; a test may read it.
    public static String lastText;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, String> params = new HashMap<>();

    public static SpeechSynthesizer createSynthesizer(Context context, final InitListener listener) {
        SpeechSynthesizer synthesizer = new SpeechSynthesizer();
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(() -> listener.onInit(ErrorCode.SUCCESS));
        }
        return synthesizer;
    }

    public boolean setParameter(String key, String value) {
        params.put(key, value);
        return true;
    }

    public int startSpeaking(String text, final SynthesizerListener listener) {
        lastText = text;
        handler.post(() -> {
            listener.onSpeakBegin();
            listener.onCompleted(null);
        });
        return ErrorCode.SUCCESS;
    }

    // Drops a text not yet spoken; its callbacks then never come.
    public void stopSpeaking() {
        handler.removeCallbacksAndMessages(null);
    }
}
