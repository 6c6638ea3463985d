/*
 * Shows the invoice assembled by InvoiceDetailActivity, which arrives as a serialized InvoiceData
 * under the "Param" extra, and submits it through InvoiceApi.issueInvoice. On success it opens the
 * invoice history and closes itself. On failure it stays open so the user can go back and edit.
 */
package com.ixrevik.etraf.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixrevik.etraf.R;
import com.ixrevik.etraf.api.BaseResponse;
import com.ixrevik.etraf.api.InvoiceApi;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class InvoiceConfirmActivity extends BaseTitleActivity {

    private InvoiceDetailActivity.InvoiceData invoice;

    /**
     * Cost is formatted to two decimals with a yuan suffix, so 12.5 becomes 12.50元.
     */
    private void showInvoice(InvoiceDetailActivity.InvoiceData invoice) {
        // The tax ID row is made visible only when a tax ID is present; personal invoices arrive
        // with an empty one.
        if (!TextUtils.isEmpty(invoice.taxId)) {
            LinearLayout layout = findViewById(R.id.ll_identify_number);
            layout.setVisibility(View.VISIBLE);
            TextView text = layout.findViewById(R.id.identify_number);
            text.setText(invoice.taxId);
        }
        ((TextView) findViewById(R.id.title)).setText(invoice.title);
        ((TextView) findViewById(R.id.cost)).setText(String.format(Locale.CHINA, "%.2f元", invoice.cost));
        ((TextView) findViewById(R.id.date)).setText(getCurrentTime());
        ((TextView) findViewById(R.id.email)).setText(invoice.email);
    }

    private void onSubmitResult(BaseResponse result) {
        if (result.isSuccess()) {
            Toast.makeText(this, "开票申请成功", Toast.LENGTH_SHORT)
                    .show();
            Intent intent = new Intent(this, InvoiceHistoryActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
        } else {
            Toast.makeText(this, "开票申请失败，请核对填写信息。", Toast.LENGTH_SHORT)
                    .show();
        }
    }

    private void submitInvoice(List<String> trades, String taxId, String title, String email) {
        showProgress();
        InvoiceApi.issueInvoice(trades, taxId, title, email, result -> {
            onSubmitComplete(result);
        });
    }

    /**
     * The dialog is closed before the result is handled, so it is gone whether a toast or the
     * history screen follows.
     */
    private void onSubmitComplete(BaseResponse result) {
        dismissProgress();
        onSubmitResult(result);
    }

    /**
     * The displayed date is the device clock at the moment the screen is shown, not a value
     * returned by the server.
     */
    private static String getCurrentTime() {
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
        return format.format(calendar.getTime());
    }

    @SuppressWarnings("unused")
    public void onClick(View v) {
        // Sends the invoice exactly as received; nothing on this screen edits it.
        submitInvoice(invoice.trades, invoice.taxId, invoice.title, invoice.email);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_invoice_confirm);

        // The key must match the one InvoiceDetailActivity writes.
        invoice = (InvoiceDetailActivity.InvoiceData) getIntent()
                .getSerializableExtra("Param");
        setTitle("确认发票");
        showInvoice(invoice);
    }
}
