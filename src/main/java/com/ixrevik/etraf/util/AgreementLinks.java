/*
 * Makes a text view open the user agreement. A click reads the bundled agreement.txt asset as
 * UTF-8 and shows it in a dialog with a single confirm button.
 */
package com.ixrevik.etraf.util;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public final class AgreementLinks {
    private static final String assetName = "agreement.txt";

    /**
     * A tap on the view shows the user agreement (assets/agreement.txt) in a dialog.
     */
    public static void bindAgreementLink(TextView view) {
        // The context comes from the clicked view at click time, so the listener captures nothing
        // of its own.
        view.setOnClickListener(v -> showAgreement(v.getContext()));
    }

    private static void showAgreement(Context context) {
        new AlertDialog.Builder(context)
                .setTitle("用户协议")
                .setMessage(readAgreement(context))
                .setPositiveButton("确定", null)
                .show();
    }

    /**
     * An unreadable asset gives whatever was read so far.
     */
    private static String readAgreement(Context context) {
        StringBuilder builder = new StringBuilder(2048);
        // Try-with-resources closes the asset stream on success and on failure. The reader only
        // wraps that stream and needs no separate close.
        try (InputStream is = context.getAssets().open(assetName)) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(is, "utf-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                // readLine strips line ends, so each line gets one back. The last line gains one
                // even if the file had none.
                builder.append(line).append('\n');
            }
        } catch (IOException ignore) {
        }
        return builder.toString();
    }
}
