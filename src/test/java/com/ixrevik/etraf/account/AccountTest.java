/*
 * Drives the account screens through Robolectric against BackendServer: register, login by
 * password or SMS code, password reset and change, profile edit, logout and session expiry. SMS
 * codes are read from BackendServer.lastSmsCode instead of a device. Small helpers type into and
 * click views by id, read the latest toast, and follow the last started intent by building its
 * activity. Many tests first call AppTest's loginAs to create an account, then clear the
 * UserSession so they act as a logged-out user of a known phone. Each test takes fresh phone
 * numbers from a static counter so accounts never clash.
 */
package com.ixrevik.etraf.account;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixrevik.etraf.AppTest;
import com.ixrevik.etraf.R;
import com.ixrevik.etraf.activity.ChangePasswordActivity;
import com.ixrevik.etraf.activity.ChangeUserInfoActivity;
import com.ixrevik.etraf.activity.ForgetPasswordActivity;
import com.ixrevik.etraf.activity.LoginActivity;
import com.ixrevik.etraf.activity.MainActivity;
import com.ixrevik.etraf.activity.PlateBindingActivity;
import com.ixrevik.etraf.activity.RegisterActivity;
import com.ixrevik.etraf.activity.SettingsActivity;
import com.ixrevik.etraf.api.ErrorMessages;
import com.ixrevik.etraf.billing.UserSession;
import com.ixrevik.etraf.util.EncryptedPrefs;
import com.ixrevik.etraf.util.LocalBroadcastHelper;
import com.ixrevik.etraf.util.PasswordValidator;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;

import backend.BackendServer;

public class AccountTest extends AppTest {
    /**
     * Shared by every test in the run; incremented before each use.
     */
    private static int serial;

    private static String newPhone() {
        // Example: the first call gives serial 1, so the result is "13800000001", 11 digits. From
        // 10000 onward %04d widens and the number grows to 12 digits.
        return String.format("1380000%04d", ++serial);
    }

    /**
     * Searching from a given parent matters on the login screen, where both forms hold a field
     * with the id edit_phone_number and an activity-wide findViewById would find only the first.
     */
    private static void type(View parent, int id, String text) {
        ((TextView) parent.findViewById(id)).setText(text);
    }

    /**
     * Searches the whole window, for screens whose ids are unique.
     */
    private static void type(Activity activity, int id, String text) {
        type(activity.getWindow().getDecorView(), id, text);
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * The comparison is written as text.equals(toast()), so a null result while no toast exists
     * just keeps the wait going.
     */
    private static void waitForToast(String text) {
        waitUntil(() -> text.equals(toast()));
    }

    /** Starts the screen that the app asked for last, which must be of this type. */
    private static <T extends Activity> T follow(Class<T> type) {
        // getNextStartedActivity removes the intent from the queue, so each call consumes one
        // start; if nothing was started it returns null and the next line throws.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Checking the target class first gives a clear failure when the app opened a different
        // screen.
        assertEquals(type.getName(), next.getComponent().getClassName());
        // Built from the app's own intent, so extras such as phone or userName arrive as the app
        // set them.
        return Robolectric.buildActivity(type, next).setup().get();
    }

    /** The main screen past its welcome page; started with no flags, it shows the Mine tab. */
    private static ActivityController<MainActivity> mineTab() {
        // An explicit intent with no launcher action or category.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)).setup();
        // Advances past the welcome page's 3 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        return main;
    }

    private static void openMineEntry(MainActivity main, String label) {
        ArrayList<View> found = new ArrayList<>();
        // FIND_VIEWS_WITH_TEXT matches the label as a case-insensitive substring. If nothing
        // matches, get(0) throws.
        main.findViewById(R.id.entry).findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        ((View) found.get(0).getParent()).performClick();
    }

    private static ConnectivityManager connectivity() {
        // Tests set the shadow's active network to null to make the app see no connection.
        return RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
    }

    /** The device's gallery: answers the picked image's file path. */
    public static class Gallery extends ContentProvider {
        /**
         * Set by the test before the provider is registered; query reads it on every call.
         */
        static File picture;

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] columns, String s, String[] a, String o) {
            MatrixCursor cursor = new MatrixCursor(columns);
            // The row has one value, so MatrixCursor.addRow accepts it only when exactly one
            // column was asked for and throws otherwise.
            cursor.addRow(new Object[] {picture.getPath()});
            return cursor;
        }
        @Override public String getType(Uri uri) { return "image/png"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String s, String[] a) { return 0; }
    }

    @Test
    public void registerThenLoginAndPlateBinding() {
        // Starts logged out, so registration acts as a new user.
        UserSession.snapshot().clear();
        String phone = newPhone();
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        type(register, R.id.rg_user_phone, phone);
        click(register, R.id.bt_get_check_code);
        // The code request is asynchronous; the code exists only once the server has recorded a
        // send for this phone.
        waitUntil(() -> BackendServer.lastSmsCode(phone) != null);
        type(register, R.id.rg_check_code, BackendServer.lastSmsCode(phone));
        type(register, R.id.rg_pwd, "abc123");
        type(register, R.id.rg_check_pwd, "abc123");
        click(register, R.id.agreement);
        Dialog agreement = ShadowDialog.getLatestDialog();
        assertTrue(agreement.isShowing());
        // Tapping the agreement opens a dialog whose message starts with the agreement title; it
        // is dismissed before Next is pressed.
        assertTrue(((TextView) agreement.findViewById(android.R.id.message)).getText().toString().startsWith("用户协议"));
        agreement.dismiss();
        click(register, R.id.rg_bt_next);
        // The register screen finishes only after the server accepts the account.
        waitUntil(register::isFinishing);
        UserSession session = UserSession.snapshot();
        assertEquals(phone, session.getUserId());
        assertFalse(session.isExpired());
        // Registration goes straight on to plate binding, with the new phone passed as the
        // userName extra.
        assertEquals(phone, follow(PlateBindingActivity.class).getIntent().getStringExtra("userName"));
    }

    @Test
    public void codeButtonsAskTheServerCountDownAndStopOnLeaving() {
        String phone = newPhone();
        // The registered phone is used on the reset and login screens; the register screen needs
        // the unregistered phone from the next line, because it refuses known phones.
        loginAs(phone, "abc123");
        UserSession.snapshot().clear();
        String other = newPhone();
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        Button send = register.findViewById(R.id.bt_get_check_code);
        type(register, R.id.rg_user_phone, other);
        send.performClick();
        // After a send the label counts down from 60 and the button stays disabled.
        waitUntil(() -> "60秒后重新获取".equals(send.getText().toString()));
        assertFalse(send.isEnabled());
        assertNotNull(BackendServer.lastSmsCode(other));
        // 61 s of looper time runs the countdown to its end, which restores the label and enables
        // the button again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals("获取验证码", send.getText().toString());
        assertTrue(send.isEnabled());

        ActivityController<ForgetPasswordActivity> reset = Robolectric.buildActivity(ForgetPasswordActivity.class,
                new Intent().putExtra("phone", phone)).setup();
        Button resetSend = reset.get().findViewById(R.id.send);
        resetSend.performClick();
        waitUntil(() -> "60秒后重新获取".equals(resetSend.getText().toString()));
        assertNotNull(BackendServer.lastSmsCode(phone));
        // Stopping the screen resets the button at once instead of after 60 s.
        reset.pause().stop();
        assertEquals("获取验证码", resetSend.getText().toString());
        assertTrue(resetSend.isEnabled());

        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
        click(login.get(), R.id.tv_with_captcha);
        View codeForm = login.get().findViewById(R.id.login_view_captcha);
        Button loginSend = codeForm.findViewById(R.id.button_captcha);
        type(codeForm, R.id.edit_phone_number, phone);
        loginSend.performClick();
        waitUntil(() -> "60秒后重新获取".equals(loginSend.getText().toString()));
        // The login screen's code button is reset on stop in the same way.
        login.pause().stop();
        assertEquals("获取验证码", loginSend.getText().toString());
    }

    @Test
    public void loginWithPasswordOrCodeSwitchingForms() {
        String phone = newPhone();
        loginAs(phone, "abc123");
        UserSession.snapshot().clear();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        View passwordForm = login.findViewById(R.id.login_view);
        View codeForm = login.findViewById(R.id.login_view_captcha);
        // The password form is shown by default, with the code form hidden.
        assertEquals(View.GONE, codeForm.getVisibility());
        // Typed inside the password form because both forms share the field ids.
        type(passwordForm, R.id.edit_phone_number, phone);
        type(passwordForm, R.id.edit_password, "abc123");
        click(login, R.id.button_login);
        waitUntil(login::isFinishing);
        assertEquals("登录成功", toast());
        assertEquals(phone, UserSession.snapshot().getUserId());
        assertFalse(UserSession.snapshot().isExpired());

        // Logged out again so the same account can log in a second way.
        UserSession.snapshot().clear();
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        passwordForm = login.findViewById(R.id.login_view);
        codeForm = login.findViewById(R.id.login_view_captcha);
        // The two links swap which form is visible; each one hides the other form.
        click(login, R.id.tv_with_captcha);
        assertEquals(View.GONE, passwordForm.getVisibility());
        assertEquals(View.VISIBLE, codeForm.getVisibility());
        click(login, R.id.tv_with_password);
        assertEquals(View.VISIBLE, passwordForm.getVisibility());
        assertEquals(View.GONE, codeForm.getVisibility());
        loginWithCode(login, phone);
        assertEquals("登录成功", toast());
        assertEquals(phone, UserSession.snapshot().getUserId());
        assertFalse(UserSession.snapshot().isExpired());
    }

    private static void loginWithCode(LoginActivity login, String phone) {
        View codeForm = login.findViewById(R.id.login_view_captcha);
        // Switches to the code form first; on the password form the button would submit the
        // password fields.
        click(login, R.id.tv_with_captcha);
        type(codeForm, R.id.edit_phone_number, phone);
        // Asking for a code comes before reading lastSmsCode, which the wait below polls until a
        // code exists.
        codeForm.findViewById(R.id.button_captcha).performClick();
        waitUntil(() -> BackendServer.lastSmsCode(phone) != null);
        type(codeForm, R.id.edit_captcha, BackendServer.lastSmsCode(phone));
        click(login, R.id.button_login);
        waitUntil(login::isFinishing);
    }

    private static void resetPassword(ForgetPasswordActivity reset, String phone, String password) {
        click(reset, R.id.send);
        waitUntil(() -> BackendServer.lastSmsCode(phone) != null);
        type(reset, R.id.verification_code, BackendServer.lastSmsCode(phone));
        type(reset, R.id.set_password, password);
        // Confirm stays disabled until the confirmation field is filled.
        assertFalse(reset.findViewById(R.id.confirm).isEnabled());
        type(reset, R.id.confirm_password, password);
        click(reset, R.id.confirm);
        waitUntil(reset::isFinishing);
        // A successful reset also logs the user in, as this toast and the session checks in
        // callers show.
        assertEquals("使用新密码登录成功", toast());
    }

    @Test
    public void codeLoginAsAnotherUserStoresNoPasswordOfThePrevious() {
        String phone = newPhone();
        // The first account gets the password def456; a second account with abc123 then becomes
        // the current user.
        loginAs(phone, "def456");
        loginAs(newPhone(), "abc123");
        loginWithCode(Robolectric.buildActivity(LoginActivity.class).setup().get(), phone);
        assertEquals(phone, UserSession.snapshot().getUserId());
        // After a code login the stored password is empty, not the previous user's abc123.
        assertEquals("", UserSession.snapshot().getPassword());
        click(Robolectric.buildActivity(SettingsActivity.class).setup().get(), R.id.change_user_info);
        // Editing user info needs a stored password, so with an empty one the settings screen
        // refuses and shows this toast.
        assertEquals("你需要先设置密码!", toast());
    }

    @Test
    public void codeLoginUserSetsPasswordThroughResetAndItIsStored() {
        String phone = newPhone();
        loginAs(phone, "abc123");
        UserSession.snapshot().clear();
        loginWithCode(Robolectric.buildActivity(LoginActivity.class).setup().get(), phone);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        click(settings, R.id.change_password);
        // With no stored password, change password opens the reset screen, prefilled with the
        // logged-in phone.
        ForgetPasswordActivity reset = follow(ForgetPasswordActivity.class);
        assertEquals(phone, text(reset, R.id.phone_number));
        resetPassword(reset, phone, "xyz789");
        assertEquals("xyz789", UserSession.snapshot().getPassword());
        // The same settings screen is reused; the password saved by the reset now lets change user
        // info open its screen.
        click(settings, R.id.change_user_info);
        follow(ChangeUserInfoActivity.class);
    }

    @Test
    public void forgottenPasswordResetThenLoggedInAsThatPhone() {
        String phone = newPhone();
        loginAs(phone, "abc123");
        // A second account becomes current, so the checks below show the session switching to the
        // reset phone.
        loginAs(newPhone(), "abc123");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        View passwordForm = login.findViewById(R.id.login_view);
        type(passwordForm, R.id.edit_phone_number, phone);
        // The forgot-password link passes the typed phone on to the reset screen and finishes the
        // login screen.
        click(login, R.id.tv_forget_pwd);
        assertTrue(login.isFinishing());
        ForgetPasswordActivity reset = follow(ForgetPasswordActivity.class);
        assertEquals(phone, text(reset, R.id.phone_number));
        resetPassword(reset, phone, "xyz789");
        UserSession session = UserSession.snapshot();
        assertEquals(phone, session.getUserId());
        assertEquals("xyz789", session.getPassword());
        assertFalse(session.isExpired());
    }

    @Test
    public void changePasswordThenLoggedInWithTheNewOne() {
        String phone = newPhone();
        loginAs(phone, "abc123");
        // Kept so the test can show that changing the password logs in again with a new token.
        String oldToken = UserSession.snapshot().getToken();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        click(settings, R.id.change_password);
        ChangePasswordActivity change = follow(ChangePasswordActivity.class);
        type(change, R.id.old_password, "abc123");
        type(change, R.id.new_password, "xyz789");
        // Like the reset screen, confirm stays disabled until the confirmation is typed.
        assertFalse(change.findViewById(R.id.confirm).isEnabled());
        type(change, R.id.confirm_password, "xyz789");
        click(change, R.id.confirm);
        waitUntil(change::isFinishing);
        assertEquals("已经用新密码登录", toast());
        UserSession session = UserSession.snapshot();
        assertEquals("xyz789", session.getPassword());
        assertNotEquals(oldToken, session.getToken());
        assertFalse(session.isExpired());
    }

    @Test
    public void changeNicknameAndAvatarShowOnMineTab() throws Exception {
        loginAs(newPhone(), "abc123");
        MainActivity main = mineTab().get();
        openMineEntry(main, "设置");
        click(follow(SettingsActivity.class), R.id.change_user_info);
        ChangeUserInfoActivity info = follow(ChangeUserInfoActivity.class);

        // Written into the app's cache directory; Gallery.query returns this path for the picked
        // image.
        Gallery.picture = new File(info.getCacheDir(), "picked.png");
        Bitmap picked = Bitmap.createBitmap(120, 80, Bitmap.Config.ARGB_8888);
        picked.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(Gallery.picture)) {
            picked.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ShadowContentResolver.registerProviderInternal("media", new Gallery());
        click(info, R.id.photo);
        // Tapping the photo starts an ACTION_PICK for a result; the test answers it in place of a
        // gallery app.
        Intent pick = shadowOf(info).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(info).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/1")));
        // The app writes the image it uploads to this file in the external cache; its bytes are
        // later compared with what the server serves.
        File upload = new File(info.getExternalCacheDir(), "user_photo_tmp");
        ImageView shown = info.findViewById(R.id.photo);
        Drawable before = shown.getDrawable();
        // The drawable is compared by identity, so the wait ends once the app has set any new
        // image.
        waitUntil(() -> shown.getDrawable() != before);

        // confirmed as soon as the photo shows
        type(info, R.id.nick_name, "Tester");
        type(info, R.id.password, "abc123");
        click(info, R.id.confirm);
        waitUntil(info::isFinishing);
        assertEquals("修改成功", toast());
        // Runs the queued main-thread work, so the Mine tab of the still-open main screen applies
        // the update.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("欢迎 Tester", text(main, R.id.tv_logon));
        UserSession session = UserSession.snapshot();
        ImageView avatar = main.findViewById(R.id.photo);
        // assertSame shows the Mine tab displays the very bitmap object the session holds.
        assertSame(session.getPhoto(), ((BitmapDrawable) avatar.getDrawable()).getBitmap());
        // The session's photo URL points at the server, which must serve exactly the uploaded
        // bytes.
        try (java.io.InputStream served = new URL(session.getPhotoUrl()).openStream()) {
            assertArrayEquals(Files.readAllBytes(upload.toPath()), served.readAllBytes());
        }

        // a later visit that picks no photo uploads none
        ChangeUserInfoActivity again = Robolectric.buildActivity(ChangeUserInfoActivity.class).setup().get();
        type(again, R.id.nick_name, "Tester2");
        type(again, R.id.password, "abc123");
        click(again, R.id.confirm);
        waitUntil(again::isFinishing);
        // The photo URL is unchanged after saving without a new pick.
        assertEquals(session.getPhotoUrl(), UserSession.snapshot().getPhotoUrl());
    }

    @Test
    public void logoutFromSettingsShowsLoggedOutOnMineTab() {
        loginAs(newPhone(), "abc123");
        MainActivity main = mineTab().get();
        // A new account has an empty nickname, so the greeting ends with a space.
        assertEquals("欢迎 ", text(main, R.id.tv_logon));
        openMineEntry(main, "设置");
        click(follow(SettingsActivity.class), R.id.logout);
        assertEquals("已退出当前账号！", toast());
        assertFalse(UserSession.snapshot().isLoggedIn());
        assertEquals("", UserSession.snapshot().getUserId());
        // Lets the logout update reach the open Mine tab before its label is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("未登录", text(main, R.id.tv_logon));
    }

    @Test
    public void storedSessionSurvivesRestartAndLogsInAgainOnceExpired() {
        String phone = newPhone();
        // A one-element array, because the anonymous receiver can only change a captured variable
        // through an element.
        int[] changes = {0};
        LocalBroadcastHelper.registerUserStateReceiver(RuntimeEnvironment.getApplication(), new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) { changes[0]++; }
        });
        loginAs(phone, "abc123");
        waitUntil(() -> changes[0] == 2); // logged in, then the avatar loaded and saved
        String token = UserSession.snapshot().getToken();
        // Nineteen hours pass before the app starts again.
        EncryptedPrefs.getInstance().putSecureString("login_time",
                String.valueOf(System.currentTimeMillis() - 19 * 3600_000L));
        // Rerunning the application's onCreate reloads the session from stored preferences as a
        // fresh start would: same user and token, now expired.
        RuntimeEnvironment.getApplication().onCreate();
        UserSession session = UserSession.snapshot();
        assertEquals(phone, session.getUserId());
        assertEquals(token, session.getToken());
        assertTrue(session.isExpired());

        NetworkInfo online = connectivity().getActiveNetworkInfo();
        // With no network the Mine tab shows a prompt to log in instead of logging in again.
        shadowOf(connectivity()).setActiveNetworkInfo(null);
        ActivityController<MainActivity> main = mineTab();
        assertEquals("请点击登陆", text(main.get(), R.id.tv_logon));
        shadowOf(connectivity()).setActiveNetworkInfo(online);
        // Pause then resume, with the network back, makes the main screen log in again, which ends
        // the expiry and issues a new token.
        main.pause().resume();
        waitUntil(() -> !UserSession.snapshot().isExpired());
        assertNotEquals(token, UserSession.snapshot().getToken());
        assertEquals("欢迎 ", text(main.get(), R.id.tv_logon));
    }

    @Test
    public void emptyFieldsAreRefusedBeforeAnyRequest() {
        UserSession.snapshot().clear();
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        // Each check below runs before any request, so its toast is already there when click
        // returns and no wait is needed.
        click(register, R.id.bt_get_check_code);
        assertEquals("手机号不能为空！", toast());
        click(register, R.id.rg_bt_next);
        assertEquals("用户名/手机号不能为空！", toast());
        type(register, R.id.rg_user_phone, newPhone());
        type(register, R.id.rg_pwd, "abc123");
        click(register, R.id.rg_bt_next);
        assertEquals("密码不能为空！", toast());
        // The refused password is cleared from its field.
        assertEquals("", text(register, R.id.rg_pwd));

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        click(login, R.id.button_login);
        assertEquals("帐号不能为空！", toast());
        type(login.findViewById(R.id.login_view), R.id.edit_phone_number, newPhone());
        click(login, R.id.button_login);
        assertEquals("密码不能为空！", toast());
        // The code form shows its own message when the code is missing.
        click(login, R.id.tv_with_captcha);
        type(login.findViewById(R.id.login_view_captcha), R.id.edit_phone_number, newPhone());
        click(login, R.id.button_login);
        assertEquals("验证码不能为空！", toast());
        // The screen stays open after every refusal.
        assertFalse(login.isFinishing());
    }

    @Test
    public void passwordValidatorCases() {
        // Each row is password, confirmation and expected toast. The order shows the checks:
        // mismatch first, then letters and digits (a password with characters beyond ASCII letters
        // and digits is refused the same way as one with no digit), then length below 6, then
        // above 20.
        String[][] refused = {
                {"abc123", "abc124", "两次输入的新密码不一致，请重新输入"},
                {"abcdef", "abcdef", "密码必须有字母和数字组成，请重新输入"},
                {"密码abc123", "密码abc123", "密码必须有字母和数字组成，请重新输入"},
                {"abc12", "abc12", "密码长度不能小于6位"},
                {"abcdefghij0123456789x", "abcdefghij0123456789x", "密码长度不能大于20位"}};
        for (String[] c : refused) {
            // The password is passed as the failure message so a failing row is easy to find.
            assertFalse(c[0], PasswordValidator.validatePasswordPair(RuntimeEnvironment.getApplication(), c[0], c[1]));
            assertEquals(c[2], toast());
        }
        // Six and exactly twenty characters are the accepted edges; five and twenty-one are
        // refused above.
        assertTrue(PasswordValidator.validatePasswordPair(RuntimeEnvironment.getApplication(), "abc123", "abc123"));
        assertTrue(PasswordValidator.validatePasswordPair(RuntimeEnvironment.getApplication(),
                "abcdefghij0123456789", "abcdefghij0123456789"));
    }

    @Test
    public void serverRefusalsAreShown() {
        String phone = newPhone();
        loginAs(phone, "abc123");
        ChangePasswordActivity change = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();
        type(change, R.id.old_password, "abc999");
        type(change, R.id.new_password, "xyz789");
        type(change, R.id.confirm_password, "xyz789");
        click(change, R.id.confirm);
        // ErrorMessages.getMessage turns the server's error code into the toast text; 10001 comes
        // back both for a wrong old password and, below, for a wrong login password.
        waitForToast(ErrorMessages.getMessage(10001));
        assertFalse(change.isFinishing());
        // A refused change leaves the stored password as it was.
        assertEquals("abc123", UserSession.snapshot().getPassword());

        UserSession.snapshot().clear();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login.findViewById(R.id.login_view), R.id.edit_phone_number, phone);
        type(login.findViewById(R.id.login_view), R.id.edit_password, "abc999");
        click(login, R.id.button_login);
        waitForToast(ErrorMessages.getMessage(10001));
        click(login, R.id.tv_with_captcha);
        type(login.findViewById(R.id.login_view_captcha), R.id.edit_phone_number, phone);
        type(login.findViewById(R.id.login_view_captcha), R.id.edit_captcha, "000000");
        click(login, R.id.button_login);
        // A wrong SMS code brings 10005 on login and, below, on registration.
        waitForToast(ErrorMessages.getMessage(10005));
        assertFalse(login.isFinishing());
        assertFalse(UserSession.snapshot().isLoggedIn());

        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        type(register, R.id.rg_user_phone, phone);
        click(register, R.id.bt_get_check_code);
        // Registering a phone that already has an account brings 10004; the button stays enabled
        // because no countdown starts.
        waitForToast(ErrorMessages.getMessage(10004));
        assertTrue(register.findViewById(R.id.bt_get_check_code).isEnabled());
        type(register, R.id.rg_user_phone, newPhone());
        type(register, R.id.rg_check_code, "000000");
        type(register, R.id.rg_pwd, "abc123");
        type(register, R.id.rg_check_pwd, "abc123");
        click(register, R.id.rg_bt_next);
        waitForToast(ErrorMessages.getMessage(10005));
        assertFalse(register.isFinishing());

        ForgetPasswordActivity reset = Robolectric.buildActivity(ForgetPasswordActivity.class,
                new Intent().putExtra("phone", newPhone())).setup().get();
        click(reset, R.id.send);
        // Asking for a reset code for a phone with no account brings 10012.
        waitForToast(ErrorMessages.getMessage(10012));
    }

    @Test
    public void networkErrors() {
        String phone = newPhone();
        loginAs(phone, "abc123");
        UserSession.snapshot().clear();
        // With the server stopped the request fails on connection; the app shows a generic
        // server-access toast and closes its progress dialog.
        BackendServer.stop();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login.findViewById(R.id.login_view), R.id.edit_phone_number, phone);
        type(login.findViewById(R.id.login_view), R.id.edit_password, "abc123");
        click(login, R.id.button_login);
        waitForToast("服务器访问异常，请检查网络");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(login.isFinishing());

        // With no active network the reset screen refuses at once without a request, so the toast
        // is read without waiting.
        shadowOf(connectivity()).setActiveNetworkInfo(null);
        ForgetPasswordActivity reset = Robolectric.buildActivity(ForgetPasswordActivity.class,
                new Intent().putExtra("phone", phone)).setup().get();
        type(reset, R.id.verification_code, "123456");
        type(reset, R.id.set_password, "xyz789");
        type(reset, R.id.confirm_password, "xyz789");
        click(reset, R.id.confirm);
        assertEquals("网络未连接", toast());
    }
}
