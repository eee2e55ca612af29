/*
 * Holds the uid, uid_code and login_token triple and caches it in the static li, loaded lazily
 * from SPUtil. An instance counts as logged in only when all three are non-null. login stores a
 * complete triple, logout clears both the cache and storage, and getUrl appends the stored
 * credentials to request URLs as a query.
 */
package com.pelsaro.and.vote.util;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import com.pelsaro.and.vote.BaseActivity;

import java.net.URLEncoder;

public class LoginInfo {

    private static final String key_uid = "uid_str_20190507";
    private static final String key_uid_code = "uid_code_20190507";
    private static final String key_login_token = "login_token_20190507";

    public String uid;
    public String uid_code;
    public String login_token;

    public static LoginInfo li;

    public LoginInfo(String uid, String uid_code, String login_token) {
        this.uid = uid;
        this.uid_code = uid_code;
        this.login_token = login_token;
    }

    public static String getUid(Activity a) {
        return isLogin(a) ? li.uid : null;
    }

    public boolean isLogin() {
        return uid != null && uid_code != null && login_token != null;
    }

    /**
     * li is re-read only while it is null; after one read it stays set, even with an incomplete
     * triple, until logout clears it.
     */
    public static boolean isLogin(Activity a) {
        if (li == null) {
            readLoginInfo(a);
        }
        return li != null && li.isLogin();
    }

    /**
     * Each key is read only if the previous one was found, so a missing uid leaves all three null.
     */
    private static void readLoginInfo(Activity a) {
        String uid = null;
        String uid_code = null;
        String login_token = null;
        try {
            uid = SPUtil.read(a, key_uid);
            if (uid != null) {
                uid_code = SPUtil.read(a, key_uid_code);
            }
            if (uid_code != null) {
                login_token = SPUtil.read(a, key_login_token);
            }
        } catch (Exception e) {
            li = null;
            return;
        }
        li = new LoginInfo(uid, uid_code, login_token);
    }

    /**
     * This only writes preferences and leaves li as it is; an incomplete triple writes nothing.
     */
    public static void login(Context a, LoginInfo li) {
        if (li.isLogin()) {
            SPUtil.write(a, key_uid, li.uid);
            SPUtil.write(a, key_uid_code, li.uid_code);
            SPUtil.write(a, key_login_token, li.login_token);
        }
    }

    public static void logout(Context a) {
        li = null;
        SPUtil.write(a, key_uid, null);
        SPUtil.write(a, key_uid_code, null);
        SPUtil.write(a, key_login_token, null);
    }

    public static void loginExpired(Activity a) {
        Toast.makeText(a, "登陆已过期，请重新进入", Toast.LENGTH_LONG).show();
        logout(a);
        BaseActivity.exit = true;
        a.finish();
    }

    private static String getLoginParam(Activity a) {
        if (isLogin(a)) {
            try {
                // The uid parameter carries uid_code, and only login_token is URL-encoded; an
                // encoding failure logs the user out.
                return "?uid=" + li.uid_code + "&login_token=" + URLEncoder.encode(li.login_token, "UTF-8") + "&test=1&appversion_android=3.1";
            } catch (Exception e) {
                li = null;
                logout(a);
            }
        }
        // Without a login the query carries no account, which the server answers as logged out.
        return "?";
    }

    public static String getUrl(Activity a, String url, String paras) {
        // paras gets a leading & unless it is blank, one character long, or already starts with &.
        // Example: "a=1" is appended as "&a=1" after the login query; when logged out, the result
        // is url followed by "?&a=1".
        return url + getLoginParam(a) + (AppUtil.isBlank(paras) ? "" : ((paras.length() > 1 && !paras.startsWith("&")) ? ("&" + paras) : paras));
    }

}
