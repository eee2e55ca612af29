/*
 * Exchanges an authorization code for login data on a worker thread. run() fetches the getOpenid
 * endpoint and reads its data object when the response code is 100000. From it, it fills either
 * key_str or the uid, uid_code and login_token triple, and any failure sets msg_login instead.
 * Whatever the outcome, MSG_SUCCESS is posted and after receives all five fields, with the unset
 * ones null.
 */
package com.pelsaro.and.vote.thread;

import android.os.Handler;
import android.os.Message;

import com.pelsaro.and.vote.util.HttpUtil;
import com.pelsaro.and.vote.util.JsonUtil;
import com.pelsaro.and.vote.util.ResultCodeUtil;

import org.json.JSONObject;

public abstract class LoginThread extends Threader {

    private String key_str;
    private String uid;
    private String uid_code;
    private String login_token;

    private String msg_login;

    private String code;

    public LoginThread(String code) {
        this.code=code;
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == Threader.MSG_SUCCESS) {
                    after(uid, uid_code, login_token, key_str,msg_login);
                }
            }
        };
    }

    @Override
    public void run() {
        try {
            String res = HttpUtil.doGet("https://api.example/v4/user/getOpenid?code=" + code);
            try {
                JSONObject json = new JSONObject(res);
                if (ResultCodeUtil.is100000(json)) {
                    json = json.getJSONObject("data");
                    key_str = JsonUtil.getString(json, "key_str");
                    // The user_info triple is read only when data carries no key_str; a non-null
                    // key_str reaches after with the other three fields null.
                    if (key_str == null) {
                        try {
                            JSONObject json2 = json.getJSONObject("user_info");
                            if (json2 != null) {
                                uid = json2.getString("uid");
                                uid_code = json2.getString("uid_code");
                                // login_token is read from data itself, not from user_info.
                                login_token = json.getString("login_token");
                            }
                        } catch (Exception e) {
                            msg_login = "微信授权登录失败-3";
                        }
                        if (uid == null || uid_code == null || login_token == null) {
                            msg_login = "微信授权登录失败-4";
                        }
                    }
                } else {
                    // Any other code passes the server's msg text on as msg_login; a missing msg
                    // throws into the -2 branch.
                    msg_login = json.getString("msg");
                }
            } catch (Exception e) {
                msg_login = "微信授权登录失败-2";
            }
        } catch (Exception e) {
            msg_login = "微信授权登录失败-1";
        }
        handler.obtainMessage(Threader.MSG_SUCCESS).sendToTarget();
    }

    public abstract void after(String uid, String uid_code, String login_token, String key_str, String msg_login);

}
