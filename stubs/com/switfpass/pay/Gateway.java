// Stand-in for the SwiftPass pay gateway, a payment server: a small HTTP server on this machine that answers
// the token exchange from the form it receives, or with an error when token_id or appid is missing.
package com.switfpass.pay;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.Scanner;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class Gateway {
    public static final String MCH_ID = "10000100";

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            String form = new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A").next();
            System.out.println("gateway received: " + form);
            JSONObject params = new JSONObject();
            byte[] answer;
            try {
                for (String pair : form.split("&")) {
                    int i = pair.indexOf('=');
                    if (i > 0) params.put(pair.substring(0, i), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
                }
                answer = answer(params.optString("token_id"), params.optString("appid")).toString().getBytes("UTF-8");
            } catch (JSONException e) {
                throw new IOException(e);
            }
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        return server;
    }

    private static JSONObject answer(String token, String appid) throws JSONException {
        JSONObject answer = new JSONObject().put("status", "0");
        if (token.isEmpty() || appid.isEmpty()) {
            return answer.put("result_code", "1").put("err_msg", "token_id or appid missing");
        }
        JSONObject pay = new JSONObject().put("appid", appid).put("partnerid", MCH_ID).put("prepayid", "wx" + token)
                .put("noncestr", UUID.randomUUID().toString().replace("-", ""))
                .put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
        // The sign here is the hexadecimal Java String hashCode of the JSON, unlike a real WeChat
        // pay sign, which is a keyed digest of the fields.
        pay.put("sign", String.format("%08X", pay.toString().hashCode()));
        return answer.put("result_code", "0").put("pay_info", pay.toString());
    }
}
