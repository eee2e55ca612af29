package com.pelsaro.and.vote;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.pelsaro.and.vote.activity.common.PlayMp4;
import com.pelsaro.and.vote.activity.index.Student;
import com.pelsaro.and.vote.activity.vote.VHistoryList;
import com.pelsaro.and.vote.activity.vote.VStart;
import com.pelsaro.and.vote.activity.vote.VStart2;
import com.pelsaro.and.vote.activity.vote.VSubmit;
import com.pelsaro.and.vote.activity.vote.VSubmit2;
import com.pelsaro.and.vote.util.HttpUtil;
import com.pelsaro.and.vote.util.LoginInfo;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class VoteFlowTest extends AppCase {
    private ActivityController<?> last;

    /** Builds the activity the given one started last, and lets it load. */
    private Activity follow(Activity from) {
        Intent i = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started from " + from, i);
        last = Robolectric.buildActivity(loadClass(i.getComponent().getClassName()), i).setup();
        settle();
        return (Activity) last.get();
    }

    /** Lets timed code (TimeoutUtil) due within ms run, and what it starts. */
    private static void later(long ms) {
        for (long t = 0; t < ms; t += 400) settle(); // each settle runs the clock on by 400 ms or more
    }

    /** Answers the image picker the activity opened with a demo picture. */
    private static void pick(Activity a, String name) {
        Intent req = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).receiveResult(req, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(new File("stubs/server/" + name))));
        settle();
    }

    /** The address the image view opens in full when tapped (null when none is shown). */
    private static String shown(Activity a, int id) {
        ImageView iv = (ImageView) a.findViewById(id);
        if (iv.getDrawable() == null) return null;
        iv.performClick();
        return shadowOf(a).getNextStartedActivity().getStringExtra("url");
    }

    /** The data of a call the app signs with its stored login. */
    private JSONObject api(Activity a, String path, String query) throws Exception {
        return new JSONObject(HttpUtil.doGet(LoginInfo.getUrl(a, server.getBaseUrl() + path, query))).getJSONObject("data");
    }

    /** The task the replacement hands out for the task tab's query, now assigned to the caller. */
    private JSONObject task(Activity a, String scope) throws Exception {
        return api(a, "/v4/review/get_review_task", "type=1&limit=10&upload_img_amount=2&price_scope=" + scope)
                .getJSONArray("task_list").getJSONObject(0);
    }

    /** Takes a handed-out task through VStart (share, pick a screenshot) and VSubmit. */
    private void submit(JSONObject task) {
        Activity s = start(VStart.class, new Intent(app(), VStart.class).putExtra("task", task.toString()));
        click(s, R.id.v_start_btn1);
        click(s, R.id.v_start_btn1);
        pick(s, "demo1.png");
        click(follow(s), R.id.v_submit_btn1);
        later(2000);
    }

    private static android.app.Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private static String[] row(Activity list, int i) {
        LinearLayout row = (LinearLayout) ((LinearLayout) list.findViewById(R.id.items)).getChildAt(2 * i + 1);
        String[] cells = new String[4];
        for (int c = 0; c < 4; c++) cells[c] = ((TextView) row.getChildAt(c)).getText().toString();
        return cells;
    }

    @Test
    public void submitFromTheTaskTabPaysAndShowsInHistory() throws Exception {
        login("13800000011");
        MainActivity main = start(MainActivity.class);
        click(main, R.id.btn);
        Activity vstart = follow(main);
        assertEquals(VStart.class, vstart.getClass());
        click(vstart, R.id.v_start_btn1); // share
        assertEquals("无法打开微信，请确认已安装微信", ShadowToast.getTextOfLatestToast());
        click(vstart, R.id.v_start_btn1); // upload
        pick(vstart, "demo1.png");
        Activity submit = follow(vstart);
        assertEquals(VSubmit.class, submit.getClass());
        assertTrue(shown(submit, R.id.v_submit_example_iv).endsWith("/demo/demo1.png"));
        String first = shown(submit, R.id.v_submit_upload_iv);
        click(submit, R.id.v_submit_upload);
        pick(submit, "demo2.png");
        String second = shown(submit, R.id.v_submit_upload_iv);
        assertTrue(first + " " + second, second != null && !second.equals(first));

        // In front of the replacement, a server that answers blank to the first `blanks` calls.
        final AtomicInteger calls = new AtomicInteger(), blanks = new AtomicInteger(3);
        final String real = server.getBaseUrl();
        HttpServer front = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        front.createContext("/", ex -> {
            byte[] body = calls.incrementAndGet() <= blanks.get() ? new byte[0]
                    : new Scanner(new URL(real + ex.getRequestURI()).openStream(), "UTF-8").useDelimiter("\\A").next().getBytes("UTF-8");
            ex.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        front.start();
        System.setProperty("vote.server", "http://127.0.0.1:" + front.getAddress().getPort());
        try {
            click(submit, R.id.v_submit_btn1);
            later(3000);
            assertEquals(3, calls.get()); // three tries in all, then it asks for a new submit
            assertEquals("系统繁忙，请重新提交:1001", ShadowToast.getTextOfLatestToast());
            assertTrue(!submit.isFinishing());
            calls.set(0);
            blanks.set(2);
            click(submit, R.id.v_submit_btn1);
            later(2500);
            assertEquals(3, calls.get()); // the third try goes through
            assertEquals("提交成功！正在为您准备下一个任务...", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
            later(2000);
        } finally {
            front.stop(0);
            System.setProperty("vote.server", real);
        }
        Activity back = follow(submit); // the task tab again, which takes the next task at once
        assertEquals(MainActivity.class, back.getClass());
        assertEquals(VStart.class, next(back));
        ((TabLayout) back.findViewById(R.id.main_tabs)).getTabAt(3).select();
        settle();
        assertEquals("300", text(back, R.id.user_index_money));
        assertEquals(second, api(back, "/v4/review/get_detail_check", "tid=1001").getJSONArray("imgs").getString(0));
        click(back, R.id.user_index_task_history);
        Activity list = follow(back);
        assertEquals("1001|" + new SimpleDateFormat("MM.dd", Locale.US).format(new Date()) + "|300|成功",
                String.join("|", row(list, 0)));
    }

    @Test
    public void twoScreenshotsEachRequiredThenSubmitted() throws Exception {
        login("13800000013");
        MainActivity main = start(MainActivity.class);
        ((RadioButton) main.findViewById(R.id.rb2)).setChecked(true); // 高级: 4_99
        answer(true);
        click(main, R.id.btn);
        Activity start2 = follow(main);
        assertEquals(VStart2.class, start2.getClass());
        click(start2, R.id.btn); // share
        last.pause().resume(); // back from WeChat
        settle();
        Activity submit2 = follow(start2);
        assertEquals(VSubmit2.class, submit2.getClass());
        click(submit2, R.id.btn);
        assertEquals("请上传截图一", alert());
        answer(true);
        click(submit2, R.id.btn1);
        pick(submit2, "demo1.png");
        click(submit2, R.id.btn);
        assertEquals("请上传截图二", alert());
        answer(true);
        click(submit2, R.id.btn2);
        pick(submit2, "demo2.png");
        String one = shown(submit2, R.id.iv3), two = shown(submit2, R.id.iv4);
        click(submit2, R.id.btn);
        later(2000);
        assertEquals(MainActivity.class, next(submit2));
        JSONObject d = api(main, "/v4/review/get_detail_check", "tid=1005");
        assertEquals(one + "," + two, d.getJSONArray("imgs").getString(0) + "," + d.getJSONArray("imgs").getString(1));
    }

    @Test
    public void feedbackNeedsTextAndPictureThenGivesTheTaskUp() throws Exception {
        login("13800000014");
        MainActivity main = start(MainActivity.class);
        click(main, R.id.btn);
        Activity vstart = follow(main);
        click(vstart, R.id.feedback);
        Activity fb = follow(vstart);
        click(fb, R.id.btn);
        assertEquals("请填写你遇到的问题", alert());
        answer(true);
        ((EditText) fb.findViewById(R.id.et)).setText("链接打不开");
        click(fb, R.id.btn);
        assertEquals("请上传问题图片", alert());
        answer(true);
        click(fb, R.id.tv2);
        pick(fb, "demo1.png");
        click(fb, R.id.btn);
        assertEquals("提交成功", alert());
        JSONObject r = server.reports().getJSONObject(0);
        assertEquals(1001, r.getInt("tid"));
        assertEquals("链接打不开", r.getString("desc"));
        answer(true);
        later(1000);
        assertEquals(MainActivity.class, next(fb));
        assertEquals(1002, task(main, "").getInt("tid"));
    }

    @Test
    public void failedTaskAppealedOnceLiftsTheBlock() throws Exception {
        login("13800000015");
        MainActivity main = start(MainActivity.class);
        for (int tid = 1001; tid <= 1004; tid++) { // 1003 and 1004 fail their review
            JSONObject t = task(main, "");
            if (tid >= 1003) submit(t);
            else api(main, "/v4/review/drop_review_task", "tid=" + tid + "&prob=2");
        }
        main = start(MainActivity.class);
        assertTrue(text(main, R.id.notask).startsWith("任务错误两次"));
        Activity list = start(VHistoryList.class);
        assertEquals("1004|失败", row(list, 0)[0] + "|" + row(list, 0)[3]);
        LinearLayout first = (LinearLayout) ((LinearLayout) list.findViewById(R.id.items)).getChildAt(1);
        first.getChildAt(3).performClick();
        Activity detail = follow(list);
        assertTrue(shown(detail, R.id.v_history_detail_tv1).endsWith("/demo/demo1.png"));
        assertTrue(shown(detail, R.id.v_history_detail_tv2).contains("/vote/"));
        click(detail, R.id.button);
        answer(true);
        assertEquals("提交成功", alert());
        assertEquals("申诉审核中！", text(detail, R.id.textView15));
        first.getChildAt(3).performClick();
        detail = follow(list);
        assertTrue(detail.findViewById(R.id.button).getVisibility() != View.VISIBLE);
        assertEquals("申诉审核中！", text(detail, R.id.textView15));
        main = start(MainActivity.class);
        assertEquals(View.VISIBLE, main.findViewById(R.id.btn).getVisibility());
    }

    @Test
    public void taskTabLinksOpenTheirScreens() throws Exception {
        login("13800000016");
        server.settings().put("display_vip_service", 1).put("activity_students_status", 1);
        MainActivity main = start(MainActivity.class);
        click(main, R.id.to_mp4);
        assertEquals(PlayMp4.class, follow(main).getClass());
        assertEquals(1, api(main, "/v4/user/get_novice_list", null).getJSONArray("task").getJSONObject(0).getInt("finished_amount"));
        click(main, R.id.to_help);
        Activity help = follow(main);
        assertTrue(shadowOf((WebView) help.findViewById(R.id.common_help_wv)).getLastLoadedUrl().contains("/user/help?uid="));
        click(main, R.id.display_vip_service);
        Activity kefu = follow(main);
        ClipboardManager cm = (ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE);
        click(kefu, R.id.copyWx);
        assertEquals("EXAMPLE_KEFU", cm.getPrimaryClip().getItemAt(0).getText().toString());
        answer(true);
        assertEquals("无法打开微信，请确认已安装微信", ShadowToast.getTextOfLatestToast());
        click(kefu, R.id.copyQQ);
        assertEquals("123456789", cm.getPrimaryClip().getItemAt(0).getText().toString());
        answer(true);
        assertEquals("mqqwpa", shadowOf(kefu).getNextStartedActivity().getData().getScheme());
        assertEquals("收徒一人奖励2元", text(main, R.id.activity_students_readpacket));
        click(main, R.id.activity_students);
        Activity contest = follow(main);
        assertTrue(shadowOf((WebView) contest.findViewById(R.id.wv)).getLastLoadedUrl().contains("/user/student_contest?uid="));
        click(contest, R.id.to_student);
        assertEquals(Student.class, next(contest));
        click(main, R.id.to_66);
        Intent out = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, out.getAction());
        assertEquals("https", out.getData().getScheme());
    }
}
