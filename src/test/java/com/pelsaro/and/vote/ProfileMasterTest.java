/*
 * Covers binding a master from the profile tab. profile() opens MainActivity on its fourth tab,
 * and bind() types an id into Master and presses its button. bindMaster logs in two users so that
 * the first one's id can be bound by the second, then opens the profile again after Master
 * finishes to read the result back.
 */
package com.pelsaro.and.vote;

import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.widget.EditText;

import com.pelsaro.and.vote.activity.index.Master;

import org.junit.Test;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ProfileMasterTest extends AppCase {

    /** MainActivity on its profile tab. */
    static MainActivity profile() {
        MainActivity main = start(MainActivity.class);
        ((TabLayout) main.findViewById(R.id.main_tabs)).getTabAt(3).select();
        // executePendingTransactions applies the tab's fragment switch at once, before settle runs
        // and before callers read its views.
        main.getSupportFragmentManager().executePendingTransactions();
        settle();
        return main;
    }

    private static void bind(Master m, String fid) {
        ((EditText) m.findViewById(R.id.editText)).setText(fid);
        click(m, R.id.i_master_btn_bind);
    }

    @Test
    public void bindMaster() throws Exception {
        // Only the second login stays current; the first one just creates an id that exists on the
        // server.
        String master = login("13800000011");
        login("13800000012");
        MainActivity main = profile();
        assertEquals("绑定师傅", text(main.getWindow().getDecorView(), R.id.user_index_master));
        main.findViewById(R.id.user_index_master).performClick();
        assertEquals(Master.class, next(main));

        Master m = start(Master.class);
        // A blank id, an unknown id and the real one each produce their own alert, and each alert
        // is closed before the next try.
        bind(m, " ");
        assertEquals("请填写师傅ID", alert());
        answer(true);
        bind(m, "99999");
        assertEquals("师傅ID不存在", alert());
        answer(true);
        bind(m, master);
        assertEquals("绑定师傅成功", alert());
        assertFalse(m.isFinishing());
        // Master does not finish right after the success alert; it finishes within two seconds of
        // idle main looper time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(m.isFinishing());

        main = profile();
        assertEquals(master, text(main.getWindow().getDecorView(), R.id.user_index_master));
    }
}
