/*
 * Reads JSON fields, giving null when a field is absent instead of throwing.
 */
package com.pelsaro.and.vote.util;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonUtil {

    /**
     * Null when the key is missing or holds JSON null.
     */
    public static String getString(JSONObject json, String key) {
        // isNull is checked first because optString would return the text "null" for a JSON null.
        return json.isNull(key) ? null : json.optString(key);
    }

    /**
     * Null when the key is missing or is not an array.
     */
    public static JSONArray getJSONArray(JSONObject json, String key) {
        return json.optJSONArray(key);
    }
}
