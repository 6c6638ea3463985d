/*
 * Second binding step: a licence view collects the main page of the vehicle licence into the
 * shared form's vehicleInfo. Next runs the checks in order and, only if all pass, replaces this
 * page with VehicleLicenceSubFragment. Activity results are forwarded to the view, which processes
 * them by request code.
 */
package com.ixrevik.etraf.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.ixrevik.etraf.R;
import com.ixrevik.etraf.billing.VehicleForm;
import com.ixrevik.etraf.activity.PlateBindingActivity;
import com.ixrevik.etraf.widget.VehicleLicenceView;

public class VehicleLicenceFragment extends Fragment {

    VehicleForm plateModel;
    VehicleLicenceView licenceView;

    private void submitIfValid() {
        if (validateLicence()) {
            goToSubPage();
        }
    }

    private void onNextClick(View view) {
        submitIfValid();
    }

    /**
     * Checks stop at the first failure: the view's own error from collectData, then a plate that
     * differs from the one entered in the first step, then a missing licence photo. Only that
     * first message is toasted.
     */
    private boolean validateLicence() {
        String error = licenceView.collectData();
        if (error == null) {
            if (!licenceView.isPlateEqual(plateModel.getPlateNumber())) {
                error = "输入的车牌号与行驶证上的不符";
            }
        }
        if (error == null) {
            if (licenceView.getModel().photoFile == null) {
                error = "行驶证照片不能少，需要审核";
            }
        }

        if (error != null) {
            Toast.makeText(getContext(), error, Toast.LENGTH_SHORT).show();
        }
        return error == null;
    }

    private void goToSubPage() {
        PlateBindingActivity activity = (PlateBindingActivity) getActivity();
        VehicleLicenceSubFragment next = new VehicleLicenceSubFragment();
        activity.showFragment(next);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled results, and results that arrive after the view is gone, are ignored.
        if (resultCode != Activity.RESULT_OK || licenceView == null) return;
        licenceView.processActivityResult(requestCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PlateBindingActivity activity = (PlateBindingActivity) getActivity();
        plateModel = activity.plateInfo;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_vehicle_licence, container, false);
        Button button = view.findViewById(R.id.btn_next);
        button.setOnClickListener(this::onNextClick);
        PlateBindingActivity activity = (PlateBindingActivity) getActivity();
        licenceView = view.findViewById(R.id.licenceView);
        licenceView.setAttachedFragment(this);
        // The view is filled from the shared form, so fields entered earlier reappear when the
        // page is rebuilt.
        licenceView.bindData(activity.plateInfo.vehicleInfo, activity.plateInfo.getPlateNumber());
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        PlateBindingActivity activity = (PlateBindingActivity) getActivity();
        activity.setTitle("添加行驶证主页");
    }
}
