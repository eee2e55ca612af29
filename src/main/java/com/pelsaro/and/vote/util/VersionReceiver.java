/*
 * Checks the server for a different app version and, if the user agrees, downloads the new APK
 * with the system DownloadManager and starts the package installer for it. check fetches the
 * version data, askUpdate confirms and picks a file path, and download enqueues the request and
 * shows a polling progress dialog. The registered receiver installs the file when the system
 * reports the download complete. These steps share static fields (download URL, file path and
 * download id), so the receiver acts only on a download started in the same process. Before
 * installing, the APK's signing certificates must equal those of the running app, or the file is
 * deleted.
 */
package com.pelsaro.and.vote.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.support.v4.content.FileProvider;
import android.widget.Toast;

import com.pelsaro.and.vote.thread.HttpGet;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class VersionReceiver extends BroadcastReceiver {

    /**
     * -1 means no download was enqueued in this process; download stores the id returned by
     * enqueue, and the receiver ignores completion events until then.
     */
    private static long downloadUpdateApkId = -1;
    private static String downloadUpdateApkFilePath;

    @Override
    public void onReceive(Context context, Intent intent) {
        Cursor c=null;

        try {
            // The status is read for the stored id, not for the id carried by the intent.
            if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())) {
                // no update download has been started by this app
                if (downloadUpdateApkId < 0){
                    return;
                }
                DownloadManager.Query query = new DownloadManager.Query();
                query.setFilterById(downloadUpdateApkId);

                DownloadManager dm = (DownloadManager)context.getSystemService(Context.DOWNLOAD_SERVICE);
                if (dm != null) {
                    c = dm.query(query);
                    if (c.moveToFirst()) {
                        int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
                        // Paused, pending and running leave everything as it is; only success
                        // leads to install, and only failure removes the entry.
                        switch (c.getInt(columnIndex)) {
                            case DownloadManager.STATUS_PAUSED:
                                break;
                            case DownloadManager.STATUS_PENDING:
                                break;
                            case DownloadManager.STATUS_RUNNING:
                                break;
                            case DownloadManager.STATUS_SUCCESSFUL:
                                // The path is set in askUpdate before download runs, so it is null
                                // only if no update was confirmed in this process.
                                if(downloadUpdateApkFilePath != null){
                                    install(context);
                                }
                                break;
                            case DownloadManager.STATUS_FAILED:
                                // Removing the failed entry leaves downloadUpdateApkId unchanged,
                                // so a later completion broadcast queries an id with no row and
                                // moveToFirst returns false.
                                dm.remove(downloadUpdateApkId);
                                break;
                        }
                    }
                }
            } else if (DownloadManager.ACTION_NOTIFICATION_CLICKED.equals(intent.getAction())) {
                DownloadManager dm = (DownloadManager)context.getSystemService(Context.DOWNLOAD_SERVICE);
                if (dm != null) {
                    long[] downloadIds = intent.getLongArrayExtra(DownloadManager.EXTRA_NOTIFICATION_CLICK_DOWNLOAD_IDS);
                    // Clicking the download notification cancels the listed downloads, and
                    // DownloadManager.remove also deletes their files.
                    dm.remove(downloadIds);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Blocks a second check while one request is pending; it is reset at the start of after,
     * before parsing, so a malformed response does not keep it set.
     */
    private static boolean isLoading = false;

    public static void check(final Activity activity, final boolean showCheckResult){
        if(isLoading){
            return;
        }
        isLoading = true;
        new HttpGet(V.appversion_check){
            @Override
            protected void after(String result){
                isLoading = false;
                JSONObject json;
                try {
                    json = new JSONObject(result);
                    // When ResultCodeUtil.is100000 rejects the response, nothing is shown, even if
                    // showCheckResult is true.
                    if(ResultCodeUtil.is100000(json)){
                        JSONObject data = json.getJSONObject("data");
                        String app_version = data.getString("app_version");
                        if(!V.appversion.equals(app_version)){
                            url_download = data.getString("download");
                            askUpdate(activity);
                        }else if(showCheckResult){
                            Alert.alert(activity, "当前已是最新版本");
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.go(100);
    }
    private static String apkName;
    private static String url_download;
    private static final String downloadTitle = "投投App下载更新";
    private static void askUpdate(final Activity activity) {
        Alert.confirm(activity,
                "检测到新版本！立即安装更新？",
                new Runnable() {
                    @Override
                    public void run() {
                        // The file name is the URL's last path segment, so a download URL ending
                        // in /app2/vote.apk gives the disk cache dir plus /update/vote.apk.
                        apkName = url_download.substring(url_download.lastIndexOf("/")+1);
                        downloadUpdateApkFilePath = AppUtil.getDiskCacheDir(activity)+"/update"+File.separator+apkName;
                        File file = new File(downloadUpdateApkFilePath);
                        // An existing file is installed without downloading again; install still
                        // checks its signer and deletes it on a mismatch, so the next confirm
                        // downloads afresh.
                        if(file.exists()){
                            install(activity);
                        }else{
                            download(activity);
                        }
                    }
                });
    }

    /**
     * Must match the authority of the FileProvider declared for this app, and the update directory
     * must be among its configured paths, or getUriForFile throws.
     */
    private static final String authority = "com.pelsaro.and.vote.fileprovider";

    private static void download(final Activity activity){
        try{
            Uri resource = Uri.parse(url_download);
            DownloadManager dm = (DownloadManager)activity.getSystemService(Context.DOWNLOAD_SERVICE);
            DownloadManager.Request request = new DownloadManager.Request(resource);
            request.setTitle(downloadTitle);
            request.setVisibleInDownloadsUi(true);
            // DownloadManager writes straight to the path chosen in askUpdate, which is where the
            // receiver and install look for the file.
            Uri fileUri = Uri.parse("file://"+downloadUpdateApkFilePath);
            request.setDestinationUri(fileUri);
            // The id is kept in a static field so the receiver, a separate instance, can find this
            // download.
            downloadUpdateApkId = dm.enqueue(request);

            showDownloadProgress(activity, dm);
        } catch (Exception e) {
            // fall back to letting the system open the download URL
            Uri uri = Uri.parse(url_download);
            // If enqueueing fails, for example because DownloadManager is unavailable, the URL is
            // handed to whatever app handles it and no progress dialog appears.
            Intent it = new Intent(Intent.ACTION_VIEW, uri);
            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(it);
        }
    }

    private static void showDownloadProgress(final Activity activity, final DownloadManager dm) {
        AlertDialog.Builder ab = new AlertDialog.Builder(activity);
        // The dialog can't be cancelled, so the back key or an outside tap cannot close it. Its
        // button both opens the URL and dismisses the dialog, which stops the timer while the
        // download itself continues.
        ab.setCancelable(false);
        ab.setMessage("更新中");
        ab.setPositiveButton("更新不了？点这里下载更新", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                AppUtil.openUrl(activity,url_download);
            }
        });
        final AlertDialog ad = ab.show();


        final Handler handler = new Handler();

        final Timer timer = new Timer();
        ad.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                timer.cancel();
            }
        });
        // Polls every 200 ms, starting after 200 ms, on the Timer thread. Text changes go through
        // the handler, which is bound to the thread that called this method. The timer stops when
        // progress equals 100 or the dialog is closed by its button.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                DownloadManager.Query query = new DownloadManager.Query();
                query.setFilterById(downloadUpdateApkId);
                Cursor cursor = dm.query(query);
                if (cursor == null) {
                    return;
                }
                if (!cursor.moveToFirst()) {
                    cursor.close();
                    return;
                }
                final int totalColumn = cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);
                int currentColumn = cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);

                int currentSize = cursor.getInt(currentColumn);
                final int totalSize = cursor.getInt(totalColumn);
                cursor.close();

                // For example, 5,242,880 of 10,485,760 bytes gives 50.0, and flooring means 100 is
                // reached only when every byte is in. Before the total is known the size column
                // may be -1 or 0, giving a negative, infinite or NaN value that never equals 100.
                final float progress = (float)Math.floor((float)currentSize/totalSize*100);

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        ad.setMessage("更新中："+progress+"%（"+ formatSize(totalSize) +"）");
                    }
                });

                // The dialog is dismissed and polling ends; installing is left to the completion
                // broadcast.
                if (progress == 100) {
                    timer.cancel();
                    ad.dismiss();
                }
            }
        }, 200, 200);
    }

    public static String formatSize(double size){
        // Converts bytes to mebibytes before AppUtil.simplifyNumber formats them, so 10,485,760
        // becomes 10.0 and is shown with an M suffix.
        size = size/1024/1024;
        return AppUtil.simplifyNumber(size)+"M";
    }

    private static void install(Context context) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            File file_apk = new File(downloadUpdateApkFilePath);
            // A file that fails the signer check is deleted, and nothing is shown to the user.
            if (!hasSameSigner(context, file_apk)) {
                file_apk.delete();
                return;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Uri contentUri = FileProvider.getUriForFile(context, authority, file_apk);
                if (contentUri != null) {
                    try {
                        // Makes the file readable by other processes; a failure here is only
                        // logged, and installation still goes ahead.
                        Runtime.getRuntime().exec(new String[]{"chmod", "644", file_apk.getCanonicalPath()});
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    List<ResolveInfo> resInfoList = context.getPackageManager().queryIntentActivities(intent,PackageManager.MATCH_DEFAULT_ONLY);
                    // Every activity that can open the package archive gets read and write access
                    // to the content URI.
                    for (ResolveInfo resolveInfo : resInfoList) {
                        String packageName = resolveInfo.activityInfo.packageName;
                        context.grantUriPermission(packageName, contentUri,Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    }
                    context.startActivity(intent);
                }
            } else {
                intent.setDataAndType(Uri.fromFile(file_apk),"application/vnd.android.package-archive");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }

        } catch (Exception e) {
            // Any failure, including FileProvider rejecting the path, is reported only as a short
            // toast with the exception text.
            Toast.makeText(context, e.toString(), Toast.LENGTH_SHORT).show();
        }

    }

    private static boolean hasSameSigner(Context context, File apk) {
        PackageManager pm = context.getPackageManager();
        PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
        // An unreadable or unsigned archive counts as a mismatch.
        if (archive == null || archive.signatures == null || archive.signatures.length == 0) {
            return false;
        }
        try {
            PackageInfo self = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            if (self.signatures == null) {
                return false;
            }
            // Sets make the comparison ignore order and duplicates, but the two sets must be
            // equal, so self {A} against archive {A, B} is false.
            return new HashSet<Signature>(Arrays.asList(self.signatures))
                    .equals(new HashSet<Signature>(Arrays.asList(archive.signatures)));
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

}
