/*
 * Shows the details of one parking order. start packs the order into a Bundle under
 * "bill_details". onCreate sets the layout, and bindViews looks up every view and then calls
 * fillData, which rebuilds the ParkingOrder from that Bundle and writes its fields into the views.
 * The rows for payment number, order number and refund number are shown only when those values are
 * present. An options menu item opens the invoice inquiry screen.
 */
package com.ixrevik.etraf.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixrevik.etraf.R;
import com.ixrevik.etraf.billing.ParkingOrder;

public class BillDetailActivity extends BaseTitleActivity {

    /**
     * The extra key must match the one fillData reads, or the screen closes right after opening.
     */
    public static void start(Context context, ParkingOrder detail) {
        Intent i = new Intent();
        Bundle bundle = detail.toBundle();
        i.putExtra("bill_details", bundle);
        i.setClass(context, BillDetailActivity.class);
        context.startActivity(i);
    }

    private TextView dateView, moneyView, statusView, plateView;
    private TextView payTypeView, timeView, payNoView;
    private TextView plateColorView, enterView, enterTimeView;
    private TextView outView, exitTimeView;

    private LinearLayout reqLayout, refundLayout, payLayout;
    private TextView reqNoView, refundNoView, payTotalView, payDiscountView;

    /**
     * Must run after setContentView, since findViewById searches the layout that is set. fillData
     * is called only at the end, because it writes into every field assigned here.
     */
    private void bindViews() {
        dateView = findViewById(R.id.bill_detail_date);
        moneyView = findViewById(R.id.bill_detail_money);
        statusView = findViewById(R.id.bill_detail_status);
        plateView = findViewById(R.id.bill_detail_plate);
        payTypeView = findViewById(R.id.bill_detail_payType);
        timeView = findViewById(R.id.bill_detail_time);
        payNoView = findViewById(R.id.bill_detail_pay_no);

        plateColorView = findViewById(R.id.bill_detail_plate_color);
        enterView = findViewById(R.id.bill_detail_enter);
        enterTimeView = findViewById(R.id.bill_detail_en_time);
        outView = findViewById(R.id.bill_detail_out);
        exitTimeView = findViewById(R.id.bill_detail_ex_time);

        reqNoView = findViewById(R.id.bill_detail_req_no);
        refundNoView = findViewById(R.id.bill_detail_refound_no);
        payNoView = findViewById(R.id.bill_detail_pay_no);
        payTotalView = findViewById(R.id.bill_detail_pay_total);
        payDiscountView = findViewById(R.id.bill_detail_pay_discount);

        reqLayout = findViewById(R.id.bill_detail_ll_req);
        refundLayout = findViewById(R.id.bill_detail_ll_ref);
        payLayout = findViewById(R.id.bill_detail_ll_pay);

        fillData();
    }

    private void fillData() {
        Intent i = getIntent();
        Bundle bundle = i.getBundleExtra("bill_details");
        // A start without the Bundle, for example one that bypasses start(), is logged and closes
        // the screen. The return is needed because finish() does not stop this method, and the
        // views would otherwise be filled from a missing order.
        if (bundle == null) {
            Log.e("BillDetailActivity", "no model found");
            finish();
            return;
        }
        ParkingOrder detail = ParkingOrder.fromBundle(bundle);

        moneyView.setText(detail.getActualMoneyText());
        statusView.setText(detail.getPayStatusText());
        plateView.setText(detail.vehiclePlate);

        plateColorView.setText(detail.getPlateColorName());
        enterView.setText(detail.entryStationName);
        enterTimeView.setText(detail.entryTime);
        outView.setText(detail.exitStationName);
        exitTimeView.setText(detail.exitTime);

        timeView.setText(detail.payTime);
        payTypeView.setText(detail.getPayTypeName());
        dateView.setText(detail.getDateText());

        // TextUtils.isEmpty treats null and "" alike, so a row is revealed only for a real value.
        // When the value is empty the row keeps whatever visibility the layout gives it.
        if (!TextUtils.isEmpty(detail.payNo)) {
            payNoView.setText(detail.payNo);
            payLayout.setVisibility(View.VISIBLE);
        }
        if (!TextUtils.isEmpty(detail.orderNo)) {
            reqNoView.setText(detail.orderNo);
            reqLayout.setVisibility(View.VISIBLE);
        }
        if (!TextUtils.isEmpty(detail.refundNumber)) {
            refundNoView.setText(detail.refundNumber);
            refundLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bill_detail);
        setTitle("账单详情");
        bindViews();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.invoice_menu, menu);
        // Returning true makes the inflated menu show.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Only the invoice item is handled here, and it is consumed by returning true. Every other
        // item goes to the superclass.
        if (id == R.id.action_invoice) {
            startActivity(new Intent(this, InvoiceInquiryActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
