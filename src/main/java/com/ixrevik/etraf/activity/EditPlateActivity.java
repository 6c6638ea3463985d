/*
 * Edits a bound vehicle's licence details. start packs a VehicleForm under "model", and loadPlate
 * rebuilds it and fills the two licence views, with their camera buttons hidden. Confirm collects
 * data from both views, each of which returns error text or null. When both pass, SubmitTask runs
 * behind a progress dialog: it calls changeVehicle and blocks its worker thread on a
 * ResponseWaiter until the callback arrives. The resulting string "true" means success; any other
 * string is shown as the error.
 */
package com.ixrevik.etraf.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.ixrevik.etraf.R;
import com.ixrevik.etraf.api.BaseResponse;
import com.ixrevik.etraf.api.ResponseCallback;
import com.ixrevik.etraf.api.VehicleApi;
import com.ixrevik.etraf.billing.VehicleForm;
import com.ixrevik.etraf.util.ProgressTask;
import com.ixrevik.etraf.widget.VehicleLicenceSubPageView;
import com.ixrevik.etraf.widget.VehicleLicenceView;

// 修改车牌信息
public class EditPlateActivity extends BaseTitleActivity {

    /**
     * The extra key must match the one loadPlate reads.
     */
    public static void start(Context context, VehicleForm vehicle) {
        Intent intent = new Intent(context, EditPlateActivity.class);
        intent.putExtra("model", vehicle.toBundle());
        context.startActivity(intent);
    }

    // 阻塞等待异步回调的结果
    class ResponseWaiter implements ResponseCallback<BaseResponse> {
        /**
         * Guards result and answered across the waiting thread and the callback thread.
         */
        private final Object lock = new Object();
        public String result = "true";
        // Set with the result, so a response that comes before the wait is not missed.
        private boolean answered;

        /**
         * The loop on answered covers a response that arrives before the wait starts, and it also
         * covers spurious wakeups. It must be called on a thread other than the one that delivers
         * onResponse, or it would never return.
         */
        void awaitResponse() {
            synchronized (lock) {
                try {
                    while (!answered) {
                        lock.wait();
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onResponse(BaseResponse response) {
            synchronized (lock) {

                // Success becomes the marker "true" and failure becomes the server message. For
                // example, a failed response with message m makes handleResult toast m.
                result = response.isSuccess() ? "true" : response.getMessage();
                answered = true;
                lock.notify();
            }
        }
    }

    /**
     * Runs the blocking submit off the main thread, with ProgressTask showing the waiting message.
     */
    class SubmitTask extends ProgressTask<Void, Void, String> {

        public SubmitTask() {
            super(EditPlateActivity.this, "处理中，请稍候...");
        }

        @Override
        protected String doInBackground(Void... params) {
            // A new waiter for each task keeps one submit's result apart from another's.
            ResponseWaiter postResult = new ResponseWaiter();
            VehicleApi.changeVehicle(plate, postResult);
            postResult.awaitResponse();
            return postResult.result;
        }

        @Override
        protected void onPostExecute(String result) {
            // The superclass's end-of-task handling runs before the toast and possible finish().
            super.onPostExecute(result);
            handleResult(result);
        }
    }

    private void onConfirmClick(View v) {
        submitIfValid();
    }

    /**
     * TextUtils.equals is null-safe, so a null error goes to the toast branch and does not throw.
     */
    private void handleResult(String error) {
        if (TextUtils.equals(error, "true")) {
            Toast.makeText(this, "车牌修改成功", Toast.LENGTH_SHORT).show();
            finish();
        } else {
            Toast.makeText(this, error, Toast.LENGTH_SHORT).show();
        }
    }

    private void submitIfValid() {
        if (validateInputs()) {
            submitInBackground();
        }
    }

    /**
     * The sub-page is checked only when the licence view reports no error, so at most one message
     * is shown at a time.
     */
    private boolean validateInputs() {
        String error = ((VehicleLicenceView)findViewById(R.id.licenceView)).collectData();
        if (error == null) {
            error = ((VehicleLicenceSubPageView)findViewById(R.id.subPageView)).collectData();
        }
        if (error != null) {
            Toast.makeText(this, error, Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    /**
     * Set only by loadPlate. It stays null when the "model" extra is missing, and the screen then
     * closes.
     */
    private VehicleForm plate;

    private void loadPlate() {
        Intent i = getIntent();
        Bundle model = i.getBundleExtra("model");

        if (model != null) {
            plate = VehicleForm.fromBundle(model);

            VehicleLicenceView licenceView = findViewById(R.id.licenceView);
            licenceView.bindData(plate.vehicleInfo, plate.getPlateNumber());
            licenceView.hideCameraButton();
            VehicleLicenceSubPageView subPageView = findViewById(R.id.subPageView);
            subPageView.setModel(plate.capacityInfo);
            subPageView.hideCameraButton();

            TextView tvColor = findViewById(R.id.plate_color);
            tvColor.setText("车牌颜色:" + plate.getColorName(this));

        } else {
            // Without the model there is nothing to edit, so the screen logs the problem and
            // closes.
            Log.e("EditPlateActivity", "启动参数 model 缺失");
            finish();
        }
    }

    private void submitInBackground() {
        new SubmitTask().execute();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_plate);

        setTitle("修改车牌信息");

        Button confirm = findViewById(R.id.btn_next);
        confirm.setOnClickListener(view -> onConfirmClick(view));

        // Runs after the layout is set, because it looks up and fills the licence views.
        loadPlate();
    }
}
