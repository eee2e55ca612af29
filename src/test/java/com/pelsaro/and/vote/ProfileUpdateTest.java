/*
 * Tests the update flow from the version check to the install. newer() makes the server offer a
 * newer version with a download URL, and starting MainActivity then asks to update. Accepting
 * either enqueues a DownloadManager request or, if enqueue throws, opens the URL. finish() stands
 * in for a completed download: it writes an empty APK, registers that APK's signature with the
 * package manager and sends the completion broadcast. Downloads.refuse is static and outlives each
 * test, so every test sets it before calling newer().
 */
package com.pelsaro.and.vote;

import android.app.Application;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.widget.TextView;

import com.pelsaro.and.vote.activity.common.Setting;
import com.pelsaro.and.vote.util.AppUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@Config(shadows = ProfileUpdateTest.Downloads.class)
public class ProfileUpdateTest extends AppCase {

    /** Robolectric's download cursor reads sizes only as long; a real one reads any column as int too. */
    @Implements(DownloadManager.class)
    public static class Downloads extends ShadowDownloadManager {
        static boolean refuse; // as when the system's download manager is disabled

        @Implementation
        @Override
        protected long enqueue(DownloadManager.Request request) {
            if (refuse) throw new IllegalArgumentException("Unknown URL content://downloads/my_downloads");
            return super.enqueue(request);
        }

        @Implementation
        @Override
        protected Cursor query(DownloadManager.Query query) {
            // Only the three columns that progress reads are copied. Status goes in as an int and
            // both sizes as longs, into a MatrixCursor whose getters convert between number types.
            String[] cols = {DownloadManager.COLUMN_STATUS, DownloadManager.COLUMN_TOTAL_SIZE_BYTES,
                    DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR};
            MatrixCursor out = new MatrixCursor(cols);
            Cursor c = super.query(query);
            // Every row of the shadow's cursor is copied, so an empty result gives an empty
            // cursor.
            for (boolean row = c.moveToFirst(); row; row = c.moveToNext()) {
                out.addRow(new Object[]{c.getInt(c.getColumnIndex(cols[0])), c.getLong(c.getColumnIndex(cols[1])),
                        c.getLong(c.getColumnIndex(cols[2]))});
            }
            c.close();
            return out;
        }
    }

    private static String message(Dialog d) {
        // The message view of a standard dialog has the id android.R.id.message.
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    /** A finished download: the APK, signed with sig, and the broadcast DownloadManager sends. */
    private static File finish(Application app, File apk, String sig) throws Exception {
        // The file is created empty; setPackageArchiveInfo supplies what the package manager
        // reports about it, including the signature.
        new FileOutputStream(apk).close();
        PackageInfo archive = new PackageInfo();
        archive.signatures = new Signature[]{new Signature(sig)};
        ((ShadowPackageManager) shadowOf(app.getPackageManager())).setPackageArchiveInfo(apk.getAbsolutePath(), archive);
        // The broadcast is limited to this app's package, and settle lets the app's receiver act
        // before the caller checks the file.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).setPackage(app.getPackageName()));
        settle();
        return apk;
    }

    private static final String URL = "http://cdn.vote-media.example/apk66/app2/vote-5.11.apk";

    /** The replacement offers a newer version; the task tab's check on resume asks, and it is accepted. */
    private MainActivity newer() throws Exception {
        // The server's private version JSON is edited in place, so the change lasts for the rest
        // of the test.
        Field f = server.getClass().getDeclaredField("version");
        f.setAccessible(true);
        ((JSONObject) f.get(server)).put("app_version", "v.5.11").put("download", URL);
        MainActivity main = start(MainActivity.class);
        // Starting MainActivity runs the task tab's check, which now finds the newer version and
        // asks whether to update.
        assertEquals("检测到新版本！立即安装更新？", alert());
        answer(true);
        return main;
    }

    @Test
    public void withoutDownloadManagerTheDownloadUrlOpens() throws Exception {
        login("13800000032");
        Downloads.refuse = true;
        // Because enqueue refuses, the accepted update starts an ACTION_VIEW intent for the
        // download URL itself.
        Intent view = shadowOf(newer()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(URL, view.getDataString());
    }

    @Test
    public void checkDownloadAndInstall() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        login("13800000031");
        MainActivity main = ProfileMasterTest.profile(); // the task tab's check first: silent
        // The profile's update row and Setting's update row both answer with the same up-to-date
        // alert.
        main.findViewById(R.id.user_index_update).performClick();
        settle();
        assertEquals("当前已是最新版本", alert());
        Setting setting = start(Setting.class);
        click(setting, R.id.user_index_update);
        assertEquals("当前已是最新版本", alert());

        Downloads.refuse = false;
        newer();

        DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager sdm = shadowOf(dm);
        // Exactly one request is queued, for URL, with update/vote-5.11.apk under the disk cache
        // directory as its destination.
        assertEquals(1, sdm.getRequestCount());
        ShadowDownloadManager.ShadowRequest req = shadowOf(sdm.getRequest(0));
        assertEquals(URL, req.getUri().toString());
        File apk = new File(AppUtil.getDiskCacheDir(app) + "/update/vote-5.11.apk");
        assertEquals(apk.getAbsolutePath(), req.getDestination().getPath());
        // Once the request is queued, the progress dialog is the latest dialog.
        Dialog progress = ShadowDialog.getLatestDialog();
        // 5242880 of 10485760 bytes is 50.0%, and the total shows as 10M.
        req.setTotalSize(10485760);
        req.setBytesSoFar(5242880);
        // The real-time wait gives the app's progress update time to see the new sizes before
        // settle runs what it posted.
        Thread.sleep(500);
        settle();
        assertEquals("更新中：50.0%（10M）", message(progress));
        req.setBytesSoFar(10485760);
        req.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        Thread.sleep(500);
        settle();
        // Once the status is successful, the progress dialog is closed.
        assertFalse(progress.isShowing());

        // finish writes the file itself, so its folder is created first.
        apk.getParentFile().mkdirs();
        PackageInfo self = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        // The app's own signature is set first. A download signed differently is then deleted and
        // starts nothing, while one signed the same is kept.
        self.signatures = new Signature[]{new Signature("0a0b")};
        assertFalse(finish(app, apk, "0c0d").exists()); // signed by another: dropped
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(finish(app, apk, "0a0b").exists());
        Thread.sleep(300); // the permission change runs as its own process
        assertFalse(Files.getPosixFilePermissions(apk.toPath()).contains(PosixFilePermission.OTHERS_WRITE));
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        String uri = install.getData().toString();
        // The install intent reaches the APK through the app's FileProvider as a content URI that
        // ends in the update path.
        assertTrue(uri, uri.startsWith("content://com.pelsaro.and.vote.fileprovider/") && uri.endsWith("/update/vote-5.11.apk"));
    }
}
