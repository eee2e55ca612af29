/*
 * Checks the profile tab's cache and logout rows, each on a MainActivity opened by
 * ProfileMasterTest.profile(). The cache test writes files into the update folder under the disk
 * cache directory before the tab opens, so the size shown counts them. The logout test checks that
 * cancelling the confirmation changes nothing and that confirming it logs out and finishes.
 */
package com.pelsaro.and.vote;

import com.pelsaro.and.vote.util.AppUtil;
import com.pelsaro.and.vote.util.LoginInfo;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.RandomAccessFile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class ProfileTabTest extends AppCase {

    @Test
    public void clearCache() throws Exception {
        login("13800000041");
        File dir = new File(AppUtil.getDiskCacheDir(RuntimeEnvironment.getApplication()) + "/update");
        dir.mkdirs();
        // These are sparse files of 1048576 and 524288 bytes, which is 1 MiB plus 0.5 MiB, giving
        // the 1.5M shown.
        new RandomAccessFile(new File(dir, "vote-5.11.apk"), "rw").setLength(1048576);
        new RandomAccessFile(new File(dir, "vote-5.12.apk"), "rw").setLength(524288);
        MainActivity main = ProfileMasterTest.profile();
        assertEquals("1.5M", text(main.getWindow().getDecorView(), R.id.user_index_cache_size));
        click(main, R.id.user_index_cache);
        assertEquals("清除成功！", alert());
        // Clearing empties the folder but keeps it, and the size label drops to 0M. A second click
        // then finds nothing to clear.
        assertEquals(0, dir.list().length);
        assertEquals("0M", text(main.getWindow().getDecorView(), R.id.user_index_cache_size));
        answer(true);
        click(main, R.id.user_index_cache);
        assertEquals("没有缓存", alert());
    }

    @Test
    public void logout() throws Exception {
        login("13800000042");
        MainActivity main = ProfileMasterTest.profile();
        click(main, R.id.user_index_logout);
        assertEquals("确定退出登录？", alert());
        answer(false);
        assertTrue(LoginInfo.isLogin(main));
        assertFalse(main.isFinishing());
        click(main, R.id.user_index_logout);
        answer(true);
        assertFalse(LoginInfo.isLogin(main));
        assertTrue(main.isFinishing());
    }
}
