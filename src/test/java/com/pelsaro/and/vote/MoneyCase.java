/*
 * Adds what the money tests share. fromProfile opens the profile tab, clicks an entry and starts
 * the activity its intent names. recordWeixin swaps BaseActivity's static WeChat API for a proxy
 * that logs every sendReq into wxSent before passing it on, and forgetWeixin clears that static
 * after each test.
 */
package com.pelsaro.and.vote;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.TabLayout;

import com.tencent.mm.opensdk.openapi.IWXAPI;

import org.junit.After;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Helpers of the Money* tests. */
public abstract class MoneyCase extends AppCase {
    /** The requests the app handed to the WeChat SDK (which still answers them). */
    protected final List<Object> wxSent = new ArrayList<Object>();

    /** Opens the profile tab, taps the entry id and starts the screen it asked for. */
    protected <T extends Activity> T fromProfile(int id, Class<T> cls) {
        MainActivity main = start(MainActivity.class);
        ((TabLayout) main.findViewById(R.id.main_tabs)).getTabAt(3).select();
        // Commits the tab's fragment so that its views exist before the click.
        main.getSupportFragmentManager().executePendingTransactions();
        settle();
        click(main, id);
        Intent i = shadowOf(main).getNextStartedActivity();
        // Fails the test if the entry opened a different screen.
        assertEquals(cls.getName(), i.getComponent().getClassName());
        return start(cls, i);
    }

    /** Wraps the app's shared WeChat API to record what reaches it. */
    protected void recordWeixin(Activity a) throws Exception {
        final IWXAPI real = BaseActivity.getWxApi(a);
        // The proxy passes every call to the real API, so the app still gets the real results.
        apiField().set(null, Proxy.newProxyInstance(IWXAPI.class.getClassLoader(), new Class<?>[]{IWXAPI.class},
                (p, m, args) -> {
                    // Only the request object is kept; wxSent.get(0) is the first request sent
                    // during the test.
                    if (m.getName().equals("sendReq")) wxSent.add(args[0]);
                    return m.invoke(real, args);
                }));
    }

    @After
    public void forgetWeixin() throws Exception {
        // Leaves the static field null, so the next test doesn't reach this test's proxy and list.
        apiField().set(null, null);
    }

    private static Field apiField() throws Exception {
        Field f = BaseActivity.class.getDeclaredField("api");
        f.setAccessible(true);
        return f;
    }
}
