/*
 * Drives the phone and WeChat sign-in screens end to end against the server. A phone number gets
 * an SMS code, which is recorded in sms and typed back, and the app then moves on to MainActivity
 * with the login kept in LoginInfo. The tests also check the input alerts, the resend countdown,
 * that the push token reaches the server and that a stored login skips the phone screen. The last
 * test follows a WeChat auth code from WXEntryActivity through LoginActivity.
 */
package com.pelsaro.and.vote;

import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.widget.EditText;

import com.pelsaro.and.vote.activity.index.Phone;
import com.pelsaro.and.vote.util.LoginInfo;
import com.pelsaro.and.vote.util.SPUtil;
import com.pelsaro.and.vote.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AccountLoginTest extends AppCase {

    /**
     * Sets the text of an EditText on the phone screen; the cast fails if id names another kind of
     * view.
     */
    private static void type(Phone p, int id, String s) {
        ((EditText) p.findViewById(id)).setText(s);
    }

    @Test
    public void phoneLoginThenProfileShowsMaskedPhoneAndBalance() throws Exception {
        Phone phone = start(Phone.class);
        type(phone, R.id.i_phone_phone, "13812345678");
        click(phone, R.id.i_phone_btn_code);
        // The code is read from sms, which the server's SMS listener filled when the code button
        // was tapped.
        type(phone, R.id.i_phone_code, sms.get("13812345678"));
        click(phone, R.id.i_phone_btn_bind);
        assertEquals(MainActivity.class, next(phone));

        server.credit(LoginInfo.li.uid, 0.25, "任务奖励");
        MainActivity main = start(MainActivity.class);
        ((TabLayout) main.findViewById(R.id.main_tabs)).getTabAt(3).select();
        // Tab 3 is the profile tab; settle lets its data load before the views are read.
        settle();
        assertEquals("138****5678", text(main.getWindow().getDecorView(), R.id.user_index_mobile));
        // The balance shows as yuan times 10000, so 0.25 becomes 2500.
        assertEquals("2500", text(main.getWindow().getDecorView(), R.id.user_index_money));
    }

    @Test
    public void phoneChecksNumberCountsDownRejectsWrongCodeAndSendsPushToken() throws Exception {
        AtomicInteger sent = new AtomicInteger();
        // Replaces the default listener so that sends can be counted, while still recording each
        // code in sms.
        server.setSmsListener((p, c) -> { sms.put(p, c); sent.incrementAndGet(); });
        SPUtil.setPushToken(RuntimeEnvironment.getApplication(), "tok-1");
        Phone phone = start(Phone.class);
        click(phone, R.id.i_phone_btn_code);
        assertEquals("请输入您的手机号", alert());
        type(phone, R.id.i_phone_phone, "2381234567");
        click(phone, R.id.i_phone_btn_code);
        assertEquals("请输入有效的手机号", alert());
        // Neither the empty number nor the malformed one reached the server.
        assertEquals(0, sent.get());

        type(phone, R.id.i_phone_phone, "13812345678");
        click(phone, R.id.i_phone_btn_code);
        assertEquals("验证码已发送", alert());
        // Waits in real time before settling; the button must then read a countdown in the
        // fifties.
        Thread.sleep(1500);
        settle();
        assertTrue(text(phone.getWindow().getDecorView(), R.id.i_phone_btn_code).matches("5\\d秒后重新获取"));
        // A tap during the countdown sends no second code.
        click(phone, R.id.i_phone_btn_code);
        assertEquals(1, sent.get());

        String code = sms.get("13812345678");
        // Changes only the first digit (9 becomes 1, anything else becomes 9), so the typed code
        // always differs from the real one.
        type(phone, R.id.i_phone_code, code.charAt(0) == '9' ? "1" + code.substring(1) : "9" + code.substring(1));
        click(phone, R.id.i_phone_btn_bind);
        assertEquals("验证码错误或已过期", alert());
        assertFalse(LoginInfo.isLogin(phone));

        type(phone, R.id.i_phone_code, code);
        click(phone, R.id.i_phone_btn_bind);
        assertEquals(MainActivity.class, next(phone));
        // The token stored before the login is sent to the server along with it.
        assertEquals("tok-1", server.pushToken(LoginInfo.li.uid));

        // With the in-memory login cleared, the stored login must still send a new phone screen
        // straight to MainActivity and close it.
        LoginInfo.li = null;
        Phone again = start(Phone.class);
        assertEquals(MainActivity.class, next(again));
        assertTrue(again.isFinishing());
    }

    @Test
    public void weixinAuthCodeLogsInThroughLoginActivityAndFailureShowsMessage() throws Exception {
        LoginActivity bad = start(LoginActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class).putExtra("code", ""));
        // A blank code makes LoginActivity show the failure alert; confirming it closes the screen
        // without opening another.
        assertEquals("微信授权失败", alert());
        answer(true);
        assertTrue(bad.isFinishing());
        assertNull(next(bad));

        WXEntryActivity wx = start(WXEntryActivity.class);
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.code = "wx-code-1";
        // onResp hands the code to LoginActivity in an intent, which the test then starts as the
        // app would.
        wx.onResp(resp);
        Intent login = shadowOf(wx).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());

        LoginActivity la = start(LoginActivity.class, login);
        assertEquals(MainActivity.class, next(la));
        // isLogin must rebuild the login from storage after li is cleared.
        LoginInfo.li = null;
        assertTrue(LoginInfo.isLogin(la));
        MainActivity main = ProfileMasterTest.profile(); // a profile without phone
        assertEquals("ID: " + LoginInfo.li.uid, text(main, R.id.user_index_uid));
    }
}
