/*
 * Opens the card-signing page in a WebView. The JSON request string from the "params" extra is
 * sent as the form field jsonRequestData in a POST to the URL from ServerConfig. A notice dialog
 * then reminds the user that password-free payment must be enabled. JavaScript is enabled, and
 * every link loads inside the same WebView.
 */
package com.ixrevik.etraf.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ixrevik.etraf.R;
import com.ixrevik.etraf.util.ServerConfig;

public class CmbWebActivity extends BaseTitleActivity {

    private WebView webView;

    /**
     * The dialog closes on OK by the button's default behaviour, so nothing more is done here.
     */
    private static void onAlertOk(DialogInterface dialog, int which) {
        // do nothing
    }

    private void showSignNotice(String message) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("提示");
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, (dialog, which) -> onAlertOk(dialog, which));
        builder.show();

    }

    private void loadBindPage() {
        Intent intent = getIntent();
        String params = intent.getStringExtra("params");
        // Without params there is nothing to post, so the screen logs the problem and closes. The
        // return keeps postUrl from running after finish().
        if (params == null) {
            Log.e("CmbWebActivity", "params no found");
            finish();
            return;
        }
        Log.d("CmbWebActivity", "params=" + params);
        webView.postUrl(ServerConfig.getInstance().getCmbBindUrl(),
                ("jsonRequestData=" + params).getBytes());
        showSignNotice("签约过程中需要开通免密支付，才能完成正常签约．");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cmbweb);
        setTitle("招行一卡通签约");
        webView = findViewById(R.id.webView);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        // Returning true after loading the URL into the same view keeps the navigation inside this
        // screen instead of handing it to another app.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });
        // Called after the client is set, so the first page and its redirects already go through
        // it.
        loadBindPage();
    }
}
