/*
 * Shows one completed review task: its example image or images next to the images the user
 * submitted and, for a failed result, either an appeal button or the state of the appeal. onCreate
 * reads history_tid and ftime from the extras and checks the network before doing anything else.
 * It then fetches the detail, and the callback sets lid and fills the views. appeal() sends
 * history_tid and lid after the user confirms, and the inherited isLoading flag keeps a second
 * appeal from starting while one is still running.
 */
package com.pelsaro.and.vote.activity.vote;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.pelsaro.and.vote.R;
import com.pelsaro.and.vote.thread.HttpGet;
import com.pelsaro.and.vote.util.Alert;
import com.pelsaro.and.vote.util.AppUtil;
import com.pelsaro.and.vote.util.LoginInfo;
import com.pelsaro.and.vote.util.ResultCodeUtil;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 已完成任务详情页面
 */
public class VHistoryDetail extends Vote {
    /**
     * history_tid comes from the extras and is used in both requests. lid comes from the detail
     * reply and stays 0 when the reply has none, which keeps the appeal button hidden.
     */
    private int history_tid;
    private int lid;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.v_history_detail);
        showUid();

        // 1、接收参数
        Bundle bundle = getIntent().getExtras();
        // Without extras the layout and uid are shown, but no request is made.
        if (bundle == null) {
            return;
        }
        history_tid = bundle.getInt("history_tid");
        final long ftime = bundle.getLong("ftime");

        // For example, a history_tid of 57 adds ".57" to the action bar.
        setActionBarAppend("." + history_tid);

        // 2、检查网络
        if (!existAvailableNetwork()) {
            toNetErrorPage();
            return;
        }

        // 3、加载详情
        final String url = LoginInfo.getUrl(getActivity(), "https://api.example/v4/review/get_detail_check", "tid=" + history_tid + "&ftime=" + ftime);
        new HttpGet(url) {
            @Override
            protected void after(String result) {
                try {
                    JSONObject json = new JSONObject(result);
                    if (ResultCodeUtil.is100000(json)) {
                        JSONObject data = json.getJSONObject("data");
                        JSONObject task = data.getJSONObject("task_info");
                        // lid可能没有
                        try {
                            // A missing lid is only logged, and lid keeps its value, which is 0 on
                            // the first load.
                            lid = data.getInt("lid");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Example images are passed to loadImg with true and submitted images with
                        // false.
                        loadImg(R.id.v_history_detail_tv1, getAuditDemo(task), true);
                        try {
                            // audit_demo2 is optional. Its wrapper becomes visible only when the
                            // value is non-blank, and a missing key is logged without stopping the
                            // rest of the fill.
                            String audit_demo2 = task.getString("audit_demo2");
                            if (AppUtil.isNotBlank(audit_demo2)) {
                                loadImg(R.id.v_history_detail_tv3, audit_demo2, true);
                                findViewById(R.id.img_wrap_2).setVisibility(View.VISIBLE);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // An empty imgs array makes getString(0) throw. The outer catch then takes
                        // it, so the second image and the appeal section are skipped.
                        JSONArray imgs = data.getJSONArray("imgs");
                        loadImg(R.id.v_history_detail_tv2, imgs.getString(0), false);
                        if (imgs.length() > 1) {
                            loadImg(R.id.v_history_detail_tv4, imgs.getString(1), false);
                        }
                        // The appeal part runs only for status 2 with a positive lid. The button
                        // appears only when appeal_status is "0" and appeal_on_off is "1";
                        // otherwise showAppealResult runs, and for "0" it shows textView15 with
                        // its layout text unchanged.
                        if (data.getInt("status") == 2 && lid > 0) {
                            String appeal_on_off = data.getString("appeal_on_off");
                            String appeal_status = data.getString("appeal_status");
                            if ("0".equals(appeal_status) && "1".equals(appeal_on_off)) {
                                Button btn = findViewById(R.id.button);
                                btn.setVisibility(View.VISIBLE);
                                btn.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        appeal();
                                    }
                                });
                            } else {
                                showAppealResult(appeal_status);
                            }
                        }
                    } else {
                        // A non-success reply shows textView16 and leaves the image views
                        // unfilled.
                        findViewById(R.id.textView16).setVisibility(View.VISIBLE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.go(100L);
    }

    /**
     * isLoading is checked inside the confirm Runnable, so confirming twice sends only one
     * request. The flag is cleared before the reply is parsed, so a failed parse still allows a
     * retry. On success the button is made INVISIBLE, which keeps its space, and the state is
     * shown as "3".
     */
    private void appeal() {
        Alert.confirm(getActivity(), "确定提交申诉？(每天有3次申诉机会)", new Runnable() {
            @Override
            public void run() {
                if (isLoading) {
                    return;
                }
                isLoading = true;
                final String url = LoginInfo.getUrl(getActivity(), "https://api.example/v4/review/appeal", "tid=" + history_tid + "&lid=" + lid);
                new HttpGet(url) {
                    @Override
                    protected void after(String result) {
                        isLoading = false;
                        try {
                            JSONObject json = new JSONObject(result);
                            if (ResultCodeUtil.is100000(json)) {
                                Alert.alert(getActivity(), "提交成功");
                                findViewById(R.id.button).setVisibility(View.INVISIBLE);
                                showAppealResult("3");
                            } else {
                                Alert.alert(getActivity(), json.getString("msg"));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }.go(100L);
            }
        });
    }

    /**
     * "1" shows the success text in green, "2" the failure text in red and "3" the under-review
     * text in black. Any other value leaves the text and colour as they were, but the view is
     * still made visible.
     */
    private void showAppealResult(String appeal_status) {
        TextView tv = findViewById(R.id.textView15);
        if ("1".equals(appeal_status)) {
            tv.setText("申诉成功！");
            tv.setTextColor(getResources().getColor(R.color.green));
        } else if ("2".equals(appeal_status)) {
            tv.setText("申诉失败！");
            tv.setTextColor(getResources().getColor(R.color.red));
        } else if ("3".equals(appeal_status)) {
            tv.setText("申诉审核中！");
            tv.setTextColor(getResources().getColor(R.color.black));
        }
        tv.setVisibility(View.VISIBLE);
    }

    /**
     * Wraps the last comma-separated entry of audit_demo in an img tag, so "a.jpg, b.jpg" gives an
     * img tag whose src is "b.jpg". A missing key gives the loading placeholder paragraph instead.
     */
    private String getAuditDemo_history(JSONObject task) {
        String url;
        try {
            String str = task.getString("audit_demo");
            if (str.contains(",")) {
                String[] strs = str.split(",");
                url = strs[strs.length - 1];
                if (url == null) {
                    url = strs[0];
                }
                url = url.trim();
            } else {
                url = str.trim();
            }
            return "<img src=\"" + url + "\"/>";
        } catch (Exception e) {
            e.printStackTrace();
            return "<p>图片加载中...</p>";
        }
    }

    // 题目示例的url需要单独解析
    private String getAuditDemo(JSONObject task) {
        String url = null;
        try {
            url = task.getString("audit_demo");
            if (url.contains(",")) {
                String[] strs = url.split(",");
                url = strs[strs.length - 1];
                if (AppUtil.isBlank(url)) {
                    url = strs[0];
                }
                url = url.trim();
            } else {
                url = url.trim();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return url;
    }
}
