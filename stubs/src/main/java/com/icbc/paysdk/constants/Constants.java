// Stand-in for the ICBC pay SDK's settings: the bank's address, which the app sets.
package com.icbc.paysdk.constants;

public class Constants {
    public static String PAY_LIST_IP;
}
