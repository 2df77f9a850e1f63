/*
 * Runs the Apkcmd plug-in once under Robolectric and prints what it did. launch builds
 * MainActivity so Cordova creates the plug-in, start sends it the JSON from the call property with
 * a Results callback, and await idles the main looper until the call has an effect. ApkcmdTest
 * reuses launch, Results and await.
 */
package com.behd.wchyzyg;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.renvovia.plugins.Apkcmd.Apkcmd;
import com.switfpass.pay.Gateway;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.apache.cordova.engine.SystemWebView;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** The app's start: mvn -q test -Dtest=Start -Dcall='{"type":...,"data":...}' */
@RunWith(RobolectricTestRunner.class)
public class Start {

    /** The page's callback: keeps what the plug-in sends. */
    public static class Results extends CallbackContext {
        /**
         * A copy-on-write list, because results may be added from a background thread while the
         * test thread reads the list.
         */
        public final List<PluginResult> list = new CopyOnWriteArrayList<>();

        public Results() {
            // The null web view is never touched, because sendPluginResult is overridden and does
            // not forward results to it.
            super("Apkcmd0", null);
        }

        @Override
        public void sendPluginResult(PluginResult result) {
            // Every result is kept, including any sent after one that would normally finish the
            // callback.
            list.add(result);
        }
    }

    /** Launches MainActivity and takes the plug-in that Cordova made from config.xml. */
    public static Apkcmd launch() {
        // setup() runs onCreate, start and resume, so the page load has begun; view id 100 must
        // hold a SystemWebView, or this assignment fails with a ClassCastException.
        SystemWebView view = Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(100);
        return (Apkcmd) view.getCordovaWebView().getPluginManager().getPlugin("Apkcmd");
    }

    /** Idles the main looper until a result comes, the app opens something or the dialog closes. */
    public static Intent await(Results results) throws InterruptedException {
        // There are at most 600 rounds with a 50 ms sleep, so the wait gives up after about 30
        // seconds plus idling time and returns null.
        for (int i = 0; i < 600; i++) {
            // Posted main-thread work, such as dialogs or results sent from worker threads, runs
            // only when the looper is idled.
            shadowOf(Looper.getMainLooper()).idle();
            // Robolectric removes the intent it returns, so a later call sees only activities
            // started afterwards.
            Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            Dialog dialog = ShadowDialog.getLatestDialog();
            // A dismissed dialog counts as an end, so failures shown only in a dialog stop the
            // wait. Only the intent is returned; results stay in the list.
            if (opened != null || !results.list.isEmpty() || dialog != null && !dialog.isShowing()) return opened;
            Thread.sleep(50);
        }
        return null;
    }

    @Test
    public void start() throws Exception {
        // Port 0 lets the system pick a free port, and the gateway URL property is set before the
        // pay flow reads it.
        System.setProperty("swiftpass.gateway", "http://127.0.0.1:" + Gateway.start(0).getAddress().getPort() + "/");
        // External storage is marked mounted so an app update can write its file.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Results results = new Results();
        // The call property is wrapped in brackets to form the argument array; without -Dcall, the
        // text becomes "[null]", an array holding a single JSON null.
        boolean handled = launch().execute("Apkcmd", new JSONArray("[" + System.getProperty("call") + "]"), results);
        System.out.println("execute returned " + handled);
        // If execute refused the action, there is nothing to wait for.
        Intent opened = handled ? await(results) : null;
        for (PluginResult result : results.list) {
            // StatusMessages is indexed by the status ordinal that getStatus returns.
            System.out.println(PluginResult.StatusMessages[result.getStatus()] + ": " + result.getMessage());
        }
        if (opened != null) {
            System.out.println("opened " + opened.getAction() + " " + opened.getData() + " " + opened.getType());
        }
        File apk = new File(Environment.getExternalStorageDirectory(), "updata.apk");
        if (apk.exists()) System.out.println("saved " + apk + ", " + apk.length() + " bytes");
    }
}
