/*
 * Covers deduction messages from the moment the push receiver gets them to the screens that show
 * them. push and register send the same broadcasts the push service would, and then idle the main
 * looper; notifications that are received are saved through CredentialDao, and an opened one
 * starts the detail screen. The list, detail and home notice are then checked against
 * PaymentRecord's texts. Records and the session persist between tests, so emptyMessages clears
 * both first, and login hands each test its own phone number.
 */
package com.ixrevik.etraf.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ixrevik.etraf.AppTest;
import com.ixrevik.etraf.R;
import com.ixrevik.etraf.activity.InvoiceInquiryActivity;
import com.ixrevik.etraf.activity.MainActivity;
import com.ixrevik.etraf.activity.MessageActivity;
import com.ixrevik.etraf.activity.MessageDetailActivity;
import com.ixrevik.etraf.activity.SettingsActivity;
import com.ixrevik.etraf.billing.PaymentRecord;
import com.ixrevik.etraf.billing.UserSession;
import com.ixrevik.etraf.data.CredentialDao;
import com.ixrevik.etraf.data.CredentialTasks;
import com.ixrevik.etraf.util.LocalBroadcastHelper;
import com.ixrevik.etraf.util.PreferenceStore;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

/** Push notifications of deductions, the message center, its detail and the push alias. */
public class MessageTest extends AppTest {
    /**
     * Counter that makes every login number unique, so users from earlier tests do not clash.
     */
    private static int phones = 0;

    @Before
    public void emptyMessages() {
        // Stored records and the session live beyond one test, so both are cleared before each
        // test starts.
        UserSession.snapshot().clear();
        for (PaymentRecord r : CredentialDao.getInstance().queryCredentials(null)) {
            CredentialDao.getInstance().deleteCredential(r.recordId);
        }
    }

    @Test
    public void deductionsAreSavedListedNewestFirstAndDeletedAfterConfirm() throws Exception {
        login();
        // The second deduction has a later pay_time, a status of 0 and pay type 02.
        push("NOTIFICATION_RECEIVED", deduction("京A12345", "1", "01", "1250", "20240305143000"));
        push("NOTIFICATION_RECEIVED", deduction("京B67890", "0", "02", "800", "20240306090000"));
        MainActivity main = startMain();
        main.findViewById(R.id.navigation_mine).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.message).performClick();
        MessageActivity center = Robolectric.buildActivity(MessageActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        ListView list = center.findViewById(R.id.list);
        // Records load asynchronously, so the test waits for both rows.
        waitUntil(() -> list.getCount() == 2);
        // Newest first by pay time, so the later deduction is at position 0.
        assertEquals("京B67890", ((PaymentRecord) list.getItemAtPosition(0)).vehiclePlate);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("支付宝扣款失败", text(row, R.id.payInfo));
        // actual_money is read in hundredths: 800 becomes 8.0.
        assertEquals("￥8.0元", text(row, R.id.money));

        // The negative button keeps the record.
        longPress(list, 0).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals(2, list.getCount());
        // The positive button deletes it; the idle lets the delete and its toast finish.
        longPress(list, 0).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
        assertEquals(1, list.getCount());
        assertEquals("京A12345", ((PaymentRecord) list.getItemAtPosition(0)).vehiclePlate);
        // The deletion also reaches storage, read back through the app's own queue.
        assertEquals(1, storedRecords().size());
    }

    @Test
    public void tapOpensTheDetailWhoseMenuOpensTheInvoiceScreen() throws Exception {
        push("NOTIFICATION_RECEIVED", deduction("京A12345", "1", "03", "1250", "20240305143000"));
        MessageActivity center = Robolectric.buildActivity(MessageActivity.class).setup().get();
        ListView list = center.findViewById(R.id.list);
        waitUntil(() -> list.getCount() == 1);
        // A tap on the row opens the detail screen for that record.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        MessageDetailActivity detail = Robolectric.buildActivity(MessageDetailActivity.class,
                shadowOf(center).getNextStartedActivity()).setup().get();
        assertDetail(detail, "京A12345", "银联", "成功", "P20240305143000");
        // The detail screen's menu leads to the invoice inquiry screen.
        shadowOf(detail).clickMenuItem(R.id.action_invoice);
        assertEquals(InvoiceInquiryActivity.class.getName(),
                shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void openedNotificationShowsItsDetail() throws Exception {
        // An opened notification starts the detail screen at once, from the receiver.
        push("NOTIFICATION_OPENED", deduction("京C11111", "1", "01", "1250", "20240305143000"));
        Intent opened = shadowOf(app()).getNextStartedActivity();
        // The start comes from an application context, which Android only allows with
        // FLAG_ACTIVITY_NEW_TASK.
        assertTrue((opened.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        MessageDetailActivity detail = Robolectric.buildActivity(MessageDetailActivity.class, opened).setup().get();
        assertDetail(detail, "京C11111", "微信", "成功", "P20240305143000");
        // pay_time is split into a short month-and-day text and a full date-and-time text.
        assertEquals("3月5日", text(detail.getWindow().getDecorView(), R.id.date));
        assertEquals("2024.03.05 14:30:00", text(detail.getWindow().getDecorView(), R.id.time));
    }

    @Test
    public void malformedNotificationsAreDropped() throws Exception {
        JSONObject noPlate = new JSONObject(deduction("京A12345", "1", "01", "1250", "20240305143000"));
        // A record without a plate counts as malformed.
        noPlate.remove("vehicle_plate");
        push("NOTIFICATION_RECEIVED", noPlate.toString());
        // Text that is not JSON, and below it a broadcast with no extra at all.
        push("NOTIFICATION_RECEIVED", "{not json");
        app().sendBroadcast(new Intent("cn.jpush.android.intent.NOTIFICATION_RECEIVED"));
        // An opened notification without a plate must not start the detail screen either.
        push("NOTIFICATION_OPENED", noPlate.toString());
        assertNull(shadowOf(app()).getNextStartedActivity());
        // None of the malformed inputs leaves a stored record.
        assertTrue(storedRecords().isEmpty());
    }

    @Test
    public void storedFieldsFollowStatusAndPayType() throws Exception {
        CredentialDao dao = CredentialDao.getInstance();
        // insertCredential reports success as a boolean.
        assertTrue(dao.insertCredential(new JSONObject(deduction("京A1", "1", "03", "1", "20240301000000"))));
        assertTrue(dao.insertCredential(new JSONObject(deduction("京A2", "1", "01", "1", "20240302000000"))));
        // With a status other than 1, pay_no and bank_type are not kept, as the rows below show.
        assertTrue(dao.insertCredential(new JSONObject(deduction("京A3", "0", "03", "1", "20240303000000"))));
        JSONObject unpaidWithoutNo = new JSONObject(deduction("京A4", "0", "01", "1", "20240304000000"));
        unpaidWithoutNo.remove("pay_no");
        assertTrue(dao.insertCredential(unpaidWithoutNo));
        JSONObject paidWithoutNo = new JSONObject(deduction("京A5", "1", "01", "1", "20240305000000"));
        paidWithoutNo.remove("pay_no");
        // A paid deduction (status 1) without pay_no is refused, while an unpaid one without it is
        // accepted.
        assertFalse(dao.insertCredential(paidWithoutNo));

        List<PaymentRecord> rows = dao.queryCredentials(null);
        assertEquals(4, rows.size());
        // Rows come back newest first, so the earliest insert is last. bank_type is kept only for
        // the paid type 03 row.
        assertRow(rows.get(3), "京A1", "P20240301000000", "CMB");
        assertRow(rows.get(2), "京A2", "P20240302000000", null);
        assertRow(rows.get(1), "京A3", null, null);
        assertRow(rows.get(0), "京A4", null, null);
        // A query for "1" matches one row.
        assertEquals(1, dao.queryCredentials("1").size());
    }

    @Test
    public void paymentRecordTexts() {
        PaymentRecord r = new PaymentRecord();
        // Pay type 09 and a null type both fall back to the catch-all text.
        String[][] types = {{"01", "微信"}, {"02", "支付宝"}, {"03", "银联"}, {"09", "其他方式"}, {null, "其他方式"}};
        for (String[] t : types) {
            r.payType = t[0];
            assertEquals(t[1], r.getPayTypeText());
        }
        r.payType = "02";
        r.payStatus = "1";
        assertEquals("支付宝扣款成功", r.getSummary());
        r.payStatus = "2";
        // Status 2, like 0 earlier, reads as failed; only "1" reads as success in these checks.
        assertEquals("支付宝扣款失败", r.getSummary());
        r.payMoney = "1250";
        // 1250 hundredths become 12.5; money that cannot be parsed, and null, both give an empty
        // text.
        assertEquals("￥12.5元", r.getAmountText());
        r.payMoney = "abc";
        assertEquals("", r.getAmountText());
        r.payMoney = null;
        assertEquals("", r.getAmountText());
        r.payTime = "20241231235959";
        // pay_time is read as year, month, day, hour, minute and second digits.
        assertEquals("12月31日", r.getShortDate());
        assertEquals("2024.12.31 23:59:59", r.getFullDate());
        // A time that cannot be parsed gives an empty short date, and the full date shows it as it
        // is.
        r.payTime = "yesterday";
        assertEquals("", r.getShortDate());
        assertEquals("yesterday", r.getFullDate());
    }

    @Test
    public void registrationIdIsKeptAndANewOneClearsTheAlias() {
        PreferenceStore store = PreferenceStore.getInstance();
        register("reg-1");
        // A first registration stores the id and leaves the alias empty.
        assertEquals("reg-1", store.getString("jpush_reg_id"));
        assertEquals("", store.getString("jpush_alias"));
        store.putString("jpush_alias", "13900000000");
        // The same id again keeps the alias.
        register("reg-1");
        assertEquals("13900000000", store.getString("jpush_alias"));
        // A new id replaces the stored one and clears the alias.
        register("reg-2");
        assertEquals("reg-2", store.getString("jpush_reg_id"));
        assertEquals("", store.getString("jpush_alias"));
    }

    @Test
    public void aliasFollowsTheUserOnConnection() {
        String phone = login();
        // On connection the alias is set to the logged-in phone.
        connect(true);
        assertEquals(phone, PreferenceStore.getInstance().getString("jpush_alias"));
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.logout).performClick();
        // After logout a loss of connection leaves the alias as it was.
        connect(false);
        assertEquals(phone, PreferenceStore.getInstance().getString("jpush_alias"));
        // The next connection, with no user, clears the alias.
        connect(true);
        assertEquals("", PreferenceStore.getInstance().getString("jpush_alias"));
    }

    @Test
    public void homeNoticeShowsTheLatestMessageAndOpensItsDetail() throws Exception {
        login();
        push("NOTIFICATION_RECEIVED", deduction("京A12345", "1", "01", "1250", "20240305143000"));
        push("NOTIFICATION_RECEIVED", deduction("京B67890", "1", "02", "800", "20240306090000"));
        MainActivity main = startMain();
        View notice = main.findViewById(R.id.msg_notice);
        // The home notice loads asynchronously and shows the newest record.
        waitUntil(() -> notice.getVisibility() == View.VISIBLE);
        assertEquals("京B67890", text(notice, R.id.home_bill_plate));
        assertEquals("￥8.0元", text(notice, R.id.home_bill_money));
        notice.findViewById(R.id.home_ll_bill).performClick();
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(MessageDetailActivity.class.getName(), opened.getComponent().getClassName());
        // The detail intent carries the record as a bundle under the "MessageModel" key.
        assertEquals("京B67890", PaymentRecord.fromBundle(opened.getBundleExtra("MessageModel")).vehiclePlate);

        // Clearing the session and broadcasting the user-state change hides the notice.
        UserSession.snapshot().clear();
        LocalBroadcastHelper.sendUserStateChanged(main);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, notice.getVisibility());
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private static String login() {
        // First call gives "13700000001"; %04d pads the counter to four digits.
        String phone = "1370000" + String.format("%04d", ++phones);
        loginAs(phone, "pass1234");
        return phone;
    }

    private static MainActivity startMain() {
        // Uses the launcher intent, so the main screen starts as it does from the home screen.
        Intent launch = app().getPackageManager().getLaunchIntentForPackage("com.ixrevik.etraf");
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // Three seconds of looper time let the delayed startup work run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        return main;
    }

    private static String deduction(String plate, String status, String type, String money, String time)
            throws Exception {
        // Every id field is derived from the time, so pay_no is "P" followed by the time passed
        // in.
        return new JSONObject().put("vehicle_plate", plate).put("vehicle_color", "0")
                .put("extrance_no", "G4-0101").put("pay_type", type).put("trade_number", "T" + time)
                .put("order_number", "O" + time).put("pay_status", status).put("actual_money", money)
                .put("pay_time", time).put("pay_no", "P" + time).put("bank_type", "CMB").toString();
    }

    /** What the push service broadcasts for a notification. */
    private static void push(String action, String extra) {
        // The JPush action name and the extras under the keys a JPush receiver reads; the
        // notification id is arbitrary.
        app().sendBroadcast(new Intent("cn.jpush.android.intent." + action)
                .putExtra("cn.jpush.android.NOTIFICATION_ID", 7).putExtra("cn.jpush.android.EXTRA", extra));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void register(String regId) {
        app().sendBroadcast(new Intent("cn.jpush.android.intent.REGISTRATION")
                .putExtra("cn.jpush.android.REGISTRATION_ID", regId));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void connect(boolean connected) {
        app().sendBroadcast(new Intent("cn.jpush.android.intent.CONNECTION")
                .putExtra("cn.jpush.android.CONNECTION_CHANGE", connected));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Through the app's own queue, so the saves before it have run. */
    private static List<PaymentRecord> storedRecords() {
        // One-element array, so the callback lambda can hand its result back out.
        Object[] result = new Object[1];
        // This query is queued behind the saves that came before it, so the result includes them.
        CredentialTasks.getInstance().queryCredentials(null, records -> result[0] = records);
        waitUntil(() -> result[0] != null);
        @SuppressWarnings("unchecked") List<PaymentRecord> records = (List<PaymentRecord>) result[0];
        return records;
    }

    private static AlertDialog longPress(ListView list, int position) {
        // Calls the long-press listener directly, with no row view, and returns the dialog it
        // opens.
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void assertDetail(MessageDetailActivity detail, String plate, String payType, String status,
                                     String payNo) {
        // Detail fields are searched from the window's decor view.
        View root = detail.getWindow().getDecorView();
        assertEquals(plate, text(root, R.id.plate));
        assertEquals(payType, text(root, R.id.payType));
        assertEquals(status, text(root, R.id.status));
        // Every detail test uses a money value of 1250, so the amount is always 12.5.
        assertEquals("￥12.5元", text(root, R.id.money));
        assertEquals(payNo, text(root, R.id.pay_no));
    }

    private static void assertRow(PaymentRecord row, String plate, String payNo, String bankType) {
        assertEquals(plate, row.vehiclePlate);
        assertEquals(payNo, row.payNo);
        assertEquals(bankType, row.bankType);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
