/*
 * Checks the novice tab of MainActivity, tab 1. A daily sign-in and the claim of a finished task's
 * reward each pay only once, and requests the server refuses show its message and pay nothing.
 * Work done behind the app's back is sent with HttpUtil through LoginInfo.getUrl, and novice
 * reopens MainActivity on the tab to show the newer state. money reads the balance in yuan from
 * the server.
 */
package com.pelsaro.and.vote;

import android.support.design.widget.TabLayout;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelsaro.and.vote.util.HttpUtil;
import com.pelsaro.and.vote.util.LoginInfo;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class NoviceTabTest extends AppCase {

    private MainActivity novice() {
        MainActivity main = start(MainActivity.class);
        ((TabLayout) main.findViewById(R.id.main_tabs)).getTabAt(1).select();
        settle();
        return main;
    }

    /** The reward cell of novice task row i. */
    private static TextView reward(MainActivity main, int i) {
        ViewGroup row = (ViewGroup) ((ViewGroup) main.findViewById(R.id.new_user_task)).getChildAt(i);
        // Follows the row layout: the row's second child, then that child's second child, then its
        // first child is the reward cell.
        return (TextView) ((ViewGroup) ((ViewGroup) row.getChildAt(1)).getChildAt(1)).getChildAt(0);
    }

    private String money(String uid) throws Exception {
        return server.user(uid).getJSONObject("account").getString("money");
    }

    @Test
    public void signTodayOnceAndClaimAFinishedTaskOnce() throws Exception {
        String uid = login("13800000051");
        MainActivity main = novice();
        assertEquals("第1天", text(main.getWindow().getDecorView(), R.id.textview1_2));
        assertEquals("500积分", text(main.getWindow().getDecorView(), R.id.textview7_3));
        assertEquals("未签到", text(main.getWindow().getDecorView(), R.id.textview1_4));
        assertEquals(2, ((ViewGroup) main.findViewById(R.id.new_user_task)).getChildCount());
        // An unfinished task has no reward label.
        assertEquals("", reward(main, 0).getText().toString());

        click(main, R.id.textview8_1);
        assertEquals("签到成功", alert());
        answer(true);
        assertEquals("已签到", text(main.getWindow().getDecorView(), R.id.textview1_4));
        assertEquals("今日\n已签", text(main.getWindow().getDecorView(), R.id.textview8_1));
        // Signing in pays 0.01 yuan.
        assertEquals("0.01", money(uid));

        // Task 2 is finished once (as watching the video does); its reward can then be claimed once.
        HttpUtil.doGet(LoginInfo.getUrl(main, "https://vote.example/v4/user/novice_task_finish", "id=2"));
        // Reopens the tab so that the finished task is shown.
        main = novice();
        assertEquals("今日\n已签", text(main.getWindow().getDecorView(), R.id.textview8_1));
        assertEquals("已签到", text(main.getWindow().getDecorView(), R.id.textview1_4));
        reward(main, 0).performClick();
        settle();
        assertEquals("领取成功", alert());
        answer(true);
        assertEquals("已领取", reward(main, 0).getText().toString());
        // The task 2 reward adds 0.03, giving 0.04.
        assertEquals("0.04", money(uid));
        main = novice();
        assertEquals("已领取", reward(main, 0).getText().toString());
        reward(main, 0).performClick();
        settle();
        // A claimed reward no longer reacts: there is no alert and no payment.
        assertNull(alert());
        assertEquals("0.04", money(uid));
    }

    @Test
    public void refusalsShowTheServersMessageAndPayNothing() throws Exception {
        String uid = login("13800000052");
        MainActivity main = novice();
        // Signed, finished and claimed from elsewhere while the tab shows the older state.
        HttpUtil.doGet(LoginInfo.getUrl(main, "https://vote.example/v4/user/novice_daily_sign", null));
        click(main, R.id.textview8_1);
        assertEquals("今天已经签到过了", alert());
        answer(true);
        // The refused sign-in leaves the button showing as not signed.
        assertEquals("点我\n签到", text(main.getWindow().getDecorView(), R.id.textview8_1));

        HttpUtil.doGet(LoginInfo.getUrl(main, "https://vote.example/v4/user/novice_task_finish", "id=2"));
        main = novice();
        HttpUtil.doGet(LoginInfo.getUrl(main, "https://vote.example/v4/user/novice_award_get", "id=2"));
        reward(main, 0).performClick();
        settle();
        assertEquals("奖励已经领取过了", alert());
        answer(true);
        // The cell keeps its claim label with the 300 points; 0.04 is the sign-in plus the reward
        // claimed elsewhere.
        assertEquals("领取奖励\n（300积分）", reward(main, 0).getText().toString());
        assertEquals("0.04", money(uid));
    }
}
