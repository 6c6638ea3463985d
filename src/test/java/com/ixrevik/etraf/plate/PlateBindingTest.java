/*
 * Drives the plate-binding wizard of PlateBindingActivity under Robolectric: the plate is typed on
 * the on-screen vehicle keyboard and checked by the server, then the main licence page and the sub
 * page are filled and given photos from the gallery or the camera. The first test then reads the
 * vehicle back from the server. The helpers build a real PNG, press keyboard keys by finding
 * buttons by their label, fill text fields by id in order, and wait for toasts. Each test logs in
 * with its own phone number first. The refusal test binds plates through VehicleApi directly to
 * create the already-bound cases.
 */
package com.ixrevik.etraf.plate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import com.ixrevik.etraf.AppTest;
import com.ixrevik.etraf.R;
import com.ixrevik.etraf.activity.PlateBindingActivity;
import com.ixrevik.etraf.api.BaseResponse;
import com.ixrevik.etraf.api.VehicleApi;
import com.ixrevik.etraf.billing.PlateInfo;
import com.ixrevik.etraf.billing.UserSession;
import com.ixrevik.etraf.billing.VehicleForm;
import com.ixrevik.etraf.billing.VehicleInfo;
import com.ixrevik.etraf.fragment.VehicleLicenceSubFragment;
import com.ixrevik.etraf.wxapi.WXEntryActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ThreadPoolExecutor;

public class PlateBindingTest extends AppTest {
    /**
     * The order matters: fill pairs these ids with its texts by index, so the sixth text is the
     * model (brand) and an empty one there gives "品牌型号 不能为空".
     */
    static final int[] LICENCE_FIELDS = {R.id.PlateNumber, R.id.VehicleType, R.id.Owner, R.id.Address,
            R.id.UseCharacter, R.id.Model, R.id.VIN, R.id.EngineNumber};

    /** A real picture, as the camera or the gallery gives one. */
    static byte[] picture() {
        // A 40×30 bitmap is PNG-encoded, so the bytes decode back to an image the pages can show.
        // The quality 100 is a hint that Android ignores for lossless PNG.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    static File write(File file, byte[] bytes) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
        return file;
    }

    /** Binds a plate (colour 0) to the logged-in user through the app's own request. */
    static void bindOnServer(String plate) throws IOException {
        VehicleForm form = new VehicleForm();
        form.setPlateNumber(plate);
        VehicleInfo v = form.vehicleInfo;
        // One chained assignment sets all seven text fields of the vehicle to "x", so no required
        // field is empty.
        v.vehicleType = v.owner = v.address = v.usage = v.model = v.vehicleCode = v.engineNumber = "x";
        form.capacityInfo.passengerCount = "5";
        // The same temp file serves as both the licence photo and the sub-page photo.
        v.photoFile = form.capacityInfo.imageFile =
                write(File.createTempFile("pic", ".png"), picture());
        // The one-element array lets the callback lambda store the response. waitUntil then polls
        // until it is set.
        BaseResponse[] bound = new BaseResponse[1];
        VehicleApi.bindVehicle(form, r -> bound[0] = r);
        waitUntil(() -> bound[0] != null);
        // The server's message is the failure text, so a refused bind shows why.
        assertTrue(bound[0].getMessage(), bound[0].isSuccess());
    }

    /** Taps the plate field, then the keys of the vehicle keyboard that it shows. */
    static void type(Activity activity, String keys) {
        activity.findViewById(R.id.input_view).performClick();
        for (char key : keys.toCharArray()) {
            // Each character must be the label of a key that is currently shown. Otherwise
            // findButton returns null and performClick throws a NullPointerException.
            findButton(activity.findViewById(android.R.id.content), String.valueOf(key)).performClick();
        }
    }

    static View findButton(View view, String text) {
        // Depth-first search from the given view; the first Button with exactly this text wins.
        if (view instanceof Button && ((Button) view).getText().toString().equals(text)) return view;
        // The instanceof test in the loop condition makes plain views skip the loop and fall
        // through to null.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = findButton(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    static void fill(Activity activity, int[] ids, String... texts) {
        // ids drives the loop: fewer texts than ids throws ArrayIndexOutOfBoundsException, and
        // extra texts are ignored.
        for (int i = 0; i < ids.length; i++) ((EditText) activity.findViewById(ids[i])).setText(texts[i]);
    }

    static void waitForToast(String text) {
        // String.valueOf turns "no toast yet" (null) into the string "null", so contains never
        // throws while waiting.
        waitUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains(text));
    }

    /** The first plate page, passed with the plate 粤B + keys and the server's check. */
    static PlateBindingActivity toLicencePage(String keys) {
        // setup() runs create, start and resume, but the plate field is only awaited after that.
        PlateBindingActivity activity = Robolectric.buildActivity(PlateBindingActivity.class).setup().get();
        waitUntil(() -> activity.findViewById(R.id.input_view) != null);
        type(activity, keys);
        activity.findViewById(R.id.plate_next).performClick();
        // licenceView belongs to the next page, so its appearance shows the server check passed.
        waitUntil(() -> activity.findViewById(R.id.licenceView) != null);
        return activity;
    }

    @Test
    public void bindsAPlateThroughTheWizardThenOpensSigning() throws Exception {
        loginAs("13800000001", "secret1");
        PlateBindingActivity activity = toLicencePage("12345");

        // Main page: a picture from the gallery is shown and sent to recognition, which fails.
        Uri picked = Uri.parse("content://media/external/images/media/7");
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .registerInputStream(picked, new java.io.ByteArrayInputStream(picture()));
        ImageView mainPhoto = activity.findViewById(R.id.LicenceCamera);
        mainPhoto.performClick();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
        waitForToast("未能识别成功");
        waitUntil(() -> mainPhoto.getDrawable() instanceof BitmapDrawable);
        // The plate text must equal the typed 粤B12345, or the page refuses with a mismatch (see
        // the last test).
        fill(activity, LICENCE_FIELDS, "粤B12345", "重型仓栅式货车", "张三", "广州市天河区", "货运", "东风", "LGAX1", "E998");
        activity.findViewById(R.id.btn_next).performClick();
        waitUntil(() -> activity.findViewById(R.id.subPageView) != null);

        // Sub page: a picture from the camera.
        fill(activity, new int[]{R.id.PeopleLoad, R.id.MassFactory, R.id.MassLoad, R.id.MassTotal}, "3", "9000", "11000", "20000");
        activity.findViewById(R.id.LicenceSubCamera).performClick();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        ShadowActivity.IntentForResult capture = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        // The camera result carries no data (null), so the picture is expected in this file in the
        // external cache dir. It must be written before the result is delivered.
        write(new File(activity.getExternalCacheDir(), "camera_capture.jpg"), picture());
        shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, null);
        ImageView subPhoto = activity.findViewById(R.id.LicenceSubCamera);
        waitUntil(() -> subPhoto.getDrawable() instanceof BitmapDrawable);

        activity.findViewById(R.id.btn_next).performClick();
        // The second next binds the vehicle and finishes the page, then starts WXEntryActivity
        // with the plate in its "model" bundle.
        waitUntil(activity::isFinishing);
        Intent signing = shadowOf(activity).getNextStartedActivity();
        assertEquals(WXEntryActivity.class.getName(), signing.getComponent().getClassName());
        PlateInfo plate = PlateInfo.fromBundle(signing.getBundleExtra("model"));
        // Plate, colour and sign type are joined with '/': colour 0 and sign type 0.
        assertEquals("粤B12345/0/0", plate.plateNumber + "/" + plate.color + "/" + plate.signType);

        // Every field reached the server under its key.
        HttpURLConnection list = (HttpURLConnection) new URL(activity.getString(R.string.api_base_url) + "/api/v1/vehicle/list").openConnection();
        // The list call needs the session token, so it reads the vehicle as the logged-in user.
        list.setRequestProperty("Token", UserSession.snapshot().getToken());
        JSONObject sent;
        try (InputStream in = list.getInputStream()) {
            sent = new JSONObject(new String(in.readAllBytes(), "UTF-8")).getJSONArray("data").getJSONObject(0);
        }
        StringBuilder values = new StringBuilder();
        for (String key : ("vehicle_plate vehicle_color vehicle_class owner address func_type factory_code vehicle_code"
                + " engine_code vehicle_capacity vehicle_flag invoice_cardno").split(" ")) values.append(sent.get(key)).append('|');
        // The vehicle_capacity of 3 comes from PeopleLoad; invoice_cardno arrives as an empty
        // string, which gives the final "||". The three mass fields are not among the keys
        // checked.
        assertEquals("粤B12345|0|重型仓栅式货车|张三|广州市天河区|货运|东风|LGAX1|E998|3|2||", values.toString());
    }

    @Test
    public void nextNeedsSevenCharactersOrEightForTheColoursFromFifthOn() {
        loginAs("13800000002", "secret1");
        PlateBindingActivity activity = Robolectric.buildActivity(PlateBindingActivity.class).setup().get();
        waitUntil(() -> activity.findViewById(R.id.input_view) != null);
        Button next = activity.findViewById(R.id.plate_next);
        // 粤B plus four keys is six characters, one short of the seven that colour 0 needs.
        type(activity, "1234");
        assertFalse(next.isEnabled());
        type(activity, "5");
        assertTrue(next.isEnabled());
        Spinner colour = activity.findViewById(R.id.plate_color);
        // Colour index 4 needs eight characters, so the seven-character plate no longer qualifies.
        colour.setSelection(4);
        waitUntil(() -> true);
        assertFalse(next.isEnabled());
        type(activity, "6");
        assertTrue(next.isEnabled());
        // The stored plate keeps the prefix and all six typed keys, along with the chosen colour
        // index.
        assertEquals("粤B123456/4", activity.plateInfo.getPlateNumber() + "/" + activity.plateInfo.getColorIndex());
    }

    @Test
    public void aBoundPlateIsRefusedSayingWhereItIsBound() throws IOException {
        loginAs("13800000003", "secret1");
        bindOnServer("粤B11111");
        // The second login comes last, so in the loop 粤B11111 belongs to another phone and 粤B22222
        // to the current user.
        loginAs("13800000004", "secret1");
        bindOnServer("粤B22222");
        for (String[] c : new String[][]{{"11111", "该车牌已经绑定其他手机，请先解除绑定"}, {"22222", "该车牌已经绑定，不需要重复绑定"}}) {
            PlateBindingActivity activity = Robolectric.buildActivity(PlateBindingActivity.class).setup().get();
            waitUntil(() -> activity.findViewById(R.id.input_view) != null);
            type(activity, c[0]);
            activity.findViewById(R.id.plate_next).performClick();
            waitForToast(c[1]);
            // After either refusal the wizard stays on the plate page.
            assertEquals(null, activity.findViewById(R.id.licenceView));
        }

        // the user leaves the app and the system destroys the page before the server answers
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        ActivityController<PlateBindingActivity> left = Robolectric.buildActivity(PlateBindingActivity.class).setup();
        waitUntil(() -> left.get().findViewById(R.id.input_view) != null);
        type(left.get(), "33333");
        // The count is taken before the click, so only a task finished after it satisfies the
        // wait.
        long done = pool.getCompletedTaskCount();
        left.get().findViewById(R.id.plate_next).performClick();
        left.pause().stop().destroy();
        waitUntil(() -> pool.getCompletedTaskCount() > done && pool.getActiveCount() == 0);
        // Idling the main looper runs any reply that was posted back, now against the destroyed
        // activity. The assertion then shows it did not advance to the licence page.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, left.get().findViewById(R.id.licenceView));
    }

    @Test
    public void licencePagesShowTheFirstErrorAndNeedTheirPhotos() {
        loginAs("13800000005", "secret1");
        PlateBindingActivity activity = toLicencePage("12345");
        View next = activity.findViewById(R.id.btn_next);
        // Two problems exist here (an empty model and no photo); only the first in field order is
        // reported.
        fill(activity, LICENCE_FIELDS, "粤B12345", "小型轿车", "李四", "深圳", "非营运", "", "LVIN", "E1");
        next.performClick();
        assertEquals("品牌型号 不能为空", ShadowToast.getTextOfLatestToast());
        // 粤B12346 differs from the typed plate 粤B12345, so the mismatch toast follows.
        fill(activity, LICENCE_FIELDS, "粤B12346", "小型轿车", "李四", "深圳", "非营运", "大众", "LVIN", "E1");
        next.performClick();
        assertEquals("输入的车牌号与行驶证上的不符", ShadowToast.getTextOfLatestToast());
        // The lower-case 粤b12345 passes the plate comparison, so the check reaches the missing
        // main photo.
        fill(activity, LICENCE_FIELDS, "粤b12345", "小型轿车", "李四", "深圳", "非营运", "大众", "LVIN", "E1");
        next.performClick();
        assertEquals("行驶证照片不能少，需要审核", ShadowToast.getTextOfLatestToast());
        assertEquals(null, activity.findViewById(R.id.subPageView));

        // The sub page is opened directly, skipping the main page's photo requirement, to test its
        // own checks.
        activity.showFragment(new VehicleLicenceSubFragment());
        waitUntil(() -> activity.findViewById(R.id.subPageView) != null);
        ((EditText) activity.findViewById(R.id.PeopleLoad)).setText("0");
        activity.findViewById(R.id.btn_next).performClick();
        assertEquals("核载人数 应该填写一个数字", ShadowToast.getTextOfLatestToast());
        ((EditText) activity.findViewById(R.id.PeopleLoad)).setText("5");
        activity.findViewById(R.id.btn_next).performClick();
        // Once the count is valid, the missing sub-page photo blocks finishing.
        assertEquals("请拍摄行驶证副页，需要审核", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }
}
