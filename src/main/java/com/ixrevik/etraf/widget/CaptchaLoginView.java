/*
 * Phone-and-captcha login form hosted by a BaseTitleActivity, to which it casts its context. It
 * pre-fills the phone field from the current UserSession snapshot and gives the phone field and
 * send button to a VerificationCodeController for login codes. login validates both fields, passes
 * them to ProfileManager.refreshProfile and shows the activity's progress. The callback dismisses
 * the progress and either shows the returned message or finishes the activity. The reset link
 * opens the forgot-password screen, and setSwitchClickListener lets the host handle the other
 * link.
 */
package com.ixrevik.etraf.widget;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.ixrevik.etraf.R;
import com.ixrevik.etraf.activity.BaseTitleActivity;
import com.ixrevik.etraf.activity.ForgetPasswordActivity;
import com.ixrevik.etraf.api.UserApi;
import com.ixrevik.etraf.billing.UserSession;
import com.ixrevik.etraf.util.ProfileManager;
import com.ixrevik.etraf.util.VerificationCodeController;

public class CaptchaLoginView extends LinearLayout {
    private EditText phoneEdit;
    private EditText captchaEdit;
    /**
     * Drives the captcha send button's countdown; stopCountdown cancels it.
     */
    private VerificationCodeController captchaTimer;

    public CaptchaLoginView(Context context) {
        super(context);
        initView(context);
    }

    public CaptchaLoginView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public CaptchaLoginView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context){
        LayoutInflater.from(context).inflate(R.layout.captcha_login_view, this, true);
        phoneEdit = findViewById(R.id.edit_phone_number);
        captchaEdit = findViewById(R.id.edit_captcha);
        UserSession userSession = UserSession.snapshot();
        phoneEdit.setText(userSession.getUserId());
        findViewById(R.id.tv_reset_password).setOnClickListener(v -> onForgetClick(v));
        Button button = findViewById(R.id.button_captcha);
        captchaTimer = new VerificationCodeController(phoneEdit, button, UserApi.VerifyCodeType.LOGIN);
    }

    private void onForgetClick(View v){
        goForgetPassword();
    }

    /**
     * A null message means success; any non-null message is shown as a toast. Progress is
     * dismissed first in both branches.
     */
    private void onLoginResult(BaseTitleActivity activity, String message){
        activity.dismissProgress();
        if (message != null) {
            showToast(message);
        } else {
            onLoginSuccess();
        }
    }

    private void showToast(String content){
        Toast.makeText(getContext(), content, Toast.LENGTH_SHORT).show();
    }

    /**
     * Adds the typed phone as the "phone" extra only when it is non-empty, then finishes the
     * current activity so it is replaced by the reset screen.
     */
    private void goForgetPassword(){
        BaseTitleActivity activity = (BaseTitleActivity) getContext();
        Intent intent = new Intent(activity, ForgetPasswordActivity.class);
        String currentUserId = phoneEdit.getText().toString();
        if(!TextUtils.isEmpty(currentUserId)) {
            intent.putExtra("phone", currentUserId);
        }
        activity.startActivity(intent);
        activity.finish();
    }

    private void onLoginSuccess(){
        BaseTitleActivity activity = (BaseTitleActivity) getContext();
        Toast.makeText(activity, "登录成功", Toast.LENGTH_SHORT).show();
        activity.finish();
    }

    /**
     * Both fields must be non-empty, and the phone is checked first. A failing check shows a toast
     * and returns before any request is made or progress is shown. showProgress is called after
     * refreshProfile starts, and onLoginResult dismisses it when the callback runs.
     */
    public void login() {
        BaseTitleActivity activity = (BaseTitleActivity) getContext();
        String phoneNumber = phoneEdit.getText().toString();
        String captcha = captchaEdit.getText().toString();
        if (TextUtils.isEmpty(phoneNumber)) {
            Toast.makeText(activity, "帐号不能为空！", Toast.LENGTH_SHORT).show();
            return;
        }
        if (TextUtils.isEmpty(captcha)) {
            Toast.makeText(activity, "验证码不能为空！", Toast.LENGTH_SHORT).show();
            return;
        }
        ProfileManager profileManager = new ProfileManager(activity);
        profileManager.refreshProfile(phoneNumber, captcha,
                message -> onLoginResult(activity, message));
        activity.showProgress();
    }

    public void stopCountdown() {
        captchaTimer.cancel();
    }

    /**
     * The listener goes straight onto the link view, so passing null clears it.
     */
    public void setSwitchClickListener(View.OnClickListener listener) {
        findViewById(R.id.tv_with_password).setOnClickListener(listener);
    }
}
