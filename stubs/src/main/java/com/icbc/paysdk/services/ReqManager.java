// Stand-in for the ICBC pay SDK's entry point. Nothing is paid here: handleReq reports success
// (the app's "ICBCPaySuss" broadcast) only for a payment a test has allowed with paid = true.
package com.icbc.paysdk.services;

import android.app.Activity;
import android.content.Intent;

import com.icbc.paysdk.model.PayReq;
import com.icbc.paysdk.model.ShopInfo;
import com.icbc.paysdk.model.ThirdPayReq;

public class ReqManager {
    private static final ReqManager instance = new ReqManager();

    // Set by a test to let the next payment succeed; used up by it.
    public static boolean paid;

    // The requests of the last payment; a test may read them.
    public PayReq payReq;
    public ThirdPayReq thirdPayReq;
    public ShopInfo shopInfo;

    public static ReqManager getInstance() {
        return instance;
    }

    public void setICBCPayReq(PayReq req) {
        payReq = req;
    }

    public void setThirdPayReq(ThirdPayReq req) {
        thirdPayReq = req;
    }

    public void handleReq(Activity activity, ShopInfo info) {
        shopInfo = info;
        if (paid) {
            paid = false;
            Intent intent = new Intent("android.intent.action.message");
            intent.putExtra("ToWhere", "ICBCPaySuss");
            activity.sendBroadcast(intent);
        }
    }
}
