/*
 * Renders an HTML string into a TextView off the main thread. run() parses the markup with
 * Html.fromHtml on this worker and downloads each image through the ImageGetter. It stores the
 * result in spanned, then posts MSG_SUCCESS so the Handler built in the constructor sets the text
 * on the constructing thread. The thread is started through Threader.go.
 */
package com.pelsaro.and.vote.thread;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.Spanned;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;

public class HtmlThread extends Threader {

    private String html;
    private int width;
    private int padding;

    private Spanned spanned;

    public HtmlThread(TextView tv, String html, int width, int padding) {
        this.html = html;
        this.width = width;
        this.padding = padding;
        handler=new Handler(){
            @Override
            public void handleMessage(Message msg) {
                if(msg.what==Threader.MSG_SUCCESS) {
                    tv.setText(spanned);
                }
            }
        };
    }

    @Override
    public void run() {
        // fromHtml calls this once per img source, on this worker thread, so each download blocks
        // parsing. Any failure is printed and the drawable is returned as it stands, possibly
        // null.
        Html.ImageGetter imageGetter = new Html.ImageGetter() {
            @Override
            public Drawable getDrawable(String source) {
                Drawable draw = null;
                try {
                    try (InputStream in = new URL(source).openStream()) {
                        draw = Drawable.createFromStream(in, "");
                    }
                    // With padding -1 the image is scaled to three fifths of width; otherwise it
                    // is scaled to width minus padding on both sides, and height keeps the aspect
                    // ratio. Example: with width 1000 and a 400x300 image, -1 gives 600x450 and
                    // padding 20 gives 960x720.
                    if (padding == -1) {
                        int w = draw.getIntrinsicWidth();
                        int h = draw.getIntrinsicHeight();
                        int w2 = width * 3 / 5;
                        int h2 = h * w2 / w;
                        draw.setBounds(0, 0, w2, h2);
                    } else {
                        int w = draw.getIntrinsicWidth();
                        int h = draw.getIntrinsicHeight();
                        int w2 = width - padding * 2;
                        int h2 = h * w2 / w;
                        draw.setBounds(0, 0, w2, h2);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return draw;
            }
        };
        spanned = Html.fromHtml(html, imageGetter, null);
        handler.obtainMessage(Threader.MSG_SUCCESS).sendToTarget();
    }

}
