/*
 * Shows a single payment record in full. start packs the record into a Bundle under the
 * "MessageModel" extra. bindMessage reads that Bundle back with PaymentRecord.fromBundle and fills
 * seven text views. An options menu item opens InvoiceInquiryActivity.
 */
package com.ixrevik.etraf.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.ixrevik.etraf.R;
import com.ixrevik.etraf.billing.PaymentRecord;

/**
 * 消息详情页面
 */
public class MessageDetailActivity extends BaseTitleActivity {

    private TextView dateView;// 日期
    private TextView moneyView;// 钱
    private TextView statusView;// 状态
    private TextView plateView;// 车牌
    private TextView payTypeView;// 支付方式
    private TextView timeView;// 时间
    private TextView payNoView;// 支付单号

    /**
     * Only the record's toBundle output is passed, so bindMessage must read the same
     * "MessageModel" key.
     */
    public static void start(Context context, PaymentRecord record) {
        Intent intent = new Intent(context, MessageDetailActivity.class);
        intent.putExtra("MessageModel", record.toBundle());
        context.startActivity(intent);
    }

    /**
     * 初始化控件
     */
    public void initViews() {
        // All seven view fields must be found before bindMessage runs, which is why it is called
        // last.
        dateView = findViewById(R.id.date);
        moneyView = findViewById(R.id.money);
        statusView = findViewById(R.id.status);
        plateView = findViewById(R.id.plate);
        payTypeView = findViewById(R.id.payType);
        timeView = findViewById(R.id.time);
        payNoView = findViewById(R.id.pay_no);

        // 设置数据
        bindMessage();
    }

    public void bindMessage() {
        // The key must match the one written in start, or no Bundle is found.
        final Bundle bundle = getIntent().getBundleExtra("MessageModel");
        PaymentRecord info = PaymentRecord.fromBundle(bundle);

        // The date appears twice: the short form in the date view and the full form in the time
        // view.
        dateView.setText(info.getShortDate());
        moneyView.setText(info.getAmountText());
        statusView.setText(info.getStatusText());
        plateView.setText(info.vehiclePlate);
        payTypeView.setText(info.getPayTypeText());
        timeView.setText(info.getFullDate());
        payNoView.setText(info.payNo);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_credential_detail);
        setTitle("消息详情");
        initViews();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // 添加开发票菜单
        getMenuInflater().inflate(R.menu.invoice_menu, menu);
        // Returning true makes the inflated invoice menu show.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // 开发票操作
        switch (item.getItemId()) {
            // Each tap starts a new inquiry page and leaves this detail page on the back stack.
            case R.id.action_invoice:
                Intent intent = new Intent(this, InvoiceInquiryActivity.class);
                startActivity(intent);
                return true;
            default:
                // Any other item goes to the default handling.
                return super.onOptionsItemSelected(item);
        }
    }
}
