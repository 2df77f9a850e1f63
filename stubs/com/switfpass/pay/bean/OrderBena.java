// Stand-in for the SwiftPass pay SDK's order answer: the WeChat pay fields this app sets and reads.
package com.switfpass.pay.bean;

public class OrderBena {
    private String partner, prepayid, sign, appId, timeStamp, nonceStr;

    public void setPartner(String partner) { this.partner = partner; }
    public void setPrepayid(String prepayid) { this.prepayid = prepayid; }
    public void setSign(String sign) { this.sign = sign; }
    public void setAppId(String appId) { this.appId = appId; }
    public void setTimeStamp(String timeStamp) { this.timeStamp = timeStamp; }
    public void setNonceStr(String nonceStr) { this.nonceStr = nonceStr; }
    public String getPartner() { return partner; }
    public String getPrepayid() { return prepayid; }
    public String getSign() { return sign; }
    public String getTimeStamp() { return timeStamp; }
    public String getNonceStr() { return nonceStr; }
}
