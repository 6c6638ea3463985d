/*
 * Resets a forgotten password with a phone verification code, then signs in with the new password.
 * A single TextWatcher keeps the confirm button enabled while all four fields hold text, and a
 * VerificationCodeController drives the send-code button. Confirming checks the password pair and
 * connectivity, calls UserApi.resetPassword, and on success passes the new password to
 * ProfileManager.updateProfile as an automatic login. The progress dialog opened before the reset
 * request stays up through the login and is closed when either request ends the flow.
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
import com.ixrevik.etraf.util.VerificationCodeController;

public class ForgetPasswordActivity extends BaseTitleActivity {

    private final String tag = "ForgetPasswordActivity";

    private Context activity;

    private EditText phoneInput;
    private EditText codeInput;
    private EditText passwordInput;
    private EditText confirmInput;
    private Button sendButton;
    private Button confirmButton;

    /**
     * Created in initViews and cancelled in onStop, so onStop depends on onCreate having run
     * initViews.
     */
    private VerificationCodeController codeTimer;

    /**
     * One watcher instance is attached to all four inputs, so any edit re-checks every field, not
     * just the one that changed; for example, with the code field empty the button stays disabled
     * however the other three are filled.
     */
    private TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            int phoneCount = phoneInput.getText().toString().length();
            int codeCount = codeInput.getText().toString().length();
            int passwordCount = passwordInput.getText().toString().length();
            int confirmCount = confirmInput.getText().toString().length();
            if (phoneCount > 0 && codeCount > 0 && passwordCount > 0 && confirmCount > 0)
                confirmButton.setEnabled(true);
            else
                confirmButton.setEnabled(false);
        }
    };

    private void onConfirmClick(View v) {
        submitReset();
    }

    /**
     * The stored token is blanked and saved so the session no longer counts as logged in, and a
     * broadcast tells listeners the user state changed. The screen still closes because the
     * password itself was already reset.
     */
    private void onLoginFailed(UserSession session) {
        Toast.makeText(activity, "自动登录失败！请检查网络是否正常", Toast.LENGTH_SHORT).show();
        session.setToken("");
        session.save();
        LocalBroadcastHelper.sendUserStateChanged(this);
        finish();
    }

    /**
     * Called from the profile callback: a null error means the login succeeded, and any other
     * value, even an empty message, takes the failure path.
     */
    private void onAutoLoginResult(UserSession session, String error) {
        dismissProgress();
        if (error == null)
            onLoginSuccess();
        else
            onLoginFailed(session);
    }

    private void autoLogin(String phone, String password) {
        // Works on a snapshot of the session with the new password set, and hands that same object
        // to the failure path, which clears its token.
        UserSession session = UserSession.snapshot();
        session.setPassword(password);
        ProfileManager manager = new ProfileManager(this);
        manager.updateProfile(phone, session.getPassword(), error -> {
            onAutoLoginResult(session, error);
        });
    }

    /**
     * On success the progress dialog stays open for the login request. Only the failure branch
     * closes it and shows the server's message.
     */
    private void onResetResult(String phone, String password, BaseResponse result) {
        if (result.isSuccess()) {
            Toast.makeText(activity, "密码修改成功", Toast.LENGTH_SHORT).show();
            autoLogin(phone, password);
        } else {
            dismissProgress();
            Toast.makeText(activity, result.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    private void resetPassword(String phone, String code, String password) {
        showProgress();
        // The API takes the password before the code, unlike this method's parameters, so keep the
        // order straight when editing either call.
        UserApi.resetPassword(phone, password, code, result -> {
            onResetResult(phone, password, result);
        });
    }

    private boolean checkNetwork(Context context) {
        if (!NetworkUtils.isConnected(context)) {
            Toast.makeText(context, "网络未连接", Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    private void initViews() {
        phoneInput = findViewById(R.id.phone_number);
        codeInput = findViewById(R.id.verification_code);
        passwordInput = findViewById(R.id.set_password);
        confirmInput = findViewById(R.id.confirm_password);

        sendButton = findViewById(R.id.send);
        confirmButton = findViewById(R.id.confirm);

        phoneInput.addTextChangedListener(textWatcher);
        codeInput.addTextChangedListener(textWatcher);
        passwordInput.addTextChangedListener(textWatcher);
        confirmInput.addTextChangedListener(textWatcher);

        // Starts disabled; the watcher first runs when a field changes, such as the phone prefill
        // in onCreate.
        confirmButton.setEnabled(false);
        confirmButton.setOnClickListener((v) -> onConfirmClick(v));

        codeTimer = new VerificationCodeController(phoneInput, sendButton, UserApi.VerifyCodeType.RESET_PASSWORD);
    }

    private void submitReset() {
        String password = passwordInput.getText().toString();
        String confirm = confirmInput.getText().toString();

        // Short-circuit order: an invalid or mismatched pair is reported before connectivity is
        // checked, and no request is sent unless both checks pass.
        if (PasswordValidator.validatePasswordPair(activity, password, confirm)
                && checkNetwork(activity)) {
            resetPassword(phoneInput.getText().toString(),
                    codeInput.getText().toString(),
                    password);
        }
    }

    private void onLoginSuccess() {
        Toast.makeText(activity, "使用新密码登录成功", Toast.LENGTH_SHORT).show();
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        activity = this;

        setContentView(R.layout.activity_forget_password);
        setTitle("重置密码");

        initViews();

        // Prefills the number the caller passed under the "phone" extra. The watcher is already
        // attached, so this also re-evaluates the confirm button.
        Intent intent = getIntent();
        if (intent != null) {
            String phone = intent.getStringExtra("phone");
            phoneInput.setText(phone);
        }
    }

    @Override
    protected void onStop() {
        // Stops the code countdown once the screen is no longer visible.
        codeTimer.cancel();
        super.onStop();
    }
}
