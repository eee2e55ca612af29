/*
 * Keeps a per-day mark in SPUtil under key_sign plus today's date: removeSign stores it and
 * showSign reads it to pick the badge number, so each new date starts with an empty key.
 */
package com.pelsaro.and.vote.util.badge;

import android.content.Context;

import com.pelsaro.and.vote.util.AppUtil;
import com.pelsaro.and.vote.util.SPUtil;

import java.util.Date;

public class BadgeTool {
    private static final String key_sign = "BadgeTool_sign";


    public static void showSign(Context context, Badge badge) {
        String sign = SPUtil.read(context, key_sign + AppUtil.getDate(new Date()));
        // The value stays blank until removeSign has run on the same date.
        if (AppUtil.isBlank(sign)) {
            badge.setBadgeNumber(-1);
        } else {
            badge.setBadgeNumber(0);
        }
    }

    public static void showMsgSign(Context context, Badge badge, int count) {
        badge.setBadgeNumber(count);
    }


    public static void removeSign(Context context) {
        SPUtil.write(context, key_sign + AppUtil.getDate(new Date()), 1);
    }
}
