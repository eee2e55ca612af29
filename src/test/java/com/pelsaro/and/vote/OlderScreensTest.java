/*
 * Exercises three screens started through AppCase: Setting's update check and logout, Kefu's web
 * chat page with its file chooser, and ShowImg and ShowHtmlImg rendering HTML that contains an
 * image. Most dialogs are read with alert() and closed with answer(). The logout confirmation
 * instead has its positive button clicked directly on the latest AlertDialog.
 */
package com.pelsaro.and.vote;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.webkit.WebView;
import android.widget.TextView;

import com.pelsaro.and.vote.activity.common.Setting;
import com.pelsaro.and.vote.activity.common.ShowHtmlImg;
import com.pelsaro.and.vote.activity.common.ShowImg;
import com.pelsaro.and.vote.activity.index.Kefu;
import com.pelsaro.and.vote.util.LoginInfo;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class OlderScreensTest extends AppCase {

    @Test
    public void settingChecksForUpdateAndLogsOut() throws Exception {
        login("13800000071");
        Setting s = start(Setting.class);
        click(s, R.id.user_index_update);
        // With the server's version left as it is, the check only reports that the app is up to
        // date, and answer(true) closes that alert before logout opens its own.
        assertEquals("当前已是最新版本", alert());
        answer(true);

        click(s, R.id.user_index_logout);
        // After the positive button is clicked and settle runs, Setting finishes and LoginInfo no
        // longer reports a login.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertTrue(s.isFinishing());
        assertFalse(LoginInfo.isLogin(s));
    }

    @Test
    public void kefuShowsItsChatPageAndAnswersItsChooser() throws Exception {
        login("13800000072");
        Kefu k = start(Kefu.class);
        WebView wv = k.findViewById(R.id.i_kefu_wv);
        // Only the "/chat/" path part is checked, so the test does not depend on the server's
        // host.
        assertTrue(shadowOf(wv).getLastLoadedUrl().contains("/chat/"));
        assertTrue(wv.getSettings().getJavaScriptEnabled());

        // got collects every array handed to the page's callback, since got::add serves as the
        // ValueCallback. A true return from onShowFileChooser means Kefu has taken charge of
        // answering it.
        List<Uri[]> got = new ArrayList<Uri[]>();
        assertTrue(shadowOf(wv).getWebChromeClient().onShowFileChooser(wv, got::add, null));
        // Kefu answers by starting a chooser for result. Feeding back a picked Uri through
        // receiveResult delivers it as the only element of the array.
        Intent chooser = shadowOf(k).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Uri picked = Uri.parse("file:///tmp/shot.png");
        shadowOf(k).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(1, got.size());
        assertEquals(picked, got.get(0)[0]);

        // A cancelled pick answers the page too, with nothing.
        shadowOf(wv).getWebChromeClient().onShowFileChooser(wv, got::add, null);
        // A cancelled result comes with no intent, so the callback gets null and got grows to two
        // entries, the second of them null.
        shadowOf(k).receiveResult(shadowOf(k).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals(2, got.size());
        assertNull(got.get(1));
    }

    @Test
    public void htmlWithAnImageIsShown() throws Exception {
        // The image is served from the test server's base URL, so it can actually be fetched and
        // sized.
        String html = "<p>投票步骤</p><img src=\"" + server.getBaseUrl() + "/demo/demo1.png\">";
        // Both activities take the same "html" extra and must show the same thing: text that
        // starts with the paragraph, followed by exactly one ImageSpan.
        for (Class<? extends Activity> cls : new Class[]{ShowImg.class, ShowHtmlImg.class}) {
            Activity a = start(cls, new Intent(RuntimeEnvironment.getApplication(), cls).putExtra("html", html));
            CharSequence shown = ((TextView) a.findViewById(R.id.common_show_img_desc)).getText();
            assertTrue(cls.getName(), shown.toString().startsWith("投票步骤"));
            ImageSpan[] imgs = ((Spanned) shown).getSpans(0, shown.length(), ImageSpan.class);
            assertEquals(1, imgs.length);
            // A positive bounds width shows that the span's drawable was given a real size.
            assertTrue(imgs[0].getDrawable().getBounds().width() > 0);
        }
    }
}
