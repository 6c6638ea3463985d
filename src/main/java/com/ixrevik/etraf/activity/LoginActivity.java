/*
 * Shows a login screen with two alternative login views, one for password and one for captcha, and
 * keeps only one visible at a time. initViews picks the title and the starting view from the
 * current UserSession snapshot. The switch control on each view swaps to the other view. The
 * visible view's field stays set and the hidden one is nulled, so login delegates to whichever
 * field is non-null.
 */
package com.ixrevik.etraf.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.ixrevik.etraf.R;
import com.ixrevik.etraf.billing.UserSession;
import com.ixrevik.etraf.widget.CaptchaLoginView;
import com.ixrevik.etraf.widget.PasswordLoginView;

/**
 * 用户登录页面
 */
public class LoginActivity extends BaseTitleActivity {

    PasswordLoginView passwordLoginView;
    CaptchaLoginView captchaLoginView;

    /**
     * Attached to the password view's switch control, so a tap there brings up the captcha view.
     */
    private void onPasswordSwitchClick(View v) {
        showCaptchaLogin();
    }

    /**
     * Attached to the captcha view's switch control, so a tap there returns to the password view.
     */
    private void onCaptchaSwitchClick(View v) {
        showPasswordLogin();
    }

    private void onLoginClick(View view) {
        login();
    }

    private void onRegisterClick(View view) {
        openRegister();
    }

    //region ====初始化区===
    private void initViews() {
        // 已有未过期的用户时提示以其他用户登录
        UserSession userSession = UserSession.snapshot();
        String title;
        // A stored user id on an unexpired session means someone is already logged in, so the
        // title offers logging in as a different user.
        if (!TextUtils.isEmpty(userSession.getUserId()) && !userSession.isExpired()) {
            title = "以其他用户登录";
        } else {
            title = "登录";
        }
        setTitle(title);

        // 绑定按钮点击事件
        findViewById(R.id.button_register).setOnClickListener(v -> onRegisterClick(v));
        findViewById(R.id.button_login).setOnClickListener(v -> onLoginClick(v));

        // 有用户但没有密码时使用验证码登录，否则使用密码登录
        if (TextUtils.isEmpty(userSession.getPassword())
                && !TextUtils.isEmpty(userSession.getUserId())) {
            showCaptchaLogin();
        } else {
            showPasswordLogin();
        }
    }

    private void showCaptchaLogin() {
        captchaLoginView = findViewById(R.id.login_view_captcha);
        captchaLoginView.setSwitchClickListener(v -> onCaptchaSwitchClick(v));
        captchaLoginView.setVisibility(View.VISIBLE);

        findViewById(R.id.login_view).setVisibility(View.GONE);
        // Nulling this field makes login fall through to the captcha view.
        passwordLoginView = null;
    }

    private void showPasswordLogin() {
        passwordLoginView = findViewById(R.id.login_view);
        passwordLoginView.setSwitchClickListener(v -> onPasswordSwitchClick(v));
        passwordLoginView.setVisibility(View.VISIBLE);

        // Looked up again because the field may be null here; the countdown is stopped before
        // hiding so it does not keep running out of sight.
        CaptchaLoginView captchaLoginView = findViewById(R.id.login_view_captcha);
        captchaLoginView.stopCountdown();
        captchaLoginView.setVisibility(View.GONE);
        this.captchaLoginView = null;
    }
    //endregion

    public void openRegister() {
        Intent intent = new Intent(this, RegisterActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Does nothing if both fields are null; after initViews exactly one of them is set.
     */
    public void login() {
        if (passwordLoginView != null) {
            passwordLoginView.login();
        } else if (captchaLoginView != null) {
            captchaLoginView.login();
        }
    }

    @Override
    public void onBackPressed() {
        // With one or fewer back-stack entries the activity closes itself instead of letting the
        // default handling pop the last entry.
        if (getSupportFragmentManager().getBackStackEntryCount() <= 1) {
            finish();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        initViews();
    }

    @Override
    protected void onStop() {
        // The captcha field is non-null only while that view is shown, so only a visible countdown
        // is stopped here.
        if (captchaLoginView != null) {
            captchaLoginView.stopCountdown();
        }
        super.onStop();
    }
}
