/*
 * Initialises the Umeng SDK when the process starts and registers for push. On success the device
 * token is saved through SPUtil so later code can read it; a failed registration saves nothing.
 */
package com.pelsaro.and.vote;

import android.app.Application;

import com.pelsaro.and.vote.util.SPUtil;
import com.umeng.commonsdk.UMConfigure;
import com.umeng.message.IUmengRegisterCallback;
import com.umeng.message.PushAgent;

/**
 * Starts Umeng analytics and push for the process. The device token push registration returns is
 * stored for Phone to send to the server after a login.
 */
public class App extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // Configuration runs first because the push registration just below uses the SDK set up
        // here.
        UMConfigure.init(this, "YOUR_UMENG_APP_KEY", "default", UMConfigure.DEVICE_TYPE_PHONE, "YOUR_UMENG_MESSAGE_SECRET");
        PushAgent.getInstance(this).register(new IUmengRegisterCallback() {
            @Override
            public void onSuccess(String deviceToken) {
                SPUtil.setPushToken(App.this, deviceToken);
            }

            @Override
            public void onFailure(String s, String s1) {

            }
        });
    }
}
