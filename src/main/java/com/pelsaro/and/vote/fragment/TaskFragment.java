/*
 * Drives the task tab: each resume first checks network, then the status request decides whether
 * the user may take a task. The status request fills the daily counters and then either shows the
 * fetch button or a blocking message via noTask. The fetch request (showTasks) opens one task
 * screen, or starts a five-second countdown before the button works again. The isLoading flag
 * keeps one request in flight at a time, and the isWaiting flag blocks both requests during that
 * countdown. The chosen price range lives in the static min_max, is saved to preferences, and is
 * sent with every fetch.
 */
package com.pelsaro.and.vote.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.pelsaro.and.vote.BaseFragment;
import com.pelsaro.and.vote.R;
import com.pelsaro.and.vote.activity.common.Help;
import com.pelsaro.and.vote.activity.common.KefuWx;
import com.pelsaro.and.vote.activity.common.PlayMp4;
import com.pelsaro.and.vote.activity.index.StudentContest;
import com.pelsaro.and.vote.activity.vote.VStart;
import com.pelsaro.and.vote.activity.vote.VStart2;
import com.pelsaro.and.vote.thread.HttpGet;
import com.pelsaro.and.vote.util.Alert;
import com.pelsaro.and.vote.util.AppUtil;
import com.pelsaro.and.vote.util.LoginInfo;
import com.pelsaro.and.vote.util.ResultCodeUtil;
import com.pelsaro.and.vote.util.SPUtil;
import com.pelsaro.and.vote.util.V;
import com.pelsaro.and.vote.util.VersionReceiver;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TaskFragment extends BaseFragment {
    /**
     * Read from preferences on each resume; only the value "1" makes the status request go
     * straight on to fetch a task.
     */
    private String autoGetTask;
    /**
     * Last value from the status response, forwarded to the task screen; it keeps its old value if
     * the key is missing.
     */
    private   int display_report;
    /**
     * Millisecond times of the last version check and notice load; starting at 0 makes the first
     * resume run both.
     */
    private long ts_version;
    private long ts_notice;
    private TextView notask;
    private   Button btn;
    /**
     * Countdown for the refresh button, reset to 5 by retry and decremented once per timer tick.
     */
    private int leftWaitingSeconds = 5;
    /**
     * True while the retry countdown runs; blocks button clicks and the status request until it
     * reaches zero.
     */
    private boolean isWaiting;
    private final String refreshTips = "没有任务？刷新试试";
    /**
     * Message shown for flag 10; it must be set before calling noTask(10).
     */
    private   String eMsg;
    /**
     * Contest values from the status response; the readpacket and time fields are passed on
     * unchanged to the StudentContest screen.
     */
    private int activity_students_status;
    private int activity_students_readpacket;
    private long activity_students_start;
    private long activity_students_end;
    private int display_vip_service;
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated before any findViewById call, since those lookups search this view.
        contentView = inflater.inflate(R.layout.fragment_task, container,false);

        notask = findViewById(R.id.notask);
        btn = findViewById(R.id.btn);

        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!isWaiting) showTasks();

            }
        });

        // Clicks on these ids arrive in onClick below.
        addClickListener(R.id.to_mp4, R.id.to_help, R.id.to_66,R.id.activity_students);
        // Run after the views exist because it looks up the radio buttons.
        initMinMax();

        return contentView;
    }


    @Override
    public void onResume(){
        super.onResume();

        // Without network the page is replaced and no request is made.
        if (!existAvailableNetwork()) {
            toNetErrorPage();
            return;
        }

        // 5 * 60000 ms is five minutes, so the version check and notice run at most once per five
        // minutes across resumes.
        if (System.currentTimeMillis() - ts_version > 5 * 60000) {
            ts_version = System.currentTimeMillis();
            VersionReceiver.check(getActivity(), false);
        }

        if (System.currentTimeMillis() - ts_notice > 5 * 60000) {
            ts_notice = System.currentTimeMillis();
            loadNotice();
        }

        autoGetTask = SPUtil.getAutoGetTask(getActivity());
        showDatas();
    }


    /**
     * Loads the daily counters, then applies blocking checks in a fixed order: error pause, failed
     * exam, exam under review, daily cap, 30-minute pause. The first check that matches shows its
     * message and stops the rest, so the fetch button is only shown when none match.
     */
    private void showDatas() {
        if (isWaiting) return;
        if (isLoading) return;
        // Cleared at the start of the callback, so a failed parse still lets the next request run.
        isLoading = true;

        String url = LoginInfo.getUrl(getActivity(), "https://api.example/v4/review/get_review_total", null);

        new HttpGet(url) {
            @Override
            protected void after(String result) {
                isLoading = false;
                try {
                    JSONObject json = new JSONObject(result);
                    if (ResultCodeUtil.is100000(json)) {
                        JSONObject data = json.getJSONObject("data");
                        int today_task_amount = data.getInt("today_task_amount");
                        int today_task_max = data.getInt("today_task_max");
                        setText(R.id.today_task_amount, data.get("today_task_amount"));
                        setText(R.id.today_task_amount_limit, today_task_max);
                        setText(R.id.today_task_coin_check, AppUtil.simplifyNumber(data.getDouble("today_task_coin_check") * V.multiply));
                        setText(R.id.today_task_coin_uncheck, AppUtil.simplifyNumber(data.getDouble("today_task_coin_uncheck") * V.multiply));


                        // Each optional key is read in its own try, so a missing one keeps the
                        // earlier value and does not stop the later checks.
                        try {
                            display_report = data.getInt("display_report");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        try {
                            display_vip_service = data.getInt("display_vip_service");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // The button is only ever made visible here; a later value of 0 does not
                        // hide it again.
                        if (display_vip_service == 1) {
                            View dvs = findViewById(R.id.display_vip_service);
                            dvs.setVisibility(View.VISIBLE);
                            dvs.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent intent = new Intent(getActivity(), KefuWx.class);
                                    startActivity(intent);
                                }
                            });
                        }

//                        收徒大赛
                        try {
                            activity_students_status = data.getInt("activity_students_status");
                            activity_students_readpacket = data.getInt("activity_students_readpacket");
                            activity_students_start = data.getLong("activity_students_start");
                            activity_students_end = data.getLong("activity_students_end");

                             if (activity_students_status == 0) {
                                findViewById(R.id.activity_students_wrap).setVisibility(View.GONE);
                            } else if (activity_students_status == 1) {
                                setText(R.id.activity_students_readpacket, "收徒一人奖励" + activity_students_readpacket + "元");
                                findViewById(R.id.activity_students_wrap).setVisibility(View.VISIBLE);

                            }
                        } catch (Exception e) {

                            Toast.makeText(getContext(), "收徒大赛：" + e, Toast.LENGTH_SHORT).show();

                        }


//                        任务错误被暂停不接任务
                        long disabled_limit_time = data.getLong("disabled_limit_time");
                        // The server time is in seconds, so it is compared with currentTimeMillis
                        // / 1000 and multiplied by 1000 for Date; for example 1,700,000,000
                        // seconds becomes Date(1,700,000,000,000 ms).
                        if (disabled_limit_time > 0 && disabled_limit_time > System.currentTimeMillis() / 1000) {
                            eMsg = "任务错误两次，一小时内不分配任务，请观看教学视频。提交申诉可马上解除限制，二次审核不通过，恢复原有限制。限制解除时间：" + AppUtil.getTs(new Date(disabled_limit_time * 1000));
                            noTask(10);
                            return;
                        }


                        //                        考试失败
                        int exam_status = data.getInt("exam_status");
                        if (exam_status == 2) {
                            noTask(8);
                            return;
                        }

                        //                        任务资格审核中
                        if (exam_status == 3) {
                            noTask(9);
                            return;
                        }


//                        当日完成任务数超上限
                        if (today_task_amount >= today_task_max) {
                            noTask(7);
                            return;
                        }


//                        30分钟内不分配任务
                        long task_get_30m_limit_user_time = data.getLong("task_get_30m_limit_user_time");
                        if (task_get_30m_limit_user_time > 0 && task_get_30m_limit_user_time > System.currentTimeMillis() / 1000) {
                            eMsg = "下一波任务到达时间：" + AppUtil.getTs(new Date(task_get_30m_limit_user_time * 1000));
                            noTask(10);
                            return;
                        }

                        notask.setVisibility(View.GONE);
                        btn.setVisibility(View.VISIBLE);
                        // Auto-fetch only happens when every check above has passed.
                        if ("1".equals(autoGetTask)) showTasks();
                    } else if (ResultCodeUtil.is200002(json)) {
                        LoginInfo.loginExpired(getActivity());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.go(100);
    }

    /**
     * Fetches up to ten tasks for the current price range and opens only the first; a null result,
     * a non-success code or an empty list all lead to the retry countdown.
     */
    private void showTasks() {
        if (isLoading) return;
        isLoading = true;
        // Stores 2 in the auto-fetch preference before the request is sent.
        SPUtil.setAutoGetTask(getActivity(), 2);

        // An empty min_max sends an empty price_scope value.
        String url = LoginInfo.getUrl(getActivity(), "https://api.example/v4/review/get_review_task", "type=1&limit=10&upload_img_amount=2&price_scope=" + min_max);

        new HttpGet(url) {
            @Override
            protected void after(String result) {
                isLoading = false;

                try {
                    if (result == null) {
                        noTask(6);
                        return;
                    }

                    JSONObject json = new JSONObject(result);
                    if (ResultCodeUtil.is100000(json)) {
                        JSONArray task_list = json.getJSONObject("data").getJSONArray("task_list");
                        if (task_list.length() > 0) {
                            toStart(task_list.getJSONObject(0));
                        } else {
                            noTask(6);
                        }
                    } else {
                        noTask(6);
                    }
                } catch (Exception e) {
                    // Parse errors are reported with the request URL and raw result; the screen is
                    // left as it was.
                    AppUtil.reportError(e, url, result);
                }
            }
        }.go(100);
    }

    /**
     * Picks the two-image screen when upload_img_amount is 2 and the other screen for any other
     * value, passing the task as a JSON string.
     */
    private void toStart(JSONObject task) {
        try {
            int upload_img_amount = task.getInt("upload_img_amount");
            Intent intent = new Intent(getActivity(), upload_img_amount == 2 ? VStart2.class : VStart.class);
            Bundle bundle = new Bundle();
            bundle.putString("task", task.toString());
            // Uses display_report from the most recent status response.
            bundle.putInt("display_report", display_report);
            intent.putExtras(bundle);
            startActivity(intent);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reports this task to the server while the stored visit count is below 5, and stores the
     * count plus one only after a success reply, so at most five successful reports are made.
     */
    private void finishNewsTask2() {
        // A one-element array lets the anonymous callback change the count it captured.
        final int[] n = {SPUtil.getIsVoteVedioVisited(getActivity())};

        if (n[0] < 5) {
            String url = LoginInfo.getUrl(getActivity(), "https://api.example/v4/user/novice_task_finish", "id=2");
            new HttpGet(url) {
                @Override
                protected void after(String result) {
                    try {
                        JSONObject json = new JSONObject(result);
                        if (ResultCodeUtil.is100000(json)) {
                            SPUtil.setIsVoteVedioVisited(getActivity(), ++n[0]);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }.go(100);
        }

    }

    /**
     * Loads a notice text and optional color for the banner; a blank result or blank text leaves
     * the banner unchanged.
     */
    private void loadNotice() {
        String url = "https://api.example/v4/version/notice";
        new HttpGet(url) {
            @Override
            protected void after(String result) {
                if (!AppUtil.isNotBlank(result)) return;

                try {
                    JSONObject json = new JSONObject(result);
                    if (ResultCodeUtil.is100000(json)) {
                        JSONObject data = json.getJSONObject("data");
                        String text = data.getString("text");
                        if (AppUtil.isBlank(text)) return;
                        String color = data.getString("color");
                        TextView tv = contentView.findViewById(R.id.fragment_tasks_notice);
                        tv.setText(text);

                        // Color.parseColor expects a form such as "#RRGGBB".
                        if (AppUtil.isNotBlank(color)) tv.setTextColor(Color.parseColor(color));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }.go(100);
    }

    /**
     * Flag 6 means no task was found and starts the countdown instead of a message; 7 to 10 pick
     * their message, 10 taking eMsg; any other flag keeps the default text.
     */
    private void noTask(int flag) {
        String msg = "暂时无任务，请休息会再来";
        if (flag == 6) {
            retry();
            return;
        }
        if (flag == 7) msg = "今日完成任务已达上限";
        if (flag == 8) msg = "您本次任务考试没有通过，请学习教学视频，明天再来考试";
        if (flag == 9) msg = "正在审核您的任务资格，请稍后再来";
        if (flag == 10) msg = eMsg;

        // A message hides the fetch button until a later status request shows it again.
        btn.setVisibility(View.GONE);
        notask.setText(msg);
        notask.setVisibility(View.VISIBLE);
    }


    /**
     * Greys out the button and counts down from 5; the first tick comes after one second.
     */
    private void retry() {
        isWaiting = true;
        leftWaitingSeconds = 5;
        btn.setVisibility(View.VISIBLE);
        btn.setText(refreshTips + "（5）");
        btn.setBackground(getResources().getDrawable(R.drawable.button_shape_gray));
        notask.setVisibility(View.GONE);

        final Timer timer = new Timer();
        // Ticks show (4), (3), (2), (1); on the fifth tick the count hits 0, waiting ends, the
        // timer stops, and the plain text is shown.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                String text = refreshTips;
                if (--leftWaitingSeconds <= 0) {
                    isWaiting = false;
                    timer.cancel();
                } else text = text + "（" + leftWaitingSeconds + "）";

                // The timer runs on its own thread, so the view change goes through updateBtnText.
                updateBtnText(btn, text);
            }
        }, 1000, 1000);
    }

    /**
     * Posts the change to the handler; the normal background comes back only when the text carries
     * no count, which is on the last tick.
     */
    private void updateBtnText(final Button btn, final String text) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                btn.setText(text);
                if (text.equals(refreshTips)) btn.setBackgroundResource(R.drawable.button_shape);
            }
        });
    }


    /**
     * Static, so it keeps its value across fragment instances; the preference fills it only when
     * it is blank.
     */
    public static String min_max;

    private void initMinMax() {
        if (AppUtil.isBlank(min_max)) min_max = SPUtil.getPriceScope(getActivity());
        // Makes sure it is not null before the equals calls below.
        if (AppUtil.isBlank(min_max)) min_max = "";

        RadioButton rb = null;
        if (min_max.equals("1_3")) rb = findViewById(R.id.rb1);
        else if (min_max.equals("4_99")) rb = findViewById(R.id.rb2);
        else if (min_max.equals("1_99")) rb = findViewById(R.id.rb3);
        // Toggled before the listener is set, so restoring the saved choice shows no alert.
        if (rb != null) rb.toggle();

        RadioGroup rg = findViewById(R.id.rg);
        rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                String msg = "";
                if (checkedId == R.id.rb1) {
                    min_max = "1_3";
                    msg = "您的任务偏好：简单。我们会给您派简单任务（任务简单，价格300积分）";
                } else if (checkedId == R.id.rb2) {
                    min_max = "4_99";
                    msg = "您的任务偏好：高级。我们会给您派高级任务（任务步骤稍多，价格400到1500分）";
                } else if (checkedId == R.id.rb3) {
                    min_max = "1_99";
                    msg = "您的任务偏好：全部。我们会给您派简单任务、高级任务";
                }
                SPUtil.setPriceScope(getActivity(), min_max);
                Alert.alert(getActivity(), msg);
            }
        });

    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.to_mp4) {
            // Records the video visit before starting playback.
            finishNewsTask2();

            PlayMp4.go(getActivity(), "http://cdn.example/apk66/app2/toutou.20190508.mp4");
        }
        if (view.getId() == R.id.to_help) {
            Intent intent = new Intent(getActivity(), Help.class);
            startActivity(intent);
        }
        // Sends the contest values from the last status response; before one arrives they are 0.
        if (view.getId() == R.id.activity_students) {
            Bundle bundle = new Bundle();

            bundle.putInt("activity_students_readpacket", activity_students_readpacket);
            bundle.putLong("activity_students_start", activity_students_start);
            bundle.putLong("activity_students_end", activity_students_end);
            Intent intent = new Intent(getActivity(), StudentContest.class);
            intent.putExtras(bundle);
            startActivity(intent);
        }
        if (view.getId() == R.id.to_66) {
            AppUtil.openUrl(getActivity(), "https://api.example/user/entry_toutou");

        }
    }
}
