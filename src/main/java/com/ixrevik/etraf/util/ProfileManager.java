/*
 * Logs a user in by password or by code through UserApi and stores the result in the persisted
 * UserSession. Both public entry points lead to saveProfile. It either replaces the session for a
 * new user or updates the current one, then broadcasts a user state change and reports success as
 * a null error. When the avatar URL is new, the bitmap is fetched and a second save and broadcast
 * follow once it arrives.
 */
package com.ixrevik.etraf.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.ixrevik.etraf.api.UserApi;
import com.ixrevik.etraf.api.UserApi.LoginResponse;
import com.ixrevik.etraf.billing.UserSession;

public class ProfileManager {
    private Context context;

    public ProfileManager(Context context) {
        this.context = context;
    }

    private void loadAvatar(final UserSession userSession) {
        BitmapUtils.loadBitmapAsync(userSession.getPhotoUrl(), bitmap -> applyAvatar(userSession, bitmap));
    }

    /**
     * Stores the fetched bitmap, saves again so the photo is persisted, and broadcasts so
     * listeners can show the new avatar.
     */
    private void applyAvatar(UserSession userSession, Bitmap bitmap) {
        userSession.setPhoto(bitmap);
        userSession.save();

        LocalBroadcastHelper.sendUserStateChanged(context);
    }

    /**
     * Stores a successful login into the persisted session. A different userId replaces the whole
     * session. The same user keeps the stored session and updates its token, nickname and password.
     */
    private void saveProfile(LoginResponse response, String userId, String password, ResultCallback callback) {
        UserSession userSession = UserSession.snapshot();
        boolean sameUser = TextUtils.equals(userSession.getUserId(), userId);

        // refreshProfile passes "", so a code login by the same user keeps the password already stored.
        if (TextUtils.isEmpty(password) && sameUser) {
            password = userSession.getPassword();
        }

        // For a new user, a fresh session built from the response replaces the old one, and its
        // avatar is always loaded.
        if (!sameUser) {
            userSession = new UserSession(userId, password, response.token);
            userSession.setNickName(response.name);
            userSession.setPhotoUrl(response.avatar);
            userSession.save();

            loadAvatar(userSession);
        } else {
            userSession.setToken(response.token);
            userSession.setNickName(response.name);
            userSession.setPassword(password);
            userSession.save();

            // For the same user, the avatar is reloaded only when the URL in the response differs
            // from the stored one.
            if (!TextUtils.equals(response.avatar, userSession.getPhotoUrl())) {
                userSession.setPhotoUrl(response.avatar);
                loadAvatar(userSession);
            }
        }

        LocalBroadcastHelper.sendUserStateChanged(context);

        callback.onResult(null);
    }

    private void onRefreshResult(String userId, ResultCallback callback, LoginResponse response) {
        // A failed response passes its message to the callback and leaves the stored session
        // unchanged.
        if (response.isSuccess()) {
            saveProfile(response, userId, "", callback);
        } else {
            callback.onResult(response.getMessage());
        }
    }

    private void onUpdateResult(final String userId, final String password, final ResultCallback callback, LoginResponse response) {
        if (response.isSuccess()) {
            saveProfile(response, userId, password, callback);
        } else {
            callback.onResult(response.getMessage());
        }
    }

    /**
     * Password login: on success, the given password is stored with the session.
     */
    public void updateProfile(final String userId, final String password, final ResultCallback callback) {
        UserApi.login(userId, password, response -> onUpdateResult(userId, password, callback, response));
    }

    public void refreshProfile(final String userId, String code, final ResultCallback callback) {
        // 加载用户的头像和昵称信息
        UserApi.loginWithCode(userId, code, response -> onRefreshResult(userId, callback, response));
    }

    public interface ResultCallback {
        /**
         *
         * @param error
         *             如果错误情况下此参数为错误信息，成功的情况下此参数为null。
         */
        void onResult(String error);
    }
}
