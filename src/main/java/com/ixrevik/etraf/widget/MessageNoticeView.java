/*
 * Home-screen card showing the first payment record returned by a credentials query: its amount
 * text, plate and full date. loadMessages starts the query with a "1" argument and ignores calls
 * while one is in flight. The callback clears that flag, fills and shows the card when at least
 * one record came back, and hides it otherwise. Tapping the bill area opens the message detail
 * screen for the record shown.
 */
package com.ixrevik.etraf.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixrevik.etraf.R;
import com.ixrevik.etraf.activity.MessageDetailActivity;
import com.ixrevik.etraf.billing.PaymentRecord;
import com.ixrevik.etraf.data.CredentialTasks;

import java.util.List;

public class MessageNoticeView extends LinearLayout {
    private TextView moneyText;
    private TextView descText;
    private TextView plateText;
    /**
     * Set in loadMessages and cleared only in onMessagesLoaded, so overlapping queries are not
     * started.
     */
    private boolean loading=false;

    public MessageNoticeView(Context context) {
        super(context);
        initView(context);
    }

    public MessageNoticeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public MessageNoticeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.home_active_message, this, true);
        moneyText = findViewById(R.id.home_bill_money);
        descText = findViewById(R.id.bill_desc);
        plateText = findViewById(R.id.home_bill_plate);
    }

    private void onDetailClick(PaymentRecord record, View v) {
        MessageDetailActivity.start(getContext(), record);
    }

    private void onMessagesLoaded(List<PaymentRecord> records){
        loading=false;
        if (records != null && records.size() > 0) {
            setModel(records.get(0));
            setVisibility(View.VISIBLE);
        } else {
            setVisibility(View.GONE);
        }
    }

    private void setModel(PaymentRecord record) {
        // Replaced on each load, so the click always opens the record currently shown.
        findViewById(R.id.home_ll_bill).setOnClickListener(v -> onDetailClick(record, v));
        moneyText.setText(record.getAmountText());
        plateText.setText(record.vehiclePlate);
        descText.setText(record.getFullDate());
    }

    public void loadMessages(){
        if(loading)return;
        loading=true;

        CredentialTasks.getInstance().queryCredentials("1", records -> onMessagesLoaded(records));
    }
}
