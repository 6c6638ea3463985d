/*
 * Settings page with three actions: change password, change user info and log out. The first two
 * require an unexpired session from UserSession.snapshot and then branch on whether a password is
 * stored. With no password, user info editing is refused, and password change goes to
 * ForgetPasswordActivity with the phone prefilled. Logout clears a logged-in session and
 * broadcasts the state change.
 */
package com.ixrevik.etraf.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.ixrevik.etraf.R;
import com.ixrevik.etraf.billing.UserSession;
import com.ixrevik.etraf.util.LocalBroadcastHelper;

/**
 * 设置界面
 */
public class SettingsActivity extends BaseTitleActivity {

    private void onLogoutClick(View view) {
        logout();
    }

    private void onChangeUserInfoClick(View view) {
        openChangeUserInfo();
    }


    private void onChangePasswordClick(View view) {
        openChangePassword();
    }

    private void initViews() {
        findViewById(R.id.change_password).setOnClickListener(v -> onChangePasswordClick(v));
        findViewById(R.id.change_user_info).setOnClickListener(v -> onChangeUserInfoClick(v));
        findViewById(R.id.logout).setOnClickListener(v -> onLogoutClick(v));
    }

    //========账号管理======
    private void openChangeUserInfo() {
        // Stops here when the session has expired; checkLoggedIn has already shown the toast.
        if (!checkLoggedIn()) {
            return;
        }

        final UserSession userSession = UserSession.snapshot();
        String password= userSession.getPassword();
        // Editing user info requires an existing password.
        if (TextUtils.isEmpty(password)) {
            Toast.makeText(this, "你需要先设置密码!", Toast.LENGTH_SHORT).show();
        } else {
            startActivity(new Intent(this, ChangeUserInfoActivity.class));
        }
    }

    private void openChangePassword() {
        if (!checkLoggedIn()) {
            return;
        }

        final UserSession userSession = UserSession.snapshot();
        String password= userSession.getPassword();
        // With no password set, the forget-password flow is opened instead of the change-password
        // page.
        if (TextUtils.isEmpty(password)) {
            openForgetPassword();
        } else {
            startActivity(new Intent(this, ChangePasswordActivity.class));
        }
    }

    private void openForgetPassword() {
        final Intent intent = new Intent(this, ForgetPasswordActivity.class);
        // The user id is used as the phone number; the extra is left out when it is empty.
        String phone = UserSession.snapshot().getUserId();
        if (!TextUtils.isEmpty(phone)) {
            intent.putExtra("phone", phone);
        }
        startActivity(intent);
    }

    private boolean checkLoggedIn() {
        final UserSession userSession = UserSession.snapshot();
        // Only expiry is checked here, not whether a user id is present.
        if (userSession.isExpired()) {
            Toast.makeText(this, "您需要先登录账号！", Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    private void logout() {
        final UserSession userSession = UserSession.snapshot();
        if (userSession.isLoggedIn()) {
            // Clearing and broadcasting happen only for a logged-in session; otherwise the click
            // does nothing.
            userSession.clear();
            LocalBroadcastHelper.sendUserStateChanged(this);
            Toast.makeText(this, "已退出当前账号！", Toast.LENGTH_SHORT).show();
        }
    }

    //==========Activity生命周期区============
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        setTitle("设置");

        // 初始化界面
        initViews();
    }

}
