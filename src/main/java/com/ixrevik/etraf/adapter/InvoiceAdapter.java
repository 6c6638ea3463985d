/*
 * Shows invoice history in a RecyclerView, with a single placeholder row when no invoices have
 * been loaded. Invoices arrive in batches through addInvoices and are appended to an internal
 * list. The item count and the view type both depend on whether that list is empty, and that
 * decides between the empty holder and the invoice holder. An issued invoice's row opens its PDF
 * link in an external viewer when clicked, and its button copies the link to the clipboard; other
 * rows have neither action.
 */
package com.ixrevik.etraf.adapter;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.ixrevik.etraf.R;
import com.ixrevik.etraf.billing.Invoice;

import java.util.ArrayList;
import java.util.List;

public class InvoiceAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final LayoutInflater inflater;
    private List<Invoice> invoices;

    public InvoiceAdapter(Context context) {
        inflater = LayoutInflater.from(context);
        this.invoices = new ArrayList<>();
    }

    private static void copyInvoiceLink(Context context, String url) {
        ClipboardManager manager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // The first argument is only the clip's label; the URL is the text that gets copied.
        ClipData clipData = ClipData.newPlainText("电子发票链接", url);
        manager.setPrimaryClip(clipData);
        Toast.makeText(context, "已复制发票链接至剪贴板", Toast.LENGTH_SHORT).show();
    }

    private static void openInvoicePdf(Context context, String invoiceUrl) {
        Uri uri = Uri.parse(invoiceUrl);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The context here comes from an item view and need not be an Activity, and NEW_TASK lets
        // startActivity work from such a context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setDataAndType(uri, "application/pdf");
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, "电子发票为pdf格式，当前设备中未安装打开pdf文件应用", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public int getItemCount() {
        // Reports one row when the list is empty so the placeholder can be shown: 0 invoices gives
        // 1, 7 invoices gives 7. Use getInvoiceCount for the real number of invoices.
        return invoices.size() == 0 ? 1: invoices.size();
    }

    @Override
    public int getItemViewType(int position) {
        //没有发票时使用类型1显示空视图
        if (invoices.size() == 0) {
            return 1;
        }
        // The default view type is 0, so every real invoice row gets the history layout.
        return super.getItemViewType(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 1) {
            //没有发票显示的view
            View view = inflater.inflate(R.layout.item_invoice_empty, parent, false);
            return new EmptyInvoiceHolder(view);
        }
        View view = inflater.inflate(R.layout.item_invoice_history, parent, false);
        return new InvoiceHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The empty holder has nothing to bind, so only invoice holders are filled.
        if (holder instanceof InvoiceHolder) {
            ((InvoiceHolder) holder).bind(invoices.get(position));
        }
    }

    public void addInvoices(List<Invoice> invoiceList) {
        int pos = invoices.size();
        invoices.addAll(invoiceList);
        // Coming from empty, the row count jumps from the single placeholder to the new total,
        // which a range insert would misreport. Otherwise, with 10 invoices and 5 more added, rows
        // 10 to 14 are announced as inserted.
        if (pos == 0) {
            //第一次加载时刷新整个dataset
            notifyDataSetChanged();
        } else {
            notifyItemRangeInserted(pos, invoices.size() - pos);
        }
    }

    public int getInvoiceCount() {
        return invoices.size();
    }

    /**
     * The position indexes the invoice list directly, so it must be below getInvoiceCount; on an
     * empty list any position throws.
     */
    public String getInvoiceId(int position) {
        return invoices.get(position).invoiceId;
    }

    private static class EmptyInvoiceHolder extends RecyclerView.ViewHolder {
        private EmptyInvoiceHolder(View itemView) {
            super(itemView);
        }
    }

    private static class InvoiceHolder extends RecyclerView.ViewHolder {
        Context context;
        TextView costView, codeView, numberView, dateView, orgView, statusView;
        Button copyButton;

        private InvoiceHolder(View view) {
            super(view);
            context = view.getContext();
            costView = view.findViewById(R.id.cost);
            codeView = view.findViewById(R.id.code);
            numberView = view.findViewById(R.id.number);
            dateView = view.findViewById(R.id.date);
            orgView = view.findViewById(R.id.org);
            statusView = view.findViewById(R.id.status);
            copyButton = view.findViewById(R.id.copy);
        }

        private void openInvoice(Invoice invoice, View ignored) {
            openInvoicePdf(context, invoice.pdfUrl);
        }

        private void copyInvoice(Invoice invoice, View ignored) {
            copyInvoiceLink(context, invoice.pdfUrl);
        }

        public void bind(Invoice invoice) {
            costView.setText(invoice.getTotalFeeYuan() + "元");
            codeView.setText(invoice.getInvoiceCodeText(context));
            numberView.setText(invoice.getInvoiceNumberText(context));
            dateView.setText(invoice.getIssueDateText(context));
            orgView.setText(invoice.getTaxpayerText(context));
            statusView.setText(invoice.getStatusText());
            // Holders are recycled, so both branches reset the button's visibility and the row
            // listener. Without this, a row reused for an unissued invoice could keep the previous
            // invoice's click action.
            if (invoice.isIssued()) {
                copyButton.setVisibility(View.VISIBLE);
                copyButton.setOnClickListener(view -> copyInvoice(invoice, view));
                itemView.setOnClickListener(view -> openInvoice(invoice, view));
            } else {
                copyButton.setVisibility(View.GONE);
                itemView.setOnClickListener(null);
            }
        }
    }
}
