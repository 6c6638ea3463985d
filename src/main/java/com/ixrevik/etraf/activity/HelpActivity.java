/*
 * Hosts one help page, chosen by a "content" extra that the static launchers set: an about page,
 * the feature guide, or a plate-binding guide read from a text asset. onCreate sets the layout and
 * runs initViews, which shows the app version, sets the title and places the chosen fragment on
 * the back stack. Back closes the activity once that single fragment is all that remains.
 */
package com.ixrevik.etraf.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.widget.TextView;

import com.ixrevik.etraf.R;
import com.ixrevik.etraf.fragment.AboutFragment;
import com.ixrevik.etraf.fragment.HelpFragment;

public class HelpActivity extends BaseTitleActivity {

    private TextView versionView;

    private Context activity;

    public static void showAbout(Context context) {
        launch(context, "about");
    }

    public static void showPlateBindingGuide(Context context){
        launch(context, "plate_binding_guide");
    }

    public static void showFeatures(Context context) {
        launch(context, "features");
    }

    /**
     * Every public launcher goes through here, so the extra key and its three values must match
     * the comparisons in initViews.
     */
    private static void launch(Context context, String content) {
        Intent intent = new Intent(context, HelpActivity.class);
        intent.putExtra("content", content);
        context.startActivity(intent);
    }

    private void showFragment(Fragment fragment) {
        // A recreated activity already holds its restored page and back stack.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            return;
        }
        final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.container, fragment);
        ft.addToBackStack(null); //add this transaction to the back stack
        ft.commit();
    }

    private void initViews() {
        versionView = findViewById(R.id.version);
        versionView.setText(getVersionText());

        String content = getIntent().getStringExtra("content");
        // TextUtils.equals tolerates a missing extra. An unmatched value leaves the default title
        // and puts no fragment in the container.
        if (TextUtils.equals(content, "about")) {
            setTitle("关于");
            AboutFragment fragment = new AboutFragment();
            showFragment(fragment);
        } else if (TextUtils.equals(content, "features")) {
            setTitle("指南");
            HelpFragment fragment = new HelpFragment();
            showFragment(fragment);
        } else if (TextUtils.equals(content, "plate_binding_guide")) {
            setTitle("车牌绑定注意事项");
            HelpFragment fragment = new HelpFragment();
            // Same fragment class as the feature guide, pointed at a different asset file.
            fragment.setAssetName("plate_binding_guide.txt");
            showFragment(fragment);
        }
    }

    /**
     * Reads the installed versionName and prefixes a label; if the lookup throws, the app name is
     * shown instead. Uses the activity field, so onCreate must assign it before calling initViews.
     */
    private String getVersionText() {
        String version = "";
        try {
            // ---get the package info---
            PackageManager packageManager = activity.getPackageManager();
            PackageInfo packageInfo;
            packageInfo = packageManager.getPackageInfo(activity.getPackageName(), 0);
            version = packageInfo.versionName;
            version = "当前版本 " + version;
        } catch (Exception e) {
            e.printStackTrace();
            version = activity.getResources().getString(R.string.app_name);
        }

        return version;
    }

    @Override
    public void onBackPressed() {
        // The first page is itself on the back stack, and popping it would leave an empty
        // container. With one entry or none, the activity finishes instead.
        if (getSupportFragmentManager().getBackStackEntryCount() <= 1)
            finish();
        else
            super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        activity = this;
        setContentView(R.layout.activity_help);
        initViews();
    }
}
