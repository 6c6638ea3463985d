/*
 * Runs the bind-plate flow. Fragments placed in the container hold the binding screen, and
 * startBinding sends the public plateInfo form through VehicleApi.bindVehicle behind a progress
 * indicator. On success it opens WXEntryActivity with the plate info and closes; on failure it
 * shows the server message. Storage permissions are requested on each resume.
 */
package com.ixrevik.etraf.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.widget.Toast;

import com.ixrevik.etraf.R;
import com.ixrevik.etraf.api.BaseResponse;
import com.ixrevik.etraf.api.VehicleApi;
import com.ixrevik.etraf.billing.VehicleForm;
import com.ixrevik.etraf.fragment.PlateFragment;
import com.ixrevik.etraf.util.PermissionHelper;
import com.ixrevik.etraf.wxapi.WXEntryActivity;

/**
 * 绑定车牌页面
 */
public class PlateBindingActivity extends BaseTitleActivity {

    /**
     * Public form whose contents at the moment startBinding is called are what gets sent.
     */
    public VehicleForm plateInfo = new VehicleForm();
    PermissionHelper permissionHelper;

    private void onBindingResult(BaseResponse result) {
        if (result.isSuccess()) {
            // 绑定成功
            WXEntryActivity.start(this, plateInfo.toPlateInfo());
            finish();
        } else { // 绑定失败
            Toast.makeText(this, result.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    private void onBindingResponse(BaseResponse result) {
        // The progress indicator is dismissed before either result branch runs.
        dismissProgress();
        onBindingResult(result);
    }

    public void showFragment(Fragment fragment) {
        FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
        trans.replace(R.id.container, fragment);
        // Every fragment, including the first one, goes on the back stack, so popping the last
        // entry would leave an empty container.
        trans.addToBackStack(null);
        trans.commit();
    }

    public void startBinding() {
        showProgress();
        VehicleApi.bindVehicle(plateInfo, result -> onBindingResponse(result));
    }

    @Override
    public void onBackPressed() {
        // At one entry or fewer the activity finishes instead of popping to an empty container.
        if (getSupportFragmentManager().getBackStackEntryCount() <= 1) {
            finish();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_plate_binding);
        setTitle("绑定车牌");

        // 展示车牌界面
        showFragment(new PlateFragment());

        permissionHelper = new PermissionHelper(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onResume() {
        super.onResume();
        permissionHelper.requestStoragePermissions();
    }
}
