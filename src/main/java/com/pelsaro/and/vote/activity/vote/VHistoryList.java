/*
 * Lists the user's completed review tasks in a single request made from onCreate. Each list entry
 * adds a separator line followed by a horizontal row of four equal-width cells: task id, finish
 * date, scaled price and status. Tapping the status cell opens VHistoryDetail with history_tid and
 * ftime, the extras that activity reads. The layout params and the date format are fields shared
 * by every row.
 */
package com.pelsaro.and.vote.activity.vote;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelsaro.and.vote.R;
import com.pelsaro.and.vote.thread.HttpGet;
import com.pelsaro.and.vote.util.AppUtil;
import com.pelsaro.and.vote.util.LoginInfo;
import com.pelsaro.and.vote.util.ResultCodeUtil;
import com.pelsaro.and.vote.util.V;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 多个已完成任务
 */
public class VHistoryList extends Vote {
    /**
     * lp1 gives each row the full width, and the weight of 1.0 in lp2 makes the four cells share
     * that width equally.
     */
    private LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    private LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0F);
    private LinearLayout items;
    /**
     * The date has no year and uses the default time zone, so the fifth of March shows as "03.05".
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("MM.dd", Locale.US);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.v_history_list);
        showUid();

        // 1、绑定
        items = findViewById(R.id.items);

        // 2、加载数据
        loadDatas();
    }

    /**
     * Rows are only ever appended, and items is never cleared. A non-success code or a parse error
     * leaves the list empty or stops at the failing entry, and the separator comes before every
     * row, including the first.
     */
    private void loadDatas() {
        String url = LoginInfo.getUrl(getActivity(), "https://api.example/v4/review/check_task_list", null);
        new HttpGet(url) {
            @Override
            protected void after(String result) {
                try {
                    JSONObject json = new JSONObject(result);
                    if (ResultCodeUtil.is100000(json)) {
                        JSONArray datas = json.getJSONObject("data").getJSONArray("list");
                        if (datas.length() > 0) {
                            for (int i = 0; i < datas.length(); i++) {
                                addLine(items);
                                addItem(datas.getJSONObject(i));
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.go(100L);
    }

    private void addItem(JSONObject obj) {
        try {
            LinearLayout item = new LinearLayout(getActivity());
            item.setLayoutParams(lp1);
            item.setOrientation(LinearLayout.HORIZONTAL);
            item.setPadding(0, 24, 0, 24);

            // A missing tid or finish_time throws here. The row is attached to items only at the
            // end, so a failing entry adds no partial row, though its separator line stays.
            final int tid = obj.getInt("tid");
            final long finish_time = obj.getLong("finish_time");

            TextView tv = new TextView(getActivity());
            tv.setLayoutParams(lp2);
            tv.setGravity(Gravity.CENTER);
            tv.setText(String.valueOf(tid));
            item.addView(tv);

            tv = new TextView(getActivity());
            tv.setLayoutParams(lp2);
            tv.setGravity(Gravity.CENTER);
            // finish_time is in seconds and is multiplied by 1000 in long arithmetic to give the
            // milliseconds that Date expects.
            tv.setText(sdf.format(new Date(finish_time * 1000)));
            item.addView(tv);

            tv = new TextView(getActivity());
            tv.setLayoutParams(lp2);
            tv.setGravity(Gravity.CENTER);
            // The price is multiplied by V.multiply before AppUtil.simplifyNumber formats it.
            tv.setText(AppUtil.simplifyNumber(obj.getDouble("price") * V.multiply));
            item.addView(tv);

            tv = new TextView(getActivity());
            tv.setLayoutParams(lp2);
            tv.setGravity(Gravity.CENTER);
            tv.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
            // Status 0, 1 and 2 set the text and colour. Any other value leaves the cell empty,
            // but it is still underlined and can still be tapped.
            int status = obj.getInt("status");
            if (status == 0) {
                tv.setText("审核中");
                tv.setTextColor(getResources().getColor(R.color.gray));
            }
            if (status == 1) {
                tv.setText("成功");
                tv.setTextColor(getResources().getColorStateList(R.color.green));
            }
            if (status == 2) {
                tv.setText("失败");
                tv.setTextColor(getResources().getColorStateList(R.color.red));
            }
            // The listener sits only on the status cell and captures the final tid and finish_time
            // from this entry, so each row opens its own detail.
            tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle bundle = new Bundle();
                    bundle.putInt("history_tid", tid);
                    bundle.putLong("ftime", finish_time);
                    Intent intent = new Intent(getActivity(), VHistoryDetail.class);
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
            });
            item.addView(tv);

            items.addView(item);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
