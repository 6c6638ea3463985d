/*
 * Runs the invoice flow end to end against BackendServer: passes recorded for a bound plate are
 * selected on the inquiry screen, checked on the detail form, submitted from the confirm screen,
 * then listed, paged, copied and opened on the history screen. Each screen is built from the
 * intent the previous one started, so the selected trades, the cost and the form fields travel
 * only in those intents. A local store of recent titles feeds the form's history dialog and its
 * default values. The last test parses invoice and pass JSON directly, checking the derived texts
 * and that records missing fields are rejected.
 */
package com.ixrevik.etraf.invoice;

import static com.ixrevik.etraf.bill.BillTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.*;

import com.ixrevik.etraf.AppTest;
import com.ixrevik.etraf.R;
import com.ixrevik.etraf.activity.*;
import com.ixrevik.etraf.adapter.InvoiceAdapter;
import com.ixrevik.etraf.api.BaseResponse;
import com.ixrevik.etraf.api.InvoiceApi;
import com.ixrevik.etraf.billing.*;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

import backend.BackendServer;

public class InvoiceTest extends AppTest {

    /** The view showing this text: the layouts' android:onClick buttons have no id. */
    private static View byText(View v, String text) {
        // Depth-first search of the view tree in child order: the first TextView whose whole text
        // equals the given text wins, and null comes back when none matches.
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = byText(((ViewGroup) v).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    private static void click(Activity a, String text) {
        byText(a.getWindow().getDecorView(), text).performClick();
    }

    private static String shown(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String started(Activity a) {
        // Short class names are relative to the package, e.g. .activity.InvoiceHistoryActivity,
        // and the call removes the intent from the queue.
        return shadowOf(a).getNextStartedActivity().getComponent().getShortClassName();
    }

    private static String pass(String day, int fee) {
        // Fees are in hundredths of a yuan: 1250 shows as 12.50 and 1253 as 12.53. The returned
        // string is what the inquiry later puts in its Trades extra.
        return BackendServer.recordPass("粤B12345", 0, "福田", day + " 10:00:00", "机场", day + " 11:00:00", fee);
    }

    /** The inquiry screen's intent for the form, with all unbilled passes selected. */
    private static Intent selectAllAndGoOn() {
        InvoiceInquiryActivity a = Robolectric.buildActivity(InvoiceInquiryActivity.class).setup().get();
        ListView list = a.findViewById(R.id.list);
        // Rows load asynchronously, so the list is waited on before select-all is clicked.
        waitUntil(() -> list.getChildCount() > 0);
        a.findViewById(R.id.all_select).performClick();
        a.findViewById(R.id.inquiry).performClick();
        // This intent carries the selected trades and the Cost extra to the form.
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void inquirySumsTheSelectedPassesAndRefusesNone() throws Exception {
        loginAs("13800000011", "pass1234");
        bindPlate("粤B12345", 0);
        // Three passes, 12.50, 12.53 and a zero-fee one; the list shows them newest first, so row
        // 0 is the zero-fee pass and row 1 the 12.53 one.
        pass("2024-01-03", 1250);
        String second = pass("2024-01-04", 1253);
        pass("2024-01-05", 0);
        InvoiceInquiryActivity a = Robolectric.buildActivity(InvoiceInquiryActivity.class).setup().get();
        ListView list = a.findViewById(R.id.list);
        waitUntil(() -> list.getChildCount() == 3);
        // Row text as joined by text(): the exit time is reformatted with dots and a weekday, and
        // 1253 becomes 12.53元.
        assertEquals("福田|→|机场|2024.01.04 周四 11:00:00|12.53元", text(list.getChildAt(1)));
        CheckBox all = a.findViewById(R.id.all_select);
        assertEquals("已选 0 条记录，合计 0.00 元", shown(a, R.id.description));
        // a zero total counts as nothing selected
        list.performItemClick(list.getChildAt(0), 0, 0);
        a.findViewById(R.id.inquiry).performClick();
        assertEquals("未选中记录", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).getNextStartedActivity());

        list.performItemClick(list.getChildAt(1), 1, 1);
        // The zero-fee pass plus 12.53 gives two records totalling 12.53; select-all stays off
        // until the third row is also picked.
        assertEquals("已选 2 条记录，合计 12.53 元", shown(a, R.id.description));
        assertFalse(all.isChecked());
        list.performItemClick(list.getChildAt(2), 2, 2);
        assertTrue(all.isChecked());
        // Select-all toggles every row: off gives 0 records, on gives all three for 0 + 12.53 +
        // 12.50 = 25.03.
        all.performClick();
        assertEquals("已选 0 条记录，合计 0.00 元", shown(a, R.id.description));
        all.performClick();
        assertEquals("已选 3 条记录，合计 25.03 元", shown(a, R.id.description));
        // Idle lets the list rebind, so the row checkboxes show the select-all state.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(((CheckBox) list.getChildAt(0).findViewById(R.id.sel_indicator)).isChecked());
        // Dropping the zero-fee pass keeps the cost at 25.03 but leaves two trades in the intent.
        list.performItemClick(list.getChildAt(0), 0, 0);
        a.findViewById(R.id.inquiry).performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(InvoiceDetailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(25.03f, next.getFloatExtra("Cost", 0), 0.001);
        assertEquals(2, next.getStringArrayListExtra("Trades").size());
        assertTrue(next.getStringArrayListExtra("Trades").contains(second));

        a.findViewById(R.id.history).performClick();
        // started() consumes the history intent, so the next getNextStartedActivity returns the
        // instruction intent.
        assertEquals(".activity.InvoiceHistoryActivity", started(a));
        a.findViewById(R.id.instruction).performClick();
        Intent instruction = shadowOf(a).getNextStartedActivity();
        Activity page = Robolectric.buildActivity(InvoiceInstructionActivity.class, instruction).setup().get();
        // The instruction page is only checked for mentioning the taxpayer identification number.
        assertTrue(text(page.findViewById(android.R.id.content)).contains("纳税人识别号"));
    }

    @Test
    public void theFormChecksItsFieldsThenConfirmIssues() throws Exception {
        loginAs("13800000012", "pass1234");
        bindPlate("粤B12345", 0);
        pass("2024-01-03", 1250);
        pass("2024-01-04", 1253);
        // Both passes are selected: 12.50 + 12.53 gives the 25.03 shown.
        InvoiceDetailActivity d = Robolectric.buildActivity(InvoiceDetailActivity.class, selectAllAndGoOn())
                .setup().get();
        assertEquals("开票金额：25.03元", shown(d, R.id.cost));
        EditText title = d.findViewById(R.id.tittle), email = d.findViewById(R.id.email);
        // All fields are emptied so each refusal is reached in turn; the organization type makes
        // the tax number required.
        title.setText("");
        email.setText("");
        ((RadioButton) d.findViewById(R.id.organization)).setChecked(true);
        ((EditText) d.findViewById(R.id.identify_number)).setText("");
        String[][] refusals = {{"", "", "发票抬头不能为空"}, {"某公司", "", "收票人邮箱不能为空"},
                {"某公司", "a@b", "收票人邮箱格式不对"}, {"某公司", "a@b.cn", "纳税人识别号不能为空"}};
        for (String[] r : refusals) {
            title.setText(r[0]);
            email.setText(r[1]);
            click(d, "下一步");
            assertEquals(r[2], ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(d).getNextStartedActivity());
        }
        // The tax number row follows the type: hidden for personal, shown for organization.
        View taxRow = d.findViewById(R.id.ll_identify_number);
        ((RadioButton) d.findViewById(R.id.personal)).setChecked(true);
        assertEquals(View.GONE, taxRow.getVisibility());
        ((RadioButton) d.findViewById(R.id.organization)).setChecked(true);
        assertEquals(View.VISIBLE, taxRow.getVisibility());
        ((EditText) d.findViewById(R.id.identify_number)).setText("91440300X");
        click(d, "下一步");
        Intent confirm = shadowOf(d).getNextStartedActivity();
        // A successful next step also stores the form in the recent-titles store, before the
        // confirm screen is even built.
        assertEquals("某公司", InvoiceHistoryStore.getInstance().getLatest().title);

        InvoiceConfirmActivity c = Robolectric.buildActivity(InvoiceConfirmActivity.class, confirm).setup().get();
        assertEquals("某公司|91440300X|25.03元|a@b.cn", shown(c, R.id.title) + "|" + shown(c, R.id.identify_number)
                + "|" + shown(c, R.id.cost) + "|" + shown(c, R.id.email));
        assertEquals(View.VISIBLE, c.findViewById(R.id.ll_identify_number).getVisibility());
        // The confirm screen stamps the current time as yyyy-MM-dd HH:mm:ss.
        assertTrue(shown(c, R.id.date).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        click(c, "提交申请");
        // Submission is asynchronous; on success the screen finishes, shows a toast and opens the
        // history.
        waitUntil(c::isFinishing);
        assertEquals("开票申请成功", ShadowToast.getTextOfLatestToast());
        assertEquals(".activity.InvoiceHistoryActivity", started(c));

        // the same passes again: the server refuses, and the screen stays
        InvoiceConfirmActivity again = Robolectric.buildActivity(InvoiceConfirmActivity.class, confirm).setup().get();
        click(again, "提交申请");
        waitUntil(() -> "开票申请失败，请核对填写信息。".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(again.isFinishing());
    }

    /**
     * Company entries get TAX plus the title as tax id; personal ones get an empty tax id.
     */
    private static InvoiceHistoryEntry entry(String title, boolean company) {
        InvoiceHistoryEntry e = new InvoiceHistoryEntry();
        e.title = title;
        e.taxId = company ? "TAX" + title : "";
        e.email = title + "@x.cn";
        e.address = e.phone = "";
        e.company = company;
        return e;
    }

    @Test
    public void recentTitlesKeepTwentyAndTheDialogFillsTheFormNewestFirst() {
        InvoiceHistoryStore store = InvoiceHistoryStore.getInstance();
        // Odd i are companies. Only the newest 20 of 25 stay, so T0 to T4 are dropped and T5 is
        // the oldest, at index 0.
        for (int i = 0; i < 25; i++) store.addEntry(entry("T" + i, i % 2 == 1));
        assertEquals(20, store.getCount());
        assertEquals("T5", store.getEntry(0).title);
        store.addEntry(entry("T10", false));  // the same title moves to the end
        assertEquals(20, store.getCount());
        // With the old T10 removed and T10 appended, T11 moves up from index 6 to 5.
        assertEquals("T11", store.getEntry(5).title);

        // Without an intent the form pre-fills from the latest entry, T10, which is personal, so
        // the tax row is hidden.
        InvoiceDetailActivity d = Robolectric.buildActivity(InvoiceDetailActivity.class).setup().get();
        EditText title = d.findViewById(R.id.tittle);
        assertEquals("T10", title.getText().toString());
        assertEquals("T10@x.cn", shown(d, R.id.email));
        assertTrue(((RadioButton) d.findViewById(R.id.personal)).isChecked());
        assertEquals(View.GONE, d.findViewById(R.id.ll_identify_number).getVisibility());

        d.findViewById(R.id.select_history).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        CharSequence[] items = shadowOf(dialog).getItems();
        // The dialog lists newest first and shows eight titles: the re-added T10, then T24 down to
        // T18.
        assertEquals("T10 T24 T23 T22 T21 T20 T19 T18", String.join(" ", items));
        // Item 2 is T23, an odd index and so a company: its tax id fills in and the tax row shows.
        shadowOf(dialog).clickOnItem(2);
        assertEquals("T23", title.getText().toString());
        assertEquals("TAXT23", shown(d, R.id.identify_number));
        assertEquals(View.VISIBLE, d.findViewById(R.id.ll_identify_number).getVisibility());

        // switched to personal, the filled-in tax number is not carried on to the confirm screen
        ((RadioButton) d.findViewById(R.id.personal)).setChecked(true);
        click(d, "下一步");
        InvoiceConfirmActivity c = Robolectric.buildActivity(InvoiceConfirmActivity.class,
                shadowOf(d).getNextStartedActivity()).setup().get();
        assertEquals(View.GONE, c.findViewById(R.id.ll_identify_number).getVisibility());
    }

    @Test
    public void issuedInvoicesPageAfterTheLastIdAndCopyOrOpenTheirPdf() throws Exception {
        loginAs("13800000013", "pass1234");
        InvoiceHistoryActivity h = Robolectric.buildActivity(InvoiceHistoryActivity.class).setup().get();
        RecyclerView empty = h.findViewById(R.id.swipe_target);
        // With no invoices, the first load ends with the no-more-data toast and a single
        // placeholder row.
        waitUntil(() -> "没有更多数据了".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("暂无开票记录", text(empty.getChildAt(0)));

        bindPlate("粤B12345", 0);
        // Eleven invoices through the API, one pass each at 100·i hundredths, so invoice i costs
        // i.0 yuan and the 11th 11.0; each waits for its callback before the next.
        for (int i = 1; i <= 11; i++) {
            BaseResponse[] r = new BaseResponse[1];
            InvoiceApi.issueInvoice(Collections.singletonList(pass("2024-01-" + (10 + i), 100 * i)), "",
                    "抬头" + i, "a@b.cn", x -> r[0] = x);
            waitUntil(() -> r[0] != null);
            assertTrue(r[0].isSuccess());
        }
        h = Robolectric.buildActivity(InvoiceHistoryActivity.class).setup().get();
        RecyclerView list = h.findViewById(R.id.swipe_target);
        // The first page holds 10 invoices, newest first, so row 0 is invoice 11.
        waitUntil(() -> list.getAdapter().getItemCount() == 10);
        assertTrue(text(list.getChildAt(0)).matches("11.0元\\|已开票\\|发票代码：\\d{12}\\|发票号码：\\d{8}"
                + "\\|开票日期：\\d{4}年\\d+月\\d+日\\|发票抬头：抬头11\\|复制发票链接"));
        // Scrolling to the bottom loads the next page, which holds the one remaining invoice.
        scrollToBottom(list);
        waitUntil(() -> list.getAdapter().getItemCount() == 11);
        // Reset so the wait below sees a new toast, not the one left from the empty screen.
        ShadowToast.reset();
        scrollToBottom(list);
        waitUntil(() -> "没有更多数据了".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(11, list.getAdapter().getItemCount());
        // The last row is the oldest invoice, i = 1 at 1.0 yuan.
        assertTrue(text(list.getChildAt(list.getChildCount() - 1)).startsWith("1.0元|"));

        // Back to the top and idle, so child 0 is again the newest row's view.
        list.scrollToPosition(0);
        shadowOf(Looper.getMainLooper()).idle();
        View row = list.getChildAt(0);
        // Copy puts the PDF url on the clipboard; tapping the row opens that same url with
        // ACTION_VIEW as application/pdf.
        row.findViewById(R.id.copy).performClick();
        assertEquals("已复制发票链接至剪贴板", ShadowToast.getTextOfLatestToast());
        String url = ((ClipboardManager) h.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip()
                .getItemAt(0).getText().toString();
        assertTrue(url, url.matches("http://localhost:8765/invoice/\\d+\\.pdf"));
        row.performClick();
        Intent open = shadowOf(h).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("application/pdf", open.getType());
        assertEquals(url, open.getDataString());

        // With activity checking on, Robolectric throws when no activity resolves an intent, so
        // the row's tap takes its no-PDF-viewer path and shows a toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        row.performClick();
        assertEquals("电子发票为pdf格式，当前设备中未安装打开pdf文件应用", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void invoiceAndPassTexts() throws Exception {
        // total_fee 1250 hundredths gives 12.5, the compact issue_date gives a year-month-day text
        // without zero padding, and status 0 means still being issued.
        JSONObject json = new JSONObject("{id:'7',invoice_code:'C',invoice_no:'N',issue_date:'20240105083000',"
                + "taxpayer_name:'T',total_fee:'1250',sp_url:'u',pdf_url:'u',status:'0'}");
        Invoice invoice = Invoice.fromJson(json);
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("12.5", invoice.getTotalFeeYuan());
        assertEquals("开票日期：2024年1月5日", invoice.getIssueDateText(context));
        assertEquals("开票中", invoice.getStatusText());
        assertFalse(invoice.isIssued());
        // a row of an invoice not yet issued offers neither copy nor open
        InvoiceAdapter adapter = new InvoiceAdapter(context);
        adapter.addInvoices(Collections.singletonList(invoice));
        // A FrameLayout serves as the parent for inflating the row, with view type 0.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(new FrameLayout(context), 0);
        adapter.bindViewHolder(holder, 0);
        assertEquals(View.GONE, holder.itemView.findViewById(R.id.copy).getVisibility());
        assertFalse(holder.itemView.hasOnClickListeners());
        // json.put changes the object in place, so later parses keep status 2; an issue_date not
        // in the compact form is shown as given.
        assertEquals("开票失败", Invoice.fromJson(json.put("status", "2")).getStatusText());
        assertEquals("开票日期：2024-01-05", Invoice.fromJson(json.put("issue_date", "2024-01-05"))
                .getIssueDateText(context));
        // Without sp_url, fromJson returns null rather than a partial invoice.
        json.remove("sp_url");
        assertNull(Invoice.fromJson(json));

        // ExitRecord keeps ex_time as given and returns null once en_station is missing.
        json = new JSONObject("{trade_no:'1',total_fee:1,ex_time:'2024-1-4',en_station:'A',ex_station:'B',"
                + "vehicle_plate:'P'}");
        assertEquals("2024-1-4", ExitRecord.fromJson(json).getExitTimeText());
        json.remove("en_station");
        assertNull(ExitRecord.fromJson(json));
    }
}
