/*
 * Image helpers for bitmap resizing, MediaStore content URIs and app storage locations.
 * loadResizedBitmap decodes a file and fits it to a target size, where a zero size means the full
 * screen dimension. getImageUri looks up or registers a file in the external image store, and
 * getImageFile picks a directory by type code.
 */
package cn.dradador.collage.image;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.provider.MediaStore;

import io.flutter.Log;

import java.io.File;

public class ImageUtils {
    /**
     * Zero stands for the whole screen height in pixels; any other value, including negatives, is
     * returned unchanged.
     */
    public static int resolveHeight(int height) {
        if (height == 0) {
            return Resources.getSystem().getDisplayMetrics().heightPixels;
        }
        return height;
    }

    public static int resolveWidth(int width) {
        if (width == 0) {
            return Resources.getSystem().getDisplayMetrics().widthPixels;
        }
        return width;
    }

    /**
     * How a bitmap is fitted to the requested size.
     */
    enum ResizeMode {
        RESIZE_FIT,         // fit the body in scale aspectFit
        RESIZE_INSIDE,      // keep image size, will clip if image size > dst size
        RESIZE_EXACT,       // hard resize with distortion
        RESIZE_CENTRE_CROP  // keep the smaller edge of image, clip the other edge
    }

    static Bitmap loadResizedBitmap(File file, int width, int height, ResizeMode resizeMode) {

        Bitmap data = BitmapFactory.decodeFile(file.getAbsolutePath());

        try {
            width = resolveWidth(width);
            height = resolveHeight(height);
            // Non-positive sizes, such as a negative request, or a null mode return the decoded
            // bitmap unresized.
            if (width <= 0 || height <= 0
                    || !(resizeMode == ResizeMode.RESIZE_FIT
                    || resizeMode == ResizeMode.RESIZE_INSIDE
                    || resizeMode == ResizeMode.RESIZE_EXACT
                    || resizeMode == ResizeMode.RESIZE_CENTRE_CROP)) {
                return data;
            }
            Bitmap result = null;

            if (resizeMode == ResizeMode.RESIZE_EXACT) {
                result = Bitmap.createScaledBitmap(data, width, height, false);
            } else {
                int data_w = data.getWidth();
                int data_h = data.getHeight();

                // The larger shrink factor bounds both edges; a 4000x3000 image into 1000x1000
                // gives ratio 4 and a 1000x750 result.
                float ratio = Math.max(data_w / (float) width, data_h / (float) height);
                int resize_w = (int) (data_w / ratio);
                int resize_h = (int) (data_h / ratio);

                // Images that already fit are enlarged only in fit mode; inside mode with ratio at
                // most 1 leaves result null, so the original is returned.
                if (ratio > 1 || resizeMode == ResizeMode.RESIZE_FIT) {
                    result = Bitmap.createScaledBitmap(data, resize_w, resize_h, false);
                }
                if (resizeMode == ResizeMode.RESIZE_CENTRE_CROP) {
                    // Half of the shorter edge; for 4000x3000 this is 1500, so the crop spans x
                    // 500 to 3500 and y 0 to 3000, a 3000 square, before scaling to width by
                    // height.
                    int cutSize = (data_h - data_w > 0 ? data_w : data_h) / 2;
                    Rect srcRect = new Rect(0, 0, data_w, data_h);
                    Rect dstRect = new Rect(
                            srcRect.centerX() - cutSize, srcRect.centerY() - cutSize,
                            srcRect.centerX() + cutSize, srcRect.centerY() + cutSize);
                    data = Bitmap.createBitmap(data, dstRect.left, dstRect.top, dstRect.width(),
                            dstRect.height(), null, true);
                    result = Bitmap.createScaledBitmap(data, width, height, false);
                }
            }

            if (result != null) {
                // In centre-crop mode data is now the cropped square, so that bitmap, not the
                // decoded original, is the one recycled.
                if (result != data) {
                    data.recycle();
                }
                return result;
            }
        } catch (Exception e) {
            // Any failure, such as a null bitmap from an unreadable file, falls through to return
            // data as it stood.
            Log.e("", "Failed to resize cropped image, return bitmap before resize", e);
        }
        return data;
    }

    /**
     * Returns a content URI for a file in the external image store, or null when it is neither
     * indexed nor present on disk.
     */
    public static Uri getImageUri(Context context, File file) {
        String path = file.getAbsolutePath();
        Log.d("", path);
        Cursor cursor = context.getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media._ID},
                MediaStore.Images.Media.DATA + "=? ",
                new String[]{path}, null);
        //若文件已存在
        if (cursor != null && cursor.moveToFirst()) {
            // A match means the file is already indexed, so its row id is appended to the base
            // image URI.
            int id = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media._ID));
            cursor.close();
            Uri baseUri = Uri.parse("content://media/external/images/media");
            return Uri.withAppendedPath(baseUri, "" + id);
        }
        //不存在
        if (cursor != null) {
            cursor.close();
        }
        // Unindexed but existing files get a new row keyed by path, and the URI from insert is
        // returned.
        if (file.exists()) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DATA, path);
            return context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        }
        return null;
    }

    /*
    0：/data/user/0/fileName/cache
    1：/data/user/0/fileName/files
    其他：/storage/emulated/0/Android/data/fileName/files
     */
    public static File getImageFile(int type, Activity activity, String name) {

        // Every type appends .jpeg to name; any type other than 0 and 1 selects the external files
        // directory.
        return switch (type) {
            case 0 -> new File(activity.getCacheDir(), name + ".jpeg");
            case 1 -> new File(activity.getFilesDir(), name + ".jpeg");
            default ->
                    new File(activity.getExternalFilesDir(null), name + ".jpeg");
        };

    }
}
