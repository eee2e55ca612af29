/*
 * Full-screen viewer for an HTML string. Callers start it through go, which puts the string under
 * the "html" extra. onCreate hands that string, with the screen width in pixels, to HtmlThread,
 * which fills a single TextView.
 */
package com.pelsaro.and.vote.activity.common;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.widget.TextView;

import com.pelsaro.and.vote.BaseActivity;
import com.pelsaro.and.vote.R;
import com.pelsaro.and.vote.thread.HtmlThread;
import com.pelsaro.and.vote.util.AppUtil;

public class ShowHtmlImg extends BaseActivity {

    public static void go(Activity activity, String html){
        Bundle bundle = new Bundle();
        bundle.putString("html", html);
        Intent intent = new Intent(activity, ShowHtmlImg.class);
        intent.putExtras(bundle);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.common_img_html);

        // Without a network, the error page replaces this screen and nothing is rendered.
        if(!existAvailableNetwork()){
            toNetErrorPage();
            return;
        }

        Bundle bundle = getIntent().getExtras();
        if(bundle != null) {
            String html = bundle.getString("html");

            // A missing or blank string leaves the page empty; exceptions while setting up the
            // render are only logged.
            if(AppUtil.isNotBlank(html)) {
                try {
                    Resources resources = getResources();
                    DisplayMetrics dm = resources.getDisplayMetrics();

                    TextView tv = findViewById(R.id.common_show_img_desc);

                    new HtmlThread(tv, html, dm.widthPixels, 0).go(100);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

}
