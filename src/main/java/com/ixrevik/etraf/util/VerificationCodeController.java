/*
 * Ties a phone field and a send button to UserApi.sendVerifyCode. A tap checks that the phone is
 * not empty, disables the button and sends the request. The reply either starts a CountDownTimer
 * that relabels the button each second and restores it at the end, or re-enables the button and
 * shows the server's message. cancel lets the owner stop a running countdown early.
 */
package com.ixrevik.etraf.util;

import android.os.CountDownTimer;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.ixrevik.etraf.api.BaseResponse;
import com.ixrevik.etraf.api.UserApi;

/**
 * Drives a "get code" button: a tap asks the server to send a code of the given type to the phone
 * typed, and the button then counts down 60 s before it can be used again.
 */
public class VerificationCodeController {
    private static final long countdownMillis = 60 * 1000L;

    private final EditText phoneEdit;
    private final Button sendButton;
    private final UserApi.VerifyCodeType codeType;
    /**
     * The label captured at construction, put back whenever the countdown ends or is cancelled.
     */
    private final CharSequence buttonText;
    /**
     * Non-null only while a countdown is running.
     */
    private CountDownTimer timer;

    public VerificationCodeController(EditText phoneEdit, Button sendButton, UserApi.VerifyCodeType codeType) {
        this.phoneEdit = phoneEdit;
        this.sendButton = sendButton;
        this.codeType = codeType;
        this.buttonText = sendButton.getText();
        sendButton.setOnClickListener(v -> sendCode());
    }

    private void sendCode() {
        String phone = phoneEdit.getText().toString();
        if (TextUtils.isEmpty(phone)) {
            Toast.makeText(phoneEdit.getContext(), "手机号不能为空！", Toast.LENGTH_SHORT).show();
            return;
        }
        // Disabled while the request runs, so one tap sends one code.
        sendButton.setEnabled(false);
        UserApi.sendVerifyCode(phone, codeType, this::onSendResult);
    }

    private void onSendResult(BaseResponse response) {
        // On failure the button is usable again at once, and the toast shows the server's message.
        if (response.isSuccess()) {
            Toast.makeText(phoneEdit.getContext(), "验证码已发送", Toast.LENGTH_SHORT).show();
            startCountdown();
        } else {
            Toast.makeText(phoneEdit.getContext(), response.getMessage(), Toast.LENGTH_SHORT).show();
            sendButton.setEnabled(true);
        }
    }

    private void startCountdown() {
        // Any earlier countdown is stopped first, so two timers never write the label.
        cancelTimer();
        timer = new CountDownTimer(countdownMillis, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Rounds up. 59990 ms left gives (59990 + 999) / 1000 = 60, and 999 ms gives 1, so
                // the label never shows 0 before onFinish.
                sendButton.setText((millisUntilFinished + 999) / 1000 + "秒后重新获取");
            }

            @Override
            public void onFinish() {
                // Cleared before the restore, so a later cancel() finds no timer and does nothing.
                timer = null;
                restoreButton();
            }
        };
        timer.start();
    }

    private void cancelTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    private void restoreButton() {
        sendButton.setText(buttonText);
        sendButton.setEnabled(true);
    }

    /**
     * Stops a running countdown and gives the button back its text, usable again.
     */
    public void cancel() {
        // With no countdown running, the button is left as it is; for example, it stays disabled
        // while a request is pending.
        if (timer != null) {
            cancelTimer();
            restoreButton();
        }
    }
}
