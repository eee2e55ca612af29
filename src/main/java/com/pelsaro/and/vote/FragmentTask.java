/*
 * Drives the task tab: on each resume with a network, it checks for an app update at most every
 * five minutes, then loads the user's review totals and shows either the get-task panel or a
 * no-task message. The totals are checked in a fixed order (time ban, exam status, daily cap, wait
 * for the next batch), and the first check that applies ends the flow. Fetching a task opens the
 * first returned task in VStart. A flag keeps a second fetch from starting while one is pending.
 */
package com.pelsaro.and.vote;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelsaro.and.vote.activity.common.PlayMp4;
import com.pelsaro.and.vote.activity.vote.VRule;
import com.pelsaro.and.vote.activity.vote.VStart;
import com.pelsaro.and.vote.activity.vote.VStep;
import com.pelsaro.and.vote.thread.HttpGet;
import com.pelsaro.and.vote.util.AppUtil;
import com.pelsaro.and.vote.util.ClickTextView;
import com.pelsaro.and.vote.util.LoginInfo;
import com.pelsaro.and.vote.util.ResultCodeUtil;
import com.pelsaro.and.vote.util.SPUtil;
import com.pelsaro.and.vote.util.VersionReceiver;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class FragmentTask extends BaseFragment {

  /**
   * Read from SPUtil on every resume; the value "1" makes showDatas fetch a task without a button
   * press.
   */
  private String autoGetTask;
  /**
   * Starts at 0, so the first resume always runs the update check.
   */
  private long ts_version = 0;
  /**
   * Holds the text for noTask(10); it must be set just before that call.
   */
  private String eMsg;
  /**
   * True when no task request is pending; showTasks clears it and its callback sets it back.
   */
  private boolean get_task_status = true;

  @Override
  public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

    contentView = inflater.inflate(R.layout.fragment_task, container, false);

    new ClickTextView(findViewById(R.id.v_list_mp4)) {
      @Override
      public void doClick(View v) {
        // 首次观看教学视频时完成对应的新手任务
        if (SPUtil.getIsVoteVedioVisited(getActivity()) != 1) {
          String url = LoginInfo.getUrl(getActivity(), "https://api.example/v4/user/novice_task_finish", "id=2");
          new HttpGet(url) {
            @Override
            protected void after(String result) {
              try {
                JSONObject json = new JSONObject(result);
                if (ResultCodeUtil.is100000(json)) {
                  SPUtil.setIsVoteVedioVisited(getActivity(), 1);
                }
              } catch (Exception e) {
                e.printStackTrace();
              }
            }
          }.go(100);
        }
        // Sits outside the if, so the video plays whether or not the novice request was sent or
        // succeeded.
        PlayMp4.go(getActivity(), "https://cdn.example/apk66/app2/toutou.20190508.mp4");
      }
    };

    new ClickTextView(findViewById(R.id.v_list_step)) {
      @Override
      public void doClick(View v) {
        Intent intent = new Intent(getActivity(), VStep.class);
        startActivity(intent);
      }
    };

    new ClickTextView(findViewById(R.id.v_list_rule)) {
      @Override
      public void doClick(View v) {
        Intent intent = new Intent(getActivity(), VRule.class);
        startActivity(intent);
      }
    };

    return contentView;
  }

  @Override
  public void onResume() {
    super.onResume();
    // Without a network, the screen keeps whatever it showed before and no request is made.
    if (!existAvailableNetwork()) {
      return;
    }

    // 300000 ms is five minutes; for example, resuming 200000 ms after the last check skips it.
    if (System.currentTimeMillis() - ts_version > 300000) {
      ts_version = System.currentTimeMillis();
      VersionReceiver.check(getActivity(), false);
    }

    // Reloaded here so a changed auto-get setting takes effect on the next resume.
    this.autoGetTask = SPUtil.getAutoGetTask(getActivity());
    showDatas();
  }

  private void showDatas() {
    String url = LoginInfo.getUrl(getActivity(), "https://api.example/v4/review/get_review_total", null);
    new HttpGet(url) {
      @Override
      protected void after(String result) {
        try {
          JSONObject json = new JSONObject(result);
          if (ResultCodeUtil.is100000(json)) {
            JSONObject data = json.getJSONObject("data");
            setText(R.id.today_task_amount, data.get("today_task_amount"));
            setText(R.id.today_task_coin_check, data.get("today_task_coin_check"));
            setText(R.id.today_task_coin_uncheck, data.get("today_task_coin_uncheck"));
            // 受限期间不分配任务，显示限制解除时间
            long disabled_limit_time = data.getLong("disabled_limit_time");
            // The server time is in seconds, so it is compared with the current millis divided by
            // 1000; for example, 1700003600 against a now of 1700000000 means the ban still has an
            // hour to run.
            if (disabled_limit_time > 0 && disabled_limit_time > System.currentTimeMillis() / 1000) {
              eMsg = "任务错误两次，一小时内不分配任务，请观看上面教学视频。限制解除时间："
                + AppUtil.getTs(new Date(disabled_limit_time * 1000));
              noTask(10);
              return;
            }
            // 2=考试未通过
            int exam_status = data.getInt("exam_status");
            if (exam_status == 2) {
              noTask(8);
              return;
            }
            // 3=资格审核中
            if (exam_status == 3) {
              noTask(9);
              return;
            }
            // 今日完成任务达到上限，不再分配任务
            int today_task_amount = data.getInt("today_task_amount");
            int today_task_max = data.getInt("today_task_max");
            if (today_task_amount >= today_task_max) {
              noTask(7);
              return;
            }
            // 下一波任务到达时间
            long task_get_30m_limit_user_time = data.getLong("task_get_30m_limit_user_time");
            // Uses the same seconds comparison as the ban check: a future time means the next
            // batch has not arrived yet.
            if (task_get_30m_limit_user_time > 0 && task_get_30m_limit_user_time > System.currentTimeMillis() / 1000) {
              eMsg = "下一波任务到达时间：" + AppUtil.getTs(new Date(task_get_30m_limit_user_time * 1000));
              noTask(10);
              return;
            }
            // Both views must be reset because an earlier noTask call may have hidden the list and
            // shown the message.
            findViewById(R.id.v_list_ll).setVisibility(View.VISIBLE);
            findViewById(R.id.v_list_notask).setVisibility(View.GONE);
            findViewById(R.id.v_list_btn_gettask).setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                showTasks();
              }
            });
            // This runs only after every blocking check has passed, so an automatic fetch never
            // bypasses a ban or limit.
            if ("1".equals(autoGetTask)) {
              showTasks();
            }
          } else if (ResultCodeUtil.is200002(json)) {
            // Only the 200002 code triggers loginExpired; any other code leaves the view as it
            // was.
            loginExpired();
          }
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    }.go(100);
  }

  private void showTasks() {
    // Drops clicks or automatic calls made while a previous request has not yet called back.
    if (!get_task_status) {
      return;
    }
    get_task_status = false;
    String url = LoginInfo.getUrl(getActivity(), "https://api.example/v4/review/get_review_task", "type=1&limit=10");
    new HttpGet(url) {
      @Override
      protected void after(String result) {
        try {
          JSONObject json = new JSONObject(result);
          if (ResultCodeUtil.is100000(json)) {
            JSONArray task_list = json.getJSONObject("data").getJSONArray("task_list");
            // Only the first entry is used, even though up to 10 are requested.
            if (task_list.length() > 0) {
              toStart(task_list.getJSONObject(0));
            } else {
              noTask(6);
            }
          } else if (ResultCodeUtil.is100001(json)) {
            noTask(6);
          } else {
            noTask(6);
          }
        } catch (Exception e) {
          e.printStackTrace();
        }
        // Placed after the try/catch, so the guard is released even when the response fails to
        // parse.
        get_task_status = true;
      }
    }.go(100);
  }

  private void toStart(JSONObject task) {
    Intent intent = new Intent(getActivity(), VStart.class);
    Bundle bundle = new Bundle();
    // The task goes across as its JSON text under the key "task" instead of as separate extras.
    bundle.putString("task", task.toString());
    intent.putExtras(bundle);
    startActivity(intent);
  }

  private void noTask(int flag) {
    // Any flag not listed below falls back to this default, which matches flag 6.
    String msg = "暂时无任务，请休息会再来";
    if(flag==6) msg = "暂时无任务，请休息会再来";
    if(flag==7) msg = "今日完成任务已达上限";
    if(flag==8) msg = "您本次任务考试没有通过，请学习教学视频，明天再来考试";
    if(flag==9) msg = "正在审核您的投票任务资格，请稍后再来";
    // If eMsg was never set, the view gets a null message.
    if(flag==10) msg = eMsg;
    LinearLayout ll = (LinearLayout) findViewById(R.id.v_list_ll);
    ll.setVisibility(View.GONE);
    TextView tv = (TextView) findViewById(R.id.v_list_notask);
    tv.setText(msg);
    tv.setVisibility(View.VISIBLE);
  }

}
