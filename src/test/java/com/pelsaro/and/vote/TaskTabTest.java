package com.pelsaro.and.vote;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import com.pelsaro.and.vote.activity.vote.VStart;
import com.pelsaro.and.vote.activity.vote.VStart2;
import com.pelsaro.and.vote.fragment.TaskFragment;
import com.pelsaro.and.vote.util.AppUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The task tab: its status, the price preference and getting a task. */
public class TaskTabTest extends AppCase {
    private JSONObject me;

    /** Calls /v4/review/path as the signed-in user. */
    private JSONObject api(String path, String query) throws Exception {
        return api(me, "/v4/review/" + path, query);
    }

    private String upload() throws Exception {
        return AppUtil.uploadFile(new File("stubs/server/demo1.png"), server.getBaseUrl() + "/upload/vote", "userfile");
    }

    /** As the user, takes tid (the first open task within scope), then submits or drops it. */
    private void take(String scope, int tid, boolean submit) throws Exception {
        api("get_review_task", "upload_img_amount=2&price_scope=" + scope);
        String done = submit ? "finish_review_task" : "drop_review_task";
        assertEquals("100000", api(done, "tid=" + tid + "&imgs=" + upload()).getString("code"));
    }

    private static JSONObject started(Activity a, Class<?> cls) throws Exception {
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(cls.getName(), i.getComponent().getClassName());
        return new JSONObject(i.getStringExtra("task"));
    }

    /** Resumes the tab and gives the reason it shows for no task, or null when the button shows. */
    private static String why(ActivityController<MainActivity> c) {
        c.pause().resume();
        settle();
        boolean no = c.get().findViewById(R.id.notask).getVisibility() == View.VISIBLE;
        assertEquals(no ? View.GONE : View.VISIBLE, c.get().findViewById(R.id.btn).getVisibility());
        return no ? text(c.get(), R.id.notask) : null;
    }

    @Test
    public void tabShowsTodaysCountsLimitPointsAndNotice() throws Exception {
        me = loginJson("13900000001");
        take("3_3", 1001, true); // passes
        take("3_3", 1002, true); // under review
        MainActivity main = start(MainActivity.class);
        assertEquals("2", text(main, R.id.today_task_amount));
        assertEquals("20", text(main, R.id.today_task_amount_limit));
        assertEquals("300", text(main, R.id.today_task_coin_check));
        assertEquals("300", text(main, R.id.today_task_coin_uncheck));
        TextView notice = (TextView) main.findViewById(R.id.fragment_tasks_notice);
        assertEquals("提交截图前请确认已投票成功，截图须清楚显示投票结果。", notice.getText().toString());
        assertEquals(Color.parseColor("#ff5722"), notice.getCurrentTextColor());
        assertEquals(View.VISIBLE, main.findViewById(R.id.btn).getVisibility());
    }

    @Test
    public void noTaskTellsWhy() throws Exception {
        me = loginJson("13900000002");
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        JSONObject s = server.settings();
        s.put("exam_status", 2);
        assertEquals("您本次任务考试没有通过，请学习教学视频，明天再来考试", why(c));
        s.put("exam_status", 3);
        assertEquals("正在审核您的任务资格，请稍后再来", why(c));
        s.put("exam_status", 1).put("today_task_max", 0);
        assertEquals("今日完成任务已达上限", why(c));
        long wave = System.currentTimeMillis() / 1000 + 1800;
        s.put("today_task_max", 20).put("task_get_30m_limit_user_time", wave);
        assertEquals("下一波任务到达时间：" + AppUtil.getTs(new Date(wave * 1000)), why(c));
        s.put("task_get_30m_limit_user_time", 0);
        assertNull(why(c));
        take("2_2", 1004, true); // fails
        take("3_3", 1001, false);
        take("3_3", 1002, false);
        take("3_3", 1003, true); // fails
        long until = api("get_review_total", "").getJSONObject("data").getLong("disabled_limit_time");
        String msg = why(c);
        assertTrue(msg, msg.startsWith("任务错误两次，一小时内不分配任务"));
        assertTrue(msg, msg.endsWith("限制解除时间：" + AppUtil.getTs(new Date(until * 1000))));
    }

    @Test
    public void pricePreferenceIsSavedShownAgainAndSent() throws Exception {
        me = loginJson("13900000003");
        MainActivity main = start(MainActivity.class);
        click(main, R.id.rb2);
        assertEquals("您的任务偏好：高级。我们会给您派高级任务（任务步骤稍多，价格400到1500分）", alert());
        answer(true);
        TaskFragment.min_max = null; // as after the app is started again
        MainActivity again = start(MainActivity.class);
        assertTrue(((RadioButton) again.findViewById(R.id.rb2)).isChecked());
        click(again, R.id.btn);
        assertEquals(1005, started(again, VStart2.class).getInt("tid")); // 5 fen, two screenshots
    }

    @Test
    public void tapGetsTaskOrCountsDown() throws Exception {
        me = loginJson("13900000004");
        MainActivity main = start(MainActivity.class);
        click(main, R.id.btn);
        JSONObject task = started(main, VStart.class);
        assertEquals(1001, task.getInt("tid"));
        assertEquals("3号 春天的花", task.getString("vote_item"));

        TaskFragment.min_max = "4_99";
        take("4_99", 1005, false);
        take("4_99", 1006, false); // none left in the scope
        click(main, R.id.btn);
        assertEquals("没有任务？刷新试试（5）", text(main, R.id.btn));
        click(main, R.id.btn); // ignored while counting down
        assertNull(shadowOf(main).getNextStartedActivity());
        for (int i = 0; i < 80 && !text(main, R.id.btn).equals("没有任务？刷新试试"); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("没有任务？刷新试试", text(main, R.id.btn));
        click(main, R.id.btn);
        assertEquals("没有任务？刷新试试（5）", text(main, R.id.btn));
    }
}
