/*
 * Tests binding a payment method to a plate, end to end against the test backend. sign and
 * bindOnServer set up the server state directly, while signing, start, prompt and confirm drive
 * the signing, plate manager and edit screens as a user would. Payment apps count as present only
 * once install registers their package, and PostedWebView keeps what the bank page posts. Many
 * helpers wait on asynchronous replies with waitUntil, and prompt reads the text of the newest
 * dialog that is showing.
 */
package com.ixrevik.etraf.plate;

import static com.ixrevik.etraf.plate.PlateBindingTest.bindOnServer;
import static com.ixrevik.etraf.plate.PlateBindingTest.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.ixrevik.etraf.AppTest;
import com.ixrevik.etraf.R;
import com.ixrevik.etraf.activity.CmbWebActivity;
import com.ixrevik.etraf.activity.EditPlateActivity;
import com.ixrevik.etraf.activity.MainActivity;
import com.ixrevik.etraf.activity.PlateBindingActivity;
import com.ixrevik.etraf.activity.PlateManagerActivity;
import com.ixrevik.etraf.api.PaymentApi;
import com.ixrevik.etraf.api.ResponseCallback;
import com.ixrevik.etraf.api.VehicleApi;
import com.ixrevik.etraf.billing.PlateInfo;
import com.ixrevik.etraf.billing.VehicleForm;
import com.ixrevik.etraf.billing.VehicleRecord;
import com.ixrevik.etraf.util.LocalBroadcastHelper;
import com.ixrevik.etraf.widget.PaySignInfoDialog;
import com.ixrevik.etraf.wxapi.WXEntryActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowWebView;

import java.io.IOException;
import java.time.Duration;
import java.util.List;

import backend.BackendServer;

/**
 * Installs the WebView shadow below for every test in this class.
 */
@Config(shadows = PaymentSigningTest.PostedWebView.class)
public class PaymentSigningTest extends AppTest {
    /** Keeps what a WebView was asked to post, which the host's WebView does not load. */
    @Implements(WebView.class)
    public static class PostedWebView extends ShadowWebView {
        /**
         * Static, so the last post made in any test is kept until the next one overwrites it.
         */
        static String url, body;

        @Implementation
        protected void postUrl(String url, byte[] body) {
            PostedWebView.url = url;
            // The body is kept as a string, so it can be compared with the form text the page
            // built.
            PostedWebView.body = new String(body);
        }
    }

    /** The user asks for the agreement through the app's request and signs it in the payment app. */
    static void sign(String plate, int type) {
        // One-element array, so the callback can hand the response out of the lambda.
        PaymentApi.SignInResponse[] asked = new PaymentApi.SignInResponse[1];
        ResponseCallback<PaymentApi.SignInResponse> callback = r -> asked[0] = r;
        // Type 1 calls signIn, type 2 signInAlipay, and any other type signInCmb.
        if (type == 1) PaymentApi.signIn(plate, "0", callback);
        else if (type == 2) PaymentApi.signInAlipay(plate, "0", callback);
        else PaymentApi.signInCmb(plate, "0", callback);
        waitUntil(() -> asked[0] != null);
        // The server confirms that a signing request for this plate and type reached it and then
        // completes it.
        assertTrue(BackendServer.completeSigning(plate, type));
    }

    static List<VehicleRecord> plates() {
        VehicleApi.VehicleListResponse[] list = new VehicleApi.VehicleListResponse[1];
        // Waits for the asynchronous list and returns the vehicles in the server's order.
        VehicleApi.listVehicles(r -> list[0] = r);
        waitUntil(() -> list[0] != null);
        return list[0].vehicles;
    }

    static void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        // Registering the package lets the app's check for the payment app find it.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** The signing screen as the app starts it for the plate (colour 0). */
    static WXEntryActivity signing(String plate, int signType) {
        PlateInfo model = new PlateInfo();
        model.plateNumber = plate;
        model.signType = signType;
        // A bare activity does the starting, so the test can capture the intent that
        // WXEntryActivity.start builds.
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        WXEntryActivity.start(from, model);
        return start(WXEntryActivity.class, shadowOf(from).getNextStartedActivity());
    }

    static <T extends Activity> T start(Class<T> type, Intent intent) {
        // Fails early when the intent targets another screen.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    static String prompt() {
        TextView[] message = new TextView[1];
        waitUntil(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            // Progress dialogs are skipped; the wait ends only on a showing dialog that has a
            // message view, which is stored for reading.
            return dialog.isShowing() && !(dialog instanceof ProgressDialog)
                    && (message[0] = dialog.findViewById(android.R.id.message)) != null;
        });
        return message[0].getText().toString();
    }

    static void confirm() {
        // android.R.id.button1 is the positive button of an alert dialog.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
    }

    @Test
    public void weChatSigningNeedsTheAppAndGoesThroughTheServer() throws IOException {
        loginAs("13900000001", "secret1");
        bindOnServer("粤B10001");
        WXEntryActivity activity = signing("粤B10001", 0);
        activity.findViewById(R.id.ll_weixin).performClick();
        // Without the package installed, the user is told to install the app.
        assertEquals("未检测到微信应用，请确认已经安装微信！", prompt());
        install("com.tencent.mm");
        activity.findViewById(R.id.ll_weixin).performClick();
        // With the app present, the screen finishes after sending the request.
        waitUntil(activity::isFinishing);
        assertTrue(BackendServer.completeSigning("粤B10001", 1));

        // The plate is now signed with type 1, so a new signing screen for it only reports that
        // the agreement exists.
        signing("粤B10001", 1).findViewById(R.id.ll_weixin).performClick();
        assertEquals("已和微信签订免密支付协议", prompt());
    }

    @Test
    public void alipayAsksFirstWhenAnotherAgreementExists() throws IOException {
        loginAs("13900000002", "secret1");
        bindOnServer("粤B10002");
        sign("粤B10002", 1);
        WXEntryActivity activity = signing("粤B10002", 1);
        activity.findViewById(R.id.ll_zhifubao).performClick();
        assertEquals("未检测到支付宝应用，请确认已经安装支付宝！", prompt());
        install("com.eg.android.AlipayGphone");
        activity.findViewById(R.id.ll_zhifubao).performClick();
        // Another agreement already exists, so the user is asked before switching.
        assertEquals("您要使用支付宝作为此车牌的支付方式吗?", prompt());
        confirm();
        waitUntil(activity::isFinishing);
        Intent alipay = shadowOf(activity).getNextStartedActivity();
        // The launch URI sends a URL-encoded page address and a return link to the plate manager.
        assertTrue(alipay.getDataString().matches("alipays://platformapi/startapp\\?appId=20000067&url=http%3A.*"
                + "&return=app://com.ixrevik.etraf/platemanager"));
        assertTrue(BackendServer.completeSigning("粤B10002", 2));
    }

    @Test
    public void cmbWithoutItsAppOpensTheBankPageThenSaysSigned() throws IOException {
        loginAs("13900000003", "secret1");
        bindOnServer("粤B10003");
        WXEntryActivity activity = signing("粤B10003", 0);
        activity.findViewById(R.id.ll_zhaohang).performClick();
        // The bank page is started asynchronously, so the test waits for the intent.
        waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent web = shadowOf(activity).getNextStartedActivity();
        CmbWebActivity page = start(CmbWebActivity.class, web);
        assertEquals(page.getString(R.string.cmb_bind_url), PostedWebView.url);
        // The page posts the params extra as a jsonRequestData form field to the bank's bind
        // address.
        assertEquals("jsonRequestData=" + web.getStringExtra("params"), PostedWebView.body);
        assertEquals("签约过程中需要开通免密支付，才能完成正常签约．", prompt());
        // The signing screen stays open while the bank page shows its prompt.
        assertFalse(activity.isFinishing());

        assertTrue(BackendServer.completeSigning("粤B10003", 3));
        // Once the server has completed signing, a new attempt reports the existing agreement.
        activity.findViewById(R.id.ll_zhaohang).performClick();
        assertEquals("已和招行一卡通签订免密支付协议", prompt());
    }

    @Test
    public void descriptionDialogAndTheFallbackToThePlateManager() {
        WXEntryActivity activity = signing("粤B10004", 0);
        activity.findViewById(R.id.ll_pay_description).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof PaySignInfoDialog && dialog.isShowing());
        dialog.findViewById(R.id.dialog_ok).performClick();
        assertFalse(dialog.isShowing());

        // Without a plate in its intent, the signing screen finishes and opens the plate manager
        // deep link.
        WXEntryActivity noPlate = Robolectric.buildActivity(WXEntryActivity.class).setup().get();
        assertTrue(noPlate.isFinishing());
        Intent link = shadowOf(noPlate).getNextStartedActivity();
        assertEquals("app://com.ixrevik.etraf/platemanager", link.getDataString());
        // The deep link resolves to PlateManagerActivity through the app's manifest.
        assertEquals(PlateManagerActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(link, 0).activityInfo.name);
    }

    static View row(ListView list, String plate) {
        // Creates the list's child views, so a row can be looked up by its text.
        shadowOf(list).populateItems();
        return shadowOf(list).findItemContainingText(plate);
    }

    @Test
    public void plateManagerListsPlatesWithTheirPaymentIcons() throws IOException {
        loginAs("13900000005", "secret1");
        bindOnServer("粤B20001");
        bindOnServer("粤B20002");
        sign("粤B20002", 2);
        bindOnServer("粤B20003");
        sign("粤B20003", 3);
        PlateManagerActivity manager = Robolectric.buildActivity(PlateManagerActivity.class).setup().get();
        ListView list = manager.findViewById(R.id.plate_list);
        // The adapter count includes the footer, so three plates give 4.
        waitUntil(() -> list.getAdapter().getCount() == 4);
        // Index 0 is never checked; the unsigned plate has no icon.
        int[] icons = {0, R.mipmap.alipay, R.mipmap.cmb};
        for (int i = 0; i < 3; i++) {
            View row = row(list, "粤B2000" + (i + 1));
            ImageView icon = row.findViewById(R.id.pay_icon);
            // An unsigned plate hides its icon but keeps the space, and shows the add-payment
            // button; signed plates show the icon of their method.
            assertEquals(i == 0 ? View.INVISIBLE : View.VISIBLE, icon.getVisibility());
            assertEquals(i == 0 ? View.VISIBLE : View.GONE, row.findViewById(R.id.item_add_charge).getVisibility());
            if (i > 0) assertEquals(icons[i], shadowOf(icon.getDrawable()).getCreatedFromResId());
        }
        row(list, "粤B20001").findViewById(R.id.item_add_charge).performClick();
        // Add payment passes the plate to the next screen in a bundle under "model".
        assertEquals("粤B20001", PlateInfo.fromBundle(shadowOf(manager).getNextStartedActivity().getBundleExtra("model")).plateNumber);
        // The list's footer opens the binding screen.
        shadowOf(list).getFooterViews().get(0).performClick();
        assertEquals(PlateBindingActivity.class.getName(), shadowOf(manager).getNextStartedActivity().getComponent().getClassName());
    }

    static PopupMenu menu(ListView list, String plate) {
        row(list, plate).findViewById(R.id.item_menu).performClick();
        return ShadowPopupMenu.getLatestPopupMenu();
    }

    static void choose(PopupMenu menu, int item) {
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(item));
    }

    @Test
    public void eachPlatesMenuUnbindsOrModifiesThePlateOrItsPayment() throws IOException {
        loginAs("13900000006", "secret1");
        bindOnServer("粤B30001");
        bindOnServer("粤B30002");
        sign("粤B30002", 1);
        PlateManagerActivity manager = Robolectric.buildActivity(PlateManagerActivity.class).setup().get();
        ListView list = manager.findViewById(R.id.plate_list);
        waitUntil(() -> list.getAdapter().getCount() == 3);
        // An unsigned plate's menu has two items, a signed plate's four.
        assertEquals(2, menu(list, "粤B30001").getMenu().size());
        assertEquals(4, menu(list, "粤B30002").getMenu().size());

        choose(menu(list, "粤B30002"), R.id.full_modify_pay);
        PlateInfo paid = PlateInfo.fromBundle(shadowOf(manager).getNextStartedActivity().getBundleExtra("model"));
        // Modify payment passes the plate along with its current signing.
        assertTrue(paid.isWeixinSigned());

        choose(menu(list, "粤B30002"), R.id.full_unbind_pay);
        assertEquals("解绑支付后，您将无法享受到便利的电子通行支付服务，确认解绑？", prompt());
        confirm();
        waitForToast("解绑支付成功！");
        // After unbinding, the icon is hidden and the server plate no longer has a sign type.
        assertEquals(View.INVISIBLE, row(list, "粤B30002").findViewById(R.id.pay_icon).getVisibility());
        assertFalse(plates().get(1).hasSignType());

        choose(menu(list, "粤B30002"), R.id.full_modify_plate);
        EditPlateActivity edit = start(EditPlateActivity.class, shadowOf(manager).getNextStartedActivity());
        // The edit screen opens filled in from the plate, colour included.
        assertEquals("车牌颜色:蓝牌", ((TextView) edit.findViewById(R.id.plate_color)).getText().toString());
        ((TextView) edit.findViewById(R.id.Owner)).setText("王五");
        ((TextView) edit.findViewById(R.id.PeopleLoad)).setText("7");
        edit.findViewById(R.id.btn_next).performClick();
        waitForToast("车牌修改成功");
        assertTrue(edit.isFinishing());
        VehicleForm changed = plates().get(1).toVehicleForm();
        // The server keeps the changed owner and passenger count.
        assertEquals("王五/7", changed.vehicleInfo.owner + "/" + changed.capacityInfo.passengerCount);

        choose(menu(list, "粤B30001"), R.id.full_unbind_plate);
        assertEquals("车牌解绑后，您将无法享受到便利的电子通行支付服务，确认解绑？", prompt());
        confirm();
        waitForToast("解绑车牌成功！");
        // Unbinding a plate leaves one plate and the footer.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("粤B30002", plates().get(0).getPlate());
    }

    @Test
    public void homeNoticeAsksForAPlateThenForAPaymentAndOpensThePlateManager() throws IOException {
        loginAs("13900000007", "secret1");
        MainActivity main = Robolectric.buildActivity(MainActivity.class, RuntimeEnvironment.getApplication()
                .getPackageManager().getLaunchIntentForPackage("com.ixrevik.etraf")).setup().get();
        // Three seconds of looper time let the delayed startup work run.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        View notice = main.findViewById(R.id.bind_notice);
        TextView text = main.findViewById(R.id.home_unbind_tv);
        waitUntil(() -> notice.getVisibility() == View.VISIBLE);
        assertEquals("尚未绑定车牌", text.getText().toString());
        // The bind button on the notice opens the plate manager.
        main.findViewById(R.id.home_bind_btn).performClick();
        assertEquals(PlateManagerActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        bindOnServer("粤B40001");
        // After binding on the server, a user-state broadcast reloads the notice, which now asks
        // for a payment method.
        LocalBroadcastHelper.sendUserStateChanged(main);
        waitUntil(() -> text.getText().toString().equals("尚未绑定车牌付支付方式"));
        assertEquals(View.VISIBLE, notice.getVisibility());
        sign("粤B40001", 3);
        LocalBroadcastHelper.sendUserStateChanged(main);
        // Once the plate has a payment method, the notice hides.
        waitUntil(() -> notice.getVisibility() == View.GONE);
    }
}
