/*
 * A single null-tolerant helper for closing a dialog from callbacks that may run after its screen
 * has gone.
 */
package com.ixrevik.etraf.util;

import android.app.Dialog;

public final class DialogUtils {
    /**
     * Dismisses only a dialog that is showing; null is ignored. A window already gone with its
     * activity is ignored too.
     */
    public static void dismiss(Dialog dialog) {
        if (dialog != null && dialog.isShowing()) {
            try {
                dialog.dismiss();
            } catch (IllegalArgumentException ignored) {
            }
        }
    }
}
