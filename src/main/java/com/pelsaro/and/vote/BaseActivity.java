/*
 * Base screen for the app's activities, shared by subclasses such as NetErrorActivity. On create
 * it locks portrait orientation, starts the push agent, shows the back arrow and sets a fixed
 * title, and it reports every resume and pause to analytics. A static exit flag, checked on each
 * resume, lets any screen shut the whole process down. Two static values are built lazily on first
 * use and then shared by all instances: the WeChat API handle and the watermark bitmap. It also
 * offers a network check with a redirect to the error screen, and small view helpers whose click
 * registrations all go to onClick, which subclasses override.
 */
package com.pelsaro.and.vote;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Process;
import android.support.annotation.IdRes;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.pelsaro.and.vote.util.AppUtil;
import com.pelsaro.and.vote.util.LoginInfo;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

@SuppressLint("Registered")
public class BaseActivity extends AppCompatActivity implements View.OnClickListener{
    /**
     * Built with the Looper of the thread that first initializes this class, and shared by all
     * subclasses.
     */
    protected static final Handler handler = new Handler();
    protected boolean isLoading;
    /**
     * Shared by every activity; getWxApi sets it to null again when registration fails, so the
     * next call retries.
     */
    private static IWXAPI api;
    protected String shareType = "1";
    /**
     * Once set to true, every BaseActivity that resumes after that finishes and kills the process.
     */
    public static boolean exit;

    protected IWXAPI getWxApi() {
        return getWxApi(this);
    }

    /**
     * Only the first successful call uses the given activity as context. If creation or
     * registration throws, the method shows a toast and returns null, so callers must handle null.
     */
    public static IWXAPI getWxApi(Activity activity) {
        if (api == null) {
            try {
                api = WXAPIFactory.createWXAPI(activity, "YOUR_WECHAT_APP_ID", true);
            } catch (Exception e) {
                Toast.makeText(activity, "创建微信API失败", Toast.LENGTH_SHORT).show();
            }
            if (api != null) {
                try {
                    api.registerApp("YOUR_WECHAT_APP_ID");
                } catch (Exception e) {
                    api = null;
                    Toast.makeText(activity, "注册微信API失败", Toast.LENGTH_SHORT).show();
                }
            }
        }
        return api;
    }

    /**
     * Decoded from resources once and cached statically; later calls from any activity return the
     * same Bitmap.
     */
    private static Bitmap watermarkBitmap;
    protected Bitmap getWatermarkBitmap() {
        if (watermarkBitmap == null) {
            watermarkBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.watermark);
        }
        return watermarkBitmap;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        PushAgent.getInstance(this).onAppStart();
        // Subclasses can override showBackButton with an empty body to hide the arrow, as
        // NetErrorActivity does.
        showBackButton();
        setActionBarTitle("投投.v.5.10");
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        // Checked after analytics is notified, so the resume is still counted before the process
        // is killed.
        if (exit) {
            finish();
            killProcess();
        }
    }

    protected void killProcess() {
        Process.killProcess(Process.myPid());
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    protected void showBackButton() {
        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);

        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Makes the up arrow act like the back key for the current screen.
        onBackPressed();
        return super.onSupportNavigateUp();
    }

    protected void setActionBarTitle(String string) {
        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) {
            actionBar.setTitle(string);
        }
    }

    protected void showUid() {
        String uid = LoginInfo.getUid(getActivity());
        // For example, with title "A" and uid "42" the title becomes "A.42"; when there is no uid
        // the title is left unchanged.
        if (uid != null) {
            setActionBarAppend("."+uid);
        }
    }

    protected void setActionBarAppend(String string) {
        if (AppUtil.isNotBlank(string)) {
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                CharSequence title = actionBar.getTitle();
                // A null title counts as empty, so appending never yields a "null" prefix.
                if (title == null) title = "";

                actionBar.setTitle(title + string);
            }
        }
    }


    protected Activity getActivity() {
        return this;
    }

    /**
     * 当前是否存在可用的网络
     * @return true:存在可用的网络
     */
    protected boolean existAvailableNetwork() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkInfo[] infos = connectivityManager.getAllNetworkInfo();
            if (infos != null) {
                for (NetworkInfo info : infos) {
                    // Returns on the first network in CONNECTED state; networks that are
                    // connecting or disconnected are skipped.
                    if (info.getState() == NetworkInfo.State.CONNECTED) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    protected void toNetErrorPage() {
        Intent intent = new Intent(getActivity(), NetErrorActivity.class);
        startActivity(intent);
        // Finishing means back from the error screen will not return to this one.
        finish();
    }

    protected void addLine(LinearLayout linearLayout) {
        TextView tv = new TextView(getActivity());
        // setHeight is in pixels, so this draws a 1-pixel divider.
        tv.setHeight(1);
        tv.setBackgroundColor(getResources().getColor(R.color.gray_light));
        linearLayout.addView(tv);
    }

    protected void setText(@IdRes int viewId, Object text) {
        TextView tv = (TextView) findViewById(viewId);
        // Shows an empty string for null instead of "null"; the id must name a TextView in the
        // current layout.
        tv.setText(text != null ? text.toString() : "");
    }

    /**
     * Opens url in the WebView with JavaScript on. Link taps stay inside this WebView instead of
     * an external browser.
     */
    protected void loadPage(@IdRes int webViewId, String url) {
        WebView wv = (WebView) findViewById(webViewId);
        wv.getSettings().setJavaScriptEnabled(true);
        wv.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });
        wv.loadUrl(url);
    }

    protected void addClickListener(@IdRes int... viewId) {
        for (int id : viewId) {
            // Each id must exist in the current layout, since the lookup result is used directly;
            // clicks reach onClick.
            findViewById(id).setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {

    }
}
