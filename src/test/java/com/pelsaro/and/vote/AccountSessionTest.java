/*
 * Checks two ways the app leaves MainActivity at start: a login token the server no longer
 * accepts, and no network. On expiry the test expects a toast, the exit flag set and the stored
 * login gone. Without a network it expects NetErrorActivity, which goes back to MainActivity on a
 * touch once a connection is reported.
 */
package com.pelsaro.and.vote;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.pelsaro.and.vote.activity.index.Phone;
import com.pelsaro.and.vote.util.LoginInfo;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AccountSessionTest extends AppCase {

    @Test
    public void expiredLoginLogsOutAndClosesScreens() throws Exception {
        login("13800000011");
        server.login("13800000011"); // a fresh token elsewhere: the stored one no longer matches
        MainActivity main = start(MainActivity.class);
        assertTrue(main.isFinishing());
        assertEquals("登陆已过期，请重新进入", ShadowToast.getTextOfLatestToast());
        // With exit set, the phone screen started next is expected to close at once as well.
        assertTrue(BaseActivity.exit);
        // Clears the in-memory login, so isLogin has to consult storage, which must be empty now.
        LoginInfo.li = null;
        assertFalse(LoginInfo.isLogin(main));
        Phone below = start(Phone.class);
        assertTrue(below.isFinishing());
    }

    private static void net(ConnectivityManager cm, int type, NetworkInfo.State state) {
        // Reports the given connection type as available but in the given state.
        shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(null, type, 0, true, state));
    }

    @Test
    public void noNetworkOpensErrorPageUntilConnected() throws Exception {
        login("13800000012");
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Both wifi and mobile are marked disconnected, so no connection type is reported as up.
        net(cm, ConnectivityManager.TYPE_WIFI, NetworkInfo.State.DISCONNECTED);
        net(cm, ConnectivityManager.TYPE_MOBILE, NetworkInfo.State.DISCONNECTED);
        MainActivity main = start(MainActivity.class);
        assertEquals(NetErrorActivity.class, next(main));
        assertTrue(main.isFinishing());

        NetErrorActivity err = start(NetErrorActivity.class);
        // While still offline, the error screen starts nothing by itself.
        assertNull(next(err));
        net(cm, ConnectivityManager.TYPE_WIFI, NetworkInfo.State.CONNECTED);
        long t = SystemClock.uptimeMillis();
        // A single down event at the current uptime is enough to make the screen check the network
        // again.
        err.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertEquals(MainActivity.class, next(err));
        assertTrue(err.isFinishing());
    }
}
