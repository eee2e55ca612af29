/*
 * Checks the profile tab of MainActivity after a login made on the server. The tab must show the
 * masked phone, the uid, the balance in points and the avatar, the uid copy button must fill the
 * clipboard, and each entry must start its own screen. profile selects the tab and empties the
 * queue of started activities. That way tap, which clicks an entry and reads the next started
 * activity, sees only what that click opened.
 */
package com.pelsaro.and.vote;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.ImageView;

import com.pelsaro.and.vote.activity.index.Capital;
import com.pelsaro.and.vote.activity.index.Master;
import com.pelsaro.and.vote.activity.index.MessageList;
import com.pelsaro.and.vote.activity.index.Money;
import com.pelsaro.and.vote.activity.index.StudentList;
import com.pelsaro.and.vote.activity.vote.VHistoryList;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AccountProfileTest extends AppCase {

    /** MainActivity on its profile tab, with whatever the other tab started drained. */
    private static View profile(MainActivity main) {
        ((TabLayout) main.findViewById(R.id.main_tabs)).getTabAt(3).select();
        // Lets the tab load first; the empty loop that follows pops every activity started
        // meanwhile, so the next one read belongs to a click.
        settle();
        while (shadowOf(main).getNextStartedActivity() != null) ;
        return main.getWindow().getDecorView();
    }

    private static Class<?> tap(MainActivity main, View root, int id) {
        root.findViewById(id).performClick();
        settle();
        // Returns null if the click started nothing.
        return next(main);
    }

    @Test
    public void profileShowsAccountAndOpensItsScreens() throws Exception {
        String uid = login("13912345678");
        server.credit(uid, 1.5, "任务奖励");
        server.avatar(uid, "http://img.example/demo/demo2.png");
        MainActivity main = start(MainActivity.class);
        View root = profile(main);
        assertEquals("139****5678", text(root, R.id.user_index_mobile));
        assertEquals("ID: " + uid, text(root, R.id.user_index_uid));
        // 1.5 yuan is shown as 15000 points.
        assertEquals("15000", text(root, R.id.user_index_money));
        // The avatar URL was set on the server; a BitmapDrawable shows that the image was fetched
        // and decoded.
        assertTrue(((ImageView) root.findViewById(R.id.imageView3)).getDrawable() instanceof BitmapDrawable);
        assertEquals("绑定师傅", text(root, R.id.user_index_master));
        assertEquals(Master.class, tap(main, root, R.id.user_index_master));

        root.findViewById(R.id.user_index_uid_copy).performClick();
        ClipboardManager cb = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(uid, cb.getPrimaryClip().getItemAt(0).getText().toString());

        root.findViewById(R.id.user_index_cash).performClick();
        Intent cash = shadowOf(main).getNextStartedActivity();
        assertEquals(Capital.class.getName(), cash.getComponent().getClassName());
        // The cash screen gets the balance in yuan, not the points shown on the profile.
        assertEquals(1.5, cash.getDoubleExtra("money", 0), 0);
        assertEquals(VHistoryList.class, tap(main, root, R.id.user_index_task_history));
        assertEquals(Money.class, tap(main, root, R.id.user_index_money_item));
        assertEquals(StudentList.class, tap(main, root, R.id.user_index_listStudent_wrap));
        assertEquals(MessageList.class, tap(main, root, R.id.user_index_message));
    }
}
