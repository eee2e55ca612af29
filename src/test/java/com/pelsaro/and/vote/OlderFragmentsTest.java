/*
 * Drives FragmentTask and FragmentIndex on their own, outside MainActivity. host adds each
 * fragment to a freshly built BaseActivity, and the tests then read the fragment's views and click
 * its buttons, checking which activity each click starts. What the fragments show depends on state
 * shared through AppCase: login picks the current user, and server's settings and credit change
 * what the next fragment loads. The last test clears the static refreshTime and LoginInfo.li
 * before hosting a second FragmentIndex, because both outlive the first fragment.
 */
package com.pelsaro.and.vote;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.pelsaro.and.vote.activity.index.Capital;
import com.pelsaro.and.vote.activity.index.Master;
import com.pelsaro.and.vote.activity.vote.VRule;
import com.pelsaro.and.vote.activity.vote.VStart;
import com.pelsaro.and.vote.activity.vote.VStep;
import com.pelsaro.and.vote.util.LoginInfo;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class OlderFragmentsTest extends AppCase {

    /** Hosts f alone in a bare BaseActivity. */
    private static AppCompatActivity host(Fragment f) {
        // setup() takes the activity through create, start and resume, so commitNow can attach the
        // fragment to android.R.id.content synchronously.
        AppCompatActivity a = Robolectric.buildActivity(BaseActivity.class).setup().get();
        a.getSupportFragmentManager().beginTransaction().add(android.R.id.content, f).commitNow();
        // settle() comes before returning so that callers read the fragment's views only after the
        // work it posted has run.
        settle();
        return a;
    }

    @Test
    public void fragmentTaskLoadsTheCountsAndOpensStepRuleAndATask() throws Exception {
        login("13800000081");
        FragmentTask f = new FragmentTask();
        AppCompatActivity a = host(f);
        // A freshly logged-in user sees a today count of "0" and a visible v_list_ll, which is the
        // opposite of the no-task cases in the next test.
        assertEquals("0", text(f.getView(), R.id.today_task_amount));
        assertEquals(View.VISIBLE, a.findViewById(R.id.v_list_ll).getVisibility());
        // Each button is clicked in turn, and next(a) is compared with the class that this button
        // should start.
        click(a, R.id.v_list_step);
        assertEquals(VStep.class, next(a));
        click(a, R.id.v_list_rule);
        assertEquals(VRule.class, next(a));
        click(a, R.id.v_list_btn_gettask);
        assertEquals(VStart.class, next(a));
    }

    @Test
    public void fragmentTaskTellsWhyNoTaskIsGiven() throws Exception {
        login("13800000083");
        // Each row holds a setting key, the value to store and the expected start of the notice.
        // Settings persist across rows, so a row whose expectation is null only restores its key
        // before the next key is tried; for example, exam_status goes back to 1 before
        // today_task_max drops to 0. The last value is in seconds and lies 600 s ahead of now, so
        // only the fixed prefix of that notice can be compared.
        Object[][] cases = {{"exam_status", 2, "您本次任务考试没有通过，请学习教学视频，明天再来考试"},
                {"exam_status", 3, "正在审核您的投票任务资格，请稍后再来"}, {"exam_status", 1, null},
                {"today_task_max", 0, "今日完成任务已达上限"}, {"today_task_max", 20, null},
                {"task_get_30m_limit_user_time", System.currentTimeMillis() / 1000 + 600, "下一波任务到达时间："}};
        for (Object[] c : cases) {
            server.settings().put((String) c[0], c[1]);
            if (c[2] == null) continue;
            FragmentTask f = new FragmentTask();
            host(f);
            // Whenever a reason is shown, v_list_ll is GONE and v_list_notask carries the text.
            assertEquals(View.GONE, f.getView().findViewById(R.id.v_list_ll).getVisibility());
            assertTrue(text(f.getView(), R.id.v_list_notask).startsWith((String) c[2]));
        }
    }

    @Test
    public void fragmentIndexLoadsTheProfileAndOpensCashAndMaster() throws Exception {
        // login returns the new user's id, which is used by the credit and by the ID row check
        // below.
        String uid = login("13800000082");
        server.credit(uid, 1.5, "测试");
        FragmentIndex f = new FragmentIndex();
        AppCompatActivity a = host(f);
        // The shown phone keeps its first three and last four digits and masks the rest with
        // asterisks.
        assertEquals("138****0082", text(f.getView(), R.id.user_index_mobile));
        assertEquals("ID: " + uid, text(f.getView(), R.id.user_index_uid));
        // A credit of 1.5 is shown with three decimals as "1.500".
        assertEquals("1.500", text(f.getView(), R.id.user_index_money));
        click(a, R.id.user_index_cash);
        // The cash intent is read directly instead of through next, because its "money" extra must
        // carry the same 1.5.
        Intent cash = shadowOf(a).getNextStartedActivity();
        assertEquals(Capital.class.getName(), cash.getComponent().getClassName());
        assertEquals(1.5, cash.getDoubleExtra("money", 0), 0);
        click(a, R.id.user_index_master);
        assertEquals(Master.class, next(a));

        // The second pass clears the static refreshTime and LoginInfo.li, logs in with an empty
        // phone and checks only the ID row.
        Field refreshTime = FragmentIndex.class.getDeclaredField("refreshTime");
        refreshTime.setAccessible(true);
        refreshTime.set(null, 0L);
        LoginInfo.li = null;
        String wx = login(""); // no phone, as after a WeChat login
        f = new FragmentIndex();
        host(f);
        assertEquals("ID: " + wx, text(f.getView(), R.id.user_index_uid));
    }
}
