/*
 * Small static helpers for text checks, number and date formatting, the clipboard, screen
 * navigation, storage paths and a multipart file upload built on HttpUtil.
 */
package com.pelsaro.and.vote.util;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class AppUtil {

    public static boolean isBlank(String s) {
        // trim makes whitespace-only text count as blank: " " and "\t" give true, while " a "
        // gives false.
        return s == null || s.trim().length() == 0;
    }

    public static boolean isNotBlank(String s) {
        return !isBlank(s);
    }

    public static String nullToBlank(String s) {
        return s == null ? "" : s;
    }

    /** A mainland mobile number: 11 digits starting with 1. */
    public static boolean isMobile(String phone) {
        // matches needs the whole string to fit, so a 12-digit string fails; a null phone throws.
        return phone.matches("1\\d{10}");
    }

    /** Whether s holds any Chinese character. */
    public static boolean isContainCC(String s) {
        // (?s) lets . match line breaks too, so text with newlines is searched in full.
        return s.matches("(?s).*[\\u4e00-\\u9fa5].*");
    }

    /** Drops every character that is not a letter (Chinese included), a digit or '_'. */
    public static String clearNotW(String s) {
        // For example, "a-b c_1" becomes "abc_1".
        return s.replaceAll("[^\\p{L}\\p{N}_]", "");
    }

    public static void copy(Context context, String text) {
        ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // Replaces whatever the clipboard held, under the label "text".
        cm.setPrimaryClip(ClipData.newPlainText("text", text));
    }

    public static void alert(Activity a, String msg) {
        Alert.alert(a, msg);
    }

    public static void openUrl(Activity a, String url) {
        // Throws ActivityNotFoundException when no installed app can view the url.
        a.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /**
     * Goes back to cls, closing the screens above it when it is already in the task, and finishes
     * the current screen.
     */
    public static void redirectToActivity(Activity a, Class<?> cls) {
        Intent intent = new Intent(a, cls);
        // SINGLE_TOP hands an existing cls instance the intent through onNewIntent instead of
        // recreating it.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        a.startActivity(intent);
        a.finish();
    }

    /**
     * Rounds to 4 decimals and drops trailing zeros: 10.0 gives "10", 42.5 gives "42.5", and
     * 0.03 * 10000 (299.99999999999994) gives "300".
     */
    public static String simplifyNumber(double d) {
        // BigDecimal.valueOf goes through Double.toString. stripTrailingZeros turns 100 into 1E+2,
        // which toPlainString turns back into "100".
        return BigDecimal.valueOf(d).setScale(4, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
    }

    /** A decimal string with exactly 3 decimals: "12.3456" gives "12.346", "5" gives "5.000". */
    public static String dot_3(String s) {
        // Blank or non-numeric text throws NumberFormatException. Halves round up, so "1.0005"
        // gives "1.001".
        return new BigDecimal(s.trim()).setScale(3, RoundingMode.HALF_UP).toPlainString();
    }

    public static String getTs(Date date) {
        // SimpleDateFormat holds mutable state, so each call builds its own. The default time zone
        // applies.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(date);
    }

    /** A day key such as "20240131". */
    public static String getDate(Date date) {
        return new SimpleDateFormat("yyyyMMdd", Locale.CHINA).format(date);
    }

    /** A message's send_time, in Unix seconds, as "yyyy-MM-dd HH:mm". */
    public static String format(String send_time) {
        // Date takes milliseconds, so the seconds are multiplied by 1000; non-digit text throws
        // NumberFormatException.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(new Date(Long.parseLong(send_time.trim()) * 1000));
    }

    /**
     * The app's external cache folder when external storage is mounted, else its internal cache
     * folder.
     */
    public static String getDiskCacheDir(Context context) {
        File dir = null;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            dir = context.getExternalCacheDir();
        }
        // getExternalCacheDir can return null even when storage is mounted, so the internal folder
        // is the fallback.
        if (dir == null) {
            dir = context.getCacheDir();
        }
        return dir.getPath();
    }

    /** When the app was first installed, in Unix seconds; 0 if unknown. */
    public static long getInstallTime(Context context) {
        try {
            // firstInstallTime is in milliseconds; dividing by 1000 gives seconds.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).firstInstallTime / 1000;
        } catch (Exception e) {
            return 0;
        }
    }

    public static String getImgUrl(String uploaded) {
        // Plain concatenation: no separator is added between V.BASE_URL_IMG and uploaded.
        return V.BASE_URL_IMG + uploaded;
    }

    public static void reportError(Exception e, String url, String result) {
        // Only logs; the exception is not rethrown.
        Log.e("AppUtil", "url: " + url + "\nresult: " + result, e);
    }

    /**
     * Posts file as multipart/form-data under fieldName and returns the answer's body. Throws on
     * a connection error or a non-2xx status.
     */
    public static String uploadFile(File file, String url, String fieldName) throws Exception {
        // The timestamp makes the boundary unlikely to occur inside the file bytes.
        String boundary = "----vote" + System.currentTimeMillis();
        HttpURLConnection conn = HttpUtil.open(url);
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        OutputStream out = conn.getOutputStream();
        // One part: the boundary line, headers naming the field and the file, then a blank line
        // before the raw bytes.
        out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + fieldName
                + "\"; filename=\"" + file.getName() + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
        // HttpUtil.copy closes the file stream but leaves out open for the closing boundary.
        HttpUtil.copy(new FileInputStream(file), out);
        // The leading CRLF belongs to the delimiter, not to the file, and the trailing -- ends the
        // body.
        out.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
        out.close();
        // Sends the request and reads the answer; read disconnects the connection on success and
        // on failure.
        return HttpUtil.read(conn);
    }
}
