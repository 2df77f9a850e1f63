// Stand-in for the SwiftPass pay SDK's NetHelper: POSTs the form it is given and parses the JSON answer.
package com.switfpass.pay.thread;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Scanner;

import org.json.JSONException;
import org.json.JSONObject;

public class NetHelper {
    private static final NetHelper INSTANCE = new NetHelper();

    public static NetHelper getInstance() {
        return INSTANCE;
    }

    /** The JSON order and the two certificate arguments are not sent: the gateway takes the form. */
    public RequestResult httpsPost(String url, JSONObject json, String certPath, String certPassword, String form) {
        RequestResult result = new RequestResult();
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = conn.getOutputStream();
            out.write(form.getBytes("UTF-8"));
            out.close();
            result.data = new JSONObject(new Scanner(conn.getInputStream(), "UTF-8").useDelimiter("\\A").next());
        } catch (UnknownHostException e) {
            result.resultCode = -1;
        } catch (SocketTimeoutException e) {
            result.resultCode = -4;
        } catch (IOException | JSONException e) {
            result.resultCode = -3;
        }
        return result;
    }
}
