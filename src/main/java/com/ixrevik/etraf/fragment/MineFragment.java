/*
 * Shows the account header and a grid of shortcuts, and launches the activities behind them. The
 * user session is snapshotted on the first onResume and replaced whenever the account-state
 * broadcast arrives; each time, refreshUserInfo redraws the greeting and avatar. The bill, message
 * and plate entries first pass checkLoggedIn, which needs that snapshot. The receiver is
 * registered in onCreateView and unregistered in onDestroyView, so it fires only while the views
 * it updates exist.
 */
package com.ixrevik.etraf.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixrevik.etraf.R;
import com.ixrevik.etraf.billing.UserSession;
import com.ixrevik.etraf.activity.BillActivity;
import com.ixrevik.etraf.activity.HelpActivity;
import com.ixrevik.etraf.activity.LoginActivity;
import com.ixrevik.etraf.activity.MainActivity;
import com.ixrevik.etraf.activity.MessageActivity;
import com.ixrevik.etraf.activity.PlateManagerActivity;
import com.ixrevik.etraf.activity.SettingsActivity;
import com.ixrevik.etraf.util.CustomerServiceDialog;
import com.ixrevik.etraf.util.LocalBroadcastHelper;
import com.ixrevik.etraf.widget.GridPanel;

import java.util.ArrayList;

public class MineFragment extends Fragment {

    private TextView logonText;
    private ImageView avatarView;
    private UserSession userSession;
    private final AccountReceiver accountReceiver = new AccountReceiver();
    /**
     * One listener is shared by the header and both message views; onViewClick branches on the
     * view id.
     */
    private final View.OnClickListener clickListener = this::onViewClick;

    /**
     * Three header states: no user id shows the no-login string; an id with an expired session
     * asks the user to tap to log in; otherwise the display name is greeted. A missing photo falls
     * back to the default user drawable.
     */
    private void refreshUserInfo() {
        if (TextUtils.isEmpty(userSession.getUserId())) {
            logonText.setText(R.string.no_login);
        } else if (userSession.isExpired()) {
            logonText.setText("请点击登陆");
        } else {
            logonText.setText("欢迎 " + userSession.getDisplayName());
        }
        Bitmap bitmap = userSession.getPhoto();
        if (bitmap != null) {
            avatarView.setImageBitmap(bitmap);
        } else {
            avatarView.setImageResource(R.drawable.user);
        }
    }

    private void bindClicks(View view) {
        // The header opens login, while the message icon and its title both open the message list.
        int[] ids = {R.id.UserInfo, R.id.message, R.id.message_title};
        for (int id : ids) {
            view.findViewById(id).setOnClickListener(clickListener);
        }
        setupEntries(view);
        logonText = view.findViewById(R.id.tv_logon);
        avatarView = view.findViewById(R.id.photo);
    }

    private void setupEntries(View view) {
        // Each grid item pairs an icon and a label with the method it runs when tapped.
        ArrayList<GridPanel.GridItem> items = new ArrayList<>();
        items.add(new GridPanel.GridItem(R.drawable.mine_chepai, "车牌", this::openPlateManager));
        items.add(new GridPanel.GridItem(R.drawable.mine_kefu, "客服", this::contactService));
        items.add(new GridPanel.GridItem(R.drawable.mine_zhangdan, "账单", this::openBill));
        items.add(new GridPanel.GridItem(R.drawable.mine_shezhi, "设置", this::openSettings));
        items.add(new GridPanel.GridItem(R.drawable.mine_guanyu, "关于", this::openAbout));
        items.add(new GridPanel.GridItem(R.drawable.mine_zhinan, "指南", this::openGuide));
        GridPanel panel = view.findViewById(R.id.entry);
        panel.setItems(items, 3);
    }

    private void openGuide() {
        HelpActivity.showFeatures(getActivity());
    }

    private void openAbout() {
        HelpActivity.showAbout(getActivity());
    }

    private void onViewClick(View view) {
        switch (view.getId()) {
            case R.id.UserInfo:
                openLogin();
                break;
            case R.id.message:
            case R.id.message_title:
                openMessage();
                break;
        }
    }

    private void openSettings() {
        startActivity(new Intent(getContext(), SettingsActivity.class));
    }

    private void openLogin() {
        // The cast assumes the host is MainActivity; any other host would throw ClassCastException
        // here.
        MainActivity activity = (MainActivity) getActivity();
        Intent intent = new Intent(activity, LoginActivity.class);
        startActivity(intent);
    }

    private void openBill() {
        if (checkLoggedIn()) {
            startActivity(new Intent(getContext(), BillActivity.class));
        }
    }

    private void openMessage() {
        if (checkLoggedIn()) {
            startActivity(new Intent(getContext(), MessageActivity.class));
        }
    }

    private void openPlateManager() {
        if (checkLoggedIn()) {
            startActivity(new Intent(getContext(), PlateManagerActivity.class));
        }
    }

    private void contactService() {
        CustomerServiceDialog.showCustomerServiceDialog(getContext());
    }

    /**
     * Takes the snapshot only once; after that only AccountReceiver replaces it.
     */
    private void ensureUserSession() {
        if (userSession == null) {
            userSession = UserSession.snapshot();
        }
    }

    /**
     * Only expiry is checked. Requires userSession to be set, which onResume ensures before any
     * click can reach this.
     */
    private boolean checkLoggedIn() {
        if (userSession.isExpired()) {
            Toast.makeText(getContext(), "您需要先登录账号！", Toast.LENGTH_SHORT).show();
            return false;
        } else {
            return true;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_mine, container, false);
        bindClicks(view);
        // Registered per view and paired with the unregister in onDestroyView, so a rebuilt view
        // never holds two registrations.
        LocalBroadcastHelper.registerUserStateReceiver(getContext(), accountReceiver);
        return view;
    }

    @Override
    public void onDestroyView() {
        LocalBroadcastHelper.unregisterUserStateReceiver(getContext(), accountReceiver);
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // ensureUserSession must run first because refreshUserInfo reads userSession.
        ensureUserSession();
        refreshUserInfo();
    }

    // Reloads the user state when the account changes.
    private class AccountReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A fresh snapshot replaces the old one, so the header and checkLoggedIn see the new
            // account state at once.
            userSession = UserSession.snapshot();
            refreshUserInfo();
        }
    }
}
