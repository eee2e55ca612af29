/*
 * Base of all these tests. Before each test it resets the app's static state, starts a fresh
 * VoteServer and points vote.server at it, and after each test it stops the server. Tests start
 * activities, click views and read texts or alerts through the static helpers, each of which calls
 * settle so that the app's Threader threads and posted main-looper work finish before anything is
 * asserted. login and loginJson store a login made by the server the way the app does, and api
 * calls the server directly as that login.
 */
package com.pelsaro.and.vote;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.pelsaro.and.vote.fragment.TaskFragment;
import com.pelsaro.and.vote.thread.Threader;
import com.pelsaro.and.vote.util.HttpUtil;
import com.pelsaro.and.vote.util.LoginInfo;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import stub.server.VoteServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs each test against a fresh backend replacement on 127.0.0.1, with the app pointed at it
 * through vote.server, and lets a test wait for the app's worker threads and the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppCase {
    /**
     * Made anew for each test; tests add money, users and settings to it directly.
     */
    protected VoteServer server;
    /** The last SMS code the replacement delivered, by phone. */
    protected final Map<String, String> sms = new ConcurrentHashMap<String, String>();

    @Before
    public void startServer() throws Exception {
        // These statics outlive a test in the same JVM, so each test starts logged out, without
        // the exit flag and with TaskFragment.min_max cleared.
        BaseActivity.exit = false;
        LoginInfo.li = null;
        TaskFragment.min_max = null;
        server = new VoteServer();
        // Records every code sent, by phone; a test may replace this listener, but must keep
        // filling sms if it reads it.
        server.setSmsListener((phone, code) -> sms.put(phone, code));
        server.start();
        // The app reads this property to reach the server, so it must be set before any activity
        // starts.
        System.setProperty("vote.server", server.getBaseUrl());
    }

    @After
    public void stopServer() {
        server.stop();
        // Clearing the property keeps a stopped server's URL from leaking into the next test.
        System.clearProperty("vote.server");
    }

    /** Runs the main looper and waits for the app's threads until nothing is left to do. */
    public static void settle() {
        // At most 100 rounds; if the app is still working after that, settle returns without
        // failing.
        for (int i = 0; i < 100; i++) {
            // Advances the looper clock by 200 ms, so delayed posts such as timers also run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            boolean running = false;
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                // Only the app's Threader threads are waited for, and each join gives up after 10
                // seconds.
                if (t instanceof Threader && t.isAlive()) {
                    running = true;
                    try {
                        t.join(10000);
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    }
                }
            }
            // Runs what the finished threads posted back to the main thread.
            shadowOf(Looper.getMainLooper()).idle();
            // Stops only after a round in which no Threader was running and the looper was idle; i
            // > 0 forces a second round, so work started during the first round is also waited
            // for.
            if (!running && shadowOf(Looper.getMainLooper()).isIdle() && i > 0) return;
        }
    }

    /** Stores a login for phone, made by the replacement, as the app keeps it; gives its uid. */
    protected String login(String phone) throws Exception {
        return loginJson(phone).getString("uid");
    }

    /** As login, giving {uid, uid_code, login_token}. */
    protected JSONObject loginJson(String phone) throws Exception {
        JSONObject l = server.login(phone);
        LoginInfo.login(RuntimeEnvironment.getApplication(),
                new LoginInfo(l.getString("uid"), l.getString("uid_code"), l.getString("login_token")));
        return l;
    }

    /** Calls the replacement as the given login; gives the answer's JSON. */
    protected JSONObject api(JSONObject login, String path, String query) throws Exception {
        // The server is called with uid_code as its uid parameter plus the login token, and query
        // is appended after a final &.
        return new JSONObject(HttpUtil.doGet(server.getBaseUrl() + path + "?uid=" + login.getString("uid_code")
                + "&login_token=" + login.getString("login_token") + "&" + query));
    }

    protected static <T extends Activity> T start(Class<T> cls) {
        return start(cls, new Intent(RuntimeEnvironment.getApplication(), cls));
    }

    protected static <T extends Activity> T start(Class<T> cls, Intent intent) {
        // setup runs create, start and resume before settle drains what they started.
        T a = Robolectric.buildActivity(cls, intent).setup().get();
        settle();
        return a;
    }

    protected static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        settle();
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    protected static String text(Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    /** The message of the dialog Alert showed last, or null. */
    protected static String alert() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Null when no dialog was shown or the last one is closed; otherwise the message is read
        // from its R.id.msg view.
        return d == null || !d.isShowing() ? null : ((TextView) d.findViewById(R.id.msg)).getText().toString();
    }

    /** Taps the yes (or no) button of the dialog Alert showed last. */
    protected static void answer(boolean yes) {
        ShadowDialog.getLatestDialog().findViewById(yes ? R.id.yes : R.id.no).performClick();
        settle();
    }

    protected static Class<?> next(Activity a) {
        Intent i = shadowOf(a).getNextStartedActivity();
        // Pops the next started intent, so each started activity is seen only once; null if
        // nothing was started or the intent names no component.
        return i == null ? null : i.getComponent() == null ? null : loadClass(i.getComponent().getClassName());
    }

    @SuppressWarnings("unchecked")
    protected static Class<? extends Activity> loadClass(String name) {
        try {
            return (Class<? extends Activity>) Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }
}
