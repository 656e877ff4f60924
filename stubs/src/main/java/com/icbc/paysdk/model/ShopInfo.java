// Stand-in for the ICBC pay SDK's merchant and amount of one payment.
package com.icbc.paysdk.model;

public class ShopInfo {
    private String shopName;
    private String totalAmount;
    private String shopCode;
    private String wxAppid;

    public void setShopName(String shopName) {
        this.shopName = shopName;
    }

    public void setTotalAmount(String totalAmount) {
        this.totalAmount = totalAmount;
    }

    public void setShopCode(String shopCode) {
        this.shopCode = shopCode;
    }

    public void setWXAppid(String wxAppid) {
        this.wxAppid = wxAppid;
    }
}
