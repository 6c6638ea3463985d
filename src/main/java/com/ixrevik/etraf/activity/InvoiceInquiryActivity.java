/*
 * Lists the records returned by InvoiceApi.listInvoices and lets the user select some or all of
 * them for invoicing. The item list is shared with PassRecordAdapter, so it is changed in place
 * and the adapter is then notified. Every selection change reruns refreshSummary, which recounts
 * the selected records, sums their fees and collects their trade numbers for the detail screen.
 * The list is reloaded each time the activity starts, replacing any earlier selection with the
 * records' own flags.
 */
package com.ixrevik.etraf.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixrevik.etraf.R;
import com.ixrevik.etraf.adapter.PassRecordAdapter;
import com.ixrevik.etraf.api.InvoiceApi;
import com.ixrevik.etraf.billing.ExitRecord;

import java.util.ArrayList;
import java.util.List;

public class InvoiceInquiryActivity extends BaseTitleActivity {

    private TextView descriptionView;
    private CheckBox selectAllBox;
    private TextView emptyView;

    private PassRecordAdapter adapter;

    /**
     * Same instance the adapter holds; assigning a new list here instead of clearing this one
     * would leave the adapter showing the old records.
     */
    private List<ExitRecord> items;

    private ArrayList<String> selectedTrades = new ArrayList<>();

    private float totalCost;

    /**
     * Toggles the row's checkbox by hand, copies its state into the record, then syncs the summary
     * and the select-all box.
     */
    private void onItemClick(
            AdapterView<?> parent, View view, int position, long id) {
        CheckBox indicator = view.findViewById(R.id.sel_indicator);
        indicator.toggle();
        items.get(position).selected = indicator.isChecked();
        refreshSummary();
        selectAllBox.setChecked(allSelected());
    }

    private void onInquiryResult(InvoiceApi.InvoiceListResponse result) {
        dismissProgress();
        if (result.isSuccess()) {
            updateItems(result.records);
        }
    }

    private void updateItems(List<ExitRecord> records) {
        items.clear();
        items.addAll(records);

        adapter.notifyDataSetChanged();

        // With no records the empty view shows, and allSelected returns true for an empty list, so
        // the select-all box ends up checked.
        emptyView.setVisibility(records.isEmpty() ? View.VISIBLE : View.GONE);
        refreshSummary();
        selectAllBox.setChecked(allSelected());
    }

    private void initViews() {
        items = new ArrayList<>(0);
        adapter = new PassRecordAdapter(this, items);
        ListView listView = findViewById(R.id.list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view, position, id) -> onItemClick(parent, view, position, id));

        emptyView = findViewById(R.id.empty);
        selectAllBox = findViewById(R.id.all_select);
        descriptionView = findViewById(R.id.description);

        refreshSummary();
    }

    /**
     * Rebuilt from scratch on every call. Fees come from getFeeText parsed as floats: two selected
     * records of "3.50" and "12.00" give count 2 and cost 15.5. Fee text that is not a number
     * throws NumberFormatException.
     */
    private void refreshSummary() {
        float cost = 0;
        int count = 0;
        selectedTrades.clear();
        for (ExitRecord item : items) {
            if (item.selected) {
                count++;
                cost += Float.valueOf(item.getFeeText());
                selectedTrades.add(item.tradeNo);
            }
        }
        totalCost = cost;
        String description = String.format(getString(R.string.invoice_description), count, cost);
        descriptionView.setText(Html.fromHtml(description));
    }

    /**
     * Runs after the click has already flipped the box, so the box's new state is applied to every
     * record.
     */
    private void toggleAll() {
        boolean selected = selectAllBox.isChecked();
        for (ExitRecord item : items)
            item.selected = selected;
        adapter.notifyDataSetChanged();
        refreshSummary();
    }

    private boolean allSelected() {
        for (ExitRecord item : items) {
            if (!item.selected)
                return false;
        }
        return true;
    }

    private void openInvoiceDetail() {
        // Selection is judged by total cost, so selected records whose fees add up to 0 count as
        // nothing selected.
        if (totalCost > 0) {
            Intent intent = new Intent(this, InvoiceDetailActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("Cost", totalCost);
            intent.putStringArrayListExtra("Trades", selectedTrades);
            startActivity(intent);
        } else {
            Toast.makeText(this, "未选中记录", Toast.LENGTH_SHORT)
                    .show();
        }
    }

    private void openInstruction() {
        startActivity(new Intent(this, InvoiceInstructionActivity.class));
    }

    private void openHistory() {
        startActivity(new Intent(this, InvoiceHistoryActivity.class));
    }

    private void loadInquiry() {
        showProgress();
        InvoiceApi.listInvoices(result -> {
            onInquiryResult(result);
        });
    }

    /**
     * Shared click handler for the four controls, dispatched by view id; any other id does
     * nothing.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.inquiry:
                openInvoiceDetail();
                break;
            case R.id.history:
                openHistory();
                break;
            case R.id.instruction:
                openInstruction();
                break;
            case R.id.all_select:
                toggleAll();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invoice_inqurity);

        setTitle("发票管理");

        initViews();
    }

    /**
     * Reloads on every start, so returning from another screen shows fresh records.
     */
    @Override
    protected void onStart() {
        super.onStart();

        loadInquiry();
    }
}
