/*
 * Reads the url and watermark flag written by go, then hands the download to ImgThread, which
 * shows the result in the image view once it has loaded.
 */
package com.pelsaro.and.vote.activity.common;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.ImageView;

import com.pelsaro.and.vote.BaseActivity;
import com.pelsaro.and.vote.R;
import com.pelsaro.and.vote.thread.ImgThread;

/**
 * Shows the image named by the "url" extra and passes ImgThread a watermark bitmap when requested.
 */
public class ShowNetImg extends BaseActivity {

  /**
   * Both values travel in one Bundle, which onCreate reads back with the same keys.
   */
  public static void go(Activity activity, String url, boolean watermark) {
    Intent intent = new Intent(activity, ShowNetImg.class);
    Bundle bundle = new Bundle();
    bundle.putString("url", url);
    bundle.putBoolean("watermark", watermark);
    intent.putExtras(bundle);
    activity.startActivity(intent);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.common_net_img);
    Bundle bundle = getIntent().getExtras();
    // Without extras, the image view stays empty.
    if (bundle != null) {
      String url = bundle.getString("url");
      // Bundle.getBoolean returns false for an absent key, so there is no watermark by default.
      boolean watermark = bundle.getBoolean("watermark");
      Bitmap watermarkBitmap = null;
      if (watermark) {
        // getWatermarkBitmap comes from BaseActivity. With the flag off, ImgThread receives null
        // and draws no watermark.
        watermarkBitmap = getWatermarkBitmap();
      }
      ImageView iv = (ImageView) findViewById(R.id.common_net_img_iv);
      // ImgThread is built here on the main thread, so its handler delivers the picture to this
      // thread.
      new ImgThread(url, iv, watermarkBitmap).go(100);
    }
  }
}
