/*
 * Shows a static page of invoicing instructions from its layout and sets its title, with no other
 * behavior.
 */
package com.ixrevik.etraf.activity;

import android.os.Bundle;

import com.ixrevik.etraf.R;

public class InvoiceInstructionActivity extends BaseTitleActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invoice_instruction);
        setTitle("开票说明");
    }
}
