/*
 * Base for the worker classes here: each subclass assigns handler in its constructor before go is
 * called. go posts MSG_START_LOADING to that handler and starts the thread after delayMillis
 * through the same handler, so go must be called only once.
 */
package com.pelsaro.and.vote.thread;

import android.os.Handler;

public class Threader extends Thread {

    static final int MSG_SUCCESS = 0;
    static final int MSG_FAILURE = 1;
    static final int MSG_START_LOADING = 3;
    static final int MSG_FINISH_LOADING = 4;

    Handler handler;
    public final void go(long delayMillis){
        handler.obtainMessage(MSG_START_LOADING).sendToTarget();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Threader.this.start();
            }
        },delayMillis);
    }

}
