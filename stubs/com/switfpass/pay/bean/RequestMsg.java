// Stand-in for the SwiftPass pay SDK's order request: the members this app calls.
package com.switfpass.pay.bean;

public class RequestMsg {
    /**
     * Without setters, mchId, money, body, notifyUrl, outTradeNo and sign always read null in this
     * stub.
     */
    private String tokenId, tradeType, appId, mchId, money, body, notifyUrl, outTradeNo, sign;

    public void setTokenId(String tokenId) { this.tokenId = tokenId; }
    public void setTradeType(String tradeType) { this.tradeType = tradeType; }
    public void setAppId(String appId) { this.appId = appId; }
    public String getTokenId() { return tokenId; }
    public String getAppId() { return appId; }
    public String getMchId() { return mchId; }
    public String getMoney() { return money; }
    public String getBody() { return body; }
    public String getNotifyUrl() { return notifyUrl; }
    public String getOutTradeNo() { return outTradeNo; }
    public String getSign() { return sign; }
}
