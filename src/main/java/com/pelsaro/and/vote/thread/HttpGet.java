/*
 * Runs HttpUtil.doGet on a worker thread and keeps the response in result. It then posts
 * MSG_SUCCESS so after(result) runs on the constructing thread's looper, where exceptions it
 * throws are printed and swallowed.
 */
package com.pelsaro.and.vote.thread;

import android.os.Handler;
import android.os.Message;

import com.pelsaro.and.vote.util.HttpUtil;

public abstract class HttpGet extends Threader {

    private String url;
    private String result;

    public HttpGet(String url) {
        this.url = url;
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == Threader.MSG_SUCCESS) {
                    try {
                        after(result);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        };
    }

    @Override
    public void run() {
        // Whatever doGet returns is handed to after; no failure message is ever sent.
        result = HttpUtil.doGet(url);
        handler.obtainMessage(Threader.MSG_SUCCESS).sendToTarget();
    }

    protected abstract void after(String result);

}
