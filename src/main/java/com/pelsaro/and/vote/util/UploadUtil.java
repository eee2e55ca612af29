/*
 * openPhoto starts the gallery picker, and the activity passes its result to onActivityResult
 * here. That method copies the chosen image into an upload folder under the cache directory and
 * calls postFile with the copy. getLatestPhoto separately queries the media store for the newest
 * image.
 */
package com.pelsaro.and.vote.util;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.provider.MediaStore;
import android.util.Pair;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Picks an image from the gallery, copies it to the cache folder and hands the copy to postFile.
 * The activity forwards its onActivityResult here.
 */
public abstract class UploadUtil {

    public static final int REQUEST_PICK_PHOTO = 0x5501;

    public abstract void postFile(File file);

    public void openPhoto(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        activity.startActivityForResult(intent, REQUEST_PICK_PHOTO);
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // Any other request, a cancel or an empty result is ignored, so an activity may forward
        // every result here.
        if (requestCode != REQUEST_PICK_PHOTO || resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
            return;
        }
        try {
            File dir = new File(AppUtil.getDiskCacheDir(activity), "upload");
            dir.mkdirs();
            // Named by the current time in milliseconds, so each pick gets a new file.
            File file = new File(dir, System.currentTimeMillis() + ".jpg");
            OutputStream out = new FileOutputStream(file);
            HttpUtil.copy(activity.getContentResolver().openInputStream(data.getData()), out);
            // Closed before postFile so the copy is complete. An exception in any step, postFile
            // included, ends in the toast.
            out.close();
            postFile(file);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(activity, "读取图片失败", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The newest image in the media store: when it was added, in Unix seconds, and its file path.
     * Null when there is none or it can't be read.
     */
    public static Pair<Long, String> getLatestPhoto(Activity activity) {
        String[] columns = {MediaStore.Images.Media.DATE_ADDED, MediaStore.Images.Media.DATA};
        try (Cursor c = activity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                columns, null, null, MediaStore.Images.Media.DATE_ADDED + " DESC")) {
            if (c != null && c.moveToFirst()) {
                return new Pair<>(c.getLong(0), c.getString(1));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
