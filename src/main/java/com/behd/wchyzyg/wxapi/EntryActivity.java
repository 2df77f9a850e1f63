/*
 * Receives WeChat SDK callbacks: on creation it passes its launch intent to the SDK under
 * Wechat.appId, and the SDK calls onReq or onResp. A response is reported to the Cordova callback
 * stored in Wechat.currentCallbackContext, and the activity then closes itself.
 */
package com.behd.wchyzyg.wxapi;

import android.app.Activity;
import android.os.Bundle;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.apache.cordova.CordovaInterface;

import xu.li.cordova.wechat.Wechat;

public class EntryActivity extends Activity implements IWXAPIEventHandler {

    public static CordovaInterface cordova;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WXAPIFactory.createWXAPI(this, Wechat.appId).handleIntent(getIntent(), this);
    }

    @Override
    public void onReq(BaseReq req) {
        // Requests from WeChat get no answer; the activity just closes.
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        // ERR_OK is 0, so a fresh response with the default errCode counts as success; any other
        // code, such as a user cancel, reaches the page as an error carrying that number.
        if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
            Wechat.currentCallbackContext.success();
        } else {
            Wechat.currentCallbackContext.error(resp.errCode);
        }
        finish();
    }
}
