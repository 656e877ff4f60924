// Stand-in for iFlytek's synthesis error, handed to onCompleted (null when speech went well).
package com.iflytek.cloud;

public class SpeechError extends Exception {
}
