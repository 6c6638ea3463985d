/*
 * Bitmap helpers for the app's pictures. Files are decoded at a power-of-two reduction, and that
 * decoder also drives shrinkImageFile before its final exact scale. Writes all go through
 * writeBitmap, either straight into the file or into a temp file that is then renamed into place.
 * Downloads run on the shared AsyncTask pool, and their result is posted back to the main thread.
 */
package com.ixrevik.etraf.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public final class BitmapUtils {
    private static final String tag = "BitmapUtils";

    /**
     * Decodes the file at the largest power-of-two reduction that still keeps both sides at least
     * reqSize pixels. Null when the file can't be decoded.
     */
    public static Bitmap decodeSampledBitmap(File file, int reqSize) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // With inJustDecodeBounds no pixels are allocated; only outWidth and outHeight are filled
        // in.
        BitmapFactory.decodeFile(file.getPath(), options);

        int sampleSize = 1;
        // For a 4000x3000 file and reqSize 480, step 1 gives 2000x1500 and doubles to 2, step 2
        // gives 1000x750 and doubles to 4, and step 3 stops because 3000/8 = 375 < 480. The file
        // is then decoded at sample size 4, about 1000x750.
        while (options.outWidth / (sampleSize * 2) >= reqSize && options.outHeight / (sampleSize * 2) >= reqSize) {
            sampleSize *= 2;
        }

        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeFile(file.getPath(), options);
    }

    /**
     * The largest circle centred in the bitmap, on a transparent square. Null stays null.
     */
    public static Bitmap toCircleBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        // ARGB_8888 has alpha, so the corners outside the drawn circle stay transparent.
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);

        BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        Matrix matrix = new Matrix();
        // Shifts the shader so the source's centred square lands on the output. A 300x200 bitmap
        // gives size 200 and a translation of (-50, 0).
        matrix.setTranslate(-(bitmap.getWidth() - size) / 2f, -(bitmap.getHeight() - size) / 2f);
        shader.setLocalMatrix(matrix);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(shader);
        new Canvas(output).drawCircle(size / 2f, size / 2f, size / 2f, paint);
        return output;
    }

    private static boolean writeBitmap(Bitmap bitmap, File file, Bitmap.CompressFormat format, int quality) {
        // The stream is closed even when compress fails. The result is compress's own success
        // flag, or false on an I/O error.
        try (OutputStream os = new FileOutputStream(file)) {
            return bitmap.compress(format, quality, os);
        } catch (IOException e) {
            Log.w(tag, "write " + file + ": " + e.getMessage());
            return false;
        }
    }

    /**
     * Writes the bitmap into the file in place. A null bitmap deletes the file, so a cleared
     * photo leaves none behind.
     */
    public static void saveBitmap(Bitmap bitmap, File file, Bitmap.CompressFormat format) {
        if (bitmap == null) {
            file.delete();
            return;
        }
        writeBitmap(bitmap, file, format, 100);
    }

    /**
     * Writes a new copy beside the file and then puts it in the file's place, so that a reader
     * (an upload) finds either the old file or the whole new one, never a partial write. A null
     * bitmap leaves the file as it is.
     */
    public static void saveBitmapAs(Bitmap bitmap, File file, Bitmap.CompressFormat format) {
        if (bitmap == null) {
            return;
        }
        File temp = new File(file.getPath() + ".tmp");
        // The rename happens only after a complete successful write. A failed write never touches
        // the existing file.
        if (writeBitmap(bitmap, temp, format, 100) && !temp.renameTo(file)) {
            Log.w(tag, "rename " + temp + " to " + file + " failed");
        }
        // After a successful rename the temp path no longer exists, so this only removes a
        // leftover from a failed write or rename.
        temp.delete();
    }

    /**
     * Reduces the image file in place to at most maxSize pixels on its longer side, as JPEG. A
     * null, missing, undecodable or already small file is left as it is.
     */
    public static void shrinkImageFile(File file, int maxSize) {
        if (file == null || !file.exists()) {
            return;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), options);
        // For maxSize 1280, a 4000x3000 photo goes on. decodeSampledBitmap gives 2000x1500, the
        // scale is 1280/2000 = 0.64, and the result is 1280x960.
        int longer = Math.max(options.outWidth, options.outHeight);
        if (longer <= maxSize) {
            return;
        }

        Bitmap bitmap = decodeSampledBitmap(file, maxSize);
        if (bitmap == null) {
            return;
        }
        // The sampled decode keeps both sides at least maxSize, so the longer side is usually
        // still above it and needs this exact scale.
        float scale = (float) maxSize / Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (scale < 1) {
            bitmap = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale),
                    Math.round(bitmap.getHeight() * scale), true);
        }
        // The original is overwritten in place as JPEG at quality 90, whatever its format was,
        // under the same file name.
        writeBitmap(bitmap, file, Bitmap.CompressFormat.JPEG, 90);
    }

    /**
     * Downloads and decodes the image off the main thread, then calls back on the main thread. The
     * callback gets null for an empty URL or when the download or decoding fails.
     */
    public static void loadBitmapAsync(final String url, final BitmapCallback callback) {
        final Handler handler = new Handler(Looper.getMainLooper());
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
            // Runs on a pool thread, because the network read may not run on the main thread. Only
            // the callback is posted back.
            final Bitmap bitmap = downloadBitmap(url);
            handler.post(() -> callback.onBitmapLoaded(bitmap));
        });
    }

    private static Bitmap downloadBitmap(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(20 * 1000);
            connection.setReadTimeout(20 * 1000);
            try (InputStream is = connection.getInputStream()) {
                // decodeStream yields null for data that isn't an image, and that null reaches the
                // callback.
                return BitmapFactory.decodeStream(is);
            }
        } catch (IOException e) {
            Log.w(tag, "load " + url + ": " + e.getMessage());
            return null;
        } finally {
            // Runs on every path, including early returns and exceptions, so the connection is
            // always released.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * bitmap is null when nothing could be loaded.
     */
    public interface BitmapCallback {
        void onBitmapLoaded(Bitmap bitmap);
    }
}
