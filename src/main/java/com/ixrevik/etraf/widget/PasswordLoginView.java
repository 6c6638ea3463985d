/*
 * Phone-and-password login form placed inside a BaseTitleActivity. It prefills the phone field
 * from the current session, checks that both fields are non-empty in login, then passes them to
 * ProfileManager and shows progress. The callback hides the progress and either toasts the error
 * or toasts success and closes the activity. The forgot-password link opens ForgetPasswordActivity
 * with the typed phone and closes the current screen. Every path casts getContext() to
 * BaseTitleActivity, so the view must be inflated with such an activity as its context.
 */
package com.ixrevik.etraf.widget;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixrevik.etraf.R;
import com.ixrevik.etraf.activity.BaseTitleActivity;
import com.ixrevik.etraf.activity.ForgetPasswordActivity;
import com.ixrevik.etraf.billing.UserSession;
import com.ixrevik.etraf.util.ProfileManager;

public class PasswordLoginView extends LinearLayout {
    TextView phoneField;
    TextView passwordField;
    public PasswordLoginView(Context context) {
        super(context);
        initView(context);
    }

    public PasswordLoginView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public PasswordLoginView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context){
        // The layout is attached to this view itself, so the findViewById calls below search its
        // inflated children.
        LayoutInflater.from(context).inflate(R.layout.password_login_view,this,true);
        findViewById(R.id.tv_forget_pwd).setOnClickListener(this::onForgetPasswordClick);
        phoneField = findViewById(R.id.edit_phone_number);
        passwordField = findViewById(R.id.edit_password);
        UserSession session = UserSession.snapshot();
        // The phone box is filled from the session's user id each time the view is built.
        phoneField.setText(session.getUserId());
    }

    private void onForgetPasswordClick(View view){
        openForgetPassword();
    }

    /**
     * A null error means success. Any non-null message is shown as a toast, and the activity stays
     * open.
     */
    private void onLoginResult(BaseTitleActivity activity, String error) {
        activity.dismissProgress();
        if (error != null) {
            showToast(error);
        }else{
            showLoginSuccess();
        }
    }

    private void showToast(String msg){
        Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
    }

    private void openForgetPassword(){
        BaseTitleActivity activity = (BaseTitleActivity) getContext();
        Intent intent = new Intent(activity, ForgetPasswordActivity.class);
        String phone = phoneField.getText().toString();
        if (!TextUtils.isEmpty(phone)) {
            // The extra is added only when the field is non-empty, so the next screen otherwise
            // sees no "phone" extra at all.
            intent.putExtra("phone", phone);
        }
        activity.startActivity(intent);
        activity.finish();
    }

    private void showLoginSuccess(){
        BaseTitleActivity activity = (BaseTitleActivity) getContext();
        Toast.makeText(activity,"登录成功",Toast.LENGTH_SHORT).show();
        activity.finish();
    }

    public void login() {
        BaseTitleActivity activity = (BaseTitleActivity) getContext();
        String phone = phoneField.getText().toString();
        String password = passwordField.getText().toString();
        if (TextUtils.isEmpty(phone)){
            Toast.makeText(activity,"帐号不能为空！",Toast.LENGTH_SHORT).show();
            return;
        }
        if (TextUtils.isEmpty(password)){
            Toast.makeText(activity,"密码不能为空！",Toast.LENGTH_SHORT).show();
            return;
        }
        ProfileManager manager = new ProfileManager(activity);
        // The callback goes through onLoginResult, which dismisses the progress that the next line
        // shows.
        manager.updateProfile(phone, password, error -> onLoginResult(activity, error));
        activity.showProgress();
    }

    public void setSwitchClickListener(OnClickListener listener) {
        // Only the click handler is wired here; what switching does is up to the caller.
        findViewById(R.id.tv_with_captcha).setOnClickListener(listener);
    }
}
