/*
 * Registers a new account, then logs it in. submitRegister checks the phone and password fields
 * and sends phone, password and verification code to UserApi.register. On success the same
 * credentials go to ProfileManager.updateProfile. A successful login opens PlateBindingActivity
 * with the user name; a failed one opens LoginActivity; both finish this page. The
 * VerificationCodeController drives the get-code button and is cancelled when the activity stops.
 */
package com.ixrevik.etraf.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.ixrevik.etraf.R;
import com.ixrevik.etraf.api.BaseResponse;
import com.ixrevik.etraf.api.UserApi;
import com.ixrevik.etraf.billing.UserSession;
import com.ixrevik.etraf.util.AgreementLinks;
import com.ixrevik.etraf.util.PasswordValidator;
import com.ixrevik.etraf.util.ProfileManager;
import com.ixrevik.etraf.util.VerificationCodeController;

/**
 * 注册页面
 */
public class RegisterActivity extends BaseTitleActivity {

    //====界面管理======
    private EditText phoneEdit;
    private EditText checkCodeEdit;
    private EditText pwdEdit;
    private EditText checkPwdEdit;
    private Button nextButton;
    private Button getCodeButton;

    // 验证码控制器
    private VerificationCodeController verifyCodeTimer;

    // 提交注册
    private void onNextClick(View view) {
        submitRegister();
    }

    /**
     * On failure the progress indicator is dismissed here; on success it stays up through the
     * auto-login and is dismissed in onAutoLoginResult.
     */
    private void onRegisterResult(UserSession userSession, BaseResponse result) {
        // 注册成功后自动登录
        if (result.isSuccess()) {
            onRegisterSuccess(userSession);
        } else {
            dismissProgress();
            Toast.makeText(this, result.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * A null error means login succeeded; any error message sends the user to the login page
     * instead of plate binding.
     */
    private void onAutoLoginResult(UserSession userSession, String error) {
        dismissProgress();
        if (error == null) {
            goToPlateBinding(userSession);
        } else {
            goToLogin();
        }
    }


    private void onRegisterSuccess(UserSession userSession) {
        Toast.makeText(this, "注册成功！", Toast.LENGTH_SHORT).show();
        autoLogin(userSession);
    }

    /**
     * Uses the credentials just registered, so the user does not have to type them again.
     */
    private void autoLogin(UserSession userSession) {
        // 登录当前用户
        ProfileManager profileManager = new ProfileManager(this);
        profileManager.updateProfile(userSession.getUserId(), userSession.getPassword(),
                error -> onAutoLoginResult(userSession, error));
    }

    //region ====初始化区===
    private void setupAgreement() {
        TextView agreementView = findViewById(R.id.agreement);
        AgreementLinks.bindAgreementLink(agreementView);
    }
    //endregion

    // region===注册区===
    private void submitRegister() {
        // An empty phone field shows a toast, clears the password fields and stops before any
        // password check.
        if (TextUtils.isEmpty(phoneEdit.getText().toString())) {
            Toast.makeText(this, "用户名/手机号不能为空！", Toast.LENGTH_SHORT).show();
            clearInputs();
            return;
        }

        if (validatePassword()) {
            // 提交注册
            final UserSession userSession = new UserSession(
                    phoneEdit.getText().toString(),
                    pwdEdit.getText().toString(),
                    "");
            showProgress();
            // The verification code is sent exactly as typed, even if empty.
            UserApi.register(userSession.getUserId(), "", userSession.getPassword(),checkCodeEdit.getText().toString(),
                    result -> onRegisterResult(userSession, result));
        } else {
            clearInputs();
        }
    }

    private void goToLogin() {
        startActivity(new Intent(this, LoginActivity.class));
        finish();
    }

    /**
     * Keeps the phone text, clears both password fields and moves focus back to the phone field.
     */
    private void clearInputs() {
        phoneEdit.requestFocus();
        pwdEdit.getText().clear();
        checkPwdEdit.getText().clear();
    }

    private boolean validatePassword() {
        String pwd = pwdEdit.getText().toString();
        String checkPwd = checkPwdEdit.getText().toString();

        // The emptiness check runs before PasswordValidator, which then decides for the pair.
        if (TextUtils.isEmpty(pwd) || TextUtils.isEmpty(checkPwd)) {
            Toast.makeText(this, "密码不能为空！", Toast.LENGTH_SHORT).show();
            return false;
        }

        return PasswordValidator.validatePasswordPair(this, pwd, checkPwd);
    }


    void goToPlateBinding(UserSession userSession) {
        Intent intent = new Intent(this, PlateBindingActivity.class);
        Bundle bundle = new Bundle();
        // Only the user id is passed on, under the "userName" key.
        bundle.putString("userName", userSession.getUserId());

        // 进入到车牌绑定界面
        intent.putExtras(bundle);
        startActivity(intent);
        finish();
    }
    //endregion

    //region Android生命周期区
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        setTitle("注册");

        // 查找输入框
        phoneEdit = findViewById(R.id.rg_user_phone);
        checkCodeEdit = findViewById(R.id.rg_check_code);
        pwdEdit = findViewById(R.id.rg_pwd);
        checkPwdEdit = findViewById(R.id.rg_check_pwd);

        // 下一步按钮提交注册
        nextButton = findViewById(R.id.rg_bt_next);
        nextButton.setOnClickListener(v -> onNextClick(v));

        // 设置获取验证码界面
        getCodeButton = findViewById(R.id.bt_get_check_code);
        // Binds the code controller to the phone input and the get-code button, with the REGISTER
        // code type.
        verifyCodeTimer = new VerificationCodeController(phoneEdit, getCodeButton, UserApi.VerifyCodeType.REGISTER);

        // 设置协议界面
        setupAgreement();
    }

    @Override
    protected void onStop() {
        // Cancels the controller on stop so its timer does not keep running while the page is
        // hidden.
        verifyCodeTimer.cancel();
        super.onStop();
    }
    //endregion
}
