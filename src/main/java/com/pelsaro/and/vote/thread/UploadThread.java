/*
 * Uploads a file on a worker thread through AppUtil.uploadFile and reports back on the
 * constructing thread. A returned result goes to after(result), while an exception shows a short
 * failure toast on ctx and skips after.
 */
package com.pelsaro.and.vote.thread;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.pelsaro.and.vote.util.AppUtil;

import java.io.File;

public abstract class UploadThread extends Threader{

    private File file;
    private String url;
    private String name;

    public UploadThread(File file, String url,String name,final Context ctx) {
        this.file=file;
        this.url=url;
        this.name=name;
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Other codes, such as the MSG_START_LOADING that go sends, fall through without
                // action.
                switch (msg.what) {
                    case MSG_SUCCESS:
                        after(result);
                        break;
                    case MSG_FAILURE:
                        Toast.makeText(ctx, "上传失败", Toast.LENGTH_SHORT).show();
                        break;
                }
            }
        };
    }

    /**
     * Written on the worker before MSG_SUCCESS is posted, and read only in the handler after that
     * message arrives.
     */
    private String result;

    @Override
    public void run() {
        try {
            result= AppUtil.uploadFile(file,url,name);
            handler.obtainMessage(Threader.MSG_SUCCESS).sendToTarget();
        }catch(Exception e){
            handler.obtainMessage(Threader.MSG_FAILURE).sendToTarget();
        }
    }

    protected abstract void after(String result);

}
