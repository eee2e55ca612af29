/*
 * Covers the invite side of the money screens. The first test binds three students to one user and
 * pages them through StudentList. It then checks the Student screen: the invite text and the QR
 * code both carry the invite link ending in the uid, and the total earned is shown. It also checks
 * the share paths picked by the stored share type: a WeChat text request, a copy with an alert,
 * and a poster sent to WeChat. The second test checks that the share tab of MainActivity sends the
 * same text. WeChat calls are recorded through recordWeixin, and qr reads the QR bitmap back with
 * ZXing.
 */
package com.pelsaro.and.vote;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.pelsaro.and.vote.activity.index.Student;
import com.pelsaro.and.vote.activity.index.StudentList;
import com.pelsaro.and.vote.util.SPUtil;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MoneyStudentTest extends MoneyCase {
    /**
     * The invite link prefix; the app appends the inviter's uid to it.
     */
    static final String LINK = "https://vote-api.example/user/invite?fid=";

    @Test
    public void studentsPageAndTheInviteScreenSharesTextQrAndPoster() throws Exception {
        JSONObject me = loginJson("13800000031");
        String uid = me.getString("uid");
        server.settings().put("page_limit", 2);
        for (String phone : new String[]{"13800000032", "13800000033", "13800000034"})
            assertEquals("100000", api(server.login(phone), "/v4/user/bind_student", "fid=" + uid).getString("code"));
        StudentList list = fromProfile(R.id.user_index_listStudent_wrap, StudentList.class);
        LinearLayout items = list.findViewById(R.id.items);
        assertEquals(4, items.getChildCount()); // a line before each row
        assertEquals(View.VISIBLE, list.findViewById(R.id.load_more).getVisibility());
        // The third student is on the second page.
        click(list, R.id.load_more);
        Set<String> rows = new HashSet<String>();
        // The odd children are rows; cells 1 and 2 hold the uid and the masked phone, and they are
        // compared as a set so the order is not fixed.
        for (int i = 1; i < items.getChildCount(); i += 2) {
            LinearLayout r = (LinearLayout) items.getChildAt(i);
            rows.add(((TextView) r.getChildAt(1)).getText() + " " + ((TextView) r.getChildAt(2)).getText());
        }
        assertEquals(new HashSet<String>(Arrays.asList("10002 138****0032", "10003 138****0033", "10004 138****0034")), rows);
        assertEquals(View.GONE, list.findViewById(R.id.load_more).getVisibility());

        server.credit(uid, 12.5, "任务奖励");
        // The withdrawal lowers the balance but not the total shown below: 12.5, not 11.5.
        api(me, "/v4/user/wd_money", "alipayname=a&alipay=b&money=1");
        Student s = start(Student.class);
        recordWeixin(s);
        String text = text(s, R.id.editText2);
        assertTrue(text, text.endsWith(LINK + uid));
        assertEquals(LINK + uid, qr(((BitmapDrawable) ((ImageView) s.findViewById(R.id.qr1)).getDrawable()).getBitmap()));
        assertEquals("我在投投赚了：￥12.5", text(s, R.id.total_money));
        // With the default share type a WeChat text request is sent; since no WeChat app is
        // present, the app shows its toast.
        click(s, R.id.i_student_btn_bind);
        assertEquals(text, ((WXTextObject) ((SendMessageToWX.Req) wxSent.get(0)).message.mediaObject).text);
        assertEquals("无法打开微信，请确认已安装微信", ShadowToast.getTextOfLatestToast());

        // Share type 2 copies the text and shows it in an alert instead of calling WeChat, so
        // wxSent stays at one.
        SPUtil.setShareType(s, 2);
        s = start(Student.class);
        click(s, R.id.i_student_btn_bind);
        assertEquals(text, alert());
        ClipboardManager cm = (ClipboardManager) s.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(text, cm.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(1, wxSent.size());

        click(s, R.id.i_student_btn_bind_2);
        // The poster is shared through a chooser whose inner intent targets the WeChat package,
        // with the image URI as its stream.
        Intent send = shadowOf(s).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.tencent.mm", send.getComponent().getPackageName());
        Uri poster = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The URI must open to an image that can be decoded.
        assertNotNull(BitmapFactory.decodeStream(s.getContentResolver().openInputStream(poster)));
    }

    @Test
    public void shareTabShowsTheServersTextAndSharesIt() throws Exception {
        String uid = login("13800000035");
        MainActivity main = start(MainActivity.class);
        recordWeixin(main);
        ((TabLayout) main.findViewById(R.id.main_tabs)).getTabAt(2).select();
        // Tab 2 is the share tab; its title and text come from the server.
        settle();
        assertEquals("邀请好友一起赚积分", text(main, R.id.share_title1));
        String text = text(main, R.id.editText2);
        assertTrue(text, text.endsWith(LINK + uid));
        click(main, R.id.i_student_btn_bind);
        assertEquals(text, ((WXTextObject) ((SendMessageToWX.Req) wxSent.get(0)).message.mediaObject).text);
    }

    private static String qr(Bitmap b) throws Exception {
        // RGBLuminanceSource takes packed ARGB pixels row by row, which getPixels gives with the
        // width as stride.
        int[] px = new int[b.getWidth() * b.getHeight()];
        b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        // Throws if no QR code is found, which fails the test.
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(b.getWidth(), b.getHeight(), px)))).getText();
    }
}
