/*
 * Follows the same flow as HttpGet but calls HttpUtil.doPost with a body and content type. The
 * post runs on the worker, and after(result) is invoked on the constructing thread with any
 * exceptions printed.
 */
package com.pelsaro.and.vote.thread;

import android.os.Handler;
import android.os.Message;

import com.pelsaro.and.vote.util.HttpUtil;

public class HttpPost extends Threader {

    private String url;
    private String content;
    private String contentType;

    private String result;

    /**
     * The argument order is content first, then url, matching the order doPost takes.
     */
    public HttpPost(String content, String url, String contentType) {
        this.content = content;
        this.url = url;
        this.contentType=contentType;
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
        result = HttpUtil.doPost(content, url,contentType);
        handler.obtainMessage(Threader.MSG_SUCCESS).sendToTarget();
    }

    /**
     * The default does nothing, so a plain instance sends the post and discards the response;
     * override this to read it.
     */
    protected void after(String result) {

    }

}
