/*
 * run fetches the image through HttpUtil, decodes it, optionally paints the watermark, keeps the
 * result in bitmap and posts MSG_SUCCESS. The handler built in the constructor then sets bitmap on
 * the ImageView. Failures post MSG_FAILURE, which the handler ignores, so the view keeps what it
 * showed before.
 */
package com.pelsaro.and.vote.thread;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

import com.pelsaro.and.vote.util.HttpUtil;

import java.io.InputStream;

/**
 * Downloads an image on a worker thread and shows it in the ImageView on the constructing thread.
 * With a watermark, the watermark is scaled to the image's width and drawn across its middle.
 */
public class ImgThread extends Threader {

    private String url;
    private Bitmap watermark;
    private Bitmap bitmap;

    public ImgThread(String url, final ImageView iv, Bitmap watermark) {
        this.url = url;
        this.watermark = watermark;
        // A no-argument Handler binds to the constructing thread's Looper, so this object must be
        // built on a thread that has one, normally the main thread.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == Threader.MSG_SUCCESS) {
                    iv.setImageBitmap(bitmap);
                }
            }
        };
    }

    @Override
    public void run() {
        try {
            InputStream in = HttpUtil.open(url).getInputStream();
            Bitmap bm = BitmapFactory.decodeStream(in);
            in.close();
            if (bm == null) {
                handler.obtainMessage(Threader.MSG_FAILURE).sendToTarget();
                return;
            }
            if (watermark != null) {
                // Decoded bitmaps are immutable and a Canvas needs a mutable one, so the bitmap is
                // copied first.
                bm = bm.copy(Bitmap.Config.ARGB_8888, true);
                float w = bm.getWidth();
                // Keeps the watermark's aspect ratio at full width. A 1080x1920 image with a
                // 540x120 watermark gives h = 240 and top = 840, so the watermark covers rows 840
                // to 1080.
                float h = w * watermark.getHeight() / watermark.getWidth();
                float top = (bm.getHeight() - h) / 2;
                new Canvas(bm).drawBitmap(watermark, null, new RectF(0, top, w, top + h), new Paint(Paint.FILTER_BITMAP_FLAG));
            }
            // The field is set before the message goes out, so the handler sees it.
            bitmap = bm;
            handler.obtainMessage(Threader.MSG_SUCCESS).sendToTarget();
        } catch (Exception e) {
            e.printStackTrace();
            handler.obtainMessage(Threader.MSG_FAILURE).sendToTarget();
        }
    }
}
