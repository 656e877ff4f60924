// Stand-in for iFlytek's engine start callback.
package com.iflytek.cloud;

public interface InitListener {
    void onInit(int code);
}
