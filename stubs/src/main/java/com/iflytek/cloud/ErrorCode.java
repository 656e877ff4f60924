// Stand-in for iFlytek's error codes (only success is used).
package com.iflytek.cloud;

public class ErrorCode {
    public static final int SUCCESS = 0;
}
