/*
 * Shows the customer-service chat page in a WebView with JavaScript on, or sends the user to the
 * network error page when no network is available. An inner WebChromeClient grants page permission
 * requests by origin and opens an image picker when the page asks for a file. The picker's result
 * returns through the activity's onActivityResult, which forwards it to that client so the waiting
 * WebView callback gets answered.
 */
package com.pelsaro.and.vote.activity.index;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.pelsaro.and.vote.BaseActivity;
import com.pelsaro.and.vote.R;

public class Kefu extends BaseActivity {

    private static final String KEFU_URL = "https://www.sobot.com/chat/h5/index.html?sysNum=YOUR_SOBOT_SYS_NUM&source=2";

    private WebView wv;

    private PaxWebChromeClient chromeClient;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.i_kefu);

        setActionBarTitle("联系客服");

        // Returning here leaves wv and chromeClient null, which is why onDestroy checks wv first.
        if (!existAvailableNetwork()) {
            toNetErrorPage();
            return;
        }

        wv = findViewById(R.id.i_kefu_wv);
        wv.getSettings().setJavaScriptEnabled(true);
        chromeClient = new PaxWebChromeClient(this);
        wv.setWebChromeClient(chromeClient);
        wv.loadUrl(KEFU_URL);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        chromeClient.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (wv == null) {
            return;
        }

        // The WebView is detached from its parent before destroy() so it is no longer in the view
        // tree when it is torn down.
        ViewParent parent = wv.getParent();
        if (parent != null) {
            ((ViewGroup)parent).removeView(wv);
        }

        wv.removeAllViews();
        wv.destroy();
        wv = null;
    }

    private class PaxWebChromeClient extends WebChromeClient {
        private static final int CHOOSE_REQUEST_CODE = 0x9001;

        /**
         * uploadFile holds the single-Uri callback of the openFileChooser variants and uploadFiles
         * the array callback of onShowFileChooser; each is answered once and then cleared.
         */
        private ValueCallback<Uri> uploadFile;
        private ValueCallback<Uri[]> uploadFiles;
        private Activity mActivity;

        PaxWebChromeClient(@NonNull Activity mActivity) {
            this.mActivity = mActivity;
        }


        /**
         * Scheme and host are compared case-insensitively, and port and path are ignored. So any
         * https origin on the chat page's host gets every requested resource, while a null origin
         * or another host or scheme is denied.
         */
        @Override
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        public void onPermissionRequest(final PermissionRequest request) {
            // 向客服页面所在的来源授予其请求的资源权限，其他来源拒绝
            Uri origin = request.getOrigin();
            Uri page = Uri.parse(KEFU_URL);
            if (origin != null
                    && page.getScheme() != null && page.getScheme().equalsIgnoreCase(origin.getScheme())
                    && page.getHost() != null && page.getHost().equalsIgnoreCase(origin.getHost())) {
                request.grant(request.getResources());
            } else {
                request.deny();
            }
        }

        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
            uploadFile = uploadMsg;
            openFileChooseProcess();
        }

        public void openFileChooser(ValueCallback<Uri> uploadMsgs) {
            uploadFile = uploadMsgs;
            openFileChooseProcess();
        }

        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
            uploadFile = uploadMsg;
            openFileChooseProcess();
        }

        @Override
        public boolean  onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
            // Returning true tells the WebView that the app will answer filePathCallback, which
            // happens in onActivityResult.
            uploadFiles = filePathCallback;
            openFileChooseProcess();
            return true;
        }

        private void openFileChooseProcess() {
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("image/*");
            mActivity.startActivityForResult(Intent.createChooser(i, "Choose"), CHOOSE_REQUEST_CODE);
        }

        void onActivityResult(int requestCode, int resultCode, Intent data) {
            if(resultCode == RESULT_OK){
                // Only data.getData() is read, so the array callback always gets exactly one
                // element; a null intent yields null, which uploadFiles receives as a one-element
                // array holding null.
                if (requestCode == CHOOSE_REQUEST_CODE) {
                    if (uploadFile != null) {
                        Uri result = data == null ? null : data.getData();
                        uploadFile.onReceiveValue(result);
                        uploadFile = null;
                    }
                    if (uploadFiles != null) {
                        Uri result = data == null ? null : data.getData();
                        uploadFiles.onReceiveValue(new Uri[]{result});
                        uploadFiles = null;
                    }
                }
            }else if(resultCode == RESULT_CANCELED){
                // On cancellation both callbacks get null without any check of requestCode; any
                // other result code leaves them pending.
                if (uploadFile != null) {
                    uploadFile.onReceiveValue(null);
                    uploadFile = null;
                }
                if (uploadFiles != null) {
                    uploadFiles.onReceiveValue(null);
                    uploadFiles = null;
                }
            }
        }
    }
}
