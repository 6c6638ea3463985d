/*
 * Shows a picture file in an ImageView without blocking the UI. The view's current size picks the
 * reduction target, and a pool task decodes through BitmapUtils.decodeSampledBitmap. The result is
 * set on the main thread in onPostExecute.
 */
package com.ixrevik.etraf.util;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.File;
import java.lang.ref.WeakReference;

public final class BitmapImageLoader {
    /**
     * Reduction target when the view has no size yet.
     */
    private static final int defaultSize = 480;

    /**
     * Decodes the file off the main thread, reduced to about the view's size, and shows it. A view
     * gone meanwhile or a file that can't be decoded is left alone.
     */
    public static void loadImageAsync(ImageView imageView, File file) {
        // Before layout both sides are 0, so the 480 default applies. A 1080x720 view gives 1080.
        int size = Math.max(imageView.getWidth(), imageView.getHeight());
        new LoadTask(imageView, file, size > 0 ? size : defaultSize).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private static class LoadTask extends AsyncTask<Void, Void, Bitmap> {
        /**
         * Weak, so a pending decode doesn't keep the view of a closed screen in memory.
         */
        final WeakReference<ImageView> viewRef;
        final File file;
        final int size;

        LoadTask(ImageView imageView, File file, int size) {
            this.viewRef = new WeakReference<>(imageView);
            this.file = file;
            this.size = size;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            return BitmapUtils.decodeSampledBitmap(file, size);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            ImageView imageView = viewRef.get();
            if (imageView != null && bitmap != null) {
                imageView.setImageBitmap(bitmap);
            }
        }
    }
}
