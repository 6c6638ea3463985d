/*
 * Sends the account requests: verification codes, login by password or by code, registration,
 * password reset and change, and profile updates. Every password here is hashed with Md5Util.md5
 * before it goes into the parameter map. Replies to register, reset, change and profile update
 * pass through DelayedUserCallback, which sleeps for AppCounts.registerCount milliseconds on the
 * pool thread before HttpCallback handles them. Login, code login and verification-code replies
 * are handled at once.
 */
package com.ixrevik.etraf.api;

import android.util.ArrayMap;

import java.io.File;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UserApi {
    public static void sendVerifyCode(String phone, VerifyCodeType codeType, ResponseCallback<BaseResponse> callback) {
        Map<String, String> params = new ArrayMap<>();
        params.put("phone", phone);
        // The server receives the enum's number as text: "0" for REGISTER, "1" for RESET_PASSWORD
        // and "2" for LOGIN.
        params.put("model", String.valueOf(codeType.getCode()));
        HttpClient.requestWithParams("/api/v1/verifycode", params,
                new HttpCallback(callback, new BaseResponse()));
    }

    public static void updateProfile(String newName, File newAvatarFile,
                                     ResponseCallback<UserProfile> callback) {
        Map<String, String> params = new ArrayMap<>();
        params.put("name", newName);
        // newAvatarFile must not be null. A file that is empty or does not exist has length 0, so
        // files stays null and the request goes as JSON carrying only the name. A non-empty file
        // makes the request multipart with an avatar part.
        Map<String, File> files = newAvatarFile.length() > 0 ? new ArrayMap<>() : null;
        if (files != null) {
            files.put("avatar", newAvatarFile);
        }
        HttpClient.requestWithFiles("/api/v1/user/changeinfo", params, files, new DelayedUserCallback(callback, new UserProfile()));
    }


    public static void login(String phone, String password, ResponseCallback<LoginResponse> callback) {
        Map<String, String> params = new ArrayMap<>();
        params.put("phone", phone);
        params.put("password", Md5Util.md5(password));
        HttpClient.requestWithParams("/api/v1/user/login", params,
                new HttpCallback(callback, new LoginResponse()));
    }

    public static void resetPassword(String phone, String password,
                                     String verifyCode, ResponseCallback<BaseResponse> callback) {
        Map<String, String> params = new ArrayMap<>();
        params.put("phone", phone);
        params.put("newpassword", Md5Util.md5(password));
        params.put("code", verifyCode);
        HttpClient.requestWithParams("/api/v1/user/forgetpass", params,
                new DelayedUserCallback(callback, new BaseResponse()));
    }

    public static void register(String phone, String name, String password,
                                String verifyCode, ResponseCallback<BaseResponse> callback) {
        Map<String, String> params = new ArrayMap<>();
        params.put("phone", phone);
        params.put("name", name);
        params.put("password", Md5Util.md5(password));
        params.put("code", verifyCode);
        HttpClient.requestWithParams("/api/v1/user/register", params,
                new DelayedUserCallback(callback, new BaseResponse()));
    }

    private static void awaitMinDelay() {
        // registerCount is used directly as milliseconds. Zero or less skips the pause, and an
        // interrupt ends it early without being reported.
        if (AppCounts.getInstance().registerCount > 0) {
            try {
                Thread.sleep(AppCounts.getInstance().registerCount);
            } catch (InterruptedException e) {
                // ignore
            }
        }
    }

    public static class UserProfile extends BaseResponse {
        public String avatar;
        public String name;

        @Override
        public void parseJson(JSONObject json) throws JSONException {
            super.parseJson(json);
            if (!isSuccess()) return;

            // On success both avatar and name must be present in data, or parseJson throws
            // JSONException.
            JSONObject data = json.getJSONObject("data");
            avatar = data.getString("avatar");
            name = data.getString("name");
        }
    }

    public static void loginWithCode(String phone, String vcode, ResponseCallback<LoginResponse> callback) {
        Map<String, String> params = new ArrayMap<>();
        params.put("phone", phone);
        params.put("code", vcode);
        // Posts to the same endpoint as login; the two requests differ only by carrying code
        // instead of password.
        HttpClient.requestWithParams("/api/v1/user/login", params,
                new HttpCallback(callback, new LoginResponse()));
    }

    public static void changePassword(String phone, String oldPassword, String newPassword,
                                      ResponseCallback<BaseResponse> callback) {
        Map<String, String> params = new ArrayMap<>();
        params.put("phone", phone);
        params.put("newpassword", Md5Util.md5(newPassword));
        // Both the new and the old password are hashed with the same md5 call, so the old one
        // matches what login sends.
        params.put("password",Md5Util.md5(oldPassword));
        HttpClient.requestWithParams("/api/v1/user/changepass", params,
                new DelayedUserCallback(callback, new BaseResponse()));
    }

    public enum VerifyCodeType {
        REGISTER(0),
        RESET_PASSWORD(1),
        LOGIN(2);

        private int code;
        VerifyCodeType(int code) {
            this.code = code;
        }

        int getCode() {
            return this.code;
        }
    }

    public static class LoginResponse extends BaseResponse {
        public String token;  // 验证时使用的Token
        public String name;   // 昵称
        public String avatar; // 头像

        @Override
        public void parseJson(JSONObject json) throws JSONException {
            super.parseJson(json);
            if (!isSuccess()) return;

            // token is read from a second parse of data's string form, while name and avatar are
            // read from data as an object. data must therefore be a JSON object for all three
            // reads to succeed.
            JSONObject dataObj = new JSONObject(json.getString("data"));
            this.token = dataObj.getString("token");
            this.name = json.getJSONObject("data").getString("name");
            this.avatar = json.getJSONObject("data").getString("avatar");
        }
    }

    private static class DelayedUserCallback extends HttpCallback {
        DelayedUserCallback(ResponseCallback delegate, BaseResponse initialResponse) {
            super(delegate, initialResponse);
        }

        @Override
        public void onSuccess(JSONObject json) {
            // The sleep runs before HttpCallback sees the reply and holds the pool thread for its
            // whole length.
            awaitMinDelay();
            super.onSuccess(json);
        }
    }
}
