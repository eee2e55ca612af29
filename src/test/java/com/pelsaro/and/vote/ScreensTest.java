/*
 * Smoke tests over the whole manifest and the main tabs. The first test starts every declared
 * activity with one shared set of extras and records those whose content view is empty; exactly
 * LoginActivity and WXEntryActivity may have none. The second selects each of MainActivity's four
 * tabs in turn and checks which fragment sits in main_container and that its view is shown.
 */
package com.pelsaro.and.vote;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.view.ViewGroup;

import com.pelsaro.and.vote.fragment.IndexFragment;
import com.pelsaro.and.vote.fragment.TaskFragment;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ScreensTest extends AppCase {

    @Test
    public void everyDeclaredActivityOpensWithItsContent() throws Exception {
        login("13800000001");
        // GET_ACTIVITIES fills activities from the manifest, so new activities are covered without
        // editing the test.
        ActivityInfo[] infos = RuntimeEnvironment.getApplication().getPackageManager()
                .getPackageInfo("com.pelsaro.and.vote", PackageManager.GET_ACTIVITIES).activities;
        // A minimal task JSON whose tid 1001 matches the tid extra, for screens that parse a task.
        String task = "{\"tid\":1001,\"price\":\"0.03\",\"vote_item\":\"1号\",\"url\":\"\",\"tags\":[],"
                + "\"mininum\":1,\"audit_demo\":\"\",\"audit_demo2\":\"\",\"upload_img_amount\":1}";
        List<String> empty = new ArrayList<String>();
        for (ActivityInfo info : infos) {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(info.name);
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), cls);
            // One set of extras serves every screen that needs some: a task, an image, a message.
            intent.putExtra("task", task).putExtra("tid", 1001).putExtra("url", server.getBaseUrl() + "/demo/demo1.png")
                    .putExtra("html", "<p>投票</p>").putExtra("mId", "1").putExtra("title", "t")
                    .putExtra("content", "c").putExtra("time", "1").putExtra("code", "wx1");
            Activity a = start(cls, intent);
            ViewGroup content = (ViewGroup) a.findViewById(android.R.id.content);
            // An android.R.id.content that is null or has no children counts as an activity with
            // no layout.
            if (content == null || content.getChildCount() == 0) empty.add(info.name);
        }
        // The lower bound keeps a short activity list from letting the empty check pass too
        // easily.
        assertTrue(infos.length >= 30);
        // The names are compared as an ordered list, so they must appear in the order the package
        // manager returns the activities.
        assertEquals("activities without a content view", Arrays.asList("com.pelsaro.and.vote.LoginActivity",
                "com.pelsaro.and.vote.wxapi.WXEntryActivity"), empty);
    }

    @Test
    public void mainShowsFourTabsWithTheirFragments() throws Exception {
        login("13800000002");
        MainActivity main = start(MainActivity.class);
        TabLayout tabs = (TabLayout) main.findViewById(R.id.main_tabs);
        assertEquals(4, tabs.getTabCount());
        Class<?>[] expected = {TaskFragment.class, FragmentNews.class, FragmentStudent.class, IndexFragment.class};
        for (int i = 0; i < 4; i++) {
            tabs.getTabAt(i).select();
            // Each tab switch is applied at once so that findFragmentById sees the new fragment.
            main.getSupportFragmentManager().executePendingTransactions();
            settle();
            Fragment f = main.getSupportFragmentManager().findFragmentById(R.id.main_container);
            assertEquals(expected[i], f.getClass());
            assertTrue(f.getView().isShown());
        }
    }
}
