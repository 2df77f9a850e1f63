// Stand-in for the SwiftPass pay SDK's MainApplication: the gateway address, set by the system property
// swiftpass.gateway, and the WeChat app trade type.
package com.switfpass.pay;

public class MainApplication {
    public static final String WX_APP_TYPE = "pay.weixin.app";
    public static String BASE_URL = System.getProperty("swiftpass.gateway", "http://127.0.0.1:8090/");
}
