/*
 * Walks the message list through paging, opening, refreshing and the profile badge. Setting
 * page_limit to 2 splits the three messages over two pages, and the adapter counts the messages
 * plus one footer row. The helpers read the badge's private number by reflection, fetch a row that
 * is already laid out, and send single touch events with a settle after each.
 */
package com.pelsaro.and.vote;

import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.pelsaro.and.vote.activity.index.MessageActivity;
import com.pelsaro.and.vote.activity.index.MessageList;
import com.pelsaro.and.vote.listener.RecycleOnscrollListener;
import com.pelsaro.and.vote.util.badge.QBadgeView;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * On this small screen only a few rows are laid out at a time, so rows are scrolled into view
 * before row() reads them.
 */
@Config(qualifiers = "w320dp-h240dp")
public class ProfileMessagesTest extends AppCase {

    /** The number the profile's message badge was last given. */
    private static int badge(MainActivity main) throws Exception {
        // The badge is looked up among the siblings of the message view, inside the same parent.
        ViewGroup frame = (ViewGroup) main.findViewById(R.id.user_index_message).getParent();
        for (int i = 0; i < frame.getChildCount(); i++) {
            if (frame.getChildAt(i) instanceof QBadgeView) {
                Field f = QBadgeView.class.getDeclaredField("number");
                f.setAccessible(true);
                return f.getInt(frame.getChildAt(i));
            }
        }
        // If that parent holds no QBadgeView, the test fails here instead of with a null.
        throw new AssertionError("no badge");
    }

    private static View row(RecyclerView rv, int pos) {
        // The position must already be laid out; otherwise findViewHolderForAdapterPosition gives
        // null and this line throws.
        return rv.findViewHolderForAdapterPosition(pos).itemView;
    }

    private static void touch(View v, int action, float y) {
        long t = SystemClock.uptimeMillis();
        // The down and event times are equal, and x stays at 100 while only y changes, so a series
        // of calls makes a vertical drag.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 100, y, 0));
        settle();
    }

    @Test
    public void pagesOpenMarkReadAndBadge() throws Exception {
        login("13800000021");
        server.settings().put("page_limit", 2);
        // Before the list is opened the badge number is below zero. At the end, with every message
        // read, it is 0.
        assertTrue(badge(ProfileMasterTest.profile()) < 0);

        MessageList ml = start(MessageList.class);
        RecyclerView rv = ml.findViewById(R.id.recy_list);
        assertEquals(3, rv.getAdapter().getItemCount()); // two messages and the footer
        assertEquals(View.VISIBLE, row(rv, 0).findViewById(R.id.message_redpoint).getVisibility());
        // Scrolling far down reaches the footer and loads page two, which adds one message for
        // four items in all.
        rv.smoothScrollBy(0, 3000);
        settle();
        assertEquals(4, rv.getAdapter().getItemCount());
        rv.smoothScrollBy(0, 3000);
        settle();
        // A second scroll past the end finds no more pages, so the footer, now at position 3,
        // shows tvBottom.
        assertEquals(View.VISIBLE, row(rv, 3).findViewById(R.id.tvBottom).getVisibility());

        String[] titles = {"申诉说明", "提现说明", "欢迎加入"};
        // Rows are opened from last to first, each after being scrolled into view. Each click
        // starts MessageActivity, which shows the same title as the row.
        for (int i = 2; i >= 0; i--) {
            rv.scrollToPosition(i);
            settle();
            assertEquals(titles[i], text(row(rv, i), R.id.message_title));
            row(rv, i).performClick();
            Intent open = shadowOf(ml).getNextStartedActivity();
            assertEquals(MessageActivity.class.getName(), open.getComponent().getClassName());
            MessageActivity ma = start(MessageActivity.class, open);
            assertEquals(titles[i], text(ma.getWindow().getDecorView(), R.id.messageinfo_title));
        }

        // Pull to refresh: the first page again, as read now.
        rv.scrollToPosition(0);
        settle();
        SwipeRefreshLayout swipe = ml.findViewById(R.id.swf_layout);
        // Dragging 590 pixels down, from y 10 to 600, pulls far enough that releasing starts the
        // refresh.
        touch(swipe, MotionEvent.ACTION_DOWN, 10);
        touch(swipe, MotionEvent.ACTION_MOVE, 60);
        touch(swipe, MotionEvent.ACTION_MOVE, 600);
        touch(swipe, MotionEvent.ACTION_UP, 600);
        assertTrue(swipe.isRefreshing());
        // The spinner's animation does not run here; at its end the layout calls its listener.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        SwipeRefreshLayout.OnRefreshListener refresh = (SwipeRefreshLayout.OnRefreshListener) listener.get(swipe);
        refresh.onRefresh();
        settle();
        // Three items remain because the refresh drops page two's row.
        assertEquals(3, rv.getAdapter().getItemCount());
        assertEquals(View.GONE, row(rv, 0).findViewById(R.id.message_redpoint).getVisibility());

        // Pulled again while the next page loads: the rows stay and that page follows them.
        Field scroll = RecyclerView.class.getDeclaredField("mScrollListeners");
        scroll.setAccessible(true);
        ((RecycleOnscrollListener) ((List<?>) scroll.get(rv)).get(0)).onLoadMore();
        refresh.onRefresh();
        settle();
        assertEquals(4, rv.getAdapter().getItemCount());
        assertEquals(titles[0], text(row(rv, 0), R.id.message_title));

        assertEquals(0, badge(ProfileMasterTest.profile()));
    }
}
