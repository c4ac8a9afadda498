package com.aldelin.linkage.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.aldelin.linkage.api.entity.UploadAttach;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

/**
 * Builds the attachments sent with a clue, topic, feedback or avatar. The content goes in data as
 * Base64 without line breaks. These read and compress files, so call them off the main thread; a
 * null result means the attachment could not be prepared.
 */
public class AttachUtil {

    /**
     * Images are scaled down so that their longer side is at most this many pixels.
     */
    private static final int IMAGE_MAX_SIDE = 1280;
    /**
     * JPEG quality on the 0 to 100 scale.
     */
    private static final int IMAGE_QUALITY = 80;

    /**
     * Sends the file as it is, for example a voice recording; the type comes from the file
     * extension.
     */
    public static UploadAttach createAttachFromFile(File file) {
        byte[] bytes;
        try {
            // The whole file is read into memory. The Base64 text is about a third larger again.
            bytes = readFile(file);
        } catch (IOException e) {
            return null;
        }
        // Type, name and path come from the path. size is then replaced by the number of bytes
        // actually read.
        UploadAttach attach = createPlainFileAttach(file.getAbsolutePath());
        attach.size = bytes.length;
        // NO_WRAP keeps the text on one line; every 3 bytes become 4 characters.
        attach.data = Base64.encodeToString(bytes, Base64.NO_WRAP);
        return attach;
    }

    /**
     * Describes the file without reading it, so data stays null. Used for a video, which is
     * uploaded on its own before the clue.
     */
    public static UploadAttach createPlainFileAttach(String path) {
        File file = new File(path);
        UploadAttach attach = new UploadAttach();
        attach.type = typeOf(file.getName());
        // File.length gives 0 for a missing file rather than failing.
        attach.size = file.length();
        attach.filePath = path;
        attach.fileName = file.getName();
        return attach;
    }

    /**
     * Re-encodes the image as a JPEG (quality 80, longer side at most 1280 pixels). size, width
     * and height describe the compressed image, and the file name gets a .jpg extension.
     */
    public static UploadAttach createImageAttach(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // A bounds-only decode reads the size without allocating pixels. A file that isn't a
        // decodable image leaves the sizes at 0 or below.
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        // Decodes at a power-of-two reduction that still leaves the longer side at least the
        // target, then scales exactly.
        int longSide = Math.max(options.outWidth, options.outHeight);
        int sampleSize = 1;
        // For example, a 5000-pixel long side: 5000/2 = 2500 stays at or above 1280, 5000/4 = 1250
        // doesn't, so sampleSize is 2 and the image decodes at 2500.
        while (longSide / (sampleSize * 2) >= IMAGE_MAX_SIDE) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            return null;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        if (Math.max(width, height) > IMAGE_MAX_SIDE) {
            // For example, a 2500×1875 bitmap scales by 0.512 to 1280×960.
            float scale = (float) IMAGE_MAX_SIDE / Math.max(width, height);
            // Kept at least 1 pixel, so a very thin image never scales to zero.
            width = Math.max(1, Math.round(width * scale));
            height = Math.max(1, Math.round(height * scale));
            Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, true);
            // createScaledBitmap can return the same bitmap, which must not be recycled in that
            // case.
            if (scaled != bitmap) {
                bitmap.recycle();
                bitmap = scaled;
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        boolean compressed = bitmap.compress(Bitmap.CompressFormat.JPEG, IMAGE_QUALITY, out);
        // Recycled right after compressing; width and height were already kept for the attachment.
        bitmap.recycle();
        if (!compressed) {
            return null;
        }
        byte[] bytes = out.toByteArray();

        String name = new File(path).getName();
        int dot = name.lastIndexOf('.');
        UploadAttach attach = new UploadAttach();
        attach.type = UploadAttach.TYPE_IMAGE;
        attach.size = bytes.length;
        attach.width = width;
        attach.height = height;
        attach.filePath = path;
        // dot > 0 keeps a name that starts with a dot whole, so ".photo" gives ".photo.jpg" and
        // "a.png" gives "a.jpg".
        attach.fileName = (dot > 0 ? name.substring(0, dot) : name) + ".jpg";
        attach.data = Base64.encodeToString(bytes, Base64.NO_WRAP);
        return attach;
    }

    /**
     * Audio extensions give TYPE_RECORD, video extensions TYPE_VIDEO, anything else TYPE_IMAGE.
     */
    private static int typeOf(String fileName) {
        // With no dot, lastIndexOf gives -1 and the whole name is taken as the extension. It ends
        // up as TYPE_IMAGE unless it matches a listed extension.
        String ext = fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase(Locale.US);
        if (ext.equals("mp3") || ext.equals("amr") || ext.equals("aac") || ext.equals("m4a") || ext.equals("wav")) {
            return UploadAttach.TYPE_RECORD;
        } else if (ext.equals("mp4") || ext.equals("3gp") || ext.equals("mov") || ext.equals("avi")) {
            return UploadAttach.TYPE_VIDEO;
        }
        return UploadAttach.TYPE_IMAGE;
    }

    private static byte[] readFile(File file) throws IOException {
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8 * 1024];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toByteArray();
        } finally {
            StreamUtil.closeQuietly(in);
        }
    }
}
