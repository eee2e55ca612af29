package com.pelsaro.and.vote;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelsaro.and.vote.activity.common.ChooseShareType;
import com.pelsaro.and.vote.activity.common.ShowNetImg;
import com.pelsaro.and.vote.activity.vote.VStart;
import com.pelsaro.and.vote.activity.vote.VSubmit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The one-screenshot task screen, opened from the task tab. */
public class TaskStartTest extends AppCase {
    static final File PNG = new File("stubs/server/demo1.png").getAbsoluteFile();

    /** The media store: one image, just added. */
    public static class Media extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] cols, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(cols);
            c.addRow(new Object[]{System.currentTimeMillis() / 1000, PNG.getPath()});
            return c;
        }
        @Override public String getType(Uri u) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    /** The task screen for the task the tab gets on a tap. */
    private ActivityController<VStart> fromTab() {
        MainActivity main = start(MainActivity.class);
        click(main, R.id.btn);
        ActivityController<VStart> c = Robolectric.buildActivity(VStart.class, shadowOf(main).getNextStartedActivity()).setup();
        settle();
        return c;
    }

    private static String t(View v) {
        return ((TextView) v).getText().toString();
    }

    private static Intent started(Activity a, Class<?> cls) {
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(cls.getName(), i.getComponent().getClassName());
        return i;
    }

    private static Bitmap shown(Activity a, int id) {
        return ((BitmapDrawable) ((ImageView) a.findViewById(id)).getDrawable()).getBitmap();
    }

    @Test
    public void startShowsTaskThenAsksForTheScreenshotAfterSharing() throws Exception {
        login("13900000011");
        ActivityController<VStart> c = fromTab();
        VStart v = c.get();
        assertEquals("300", t(v.findViewById(R.id.v_start_price)));
        assertEquals("3号 春天的花", t(v.findViewById(R.id.v_start_vote_item)));
        LinearLayout info = (LinearLayout) v.findViewById(R.id.v_start_task_info);
        assertEquals("1、关注活动公众号", t(info.getChildAt(0)));
        assertEquals("2、找到3号作品点投票", t(info.getChildAt(1)));
        Bitmap demo = shown(v, R.id.v_start_example_iv);
        assertEquals(160, demo.getHeight());
        assertTrue(shadowOf(demo).getDescription().contains("watermark"));
        v.findViewById(R.id.v_start_example_iv).performClick();
        Intent big = started(v, ShowNetImg.class);
        assertTrue(big.getStringExtra("url").endsWith("/demo/demo1.png"));
        ShowNetImg full = start(ShowNetImg.class, big);
        assertTrue(shadowOf(shown(full, R.id.common_net_img_iv)).getDescription().contains("watermark"));

        click(v, R.id.v_start_btn1); // shares to WeChat, which is not installed here
        c.pause().resume();
        assertEquals("上传截图", t(v.findViewById(R.id.v_start_btn1)));
    }

    @Test
    public void plainVoteCopiedShareQuickPhotoAndGiveUp() throws Exception {
        login("13900000012");
        String task = "{\"tid\":1009,\"price\":0.05,\"vote_item\":\"8号\",\"url\":\"\",\"tags\":[],\"mininum\":2,\"audit_demo\":\"\"}";
        VStart plain = start(VStart.class, new Intent(RuntimeEnvironment.getApplication(), VStart.class).putExtra("task", task));
        assertEquals("300 + 200", t(plain.findViewById(R.id.v_start_price)));
        LinearLayout info = (LinearLayout) plain.findViewById(R.id.v_start_task_info);
        assertEquals("直接投票", t(info.getChildAt(0)));
        assertEquals("连投 2 票", t(info.getChildAt(1)));

        click(start(ChooseShareType.class), R.id.rb2); // share type 2
        answer(true);
        Robolectric.setupContentProvider(Media.class, "media");
        ActivityController<VStart> c = fromTab();
        VStart v = c.get();
        click(v, R.id.v_start_btn1);
        String text = "1001：请投票“3号 春天的花” https://vote-site.example/v/1001";
        ClipboardManager cm = (ClipboardManager) v.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(text, cm.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(text, alert());
        assertEquals("复制任务链接成功", t(ShadowDialog.getLatestDialog().findViewById(R.id.title)));
        assertEquals("去微信粘贴", t(ShadowDialog.getLatestDialog().findViewById(R.id.yes)));
        answer(true); // opens WeChat, which is not installed here
        assertEquals("无法打开微信，请确认已安装微信", ShadowToast.getTextOfLatestToast());

        c.pause().resume(); // back with a new screenshot in the gallery
        LinearLayout pre = (LinearLayout) v.findViewById(R.id.img_pre_choose);
        assertEquals("快速上传截图", t(pre.getChildAt(0)));
        pre.performClick();
        settle();
        assertTrue(started(v, VSubmit.class).getStringExtra("upload_img").startsWith("vote/"));

        click(v, R.id.v_start_tv5);
        assertEquals("确定换一个任务任务？", alert());
        answer(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        started(v, MainActivity.class);
    }
}
