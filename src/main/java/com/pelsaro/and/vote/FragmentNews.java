/*
 * Shows the novice screen: a seven-day sign-in grid with today's sign-in button, and a list of
 * tasks whose rewards can be claimed. Each resume with a network refetches the data. showSign
 * fills a fixed grid of TextViews, and showTask rebuilds the task list from scratch. The sign-in
 * button and each claim button send their own request and update only the views they affect on a
 * success code; otherwise they show the server's "msg". Nothing throttles the refetch, so every
 * resume makes a new request.
 */
package com.pelsaro.and.vote;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelsaro.and.vote.thread.HttpGet;
import com.pelsaro.and.vote.util.AppUtil;
import com.pelsaro.and.vote.util.LoginInfo;
import com.pelsaro.and.vote.util.ResultCodeUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class FragmentNews extends BaseFragment {
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.fragment_news, container, false);
        return contentView;
    }

    @Override
    public void onResume() {
        super.onResume();
        //无网状态
        if (!existAvailableNetwork()) {
            return;
        }
        String url = LoginInfo.getUrl(getActivity(), "https://vote.example/v4/user/get_novice_list", null);
        new HttpGet(url){
            @Override
            protected void after(String result) {
                try {
                    // Any failure is caught and logged. Because showSign runs first, a bad "sign"
                    // section leaves the task list untouched too, while a bad "task" key only
                    // skips the list after the grid has updated.
                    JSONObject json = new JSONObject(result);
                    if(ResultCodeUtil.is100000(json)){
                        JSONObject data = json.getJSONObject("data");
                        JSONArray sign = data.getJSONArray("sign");
                        int sign_status = data.getInt("sign_status");
                        showSign(sign,sign_status);
                        JSONArray task = data.getJSONArray("task");
                        showTask(task);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.go(100);
    }

    /**
     * Renders only when exactly 7 entries arrive; any other length leaves the grid and the button
     * as they were.
     */
    private void showSign(JSONArray sign,int sign_status) throws Exception {
        if(sign.length()==7){
            // Row i shows sign[i]: its name, its coin reward and its signed status.
            TextView [][] tvs = {
                    {(TextView)findViewById(R.id.textview1_2),(TextView)findViewById(R.id.textview1_3),(TextView)findViewById(R.id.textview1_4)},
                    {(TextView)findViewById(R.id.textview2_2),(TextView)findViewById(R.id.textview2_3),(TextView)findViewById(R.id.textview2_4)},
                    {(TextView)findViewById(R.id.textview3_2),(TextView)findViewById(R.id.textview3_3),(TextView)findViewById(R.id.textview3_4)},
                    {(TextView)findViewById(R.id.textview4_2),(TextView)findViewById(R.id.textview4_3),(TextView)findViewById(R.id.textview4_4)},
                    {(TextView)findViewById(R.id.textview5_2),(TextView)findViewById(R.id.textview5_3),(TextView)findViewById(R.id.textview5_4)},
                    {(TextView)findViewById(R.id.textview6_2),(TextView)findViewById(R.id.textview6_3),(TextView)findViewById(R.id.textview6_4)},
                    {(TextView)findViewById(R.id.textview7_2),(TextView)findViewById(R.id.textview7_3),(TextView)findViewById(R.id.textview7_4)},
            };
            boolean canSign = false;
            // Only a sign_status of 0 allows signing today; any other value turns the button off.
            if(sign_status==0){
                canSign = true;
            }
            TextView tv_today = null;
            for(int i=0;i<sign.length();i++){
                JSONObject obj = sign.getJSONObject(i);
                String name = obj.getString("name");
                String coin = obj.getString("coin");
                int signed = obj.getInt("signed");
                TextView tv2 = tvs[i][0];
                TextView tv3 = tvs[i][1];
                TextView tv4 = tvs[i][2];
                // Picks the status cell of the first unsigned day as "today". Example: signed
                // flags 1,1,0,0,0,0,0 pick row 3, the cell at index 2.
                if(canSign && tv_today==null && signed==0) {
                    tv_today = tv4;
                }
                tv2.setText(name);
                tv3.setText(coin + "积分");
                if(signed==0){
                    tv4.setText("未签到");
                }else{
                    tv4.setText("已签到");
                    // Only signed days are recoloured; unsigned cells keep their current colour.
                    tv4.setTextColor(getResources().getColor(R.color.green));
                }
            }

            TextView textview8_1 = (TextView)findViewById(R.id.textview8_1);
            // Set before the branch so the active state has this colour; setTextview8_1_off then
            // replaces it with gray.
            textview8_1.setTextColor(getResources().getColor(R.color.color_36f));

            if(canSign) {
                textview8_1.setText("点我\n签到");
                // Copied into a final local so the listener and its callback can capture it.
                final TextView finalTv_today = tv_today;
                textview8_1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String url = LoginInfo.getUrl(getActivity(), "https://vote.example/v4/user/novice_daily_sign",null);
                        new HttpGet(url){
                            @Override
                            protected void after(String result) {
                                try {
                                    JSONObject json = new JSONObject(result);
                                    // On success only today's cell and the button change; nothing
                                    // is refetched, so the grid reflects the server again on the
                                    // next resume.
                                    if(ResultCodeUtil.is100000(json)) {
                                        AppUtil.alert(getActivity(),"签到成功");
                                        finalTv_today.setText("已签到");
                                        setTextview8_1_off(textview8_1);
                                        finalTv_today.setTextColor(getResources().getColor(R.color.green));
                                    }else {
                                        AppUtil.alert(getActivity(), json.getString("msg"));
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }.go(100);
                    }
                });

            }else{
                setTextview8_1_off(textview8_1);
            }
        }
    }

    /**
     * Shows the already-signed label, removes the click listener and grays out the button.
     */
    private void setTextview8_1_off(TextView textview8_1) {
        textview8_1.setText("今日\n已签");
        textview8_1.setOnClickListener(null);
        textview8_1.setTextColor(getResources().getColor(R.color.color_999));
    }

    private void showTask(JSONArray task) {
        LinearLayout ll = (LinearLayout)findViewById(R.id.new_user_task);
        // Cleared first so repeated resumes do not stack duplicate rows.
        ll.removeAllViews();

        // p1 stretches to full width with weight 1, and p3 wraps its content; the same parameter
        // objects are shared by every row.
        LinearLayout.LayoutParams p1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,1);
        LinearLayout.LayoutParams p2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,1);
        LinearLayout.LayoutParams p3 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        for(int i=0;i<task.length();i++){
            // Each task has its own try, so a bad item is skipped and the rest still render.
            try {
                JSONObject obj = task.getJSONObject(i);
                LinearLayout ll1 = new LinearLayout(getActivity());
                ll1.setOrientation(LinearLayout.VERTICAL);
                ll1.setLayoutParams(p1);
                ll1.setPadding(0,32,0,32);

                LinearLayout ll2 = new LinearLayout(getActivity());
                ll2.setLayoutParams(p1);
                TextView tv1 = new TextView(getActivity());
                tv1.setLayoutParams(p3);
                // Numbered from 1, so index 0 is shown as "1、" followed by the name.
                tv1.setText((i+1) + "、" + obj.getString("name"));
                tv1.setTextColor(getResources().getColor(R.color.color_333));
                tv1.setTextSize(16);
                ll2.addView(tv1);

                LinearLayout ll3 = new LinearLayout(getActivity());
                ll3.setLayoutParams(p1);
                ll3.setOrientation(LinearLayout.HORIZONTAL);
                ll3.setGravity(Gravity.CENTER);

                LinearLayout ll4 = new LinearLayout(getActivity());
                ll4.setLayoutParams(p1);
                ll4.setOrientation(LinearLayout.VERTICAL);

                TextView tv4 = new TextView(getActivity());
                tv4.setLayoutParams(p3);
                // get("coin") accepts any JSON type and shows its string form.
                tv4.setText("        奖励积分：" + obj.get("coin"));
                ll4.addView(tv4);

                LinearLayout ll5 = new LinearLayout(getActivity());
                ll5.setLayoutParams(p1);
                ll5.setPadding(0,0,16,0);
                ll5.setGravity(Gravity.CENTER);

                TextView tv5 = new TextView(getActivity());
                tv5.setLayoutParams(p3);
                tv5.setGravity(Gravity.CENTER);
                tv5.setText("");
                // Any throw here happens before the row is added at the end, so a failing task
                // adds no partial row.
                initGot(obj,tv5);
                ll5.addView(tv5);

                ll3.addView(ll4);
                ll3.addView(ll5);

                ll1.addView(ll2);
                ll1.addView(ll3);

                // The row joins the list only after all its children are built.
                ll.addView(ll1);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A task is claimable when finished_amount >= limit_amount and got is 0. It is shown as
     * claimed when finished_amount >= limit_amount and got is 1. Any other combination leaves tv5
     * empty.
     */
    private void initGot(JSONObject obj,TextView tv5) throws Exception {
        // Final so the click listener can send it as "id=<id>". Example: limit 3, finished 3, got
        // 0 can be claimed; finished 2 leaves the cell empty whatever got is.
        final int id = obj.getInt("id");
        int limit_amount = obj.getInt("limit_amount");
        int finished_amount = obj.getInt("finished_amount");
        int got = obj.getInt("got");
        if(finished_amount>=limit_amount && got==0) {
            tv5.setTextColor(getResources().getColor(R.color.color_36f));
            tv5.setText("领取奖励\n（" + obj.get("coin") + "积分）");
            tv5.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String url = LoginInfo.getUrl(getActivity(), "https://vote.example/v4/user/novice_award_get", "id=" + id);
                    new HttpGet(url){
                        @Override
                        protected void after(String result) {
                            try {
                                JSONObject json = new JSONObject(result);
                                if(ResultCodeUtil.is100000(json)) {
                                    AppUtil.alert(getActivity(), "领取成功");
                                    // The listener is removed on success so further taps send no
                                    // more claims.
                                    tv5.setOnClickListener(null);
                                    tv5.setText("已领取");
                                    tv5.setTextColor(getResources().getColor(R.color.gray));
                                }else{
                                    AppUtil.alert(getActivity(), json.getString("msg"));
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }.go(100);
                }
            });
        }
        // Cannot overlap with the branch above, because got cannot be both 0 and 1.
        if(finished_amount>=limit_amount && got==1) {
            tv5.setText("已领取");
            tv5.setTextColor(getResources().getColor(R.color.gray));
        }
    }
}
