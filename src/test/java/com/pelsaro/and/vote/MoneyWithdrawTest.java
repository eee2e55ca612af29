/*
 * Drives the withdrawal screen Capital from the profile tab. A WeChat-bound account picks a preset
 * amount on the first tab. A phone account uses the Alipay tab, whose name and account fields are
 * checked before anything is sent. A refusal from the server is shown without closing the screen
 * or taking money. Balances are read from the server's user record in yuan, while the screen shows
 * points.
 */
package com.pelsaro.and.vote;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelsaro.and.vote.activity.index.Capital;
import com.pelsaro.and.vote.util.HttpUtil;
import com.pelsaro.and.vote.util.LoginInfo;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MoneyWithdrawTest extends MoneyCase {
    /**
     * Alert text after a request is accepted; both tabs show it.
     */
    static final String SENT = "申请已提交，将在1个工作日内审核打款！";

    @Test
    public void wechatUserWithdrawsFromTheProfileTab() throws Exception {
        // The WeChat sign-in stand-in gives the account an openid.
        JSONObject d = new JSONObject(HttpUtil.doGet(server.getBaseUrl() + "/v4/user/getOpenid?code=e1"))
                .getJSONObject("data");
        String uid = d.getJSONObject("user_info").getString("uid");
        // The login is stored directly, without going through the WeChat screens.
        LoginInfo.login(RuntimeEnvironment.getApplication(), new LoginInfo(uid,
                d.getJSONObject("user_info").getString("uid_code"), d.getString("login_token")));
        server.credit(uid, 12, "任务奖励");
        Capital c = fromProfile(R.id.user_index_cash, Capital.class);
        // 12 yuan is shown as 120000 points.
        assertEquals("120000", text(c, R.id.i_capital_money));
        // The first withdrawal offers 1 yuan.
        assertEquals("1元", text(c, R.id.i_capital_c1));
        assertFalse(c.findViewById(R.id.i_capital_p3).hasOnClickListeners()); // 20 yuan: too much
        // p2 is the 10 yuan choice, as the balance of 2 afterwards shows: 12 - 10 = 2.
        click(c, R.id.i_capital_p2);
        click(c, R.id.i_capital_tab1_btn);
        assertEquals(SENT, alert());
        // The screen closes on a delay after the alert; two seconds of looper time cover it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(c.isFinishing());
        assertEquals(2.0, server.user(uid).getJSONObject("account").getDouble("money"), 1e-9);
        c = fromProfile(R.id.user_index_cash, Capital.class);
        // After a first withdrawal, the smallest offer becomes 5 yuan.
        assertEquals("5元", text(c, R.id.i_capital_c1));
        LinearLayout list = c.findViewById(R.id.i_capital_tab1_list);
        assertEquals(View.VISIBLE, list.getVisibility());
        // Child 2 of the history list holds the 10 yuan request; the Alipay list stays hidden on
        // the WeChat tab.
        assertEquals("10元", ((TextView) ((LinearLayout) list.getChildAt(2)).getChildAt(1)).getText().toString());
        assertEquals(View.GONE, c.findViewById(R.id.i_capital_tab2_list).getVisibility()); // Alipay's own list
    }

    @Test
    public void alipayChecksItsFieldsAndPhoneUsersGetTheSharePage() throws Exception {
        String uid = login("13800000011");
        server.credit(uid, 6, "任务奖励");
        Capital c = fromProfile(R.id.user_index_cash, Capital.class);
        // The WeChat tab of a phone account offers a share button; without WeChat installed it
        // shows a toast.
        click(c, R.id.i_capital_tab1_wx_btn_share);
        assertEquals("无法打开微信，请确认已安装微信", ShadowToast.getTextOfLatestToast());
        click(c, R.id.pay_alipay);
        EditText name = c.findViewById(R.id.i_capital_tab2_et1), account = c.findViewById(R.id.i_capital_tab2_et2);
        // Missing name, missing account, and name and account swapped; each must stop at its own
        // alert.
        String[][] cases = {{"", "a@b.cn", "请填写真实姓名"}, {"张三", "", "请填写支付宝账户"},
                {"a@b.cn", "张三", "支付宝账户填写错误，请注意姓名和账户不要填反了"}};
        for (String[] k : cases) {
            name.setText(k[0]);
            account.setText(k[1]);
            click(c, R.id.i_capital_tab2_btn);
            assertEquals(k[2], alert());
            // Closes the alert before the next case.
            answer(true);
        }
        // None of the rejected forms took any money.
        assertEquals(6.0, server.user(uid).getJSONObject("account").getDouble("money"), 1e-9);
        name.setText("张三");
        account.setText("a@b.cn");
        click(c, R.id.i_capital_tab2_btn);
        assertEquals(SENT, alert());
        // A valid form sends the 1 yuan first withdrawal, so 6 becomes 5.
        assertEquals(5.0, server.user(uid).getJSONObject("account").getDouble("money"), 1e-9);
        c = fromProfile(R.id.user_index_cash, Capital.class);
        click(c, R.id.pay_alipay);
        // The name entered last time is filled in again.
        assertEquals("张三", ((EditText) c.findViewById(R.id.i_capital_tab2_et1)).getText().toString());
        LinearLayout list = c.findViewById(R.id.i_capital_tab2_list);
        assertEquals("1元", ((TextView) ((LinearLayout) list.getChildAt(2)).getChildAt(1)).getText().toString());
    }

    @Test
    public void aRefusedWithdrawalShowsTheReasonAndTakesNothing() throws Exception {
        JSONObject me = loginJson("13800000012");
        server.credit(me.getString("uid"), 6, "任务奖励");
        Capital c = fromProfile(R.id.user_index_cash, Capital.class); // first withdrawal: 1 yuan
        // A 5 yuan withdrawal made directly uses up the first-withdrawal offer and leaves 1 yuan,
        // while the open screen still offers 1 yuan.
        assertEquals("100000", api(me, "/v4/user/wd_money", "alipayname=a&alipay=b&money=5").getString("code"));
        click(c, R.id.pay_alipay);
        ((EditText) c.findViewById(R.id.i_capital_tab2_et1)).setText("张三");
        ((EditText) c.findViewById(R.id.i_capital_tab2_et2)).setText("a@b.cn");
        click(c, R.id.i_capital_tab2_btn);
        // The server now wants at least 5 yuan; the app shows its message and stays open.
        assertEquals("每次兑换至少5元", alert());
        assertFalse(c.isFinishing());
        // The balance is still the 1 yuan left by the direct withdrawal.
        assertEquals(1.0, server.user(me.getString("uid")).getJSONObject("account").getDouble("money"), 1e-9);
    }
}
