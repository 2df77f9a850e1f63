/*
 * Tests the Apkcmd plug-in through the real Cordova start-up: each test gets a plug-in from
 * Start.launch, sends one {type, data} call, and waits with Start.await. Update checks cover the
 * version stamp, saving an APK from a local HTTP server, and the dialogs shown on failure. Pay
 * checks point the static MainApplication.BASE_URL at a local Gateway or at a closed port, then
 * read the callback and Wechat's static fields. Wechat, BASE_URL and the callback list are shared
 * mutable state, so each test sets what it needs before calling.
 */
package com.renvovia.plugins.Apkcmd;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;

import com.behd.wchyzyg.Start;
import com.behd.wchyzyg.wxapi.EntryActivity;
import com.sun.net.httpserver.HttpServer;
import com.switfpass.pay.Gateway;
import com.switfpass.pay.MainApplication;
import com.tencent.mm.opensdk.modelpay.PayResp;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import xu.li.cordova.wechat.Wechat;

@RunWith(RobolectricTestRunner.class)
public class ApkcmdTest {
    /**
     * call clears this list first, so index 0 always holds the first result of the latest call.
     */
    private final Start.Results results = new Start.Results();
    private final File apk = new File(Environment.getExternalStorageDirectory(), "updata.apk");
    private Apkcmd plugin;

    @Before
    public void launch() {
        plugin = Start.launch();
    }

    private Intent call(String type, String data) throws Exception {
        results.list.clear();
        JSONObject call = new JSONObject().put("type", type).put("data", data);
        // The call object is the single element of the argument array, as in Start with -Dcall.
        assertTrue(plugin.execute("Apkcmd", new JSONArray().put(call), results));
        return Start.await(results);
    }

    /**
     * Fails unless the latest call's first result is an error; with no result at all, get(0)
     * throws.
     */
    private String error() {
        assertEquals(PluginResult.Status.ERROR.ordinal(), results.list.get(0).getStatus());
        return results.list.get(0).getStrMessage();
    }

    private Intent download(byte[] body) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return call("UPDAPPVER", "DOWNAPKhttp://127.0.0.1:" + server.getAddress().getPort() + "/app.apk");
    }

    /**
     * Binding port 0 reserves a free port, and closing the socket frees it again, so a connection
     * there is refused unless something else takes the port in the meantime. getLocalPort still
     * reports the port after close.
     */
    private int closedPort() throws Exception {
        ServerSocket socket = new ServerSocket(0);
        socket.close();
        return socket.getLocalPort();
    }

    private void gatewayAt(int port) {
        // BASE_URL is static, so the address holds for every later pay call in this test.
        MainApplication.BASE_URL = "http://127.0.0.1:" + port + "/";
    }

    @Test
    public void versionStamp() throws Exception {
        call("UPDAPPVER", "TIMESTAMP");
        assertEquals(PluginResult.Status.OK.ordinal(), results.list.get(0).getStatus());
        assertEquals("{\"TIMESTAMP\":\"20190114.01\"}", results.list.get(0).getMessage());
    }

    @Test
    public void appUpdateSavesTheApkAndOpensTheInstaller() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The last byte is non-zero, so a file cut short or left unfilled fails the byte
        // comparison below.
        byte[] body = new byte[5000];
        body[4999] = 7;
        Intent opened = download(body);
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        // The installer must get a FileProvider content URI for the external storage file, not a
        // file path.
        assertEquals("content://com.behd.wchyzyg.fileprovider/external/updata.apk", opened.getData().toString());
        assertEquals("application/vnd.android.package-archive", opened.getType());
        assertArrayEquals(body, Files.readAllBytes(apk.toPath()));
    }

    @Test
    public void appUpdateFailuresSayWhyAndOpenNothing() throws Exception {
        // Storage has not yet been marked mounted here, so the test expects no installer, no file,
        // and the first dialog message.
        assertNull(download(new byte[10]));
        assertFalse(apk.exists());
        assertEquals("不能访问存储卡,请设置", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // With storage mounted but nothing listening on the port, the test expects the
        // download-failure dialog.
        assertNull(call("UPDAPPVER", "DOWNAPKhttp://127.0.0.1:" + closedPort() + "/app.apk"));
        assertEquals("下载失败", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
    }

    @Test
    public void wechatPayExchangesTheTokenAndAsksWechat() throws Exception {
        gatewayAt(Gateway.start(0).getAddress().getPort());
        // The data is appid and token separated by "::". The test expects the WeChat-not-installed
        // error, and also checks that the appid and this callback were put into Wechat's static
        // fields, which EntryActivity reads later.
        call("ZFTOKENWFTWX", "wx1234::tok5678");
        assertEquals("手机没有安装微信，请先安装微信", error());
        assertEquals("wx1234", Wechat.appId);
        assertSame(results, Wechat.currentCallbackContext);
    }

    @Test
    public void wechatPayFailuresReachTheCallback() throws Exception {
        gatewayAt(Gateway.start(0).getAddress().getPort());
        // Three failure paths: the &x token expects the prefix for a bad exchange answer, a closed
        // gateway port expects the connection-failure prefix, and data without "::" expects the
        // parameter error.
        call("ZFTOKENWFTWX", "wx1234::&x");
        assertTrue(error().startsWith("换tokenid解析后错"));
        gatewayAt(closedPort());
        call("ZFTOKENWFTWX", "wx1234::tok5678");
        assertTrue(error().startsWith("换tokenid错,请求服务连接失败"));
        call("ZFTOKENWFTWX", "bad");
        assertEquals("支付失败,传入参数(appid::tokenid)错", error());
    }

    @Test
    public void wechatPayResultReachesTheCallback() {
        // EntryActivity reports only to Wechat.currentCallbackContext, so the test installs its
        // own callback there.
        Wechat.currentCallbackContext = results;
        EntryActivity entry = Robolectric.buildActivity(EntryActivity.class).setup().get();
        PayResp resp = new PayResp();
        // A new PayResp has errCode 0, which is ERR_OK, so success is expected.
        entry.onResp(resp);
        // remove(0) leaves the cancel result at index 0 for error() to check.
        assertEquals(PluginResult.Status.OK.ordinal(), results.list.remove(0).getStatus());
        resp.errCode = PayResp.ErrCode.ERR_USER_CANCEL;
        entry.onResp(resp);
        error();
    }

    @Test
    public void badCallsAreRefused() throws Exception {
        // An empty argument array is still accepted as the Apkcmd action, and the problem is
        // reported through the callback.
        assertTrue(plugin.execute("Apkcmd", new JSONArray(), results));
        assertEquals("User did not specify data to encode", error());
        call("NOPE", "x");
        assertEquals("you should send cmdtype and cmddata", error());
        // An unknown action name is refused through the return value, not the callback.
        assertFalse(plugin.execute("Other", new JSONArray(), results));
    }

    @Test
    public void restoredCallbackIsCurrent() {
        plugin.onRestoreStateForActivityResult(null, results);
        assertSame(results, Apkcmd.getCurrentCallbackContext());
    }
}
