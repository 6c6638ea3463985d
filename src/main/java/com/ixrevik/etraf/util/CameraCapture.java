/*
 * Launches the system camera to write a photo into one fixed cache file, exposed through a
 * FileProvider content URI. startCapture removes any old picture before launching. getCaptureFile
 * recomputes the same path, so the caller can read the result once onActivityResult arrives. Both
 * calls need the fragment attached to a context.
 */
package com.ixrevik.etraf.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.widget.Toast;

import java.io.File;

/**
 * Takes a picture with the camera app into a file of the app's own. The result arrives in the
 * fragment's onActivityResult with request code 1701; the picture is then in getCaptureFile().
 */
public class CameraCapture {
    public static final int requestCode = 1701;
    /**
     * Declared in the manifest, with the paths of res/xml/file_paths.xml.
     */
    private static final String authority = "com.ixrevik.etraf.fileprovider";

    private final Fragment fragment;

    public CameraCapture(Fragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Prefers the app's external cache directory and falls back to the internal one, like the
     * licence pages' own photo files, so the picture can be renamed to them.
     */
    private static File captureFile(Context context) {
        File dir = context.getExternalCacheDir();
        if (dir == null) {
            dir = context.getCacheDir();
        }
        // The directory is created if missing, so the camera app has a place to write the file.
        if (!dir.exists()) {
            dir.mkdirs();
        }
        // The file name is fixed, so every capture reuses one file and getCaptureFile finds it
        // again just by rebuilding the path.
        return new File(dir, "camera_capture.jpg");
    }

    public void startCapture() {
        Context context = fragment.getContext();
        File file = captureFile(context);
        // A picture left from an earlier capture must not pass for this one.
        if (file.exists()) {
            file.delete();
        }
        try {
            // The camera app gets a content URI rather than the file path. The grant flags let it
            // write the picture there.
            Uri uri = FileProvider.getUriForFile(context, authority, file);
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            fragment.startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, "无法拍照，系统中没有找到相机", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Reads nothing; it returns the path startCapture used. The file exists only after a
     * successful capture.
     */
    public File getCaptureFile() {
        return captureFile(fragment.getContext());
    }
}
