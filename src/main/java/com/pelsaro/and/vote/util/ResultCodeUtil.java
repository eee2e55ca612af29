/*
 * Tests the code field of a server JSON response against fixed code strings. Each isNNNNNN method
 * is a named shortcut for verifyCode with its own digits.
 */
package com.pelsaro.and.vote.util;

import org.json.JSONException;
import org.json.JSONObject;

public class ResultCodeUtil {

    public static boolean is200002(JSONObject json) {
        return verifyCode(json, "200002");
    }

    public static boolean is100000(JSONObject json) {
        return verifyCode(json, "100000");
    }

    public static boolean is100001(JSONObject json) {
        return verifyCode(json, "100001");
    }

    public static boolean is100002(JSONObject json) {
        return verifyCode(json, "100002");
    }

    public static boolean is100003(JSONObject json) {
        return verifyCode(json, "100003");
    }

    public static boolean is100004(JSONObject json) {
        return verifyCode(json, "100004");
    }

    public static boolean is100005(JSONObject json) {
        return verifyCode(json, "100005");
    }

    public static boolean is100006(JSONObject json) {
        return verifyCode(json, "100006");
    }

    public static boolean is100007(JSONObject json) {
        return verifyCode(json, "100007");
    }

    public static boolean is100008(JSONObject json) {
        return verifyCode(json, "100008");
    }

    public static boolean is100009(JSONObject json) {
        return verifyCode(json, "100009");
    }

    /**
     * getString coerces a numeric code to text, so 100000 and "100000" both match. A missing code
     * field makes getString throw, which is caught and reported as false.
     */
    public static boolean verifyCode(JSONObject json, String code) {
        try {
            return code.equals(json.getString("code"));
        } catch (JSONException e) {
        }
        return false;
    }

}
