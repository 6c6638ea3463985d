/*
 * Collects invoice recipient details for the trades and total cost passed in by
 * InvoiceInquiryActivity, then hands them to InvoiceConfirmActivity. The form starts filled from
 * the latest entry in the shared InvoiceHistoryStore, and a dialog can refill it from up to eight
 * recent entries. Choosing organization or personal shows or hides the tax ID row, and that
 * visibility decides whether a tax ID is required. After a valid submit, the form is saved to the
 * history store as the confirm screen opens.
 */
package com.ixrevik.etraf.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.ixrevik.etraf.R;
import com.ixrevik.etraf.billing.InvoiceHistoryEntry;
import com.ixrevik.etraf.billing.InvoiceHistoryStore;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class InvoiceDetailActivity extends BaseTitleActivity {

    private ArrayList<String> trades;

    /**
     * Serializable so it can travel as an intent extra to the confirm screen, which reads the
     * title, email, tax ID, cost and trades.
     */
    static class InvoiceData implements Serializable {
        String title;
        String email;
        String address;
        String phone;
        String taxId;
        float cost;
        List<String> trades;
    }

    private float cost;

    private EditText titleInput;
    private EditText emailInput;
    private EditText addressInput;
    private EditText phoneInput;
    private EditText taxIdInput;
    private LinearLayout identifyNumberLayout;
    private RadioButton organizationRadio;
    private RadioButton personalRadio;

    /**
     * Ids other than the two type buttons leave the row unchanged.
     */
    private void setIdentifyVisible(int id) {
        switch (id) {
            case R.id.organization:
                identifyNumberLayout.setVisibility(View.VISIBLE);
                break;
            case R.id.personal:
                identifyNumberLayout.setVisibility(View.GONE);
                break;
        }
    }

    private void onHistorySelected(DialogInterface dialog, int which) {
        fillFromHistory(which);
    }

    private void onSelectHistoryClick(View v) {
        showHistoryDialog();
    }

    private void onTypeChecked(RadioGroup group, int checkedId) {
        setIdentifyVisible(checkedId);
    }

    /**
     * Sets both radios and the row visibility directly. The first call comes from initViews before
     * the RadioGroup listener is attached, so the listener would not update the row then. A null
     * entry leaves the form as it is.
     */
    private void fillForm(InvoiceHistoryEntry source) {
        if (source != null) {
            titleInput.setText(source.title);
            taxIdInput.setText(source.taxId);
            emailInput.setText(source.email);
            addressInput.setText(source.address);
            phoneInput.setText(source.phone);
            organizationRadio.setChecked(source.company);
            personalRadio.setChecked(!source.company);
            identifyNumberLayout.setVisibility(source.company ? View.VISIBLE : View.GONE);
        }
    }

    private void showToast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    /**
     * Dialog rows list the newest entry first, so positions are mapped back from the end: with 5
     * stored entries, row 0 reads index 4 and row 2 reads index 2. Results outside the store's
     * range are ignored.
     */
    private void fillFromHistory(int which) {
        InvoiceHistoryStore store = InvoiceHistoryStore.getInstance();
        int index = store.getCount() - which - 1;
        if (index >= 0 && index < store.getCount()) {
            InvoiceHistoryEntry entry = store.getEntry(index);
            fillForm(entry);
        }
    }

    private static boolean isEmpty(EditText edit) {
        return TextUtils.isEmpty(edit.getText().toString());
    }

    private void initViews() {
        titleInput = findViewById(R.id.tittle);
        emailInput = findViewById(R.id.email);
        addressInput = findViewById(R.id.address);
        phoneInput = findViewById(R.id.phone_number);

        taxIdInput = findViewById(R.id.identify_number);

        identifyNumberLayout = findViewById(R.id.ll_identify_number);
        organizationRadio = findViewById(R.id.organization);
        personalRadio = findViewById(R.id.personal);

        fillForm(InvoiceHistoryStore.getInstance().getLatest());

        // Falls back to 0 when the caller passes no cost.
        cost = getIntent().getFloatExtra("Cost", 0);
        ((TextView) findViewById(R.id.cost)).setText(getString(R.string.invoice_cost, cost));

        trades = getIntent().getStringArrayListExtra("Trades");

        ((RadioGroup) findViewById(R.id.tittle_type_choice))
                .setOnCheckedChangeListener((group, checkedId) -> onTypeChecked(group, checkedId));
        // The history button is hidden when nothing is stored, so the dialog never opens with an
        // empty list.
        if (InvoiceHistoryStore.getInstance().getCount() > 0)
            findViewById(R.id.select_history).setOnClickListener((v) -> onSelectHistoryClick(v));
        else
            findViewById(R.id.select_history).setVisibility(View.GONE);
    }

    /**
     * Unlike buildInvoiceData, this keeps the tax ID even for a personal title. It also records
     * the title type, so fillForm can restore both later.
     */
    private InvoiceHistoryEntry collectForm() {
        InvoiceHistoryEntry entry = new InvoiceHistoryEntry();
        entry.title = titleInput.getText().toString();
        entry.taxId = taxIdInput.getText().toString();
        entry.email = emailInput.getText().toString();
        entry.address = addressInput.getText().toString();
        entry.phone = phoneInput.getText().toString();
        entry.company = organizationRadio.isChecked();
        return entry;
    }

    private InvoiceData buildInvoiceData() {
        InvoiceData invoice = new InvoiceData();
        invoice.cost = cost;
        invoice.title = titleInput.getText().toString();
        invoice.address = addressInput.getText().toString();
        invoice.email = emailInput.getText().toString();
        invoice.phone = phoneInput.getText().toString();
        // A personal invoice carries no tax ID, even one left in the hidden field.
        invoice.taxId = organizationRadio.isChecked() ? taxIdInput.getText().toString() : "";
        invoice.trades = trades;
        return invoice;
    }

    private String[] getHistoryTitles() {
        InvoiceHistoryStore store = InvoiceHistoryStore.getInstance();
        // Lists at most eight entries, walking backward from the last stored index; for example,
        // 10 stored entries give indices 9 down to 2.
        String[] array = new String[Math.min(store.getCount(), 8)];
        for (int i = 0; i < array.length; i++) {
            InvoiceHistoryEntry entry = store.getEntry(store.getCount() - i - 1);
            array[i] = entry.title;
        }

        return array;
    }

    private void showHistoryDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setItems(getHistoryTitles(),
                (dialog, which) -> onHistorySelected(dialog, which));
        AlertDialog dialog = builder.create();
        dialog.getWindow().setGravity(Gravity.CENTER_VERTICAL);
        dialog.show();
    }

    /**
     * Shows its own toast for an empty or malformed address, so callers only need to stop when it
     * returns false.
     */
    boolean isValidEmail(EditText edit) {
        String email = edit.getText().toString();
        if (TextUtils.isEmpty(email)) {
            showToast("收票人邮箱不能为空");
            return false;
        }
        boolean result = Patterns.EMAIL_ADDRESS.matcher(email).matches();
        if (!result)
            showToast("收票人邮箱格式不对");
        return result;
    }

    /**
     * Checks run in order and stop at the first failure with a toast: title, then email, then the
     * tax ID, which is checked only while its row is visible, that is, for an organization title.
     */
    public void onClick(View v) {
        if (isEmpty(titleInput)) {
            showToast("发票抬头不能为空");
            return;
        }

        if (!isValidEmail(emailInput))
            return;

        if (identifyNumberLayout.getVisibility() == View.VISIBLE
                && isEmpty(taxIdInput)) {
            showToast("纳税人识别号不能为空");
            return;
        }

        Intent intent = new Intent(this, InvoiceConfirmActivity.class);

        InvoiceData invoiceData = buildInvoiceData();
        intent.putExtra("Param", invoiceData);
        startActivity(intent);

        // The form is stored when the confirm screen opens, before the invoice is actually
        // submitted there.
        InvoiceHistoryStore.getInstance().addEntry(collectForm());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_invoice_detail);
        setTitle("发票详情");
        initViews();
    }
}
