// Stand-in for the ICBC pay SDK's request: the order a third-party wallet (WeChat) is to take through the bank.
package com.icbc.paysdk.model;

public class ThirdPayReq extends PayReq {
}
