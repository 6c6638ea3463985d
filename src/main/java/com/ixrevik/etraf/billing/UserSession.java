/*
 * Keeps the logged-in user's id, password, token, login time, nickname and avatar in one shared
 * in-memory instance, backed by EncryptedPrefs and a PNG file in the app's external pictures
 * directory. reload replaces the shared instance with values read from preferences. snapshot hands
 * callers a copy, so their edits do not reach the shared instance until they call save. save
 * stamps the login time, writes every field and the photo, then copies the fields back into the
 * shared instance. isExpired treats a session as over when there is no valid token or the last
 * save is more than 18 hours old.
 */
package com.ixrevik.etraf.billing;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.text.TextUtils;

import com.ixrevik.etraf.MainApplication;
import com.ixrevik.etraf.util.BitmapUtils;
import com.ixrevik.etraf.util.EncryptedPrefs;

import java.io.File;
import java.util.Calendar;

public class UserSession {
    /**
     * Hours after the last save before isExpired reports true.
     */
    private static final long maxIntervalHours = 18L;


    private String userId;
    private String password;
    private String token;
    private long loginTime;
    private String nickName;
    private Bitmap photo;
    private String photoUrl;

    /**
     * Starts empty until reload is called, and snapshot copies whatever it holds at that moment.
     */
    private static UserSession instance = new UserSession();

    private UserSession() {

    }

    /**
     * Field-by-field copy; the Bitmap reference is shared with the source, not duplicated.
     */
    private UserSession(UserSession another) {
        userId = another.userId;
        password = another.password;
        token = another.token;
        loginTime = another.loginTime;
        nickName = another.nickName;
        photo = another.photo;
        photoUrl = another.photoUrl;
    }

    /**
     * loginTime stays 0 and the other fields stay null until save or the setters fill them.
     */
    public UserSession(String userId, String password, String token) {
        this.userId = userId;
        this.password = password;
        this.token = token;
    }

    public static UserSession snapshot() {
        return new UserSession(UserSession.instance);
    }

    private static Bitmap toCirclePhoto(Bitmap bitmap) {
        return BitmapUtils.toCircleBitmap(bitmap);
    }

    /**
     * Replaces the shared instance, so snapshots taken earlier keep their old values.
     */
    public static void reload() {
        UserSession.instance = UserSession.loadFromPrefs();
    }

    /**
     * Writes to one fixed file name, overwriting any earlier photo; nothing is written when no
     * external directory is given or it cannot be created.
     */
    private static void savePhoto(Bitmap bitmap) {
        File fileDir = MainApplication.getInstance().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (fileDir == null)
            return;
        if (!fileDir.exists()) {
            fileDir.mkdirs();
        }
        if (fileDir.exists()) {
            File file = new File(fileDir.getPath() + "/" + "user_photo");
            BitmapUtils.saveBitmap(bitmap, file, Bitmap.CompressFormat.PNG);
        }
    }

    /**
     * A null or empty stored value means the user never logged in, giving 0. Non-numeric text
     * throws NumberFormatException, which loadFromPrefs catches.
     */
    private static long parseLoginTime(String loginTime) {
        if (loginTime != null && !loginTime.isEmpty()) {
            return Long.parseLong(loginTime);
        } else {
            return 0;
        }
    }

    /**
     * Returns null when the directory or file is absent, so a photo flag of "1" with no file still
     * yields no photo.
     */
    private static Bitmap loadPhoto() {
        File fileDir = MainApplication.getInstance().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (fileDir != null && fileDir.exists()) {
            String filePath = fileDir.getPath();
            File file = new File(filePath + "/user_photo");
            if (file.exists()) {
                return BitmapFactory.decodeFile(file.getPath());
            }
        }
        return null;
    }

    /**
     * Reads the fields in order, and any exception stops the remaining reads while the partly
     * filled session is still returned. For example, a non-numeric login_time leaves every field
     * null, because it is read first.
     */
    private static UserSession loadFromPrefs() {
        EncryptedPrefs prefs = EncryptedPrefs.getInstance();
        UserSession user = new UserSession();
        try {
            user.loginTime = parseLoginTime(prefs.getSecureString("login_time"));
            user.userId = prefs.getSecureString("user_id");
            user.password = prefs.getSecureString("password");
            user.token = prefs.getSecureString("token");
            user.nickName = prefs.getSecureString("nick_name");
            user.photoUrl = prefs.getSecureString("user_photo_url");
            // The "1"/"0" flag written by save decides whether the photo file is read at all.
            boolean hasPhoto = "1".equals(prefs.getSecureString("user_photo"));
            user.photo = hasPhoto ? loadPhoto() : null;
        }
        catch (Exception e) {

        }

        return user;
    }

    /**
     * Stores the result of BitmapUtils.toCircleBitmap rather than the bitmap passed in, so
     * getPhoto returns the converted image.
     */
    public void setPhoto(Bitmap photo) {
        this.photo = toCirclePhoto(photo);
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * Never returns null: a null or empty nickname becomes "".
     */
    public String getDisplayName() {
        if (TextUtils.isEmpty(nickName)) {
            return "";
        } else {
            return nickName;
        }
    }

    public void setToken(String token) {
        this.token = token;
    }

    public Bitmap getPhoto() {
        return this.photo;
    }

    public void setPhotoUrl(String photoUrl) {
        this.photoUrl = photoUrl;
    }

    public String getUserId() {
        return userId;
    }

    public String getPassword() {
        return password;
    }

    public String getToken() {
        return token;
    }

    public String getPhotoUrl() {
        return photoUrl;
    }

    /**
     * Each call resets loginTime to now, which restarts the 18-hour window checked by isExpired.
     */
    public void save() {
        EncryptedPrefs prefs = EncryptedPrefs.getInstance();
        this.loginTime = Calendar.getInstance().getTimeInMillis();
        prefs.putSecureString("user_id", this.userId);
        prefs.putSecureString("password", this.password);
        prefs.putSecureString("token", this.token);
        prefs.putSecureString("nick_name", this.nickName);
        prefs.putSecureString("login_time", String.valueOf(this.loginTime));
        // The flag lets loadFromPrefs skip the photo file when there was no photo.
        String photoFlag = "0";
        if (this.photo != null) {
            photoFlag = "1";
        }
        prefs.putSecureString("user_photo", photoFlag);
        prefs.putSecureString("user_photo_url", this.photoUrl);
        savePhoto(this.photo);

        // 同步到内存中的共享实例
        UserSession.instance.userId = this.userId;
        UserSession.instance.password = this.password;
        UserSession.instance.token = this.token;
        UserSession.instance.loginTime = this.loginTime;
        UserSession.instance.nickName = this.nickName;
        UserSession.instance.photo = this.photo;
        UserSession.instance.photoUrl = this.photoUrl;
    }

    /**
     * The token must be longer than 10 characters; null, "" (as left by clear) and short strings
     * all read as logged out.
     */
    public boolean isLoggedIn() {
        return token != null && token.length() > 10;
    }

    /**
     * If the session was saved at 08:00 and checked at 02:30 the next day, 18.5 hours have passed,
     * so this returns true. At exactly 18 hours it still returns false, because the test is
     * strictly greater.
     */
    public boolean isExpired() {
        if (!this.isLoggedIn())
            return true;

        // 距离上次登录大于 18 小时，判定为超时
        long hourInMillis = 1000L * 60 * 60;
        long now = Calendar.getInstance().getTimeInMillis();
        if (now - this.loginTime > hourInMillis * maxIntervalHours)
            return true;
        else
            return false;
    }

    /**
     * Blanks every field and persists them through save, which also pushes the empty values into
     * the shared instance. save stamps a fresh loginTime, but isExpired still returns true because
     * the empty token fails isLoggedIn.
     */
    public void clear() {
        this.userId = "";
        this.password = "";
        this.token = "";
        this.loginTime = 0;
        this.nickName = "";
        this.photo = null;
        this.photoUrl = "";
        this.save();
    }
}
