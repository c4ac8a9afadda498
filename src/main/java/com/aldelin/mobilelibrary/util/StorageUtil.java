package com.aldelin.mobilelibrary.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * App directories and saving images to the gallery. All directory getters resolve to one place:
 * the app's external files directory (internal files directory when there is no external
 * storage), plus an optional sub-path; the directory is created if needed.
 */
public class StorageUtil {

    /**
     * Results of insertImage.
     */
    public static final int SAVE_SUCCESS = 0;
    public static final int FILE_EXISTS = 1;
    public static final int SAVE_FAILED = -1;

    private static File appDir(String name, Context context) {
        File root = context.getExternalFilesDir(null);
        // getExternalFilesDir returns null when shared storage is unavailable.
        if (root == null) {
            root = context.getFilesDir();
        }
        // A null name gives the root itself.
        File dir = name == null ? root : new File(root, name);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    /**
     * getDirectory, getDiskDir and getStorageDir return the same directory for the same name.
     */
    public static File getDirectory(String name, Context context) {
        return appDir(name, context);
    }

    public static File getDiskDir(String name, Context context) {
        return appDir(name, context);
    }

    public static File getStorageDir(String name, Context context) {
        return appDir(name, context);
    }

    public static File getStorageDir(Context context) {
        return appDir(null, context);
    }

    public static String getStorageDirectory(Context context) {
        return appDir(null, context).getAbsolutePath();
    }

    /**
     * Reports only the state of the primary shared storage; appDir does not consult it.
     */
    public static boolean isSdCardAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Saves bitmap as a JPEG named title in the public pictures directory and adds it to the
     * MediaStore; since Android 10 the MediaStore writes the file. Returns FILE_EXISTS when that
     * file, or since Android 10 an image row with that title, is already there, SAVE_FAILED on any
     * error.
     */
    public static int insertImage(ContentResolver cr, String description, String title, Bitmap bitmap) {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // title is the file name as given, with no extension added.
        File file = new File(dir, title);
        // Before Android 10 only the file's existence decides.
        if (file.exists() || Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && hasImageTitled(cr, title)) {
            return FILE_EXISTS;
        }
        try {
            if (!dir.exists()) {
                dir.mkdirs();
            }
            // Before Android 10 the file is written first and its path then registered in DATA.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                writeJpeg(bitmap, new FileOutputStream(file));
            }
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.TITLE, title);
            values.put(MediaStore.Images.Media.DISPLAY_NAME, title);
            values.put(MediaStore.Images.Media.DESCRIPTION, description);
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            // The save time, in milliseconds since the epoch.
            values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Since Android 10 an app may not set a row's file path; the row names its folder.
                values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);
            } else {
                values.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
            }
            Uri uri = cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // A null uri means no row was created, so nothing is written.
                if (uri == null) {
                    return SAVE_FAILED;
                }
                // Since Android 10 the row exists before its bytes are written.
                writeJpeg(bitmap, cr.openOutputStream(uri));
            }
            return SAVE_SUCCESS;
        } catch (Exception e) {
            e.printStackTrace();
            return SAVE_FAILED;
        }
    }

    private static void writeJpeg(Bitmap bitmap, OutputStream out) throws IOException {
        try {
            // Quality 100, the largest JPEG setting.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } finally {
            // The stream belongs to writeJpeg and is closed even when compress throws.
            out.close();
        }
    }

    private static boolean hasImageTitled(ContentResolver cr, String title) {
        // Matches the TITLE exactly, in any folder.
        Cursor saved = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null,
                MediaStore.Images.Media.TITLE + "=?", new String[]{title}, null);
        try {
            return saved != null && saved.getCount() > 0;
        } finally {
            if (saved != null) {
                saved.close();
            }
        }
    }
}
