/*
 * Runs LoginThread with the auth code and handles its result in after. A login message is shown
 * and the screen closes; a key_str sends the user to Phone; otherwise the returned ids and token
 * become the current login before MainActivity opens. Every branch finishes this screen, so back
 * never returns to it.
 */
package com.pelsaro.and.vote;

import android.content.Intent;
import android.os.Bundle;

import com.pelsaro.and.vote.activity.index.Phone;
import com.pelsaro.and.vote.thread.LoginThread;
import com.pelsaro.and.vote.util.Alert;
import com.pelsaro.and.vote.util.LoginInfo;

/**
 * Logs in with the WeChat auth code passed by WXEntryActivity under "code". A WeChat account
 * without a phone number yet goes on to Phone to bind one.
 */
public class LoginActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Null when the extra is missing; it is passed to LoginThread unchanged.
        String code = getIntent().getStringExtra("code");
        new LoginThread(code) {
            @Override
            public void after(String uid, String uid_code, String login_token, String key_str, String msg_login) {
                if (msg_login != null) {
                    // The screen closes once the message is acknowledged.
                    Alert.alert(getActivity(), msg_login, new Runnable() {
                        @Override
                        public void run() {
                            finish();
                        }
                    });
                    return;
                }
                if (key_str != null) {
                    startActivity(new Intent(getActivity(), Phone.class));
                } else {
                    LoginInfo li = new LoginInfo(uid, uid_code, login_token);
                    // The static LoginInfo.li already holds the new login when LoginInfo.login
                    // runs and MainActivity starts.
                    LoginInfo.li = li;
                    LoginInfo.login(getActivity(), li);
                    startActivity(new Intent(getActivity(), MainActivity.class));
                }
                finish();
            }
        }.go(100);
    }
}
