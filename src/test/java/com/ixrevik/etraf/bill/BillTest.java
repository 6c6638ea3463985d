/*
 * Tests the bill screens: BillActivity with one tab and list page per bound plate that loads more
 * when scrolled to the bottom, BillDetailActivity and its invoice menu, RecordAdapter's month
 * grouping, and ParkingOrder's text formatting. Plates are bound through VehicleApi and passes are
 * recorded straight on BackendServer. Rows are compared through text(), which joins the visible
 * texts of a row.
 */
package com.ixrevik.etraf.bill;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ixrevik.etraf.AppTest;
import com.ixrevik.etraf.R;
import com.ixrevik.etraf.activity.*;
import com.ixrevik.etraf.adapter.RecordAdapter;
import com.ixrevik.etraf.api.*;
import com.ixrevik.etraf.billing.ParkingOrder;
import com.ixrevik.etraf.billing.VehicleForm;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import backend.BackendServer;

public class BillTest extends AppTest {

    /** Binds a plate through the server's vehicle/bind as the binding wizard does, with two photos. */
    public static void bindPlate(String plate, int color) throws IOException {
        VehicleForm form = new VehicleForm();
        form.setColorIndex(color);
        // setPlateNumber reports whether it accepted the plate; a refusal fails the test here.
        assertTrue(form.setPlateNumber(plate));
        form.vehicleInfo.plateNumber = plate;
        form.vehicleInfo.vehicleType = "小型轿车";
        form.vehicleInfo.owner = form.vehicleInfo.address = form.vehicleInfo.usage = "x";
        form.vehicleInfo.model = form.vehicleInfo.vehicleCode = form.vehicleInfo.engineNumber = "x";
        form.capacityInfo.passengerCount = "5";
        form.vehicleInfo.photoFile = photo();
        form.capacityInfo.imageFile = photo();
        // The callback writes the reply into this one-element array, which the wait polls.
        BaseResponse[] r = new BaseResponse[1];
        VehicleApi.bindVehicle(form, x -> r[0] = x);
        waitUntil(() -> r[0] != null);
        // The server's message serves as the failure text when binding is refused.
        assertTrue(r[0].getMessage(), r[0].isSuccess());
    }

    private static File photo() throws IOException {
        // A temporary file with three bytes; the test needs only that a file is sent, not a real
        // image.
        File f = File.createTempFile("licence", ".jpg");
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(new byte[]{1, 2, 3});
        }
        return f;
    }

    /** Scrolls the list to its end as a user would and lets it come to rest. */
    public static void scrollToBottom(RecyclerView list) {
        // Uses a smooth scroll, as a finger would, so the list's own scroll-end handling runs; an
        // empty adapter would give position -1.
        list.smoothScrollToPosition(list.getAdapter().getItemCount() - 1);
        // Advances the looper one 16 ms frame at a time until the scroll comes to rest.
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        } while (list.getScrollState() != RecyclerView.SCROLL_STATE_IDLE);
    }

    /** The texts of a row's views, joined by "|". */
    public static String text(View v) {
        // A TextView gives its own text; a ViewGroup gives its children's texts in order, skipping
        // empty ones so no doubled separator appears.
        if (v instanceof TextView) return ((TextView) v).getText().toString();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            String t = text(((ViewGroup) v).getChildAt(i));
            if (!t.isEmpty()) sb.append(sb.length() > 0 ? "|" : "").append(t);
        }
        return sb.toString();
    }

    private static String pass(String plate, int color, int month, int minute, int fee) {
        // A pass on day 3 of the given 2024 month, entering at 10:00 and leaving at 11:minute; the
        // fee is in hundredths of a yuan. It returns the order number the server assigns.
        String day = String.format("2024-%02d-03 ", month);
        return BackendServer.recordPass(plate, color, "福田", day + "10:00:00", "机场",
                day + String.format("11:%02d:00", minute), fee);
    }

    private static RecyclerView page(BillActivity a, int i) {
        // The page is taken by its child index in the ViewPager, which the tests take to match the
        // tab order.
        return ((ViewPager) a.findViewById(R.id.bill_viewPager)).getChildAt(i).findViewById(R.id.swipe_target);
    }

    @Test
    public void billsHaveATabPerPlateAndLoadMoreAtTheBottom() throws Exception {
        loginAs("13800000001", "pass1234");
        bindPlate("粤B12345", 0);
        bindPlate("粤B54321", 1);
        // Month 1 + i % 3 puts i = 0, 3, 6, 9 in January, 1, 4, 7, 10 in February and 2, 5, 8, 11
        // in March. Example: i = 11 gives 2024-03-03 11:11 and fee 1261, the 12.61元 of the newest
        // row below.
        for (int i = 0; i < 12; i++) pass("粤B12345", 0, 1 + i % 3, i, 1250 + i);
        pass("粤B54321", 1, 5, 0, 800);

        BillActivity a = Robolectric.buildActivity(BillActivity.class).setup().get();
        TabLayout tabs = a.findViewById(R.id.bill_tabs);
        waitUntil(() -> tabs.getTabCount() == 2);
        assertEquals(View.VISIBLE, tabs.getVisibility());
        assertEquals("粤B12345 粤B54321", tabs.getTabAt(0).getText() + " " + tabs.getTabAt(1).getText());
        RecyclerView list = page(a, 0);
        waitUntil(() -> list.getChildCount() > 0);
        // first page: ten passes, newest first, under the headers of March, February and January
        assertEquals(13, list.getAdapter().getItemCount());
        assertEquals("2024年3月", text(list.getChildAt(0)));
        // 2024-03-03 is a Sunday.
        assertEquals("福田|→|机场|2024.03.03   周日   11:11|12.61元", text(list.getChildAt(1)));
        RecyclerView other = page(a, 1);
        waitUntil(() -> other.getChildCount() == 2);
        // The second plate's page has a header and its one pass; the fee 800 is shown as 8.0元.
        assertEquals("福田|→|机场|2024.05.03   周五   11:00|8.0元", text(other.getChildAt(1)));

        scrollToBottom(list);
        // The remaining two January passes come in under the existing January header, giving 15
        // rows.
        waitUntil(() -> list.getAdapter().getItemCount() == 15);
        View footer = a.findViewById(R.id.swipe_load_more_footer);
        assertEquals(View.VISIBLE, footer.getVisibility());
        assertEquals("加载中", ((TextView) footer.findViewById(R.id.tvLoadMore)).getText().toString());
        // The footer shows the loading text and the success icon once more rows arrive, then hides
        // 300 ms later.
        assertEquals(View.VISIBLE, footer.findViewById(R.id.ivSuccess).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(View.GONE, footer.getVisibility());
        scrollToBottom(list);
        // A further scroll finds nothing more, shows a toast and leaves the list as it was.
        waitUntil(() -> "没有更多记录了".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(15, list.getAdapter().getItemCount());
        // The oldest pass, i = 0, is last: 11:00 and fee 1250.
        assertEquals("福田|→|机场|2024.01.03   周三   11:00|12.5元", text(list.getChildAt(list.getChildCount() - 1)));
    }

    @Test
    public void noPlateAndNoNetworkNotices() {
        loginAs("13800000002", "pass1234");
        BillActivity a = Robolectric.buildActivity(BillActivity.class).setup().get();
        TextView notice = a.findViewById(R.id.notice_msg);
        waitUntil(() -> notice.getVisibility() == View.VISIBLE);
        assertEquals("您还没有绑定车牌", notice.getText().toString());
        // With no plate the tabs are hidden and only the notice is shown.
        assertEquals(View.GONE, a.findViewById(R.id.bill_tabs).getVisibility());

        // With no active network the new screen shows its notice during setup, so no wait is
        // needed.
        shadowOf((ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        a = Robolectric.buildActivity(BillActivity.class).setup().get();
        assertEquals("网络不可用，请检查网络连接", ((TextView) a.findViewById(R.id.notice_msg)).getText().toString());
        assertEquals(View.VISIBLE, a.findViewById(R.id.notice_msg).getVisibility());
    }

    @Test
    public void aBillOpensItsDetailWhoseMenuOpensInvoices() throws Exception {
        loginAs("13800000003", "pass1234");
        bindPlate("粤B12345", 0);
        BaseResponse[] signed = new BaseResponse[1];
        PaymentApi.signIn("粤B12345", "0", r -> signed[0] = r);
        waitUntil(() -> signed[0] != null);
        // Signing this plate for payment sets how the later pass is paid, which the detail
        // screen's pay fields show.
        assertTrue(BackendServer.completeSigning("粤B12345", 1));
        // A February pass leaving at 11:30 with fee 2000, shown as 20.0元.
        String orderNo = pass("粤B12345", 0, 2, 30, 2000);

        BillActivity a = Robolectric.buildActivity(BillActivity.class).setup().get();
        waitUntil(() -> ((ViewPager) a.findViewById(R.id.bill_viewPager)).getChildCount() > 0
                && page(a, 0).getChildCount() == 2);
        // Row 0 is the month header, so row 1 is the bill.
        page(a, 0).getChildAt(1).performClick();
        Intent intent = shadowOf(a).getNextStartedActivity();
        BillDetailActivity d = Robolectric.buildActivity(BillDetailActivity.class, intent).setup().get();
        int[] ids = {R.id.bill_detail_date, R.id.bill_detail_money, R.id.bill_detail_status,
                R.id.bill_detail_plate_color, R.id.bill_detail_enter, R.id.bill_detail_ex_time,
                R.id.bill_detail_payType, R.id.bill_detail_pay_no, R.id.bill_detail_req_no};
        StringBuilder shown = new StringBuilder();
        for (int id : ids) shown.append(text(d.findViewById(id))).append("|");
        // Date, amount, status, plate color, entry place, exit time, pay type, pay number (the
        // server puts P before the order number) and request number, in order.
        assertEquals("2024.02.03|20.0元|成功|蓝牌|福田|2024-02-03 11:30:00|微信|P" + orderNo + "|" + orderNo + "|",
                shown.toString());
        assertEquals(View.VISIBLE, d.findViewById(R.id.bill_detail_ll_pay).getVisibility());
        // The pay section is shown and the refund section hidden.
        assertEquals(View.GONE, d.findViewById(R.id.bill_detail_ll_ref).getVisibility());

        assertTrue(shadowOf(d).clickMenuItem(R.id.action_invoice));
        assertEquals(InvoiceInquiryActivity.class.getName(),
                shadowOf(d).getNextStartedActivity().getComponent().getClassName());
    }

    private static ParkingOrder order(String exitTime, String no) {
        ParkingOrder o = new ParkingOrder();
        o.exitTime = exitTime;
        o.orderNo = no;
        // The fee is irrelevant to the tests that use this helper.
        o.actualMoney = "100";
        return o;
    }

    @Test
    public void monthGroupsNewestFirstWithHeadersBeforeTheirOrders() {
        // Months of the current year are headed without the year, so expected rows depend on when
        // the test runs.
        int year = Calendar.getInstance().get(Calendar.YEAR);
        RecordAdapter adapter = new RecordAdapter(RuntimeEnvironment.getApplication());
        List<ParkingOrder> orders = new ArrayList<>();
        orders.add(order("2023-12-30 08:00:00", "a"));
        orders.add(order(year + "-02-01 08:00:00", "b"));
        orders.add(order("2023-12-01 08:00:00", "c"));
        // An exit time that cannot be parsed gives no month, and the adapter leaves this order
        // out.
        orders.add(order("bad time", "d"));
        adapter.setRecords(orders);
        List<ParkingOrder> more = new ArrayList<>();
        more.add(order("2024-01-15 08:00:00", "e"));
        adapter.addRecords(more);
        // the paging key is the last order received, whichever month shows it
        assertEquals("e", adapter.getLastRecord().orderNo);

        // Orders from setRecords and addRecords are merged into month groups, newest month first
        // and newest order first within a month. Header rows have type 0 and order rows, marked
        // here with *, type 1.
        String[] rows = {"2月", "*" + year + ".02.01", year == 2024 ? "1月" : "2024年1月", "*2024.01.15",
                "2023年12月", "*2023.12.30", "*2023.12.01"};
        assertEquals(rows.length, adapter.getItemCount());  // the order without a month is left out
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        for (int i = 0; i < rows.length; i++) {
            int type = adapter.getItemViewType(i);
            assertEquals(rows[i], rows[i].startsWith("*") ? 1 : 0, type);
            RecyclerView.ViewHolder holder = adapter.createViewHolder(parent, type);
            adapter.bindViewHolder(holder, i);
            String shown = text(holder.itemView);
            // Headers must match exactly; an order row need only contain its date.
            assertTrue(shown, type == 0 ? shown.equals(rows[i]) : shown.contains(rows[i].substring(1)));
        }

        // An empty list clears both the rows and the paging key.
        adapter.setRecords(new ArrayList<>());
        assertEquals(0, adapter.getItemCount());
        assertNull(adapter.getLastRecord());
    }

    @Test
    public void orderTextsInYuanAndDates() {
        ParkingOrder o = order("2024-06-09 07:05:00", "x");
        o.actualMoney = "1250";
        // 1250 hundredths is 12.5元.
        assertEquals("12.5元", o.getActualMoneyText());
        // 2024-06-09 is a Sunday.
        assertEquals("2024.06.09 周日 07:05", o.getDateText() + " " + o.getWeekday() + " " + o.getTimeText());
        for (String bad : new String[]{"", "abc"}) {
            o.actualMoney = bad;
            // Empty or non-numeric amounts give an empty text instead of throwing.
            assertEquals("", o.getActualMoneyText());
        }
        o.exitTime = "2024/06/09";
        // A date with slashes is not parsed, so date, weekday and time are all empty.
        assertEquals("", o.getDateText() + o.getWeekday() + o.getTimeText());
        o.payType = 3;
        o.bankType = "招商银行";
        // Pay type 3 gives the card scheme's name followed by the bank type.
        assertEquals("银联 招商银行", o.getPayTypeName());
    }
}
