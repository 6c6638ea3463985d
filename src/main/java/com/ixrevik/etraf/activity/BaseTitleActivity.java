/*
 * Base activity that replaces the action bar with a custom layout holding a back image and a title
 * text. Both that image and the Up button call onBackPressed. It also offers a spinner progress
 * dialog that subclasses show and dismiss around long work.
 */
package com.ixrevik.etraf.activity;

import android.app.ProgressDialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixrevik.etraf.R;
import com.ixrevik.etraf.util.DialogUtils;

public class BaseTitleActivity extends AppCompatActivity {
    private TextView titleView;
    /**
     * Holds at most the one dialog opened by showProgress, and is null once that dialog is
     * dismissed.
     */
    private ProgressDialog progressDialog;

    private void onBackClick(View view) {
        onBackPressed();
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    public void dismissProgress() {
        DialogUtils.dismiss(progressDialog);
        // Cleared so a later showProgress or dismissProgress does not act on a dialog that is
        // already closed.
        progressDialog = null;
    }

    public void showProgress() {
        // Any dialog still open is closed first, so repeated calls leave only one on screen.
        DialogUtils.dismiss(progressDialog);
        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage("请稍候...");
        // The user cannot back out of the dialog, so callers must call dismissProgress themselves.
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getSupportActionBar();
        // If the theme provides no support action bar, no custom view is installed.
        if (actionBar != null) {
            actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.check_color)));
            actionBar.setCustomView(R.layout.actionbar);
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            ImageView imageView = actionBar.getCustomView().findViewById(R.id.action_bar_back);
            imageView.setOnClickListener(view -> this.onBackClick(view));

            titleView = actionBar.getCustomView().findViewById(R.id.action_bar_title);
            actionBar.setDisplayShowCustomEnabled(true);
            // The stock title is hidden so only the custom title text shows, and setTitle below
            // writes into it.
            actionBar.setDisplayShowTitleEnabled(false);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        com.umeng.a.c.a(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        com.umeng.a.c.b(this);
    }

    @Override
    public void setTitle(CharSequence title) {
        // Writes to the custom bar text instead of the default title, which onCreate hides.
        titleView.setText(title);
    }
}
