/*
 * Lets the user report a problem with a task by sending a written description together with an
 * uploaded picture. go() starts the screen with the task id in the extras, and onCreate reads it
 * back into tid. Tapping tv2 opens the photo picker through uu, and onActivityResult hands the
 * picker's result back to uu. The postFile override of uu shows a loading dialog and calls
 * uploadFile, whose reply is kept in upload_img and previewed. The submit button sends tid,
 * upload_img and the URL-encoded text only when both the text and upload_img are non-blank.
 */
package com.pelsaro.and.vote.activity.vote;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.pelsaro.and.vote.R;
import com.pelsaro.and.vote.activity.common.ShowNetImg;
import com.pelsaro.and.vote.thread.HttpGet;
import com.pelsaro.and.vote.thread.ImgThread;
import com.pelsaro.and.vote.thread.UploadThread;
import com.pelsaro.and.vote.util.Alert;
import com.pelsaro.and.vote.util.AppUtil;
import com.pelsaro.and.vote.util.ClickTextView;
import com.pelsaro.and.vote.util.LoginInfo;
import com.pelsaro.and.vote.util.ResultCodeUtil;
import com.pelsaro.and.vote.util.UploadUtil;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * 用户反馈页面v_feedback.xml
 * 要求：
 * 1、必须传入页面tid
 * 2、必须上传图片
 * 3、必须写文字描述
 */
public class VFeedback extends Vote {
    /**
     * Holds the upload server's reply for the chosen picture and stays null until an upload
     * returns non-blank text. A later failed upload leaves the earlier value in place, and the
     * submit handler will not send while it is blank.
     */
    private String upload_img;

    /**
     * The Integer is unboxed by putInt, so passing a null tid throws NullPointerException before
     * the activity starts.
     */
    public static void go(Activity activity, Integer tid) {
        Bundle bundle = new Bundle();
        bundle.putInt("tid", tid);
        Intent intent = new Intent(activity, VFeedback.class);
        intent.putExtras(bundle);
        activity.startActivity(intent);
    }

    /**
     * The loading dialog is stored in the inherited ld field so that the callback in uploadFile
     * can dismiss it when the upload finishes.
     */
    private UploadUtil uu = new UploadUtil() {
        @Override
        public void postFile(File file) {
            ld = Alert.loading(getActivity(), "图片上传中");
            uploadFile(file);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.v_feedback);

        // 1、选择图片
        new ClickTextView(findViewById(R.id.tv2)) {
            @Override
            public void doClick(View v) {
                uu.openPhoto(getActivity());
            }
        };

        // 2、收集数据
        tid = getIntent().getExtras().getInt("tid");

        // 3、提交
        findViewById(R.id.btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 1、下面是收集文字框的描述
                EditText et = findViewById(R.id.et);
                String desc = et.getText().toString();
                // The text is checked before the picture, so when both are missing the user is
                // asked only for the description first.
                if (AppUtil.isBlank(desc)) {
                    Alert.alert(getActivity(), "请填写你遇到的问题");
                    return;
                }
                // 2、检查图片并提交信息
                if (AppUtil.isBlank(upload_img)) {
                    Alert.alert(getActivity(), "请上传问题图片");
                    return;
                }
                try {
                    // Only desc is URL-encoded (UTF-8, so "a b" is sent as "a+b"); tid and
                    // upload_img are placed into the query string as they are.
                    final String url = LoginInfo.getUrl(getActivity(), "https://api.example/v4/review/report", "no_enabled=test&tid=" + tid + "&pic=" + upload_img + "&desc=" + URLEncoder.encode(desc, "utf8"));
                    new HttpGet(url) {
                        @Override
                        protected void after(String result) {
                            try {
                                JSONObject json = new JSONObject(result);
                                // On a success code, the Runnable given to the alert shows a
                                // loading dialog and calls giveupTask(2, "2"). Any other code
                                // shows the server's msg field, and a reply that cannot be parsed
                                // is only logged, with nothing shown to the user.
                                if (ResultCodeUtil.is100000(json)) {
                                    Alert.alert(getActivity(), "提交成功", new Runnable() {
                                        @Override
                                        public void run() {
                                            Alert.loading(getActivity(), "页面跳转中");
                                            giveupTask(2, "2");
                                        }
                                    });
                                } else {
                                    Alert.alert(getActivity(), json.getString("msg"));
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }.go(100L);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Every activity result is passed on to uu after super, so the picker's result reaches it
     * whatever the request code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        uu.onActivityResult(this, requestCode, resultCode, data);
    }

    /**
     * Posts the file as the "userfile" form field. The callback dismisses ld in both branches, and
     * on a blank reply it shows a toast while keeping any earlier upload_img.
     */
    private void uploadFile(File f) {
        new UploadThread(f, "https://img.example/upload/vote", "userfile", getApplicationContext()) {
            @Override
            protected void after(String result) {
                ld.dismiss();
                if (AppUtil.isBlank(result)) {
                    Toast.makeText(getApplicationContext(), "图片上传失败，请重新上传", Toast.LENGTH_SHORT).show();
                } else {
                    upload_img = result;
                    showUploadImg();
                }
            }
        }.go(100L);
    }

    /**
     * Turns upload_img into a full URL through AppUtil.getImgUrl, loads it into iv and makes a tap
     * open the image full size. Each successful upload replaces the tap listener, and any
     * exception is only logged, which leaves the preview as it was.
     */
    private void showUploadImg() {
        try {
            final String url = AppUtil.getImgUrl(upload_img);
            ImageView iv = findViewById(R.id.iv);
            new ImgThread(url, iv, null).go(100L);

            iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ShowNetImg.go(getActivity(), url, false);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
