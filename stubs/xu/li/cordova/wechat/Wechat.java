// Stand-in for cordova-plugin-wechat's Wechat plug-in: only the two fields this app sets and reads.
package xu.li.cordova.wechat;

import org.apache.cordova.CallbackContext;

public class Wechat {
    public static CallbackContext currentCallbackContext;
    public static String appId;
}
