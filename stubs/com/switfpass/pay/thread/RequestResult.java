// Stand-in for the SwiftPass pay SDK's request result: the gateway's JSON answer, or a failure code
// (-1 no network, -3 no connection, -4 timeout).
package com.switfpass.pay.thread;

import org.json.JSONObject;

public class RequestResult {
    public JSONObject data;
    public int resultCode;

    public boolean hasError() {
        return resultCode != 0;
    }
}
