/*
 * Shows HTML content passed in the starting Intent by handing it to HtmlThread along with the
 * screen width. Callers should build the extras with createBundle so the key matches the one read
 * here. When there is no network, the page redirects to the network error page before it reads the
 * extras.
 */
package com.pelsaro.and.vote.activity.common;

import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.widget.TextView;

import com.pelsaro.and.vote.BaseActivity;
import com.pelsaro.and.vote.R;
import com.pelsaro.and.vote.thread.HtmlThread;
import com.pelsaro.and.vote.util.AppUtil;

public class ShowImg extends BaseActivity {

  private String html;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.common_show_img);
    show();
  }

  private void show() {
    if (!existAvailableNetwork()) {
      toNetErrorPage();
      return;
    }

    Bundle bundle = getIntent().getExtras();
    if (bundle != null) {
      this.html = bundle.getString("html");
    }

    // A missing bundle or blank HTML leaves the screen empty and does not show an error.
    if (AppUtil.isBlank(html)) {
      return;
    }

    try {
      Resources resources = this.getResources();
      DisplayMetrics dm = resources.getDisplayMetrics();
      // The full display width in pixels is passed on, so content is laid out against the physical
      // screen width and not the TextView's own width.
      int width = dm.widthPixels;

      TextView tv = (TextView) findViewById(R.id.common_show_img_desc);
      new HtmlThread(tv, html, width, 0).go(100);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Uses the same "html" key that show() reads, so the content reaches the page.
   */
  public static Bundle createBundle(String html) {
    Bundle bundle = new Bundle();
    bundle.putString("html", html);
    return bundle;
  }

}
