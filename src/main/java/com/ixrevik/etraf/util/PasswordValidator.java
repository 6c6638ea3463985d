/*
 * Checks a new password that was typed twice and shows a toast naming the first rule it breaks.
 */
package com.ixrevik.etraf.util;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

public final class PasswordValidator {
    /**
     * The rules run in a fixed order: the two entries must match, then mix letters and digits,
     * then be 6 to 20 characters long. Only one message is shown, so "abc12" passes the mix check
     * and then fails on length.
     */
    public static boolean validatePasswordPair(Context context, String password1, String password2) {
        String message;

        if (!TextUtils.equals(password1, password2)) {
            message = "两次输入的新密码不一致，请重新输入";
        } else if (!isLetterAndDigitMix(password1)) {
            message = "密码必须有字母和数字组成，请重新输入";
        } else if (password1.length() < 6) {
            message = "密码长度不能小于6位";
        } else if (password1.length() > 20) {
            message = "密码长度不能大于20位";
        } else {
            return true;
        }

        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        return false;
    }

    private static boolean isLetterAndDigitMix(String str) {
        boolean digit = false;
        boolean letter = false;

        for (int i = 0; i < str.length(); i++) {
            if (Character.isDigit(str.charAt(i))) {
                digit = true;
            } else if (Character.isLetter(str.charAt(i))) {
                letter = true;
            }
        }

        // isDigit and isLetter also accept non-ASCII characters, so the regex limits the whole
        // string to ASCII letters and digits.
        return digit && letter && str.matches("^[a-zA-Z0-9]+$");
    }
}
