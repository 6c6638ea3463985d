/*
 * Changes the user's password and then logs in again with it. The confirm button is enabled only
 * while all three fields hold text. A click validates the new pair, checks the network and sends
 * the change request with the stored user id. On success the new password is saved, the token is
 * cleared and a user-state broadcast is sent, then ProfileManager logs in again. If that login
 * fails, the user is sent to the login screen. The progress shown at submit stays up until one of
 * these final outcomes.
 */
package com.ixrevik.etraf.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.ixrevik.etraf.R;
import com.ixrevik.etraf.api.BaseResponse;
import com.ixrevik.etraf.api.NetworkUtils;
import com.ixrevik.etraf.api.UserApi;
import com.ixrevik.etraf.billing.UserSession;
import com.ixrevik.etraf.util.LocalBroadcastHelper;
import com.ixrevik.etraf.util.PasswordValidator;
import com.ixrevik.etraf.util.ProfileManager;

public class ChangePasswordActivity extends BaseTitleActivity {
    private EditText oldPasswordInput, newPasswordInput, confirmPasswordInput;
    private Button confirmButton;

    /**
     * Because && short-circuits, the network is checked, and its toast shown, only after the new
     * pair passes validation. The old password is not checked here; the server decides on it.
     */
    private void onConfirmClick(View v) {
        String oldPassword = oldPasswordInput.getText().toString();
        String newPassword = newPasswordInput.getText().toString();
        String confirmedPassword = confirmPasswordInput.getText().toString();

        boolean validated = PasswordValidator.validatePasswordPair(this, newPassword, confirmedPassword);
        if (validated && checkNetwork(this)) {
            submitPasswordChange(oldPassword, newPassword);
        }
    }

    /**
     * The session passed in already holds the new password, so this login proves the change took
     * effect.
     */
    private void reloginAfterChange(UserSession session) {
        new ProfileManager(this).updateProfile(session.getUserId(),
                                               session.getPassword(),
                error -> handleRelogin(session, error));
    }

    /**
     * A null error means the login succeeded. Progress is dismissed here on both paths, since this
     * is the end of the flow that submitPasswordChange started.
     */
    private void handleRelogin(UserSession session, String error) {
        dismissProgress();
        if (error == null) {
            Toast.makeText(this, "已经用新密码登录", Toast.LENGTH_SHORT).show();
            finish();
        } else {
            onReloginFailed(session);
        }
    }

    /**
     * The session is saved with the new password and an empty token before the broadcast, so
     * listeners that read it see the changed state. Progress is left open for the re-login that
     * follows.
     */
    private void onPasswordChanged(String newPassword) {
        Toast.makeText(this, "修改密码成功", Toast.LENGTH_SHORT).show();
        UserSession session = UserSession.snapshot();
        session.setPassword(newPassword);
        session.setToken("");
        session.save();
        LocalBroadcastHelper.sendUserStateChanged(this);
        reloginAfterChange(session);
    }

    /**
     * On failure no re-login follows, so the progress has to be closed here.
     */
    private void handlePasswordResult(String newPassword, BaseResponse response) {
        if (response.isSuccess()) {
            onPasswordChanged(newPassword);
        } else {
            dismissProgress();
            Toast.makeText(this, response.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The user id is read once, before the request goes out.
     */
    private void submitPasswordChange(String oldPassword, String newPassword) {
        final String userId = UserSession.snapshot().getUserId();
        showProgress();
        UserApi.changePassword(userId, oldPassword, newPassword,
                response -> handlePasswordResult(newPassword, response));
    }

    private boolean checkNetwork(Context context) {
        boolean hasNetwork = NetworkUtils.isNetworkAvailable(context);
        if (!hasNetwork) {
            Toast.makeText(context, "网络未连接", Toast.LENGTH_SHORT).show();
        }
        return hasNetwork;
    }

    /**
     * The token is cleared and saved again, so no login from before the change is kept. The login
     * screen is started before finish(), so it replaces this one.
     */
    private void onReloginFailed(UserSession session) {
        Toast.makeText(this, "自动登录失败！请检查网络是否正常", Toast.LENGTH_SHORT).show();
        session.setToken("");
        session.save();
        LocalBroadcastHelper.sendUserStateChanged(this);
        goToLogin();
        finish();
    }

    private void bindViews() {
        oldPasswordInput = findViewById(R.id.old_password);
        newPasswordInput = findViewById(R.id.new_password);
        confirmPasswordInput = findViewById(R.id.confirm_password);
        confirmButton = findViewById(R.id.confirm);

        oldPasswordInput.addTextChangedListener(passwordWatcher);
        newPasswordInput.addTextChangedListener(passwordWatcher);
        confirmPasswordInput.addTextChangedListener(passwordWatcher);
        // Stays disabled until the watcher sees all three fields non-empty.
        confirmButton.setEnabled(false);
        confirmButton.setOnClickListener(v -> onConfirmClick(v));
    }

    /**
     * One watcher is shared by all three fields. It reads every field again rather than using s,
     * because s is only the field that changed.
     */
    private TextWatcher passwordWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            String oldPass = oldPasswordInput.getText().toString();
            String newPass = newPasswordInput.getText().toString();
            String confirm = confirmPasswordInput.getText().toString();
            boolean enable = oldPass.length() > 0 && newPass.length() > 0 && confirm.length() > 0;
            confirmButton.setEnabled(enable);
        }
    };

    private void goToLogin() {
        Intent i = new Intent(this, LoginActivity.class);
        startActivity(i);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);
        setTitle("修改密码");
        bindViews();
    }
}
