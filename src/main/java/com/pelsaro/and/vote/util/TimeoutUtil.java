/*
 * Delays a Runnable onto the main thread.
 */
package com.pelsaro.and.vote.util;

import android.os.Handler;
import android.os.Looper;

public class TimeoutUtil {

    /**
     * Built on the main Looper, so r runs there whichever thread calls setTimeout.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Runs r on the main thread after ms milliseconds.
     */
    public static void setTimeout(long ms, Runnable r) {
        handler.postDelayed(r, ms);
    }
}
