/*
 * Checks the points log screen opened from the profile. With a page size of 2 it shows the newest
 * two entries, and the oldest one after load more. The novice task list on the server counts the
 * novice reward.
 */
package com.pelsaro.and.vote;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelsaro.and.vote.activity.index.Money;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class MoneyLogTest extends MoneyCase {

    @Test
    public void logPagesFromTheProfileTabAndCountsNoviceTask6() throws Exception {
        JSONObject me = loginJson("13800000021");
        // page_limit 2 spreads the three log entries over two pages.
        server.settings().put("page_limit", 2);
        server.credit(me.getString("uid"), 0.03, "任务奖励");
        server.credit(me.getString("uid"), 1.5, "新手任务奖励");
        api(me, "/v4/user/wd_money", "alipayname=a&alipay=b&money=1");
        Money m = fromProfile(R.id.user_index_money_item, Money.class);
        LinearLayout items = m.findViewById(R.id.items);
        assertEquals(4, items.getChildCount()); // a line before each row
        String[] row = row(items, 1);
        // The first cell is the time, formatted as MM/dd HH:mm:ss.
        assertTrue(row[0], row[0].matches("\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        // Newest first: the 1 yuan withdrawal takes 10000 from 15300, leaving 5300.
        assertEquals("积分兑换 -10000 5300", row[1] + " " + row[2] + " " + row[3]);
        // substring(15) drops the 14-character time and the space after it.
        assertEquals("新手任务奖励 +15000 15300", String.join(" ", row(items, 3)).substring(15));
        assertEquals(View.VISIBLE, m.findViewById(R.id.load_more).getVisibility());
        click(m, R.id.load_more);
        // The oldest entry, 0.03 yuan, is +300 with a balance of 300, and no further page follows.
        assertEquals("任务奖励 +300 300", String.join(" ", row(items, 5)).substring(15));
        assertEquals(View.GONE, m.findViewById(R.id.load_more).getVisibility());
        JSONArray tasks = api(me, "/v4/user/get_novice_list", "").getJSONObject("data").getJSONArray("task");
        // Task 6 is the second entry of the list; the novice reward credited above counts as one
        // finish.
        assertEquals(6, tasks.getJSONObject(1).getInt("id"));
        assertEquals(1, tasks.getJSONObject(1).getInt("finished_amount"));
    }

    private static String[] row(LinearLayout items, int i) {
        LinearLayout r = (LinearLayout) items.getChildAt(i);
        String[] s = new String[r.getChildCount()];
        for (int k = 0; k < s.length; k++) s[k] = ((TextView) r.getChildAt(k)).getText().toString();
        return s;
    }
}
