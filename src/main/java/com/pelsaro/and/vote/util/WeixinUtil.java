/*
 * Shares text to WeChat or opens the WeChat app through the IWXAPI from BaseActivity. A toast is
 * shown when WeChat does not accept the call.
 */
package com.pelsaro.and.vote.util;

import android.app.Activity;
import android.widget.Toast;

import com.pelsaro.and.vote.BaseActivity;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;

public class WeixinUtil {

    /**
     * Sends text to a WeChat chat the user picks. False when WeChat did not take the request.
     */
    public static boolean shareText(IWXAPI api, String text) {
        WXMediaMessage msg = new WXMediaMessage(new WXTextObject(text));
        msg.description = text;
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // Tagged with the current time so each request gets its own transaction id.
        req.transaction = "text" + System.currentTimeMillis();
        req.message = msg;
        // WXSceneSession sends the text to a chat rather than to moments or favourites.
        req.scene = SendMessageToWX.Req.WXSceneSession;
        return api.sendReq(req);
    }

    public static void share(Activity activity, String text) {
        if (!shareText(BaseActivity.getWxApi(activity), text)) {
            noWeixin(activity);
        }
    }

    public static void openWeixin(Activity activity) {
        // openWXApp returns false when WeChat cannot be opened.
        if (!BaseActivity.getWxApi(activity).openWXApp()) {
            noWeixin(activity);
        }
    }

    private static void noWeixin(Activity activity) {
        Toast.makeText(activity, "无法打开微信，请确认已安装微信", Toast.LENGTH_SHORT).show();
    }
}
