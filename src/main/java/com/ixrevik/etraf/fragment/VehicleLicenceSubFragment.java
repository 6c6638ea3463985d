/*
 * Third binding step: a sub-page view edits the CapacityInfo held by the shared form. Next checks
 * the view's data and the photo of the licence's secondary page, then asks PlateBindingActivity to
 * start the binding. Activity results go to the view in the same way as on the main licence page.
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
import com.ixrevik.etraf.billing.CapacityInfo;
import com.ixrevik.etraf.activity.PlateBindingActivity;
import com.ixrevik.etraf.widget.VehicleLicenceSubPageView;

public class VehicleLicenceSubFragment extends Fragment {

    private VehicleLicenceSubPageView subPageView;
    private CapacityInfo subPageModel;

    private void submitIfValid() {
        if (validateSubPage()) {
            finishBinding();
        }
    }

    private void onNextClick(View view) {
        submitIfValid();
    }

    /**
     * The view's collectData error takes precedence; only when it passes is the photo of the
     * secondary page required.
     */
    private boolean validateSubPage() {
        String error = subPageView.collectData();
        if (error == null) {
            if (subPageView.getModel().imageFile == null) {
                error = "请拍摄行驶证副页，需要审核";
            }
        }
        if (error != null) {
            Toast.makeText(getContext(), error, Toast.LENGTH_SHORT).show();
        }
        return error == null;
    }

    private void finishBinding() {
        PlateBindingActivity activity = (PlateBindingActivity) getActivity();
        // The last step hands off to the activity, which performs the binding itself.
        activity.startBinding();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results are dropped when cancelled or when the view no longer exists.
        if (resultCode != Activity.RESULT_OK || subPageView == null) return;
        subPageView.processActivityResult(requestCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PlateBindingActivity activity = (PlateBindingActivity) getActivity();
        // Taken once in onCreate, so a rebuilt view is bound to the same model and keeps what was
        // entered.
        subPageModel = activity.plateInfo.capacityInfo;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_vehicle_licence_sub, container, false);
        Button button = view.findViewById(R.id.btn_next);
        button.setOnClickListener(this::onNextClick);
        subPageView = view.findViewById(R.id.subPageView);
        subPageView.setAttachedFragment(this);
        subPageView.setModel(subPageModel);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        PlateBindingActivity activity = (PlateBindingActivity) getActivity();
        activity.setTitle("添加行驶证副页");
    }
}
