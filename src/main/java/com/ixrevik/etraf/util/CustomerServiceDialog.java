/*
 * Shows the support phone number from the string resources in a dialog. The call button opens the
 * dialer with the number filled in, and the user still places the call.
 */
package com.ixrevik.etraf.util;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.ixrevik.etraf.R;

public final class CustomerServiceDialog {
    /**
     * Shows the customer-service number; the call button opens the dialer with it.
     */
    public static void showCustomerServiceDialog(Context context) {
        final String phone = context.getString(R.string.customer_service_phone);
        new AlertDialog.Builder(context)
                .setTitle("联系客服")
                .setMessage("客服电话：" + phone)
                .setPositiveButton("拨打", (dialog, which) -> dial(context, phone))
                .setNegativeButton("取消", null)
                .show();
    }

    private static void dial(Context context, String phone) {
        try {
            // ACTION_DIAL needs no call permission. A device without a dialer raises
            // ActivityNotFoundException, which is shown as a toast.
            context.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone)));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, "无法拨号，系统中没有找到电话应用", Toast.LENGTH_SHORT).show();
        }
    }
}
