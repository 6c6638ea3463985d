/*
 * Copies the content a picker returns through an Intent into a local file via the ContentResolver,
 * so later code can work on a plain File.
 */
package com.ixrevik.etraf.util;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class FileUtils {
    /**
     * Copies the content the intent points at (a picked image) into target. Returns target, or
     * null when there is no content or it can't be read or written.
     */
    public static File copyFromIntent(Context context, Intent data, File target) {
        if (data == null || data.getData() == null) {
            return null;
        }
        try (InputStream is = context.getContentResolver().openInputStream(data.getData());
             OutputStream os = new FileOutputStream(target)) {
            // Some providers return null here. By then target has already been opened and emptied
            // by the FileOutputStream.
            if (is == null) {
                return null;
            }
            byte[] buffer = new byte[8192];
            int length;
            while ((length = is.read(buffer)) != -1) {
                os.write(buffer, 0, length);
            }
            return target;
        } catch (IOException | SecurityException e) {
            Log.w("FileUtils", "copy " + data.getData() + ": " + e.getMessage());
            return null;
        }
    }
}
