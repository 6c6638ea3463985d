/*
 * Drives the main screen and its help screens under Robolectric, asserting which page, dialog,
 * toast or started intent each tap produces. Helpers build MainActivity with chosen intent flags,
 * run the main looper and drain the intents started at startup, so tap() returns only the intent
 * its own click started. Login state lives in the shared UserSession, so tests of the login gate
 * clear it first and later log in through loginAs with a fresh phone number. Help screens are
 * built from the intent the main screen started, so that intent decides which help page appears.
 */
package com.ixrevik.etraf.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixrevik.etraf.AppTest;
import com.ixrevik.etraf.R;
import com.ixrevik.etraf.activity.BillActivity;
import com.ixrevik.etraf.activity.HelpActivity;
import com.ixrevik.etraf.activity.InvoiceInquiryActivity;
import com.ixrevik.etraf.activity.LoginActivity;
import com.ixrevik.etraf.activity.MainActivity;
import com.ixrevik.etraf.activity.MessageActivity;
import com.ixrevik.etraf.activity.PlateBindingActivity;
import com.ixrevik.etraf.activity.PlateManagerActivity;
import com.ixrevik.etraf.activity.SettingsActivity;
import com.ixrevik.etraf.billing.UserSession;
import com.ixrevik.etraf.fragment.HomeFragment;
import com.ixrevik.etraf.fragment.MapFragment;
import com.ixrevik.etraf.fragment.MineFragment;
import com.ixrevik.etraf.widget.GridPanel;
import com.tencent.bugly.beta.Beta;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Issue 9: the main page's tabs, the Home and Mine tabs, the help pages, customer service, the agreement. */
public class HomeScreensTest extends AppTest {
    /**
     * Toast text shown when a gated entry is tapped while logged out; assertAsksToLogIn compares
     * against it.
     */
    private static final String LOG_IN_FIRST = "您需要先登录账号！";
    /**
     * Static counter shared by every test of the class, so each login() uses a number no earlier
     * call used: the first call formats 1 as 0001, giving 13900000001.
     */
    private static int phones;

    private static void login() {
        loginAs(String.format("1390000%04d", ++phones), "secret1");
    }

    /**
     * Runs every task already due on the main looper without moving the clock, so click handlers
     * and broadcasts finish before the assertions.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The main page past the welcome page: Home for an intent with flags (as a launcher's), Mine for flags 0. */
    private static MainActivity main(int flags) {
        // The flags alone pick the first page: a launcher-like intent with FLAG_ACTIVITY_NEW_TASK
        // opens Home, while 0 opens Mine, as the first test checks.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).setFlags(flags);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Advancing the looper clock three seconds lets delayed tasks posted during setup run, so
        // the screen is past the welcome page before any assertion.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // getNextStartedActivity removes each intent it returns, so this loop empties the queue;
        // without it the first tap() would return a startup intent instead of its own.
        while (shadowOf(activity).getNextStartedActivity() != null) {
            // the permission request of onResume
        }
        return activity;
    }

    private static Fragment page(MainActivity activity) {
        // The fragment now in the page container, which each tab tap replaces.
        return activity.getSupportFragmentManager().findFragmentById(R.id.page_container);
    }

    /** Taps the view or the grid entry; the screen that it started, or null. */
    private static Intent tap(Activity activity, View view) {
        // Null comes back when the click started nothing, which is how tests tell a toast or
        // dialog apart from navigation.
        view.performClick();
        idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    private static Intent tap(Activity activity, int entry) {
        // Entries are the children of the R.id.entry grid in display order, so index 0 is the
        // first cell of the grid on the page now shown.
        return tap(activity, ((ViewGroup) activity.findViewById(R.id.entry)).getChildAt(entry));
    }

    private static void assertOpens(Class<?> screen, Intent started) {
        // Matches the target by the fully qualified class name of the started intent's component.
        assertEquals(screen.getName(), started.getComponent().getClassName());
    }

    private static void assertAsksToLogIn(Intent started) {
        assertNull(started);
        assertEquals(LOG_IN_FIRST, ShadowToast.getTextOfLatestToast());
        // Clearing the toast record keeps a later check from passing on this leftover toast.
        ShadowToast.reset();
    }

    private static HelpActivity help(Intent started) {
        // The extras chosen by the tapped entry decide what this help screen shows.
        return Robolectric.buildActivity(HelpActivity.class, started).setup().get();
    }

    private static String title(HelpActivity help) {
        // The title sits in a custom action bar view, not the activity title, so it is read from
        // that view's title TextView.
        return ((TextView) help.getSupportActionBar().getCustomView().findViewById(R.id.action_bar_title)).getText().toString();
    }

    @Test
    public void tabsSwitchPagesAndTheIntentChoosesTheFirst() {
        MainActivity activity = main(Intent.FLAG_ACTIVITY_NEW_TASK);
        assertTrue(page(activity) instanceof HomeFragment);
        TextView mine = activity.findViewById(R.id.title_mine);
        // The Mine tab's title colour shows whether it is selected: it takes check_color only
        // while Mine is the page shown.
        int checked = activity.getResources().getColor(R.color.check_color);
        assertNotEquals(checked, mine.getCurrentTextColor());
        tap(activity, activity.findViewById(R.id.navigation_mine));
        assertTrue(page(activity) instanceof MineFragment);
        assertEquals(checked, mine.getCurrentTextColor());
        tap(activity, activity.findViewById(R.id.navigation_location));
        assertTrue(page(activity) instanceof MapFragment);
        assertNotEquals(checked, mine.getCurrentTextColor());
        tap(activity, activity.findViewById(R.id.navigation_home));
        assertTrue(page(activity) instanceof HomeFragment);

        // A second activity built with flags 0 starts on Mine instead.
        assertTrue(page(main(0)) instanceof MineFragment);
    }

    @Test
    public void bannerPagesByItselfAndItsDotsFollow() {
        MainActivity activity = main(Intent.FLAG_ACTIVITY_NEW_TASK);
        ViewPager pager = activity.findViewById(R.id.vp);
        ViewGroup dots = activity.findViewById(R.id.ll_point);
        // Five dots; with three images cycling, dots 1 to 3 track images 0 to 2, and dot 1 starts
        // enabled for the first image.
        assertEquals(5, dots.getChildCount());
        assertTrue(dots.getChildAt(1).isEnabled());
        // each 5 s a page further; past the third image the first comes again, and so does its dot
        for (int shown = 0; shown < 3; ) {
            // Each 5-second step must move the pager forward, and the loop ends once the item
            // reaches 3. Example: items 1, 2, 3 enable dots 2, 3, then 1 again, because 3 % 3 is
            // 0.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            assertTrue(pager.getCurrentItem() > shown);
            shown = pager.getCurrentItem();
            for (int image = 0; image < 3; image++) {
                assertEquals(image == shown % 3, dots.getChildAt(image + 1).isEnabled());
            }
        }
    }

    @Test
    public void homeEntriesAskToLogInThenOpenTheirScreens() {
        // UserSession is shared across tests, so it is cleared to start logged out whatever ran
        // before.
        UserSession.snapshot().clear();
        MainActivity activity = main(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Home has eight entries: 0, 1 and 3 are gated by login, 4 and 6 call customer service,
        // and 2, 5 and 7 are not open yet.
        assertEquals(8, ((ViewGroup) activity.findViewById(R.id.entry)).getChildCount());
        for (int entry : new int[] {0, 1, 3}) {
            assertAsksToLogIn(tap(activity, entry));
        }
        // Logging in while the activity is shown is enough; the same entries now open their
        // screens without rebuilding the activity.
        login();
        assertOpens(PlateBindingActivity.class, tap(activity, 0));
        assertOpens(BillActivity.class, tap(activity, 1));
        assertOpens(InvoiceInquiryActivity.class, tap(activity, 3));
    }

    @Test
    public void homeRescueAndComplaintsCallServiceAndTheOthersAreNotOpen() {
        MainActivity activity = main(Intent.FLAG_ACTIVITY_NEW_TASK);
        for (int entry : new int[] {4, 6}) {
            assertNull(tap(activity, entry));
            // Both entries show the same customer service dialog, which is dismissed so the next
            // tap's dialog is the latest one.
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(dialog.isShowing());
            assertEquals("联系客服", shadowOf(dialog).getTitle());
            dialog.dismiss();
        }
        for (int entry : new int[] {2, 5, 7}) {
            // Reset before each tap so the asserted toast belongs to this entry, not the previous
            // one.
            ShadowToast.reset();
            assertNull(tap(activity, entry));
            assertEquals("暂未开通，敬请期待！", ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void mineEntriesAndTheLoginGate() {
        // Cleared so the page starts with the not-logged-in label.
        UserSession.snapshot().clear();
        MainActivity activity = main(0);
        TextView logon = activity.findViewById(R.id.tv_logon);
        assertEquals("未登录", logon.getText().toString());
        // On Mine, entries 0 and 2 and both message views are gated; entries 3, 4 and 5 are not,
        // and the user info area opens the login screen.
        assertAsksToLogIn(tap(activity, 0));
        assertAsksToLogIn(tap(activity, 2));
        assertAsksToLogIn(tap(activity, activity.findViewById(R.id.message)));
        assertAsksToLogIn(tap(activity, activity.findViewById(R.id.message_title)));
        assertOpens(SettingsActivity.class, tap(activity, 3));
        // About and guide start the same HelpActivity; only the content extra tells them apart.
        assertEquals("about", tap(activity, 4).getStringExtra("content"));
        assertEquals("features", tap(activity, 5).getStringExtra("content"));
        assertOpens(LoginActivity.class, tap(activity, activity.findViewById(R.id.UserInfo)));

        // the login's broadcast opens the gate of the page on show
        login();
        assertTrue(logon.getText().toString().startsWith("欢迎"));
        assertOpens(PlateManagerActivity.class, tap(activity, 0));
        assertOpens(BillActivity.class, tap(activity, 2));
        assertOpens(MessageActivity.class, tap(activity, activity.findViewById(R.id.message)));
    }

    @Test
    public void customerServiceDialogDialsTheNumber() {
        MainActivity activity = main(0);
        // Entry 1 on Mine starts nothing itself; it shows a dialog whose positive button starts
        // the dial intent.
        assertNull(tap(activity, 1));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("客服电话：400-000-0000", shadowOf(dialog).getMessage().toString());
        // The dial intent is recorded on the main activity, which the dialog belongs to.
        Intent dial = tap(activity, dialog.getButton(AlertDialog.BUTTON_POSITIVE));
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:400-000-0000", dial.getDataString());
    }

    @Test
    public void aboutShowsTheVersionChecksForUpdatesAndBackLeaves() {
        HelpActivity help = help(tap(main(0), 4));
        assertEquals("关于", title(help));
        assertEquals("当前版本 1.0", ((TextView) help.findViewById(R.id.version)).getText().toString());
        // Beta doesn't start here (Bugly reads the process name from /proc/<pid>/cmdline, and the host's
        // pid is 0): the check sets its text, Bugly logs its own errors, and nothing shows or crashes.
        Beta.strToastYourAreTheLatestVersion = null;
        // The check starts no activity; its only visible result is the text written into the Beta
        // field, which was cleared first so the assertion proves the check set it.
        assertNull(tap(help, help.findViewById(R.id.check_update)));
        // Five seconds of looper time let the asynchronous check finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals("当前已是最新版本", Beta.strToastYourAreTheLatestVersion);
        assertFalse(help.isFinishing());
        // The custom back button finishes the screen, as system back does in the next test.
        help.getSupportActionBar().getCustomView().findViewById(R.id.action_bar_back).performClick();
        assertTrue(help.isFinishing());
    }

    @Test
    public void guideShowsHelpTextAndTheAgreement() {
        HelpActivity help = help(tap(main(0), 5));
        assertEquals("指南", title(help));
        TextView text = help.findViewById(R.id.feature_desc);
        assertTrue(text.getText().toString().startsWith("e-Traf 高速公路电子通行服务\r\n"));
        // The agreement opens as a dialog over the guide rather than as a new screen.
        help.findViewById(R.id.agreement).performClick();
        AlertDialog agreement = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("用户协议", shadowOf(agreement).getTitle().toString());
        assertTrue(shadowOf(agreement).getMessage().toString().startsWith("用户协议\n\n1. 本应用提供高速公路电子通行服务"));
        help.onBackPressed();
        assertTrue(help.isFinishing());
    }

    @Test
    public void plateBindingGuideFromTheBindingScreen() {
        PlateBindingActivity binding = Robolectric.buildActivity(PlateBindingActivity.class).setup().get();
        // Idle so the binding screen's startup work finishes before its guide link is tapped.
        idle();
        ActivityController<HelpActivity> controller = Robolectric.buildActivity(HelpActivity.class,
                tap(binding, binding.findViewById(R.id.guide_label))).setup();
        assertEquals("车牌绑定注意事项", title(controller.get()));
        TextView text = controller.get().findViewById(R.id.feature_desc);
        assertTrue(text.getText().toString().startsWith("绑定车牌分三步"));

        // rebuilt, as on a rotation: the same guide, and one back still leaves
        HelpActivity rebuilt = controller.recreate().get();
        text = rebuilt.findViewById(R.id.feature_desc);
        assertTrue(text.getText().toString().startsWith("绑定车牌分三步"));
        rebuilt.onBackPressed();
        assertTrue(rebuilt.isFinishing());
    }

    @Test
    public void gridFillsTheLastRowWithPlaceholders() {
        // GridPanel is built straight from the application context, with no activity around it.
        GridPanel panel = new GridPanel(RuntimeEnvironment.getApplication());
        List<GridPanel.GridItem> items = new ArrayList<>();
        for (int i = 0; i < 7; i++) {
            items.add(new GridPanel.GridItem(R.drawable.user, "item" + i, null));
        }
        // Seven items in three columns need three rows, so 9 cells: cells 0 to 6 hold items with
        // click listeners, and 7 and 8 are placeholders without them.
        panel.setItems(items, 3);
        assertEquals(9, panel.getChildCount());
        assertTrue(panel.getChildAt(6).hasOnClickListeners());
        assertFalse(panel.getChildAt(7).hasOnClickListeners());
        assertFalse(panel.getChildAt(8).hasOnClickListeners());
    }
}
