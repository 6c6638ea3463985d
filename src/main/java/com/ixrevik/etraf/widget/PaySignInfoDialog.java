/*
 * Plain dialog that shows the paysign info layout and closes itself when its OK button is tapped.
 */
package com.ixrevik.etraf.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.ixrevik.etraf.R;

public class PaySignInfoDialog extends Dialog {
    public PaySignInfoDialog(Context context) {
        super(context);
        initView(context);
    }

    private void initView(Context context){
        LayoutInflater inflater = LayoutInflater.from(context);
        // The layout is inflated without a parent, so its root layout params are not applied
        // before setContentView.
        View view = inflater.inflate(R.layout.dialog_paysign_info,null);
        this.setContentView(view);
        view.findViewById(R.id.dialog_ok).setOnClickListener(this::onOkClick);
    }

    private void onOkClick(View view){
        dismiss();
    }

}
