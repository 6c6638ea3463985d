/*
 * First step of plate binding: the user types a plate on the vehicle keyboard and picks a plate
 * colour. Every keystroke or colour change runs refreshNextButton, which writes both into the
 * VehicleForm shared through PlateBindingActivity and enables Next only when the form accepts
 * them. Next asks VehicleApi whether the plate can be bound, and success moves on to
 * VehicleLicenceFragment. A non-network failure triggers a second request for the user's vehicle
 * list to explain the refusal. A progress dialog on the host covers each request.
 */
package com.ixrevik.etraf.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.Toast;

import com.parkingwang.vehiclekeyboard.a.e;
import com.parkingwang.vehiclekeyboard.b.d;
import com.parkingwang.vehiclekeyboard.b.g;
import com.parkingwang.vehiclekeyboard.view.InputView;
import com.ixrevik.etraf.R;
import com.ixrevik.etraf.billing.VehicleForm;
import com.ixrevik.etraf.billing.VehicleRecord;
import com.ixrevik.etraf.activity.BaseTitleActivity;
import com.ixrevik.etraf.activity.HelpActivity;
import com.ixrevik.etraf.activity.PlateBindingActivity;
import com.ixrevik.etraf.api.BaseResponse;
import com.ixrevik.etraf.api.VehicleApi;

import java.util.ArrayList;

public class PlateFragment extends Fragment implements d {

    private InputView inputView;
    private VehicleForm plateModel;
    private Button nextButton;
    private g keyboardHelper;
    /**
     * Remembers the mode last applied to the keyboard, so refreshNextButton reapplies it only when
     * the colour crosses the threshold.
     */
    private boolean newEnergy = false;
    /**
     * Starting text for the plate input; restorePlateInput applies it, and refreshNextButton
     * overwrites it with what the user typed.
     */
    private String plateNumber = "粤B";

    private AdapterView.OnItemSelectedListener colorSelectListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
            refreshNextButton();
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {}
    };

    private void submitPlate() {
        checkPlateBinding();
    }

    /**
     * Compares plates ignoring case. A match in the user's own list means the plate is already
     * bound here, so no rebind is needed; no match, including an empty list, means it is bound to
     * another phone and must be unbound first.
     */
    private void checkDuplicatePlate(ArrayList<VehicleRecord> vehicles) {
        boolean found = false;
        String msg;
        for (VehicleRecord r : vehicles) {
            if (plateModel.getPlateNumber().compareToIgnoreCase(r.getPlate()) == 0) {
                found = true;
                break;
            }
        }
        if (found) {
            msg = "该车牌已经绑定，不需要重复绑定";
        } else {
            msg = "该车牌已经绑定其他手机，请先解除绑定";
        }
        Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
    }

    private void showGuide(View view) {
        HelpActivity.showPlateBindingGuide(getActivity());
    }

    // Resizes the root so that it ends where the keyboard starts.
    private void adjustKeyboardHeight(View root, View view, int left, int top, int right, int bottom,
                                      int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // location[0] receives the keyboard view's window position and location[1] the root's; the
        // new height is the gap between their top edges. Example: keyboard top at y=1200, root top
        // at y=200 gives a root height of 1000.
        int[][] location = new int[2][2];
        keyboardHelper.a().getLocationInWindow(location[0]);
        root.getLocationInWindow(location[1]);
        ViewGroup.LayoutParams lp = root.getLayoutParams();
        lp.height = location[0][1] - location[1][1];
        root.setLayoutParams(lp);
    }

    private void onBindingResult(BaseResponse response) {
        // Called before the activity check because hideProgress does its own null check.
        hideProgress();
        // The user may have left the page before the reply came.
        if (getActivity() == null) {
            return;
        }
        if (response.isSuccess()) {
            goToVehicleLicence();
        } else if (response.isNetworkError()) {
            Toast.makeText(getContext(), response.getMessage(), Toast.LENGTH_SHORT).show();
        } else {
            // Any other failure is explained by fetching the vehicle list and checking whether
            // this plate is among them.
            queryPlateList();
        }
    }

    private void onPlateListResult(VehicleApi.VehicleListResponse response) {
        hideProgress();
        if (getActivity() == null) {
            return;
        }
        if (response.isSuccess()) {
            checkDuplicatePlate(response.vehicles);
        } else {
            Toast.makeText(getContext(), response.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    private void onNextClick(View view) {
        submitPlate();
    }

    private void showProgress() {
        // Server callbacks can run after the fragment is detached, so a null activity is skipped
        // rather than dereferenced.
        BaseTitleActivity activity = (BaseTitleActivity) getActivity();
        if (activity != null) activity.showProgress();
    }

    private void hideProgress() {
        BaseTitleActivity activity = (BaseTitleActivity) getActivity();
        if (activity != null) activity.dismissProgress();
    }

    private void checkPlateBinding() {
        showProgress();
        VehicleApi.checkVehicle(plateModel.getPlateNumber(), plateModel.getColorIndex(),
                response -> onBindingResult(response));
    }

    private void queryPlateList() {
        showProgress();
        VehicleApi.listVehicles(response -> onPlateListResult(response));
    }

    private void goToVehicleLicence() {
        if (keyboardHelper.c()) {
            keyboardHelper.b(getActivity());
        }
        // The next step reads the same VehicleForm from the activity, so nothing needs to be
        // passed to it.
        PlateBindingActivity activity = (PlateBindingActivity) getActivity();
        VehicleLicenceFragment next = new VehicleLicenceFragment();
        activity.showFragment(next);
    }

    /**
     * Returns quietly if the view is gone, since it is also triggered by input callbacks.
     */
    private void refreshNextButton() {
        View view = getView();
        if (view == null) return;
        plateNumber = inputView.getNumber();
        Spinner colorSpinner = view.findViewById(R.id.plate_color);
        int colorItem = colorSpinner.getSelectedItemPosition();
        // Colour positions from 4 on switch the keyboard's plate mode.
        if (colorItem >= 4 && !newEnergy) {
            keyboardHelper.b().a(plateNumber, true);
            newEnergy = true;
        } else if (colorItem < 4 && newEnergy) {
            keyboardHelper.b().a(plateNumber, false);
            newEnergy = false;
        }
        boolean valid = plateModel.setColorIndex(colorItem);
        // The && short-circuits, so a rejected colour leaves the plate number unwritten to the
        // form.
        valid = valid && plateModel.setPlateNumber(plateNumber);
        // Enabled only when both setters accepted their value and the form as a whole is valid.
        nextButton.setEnabled(plateModel.isValid() && valid);
    }

    /**
     * Posted from onCreateView so it runs after the input view is attached, reapplying the stored
     * number and mode when the view is rebuilt.
     */
    private void restorePlateInput() {
        keyboardHelper.b().a(plateNumber, newEnergy);
    }

    /**
     * Both callbacks simply recompute the button state from the current input.
     */
    @Override
    public void a(String number, boolean completed) {
        refreshNextButton();
    }

    @Override
    public void b(String number, boolean automatic) {
        refreshNextButton();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PlateBindingActivity activity = (PlateBindingActivity) getActivity();
        // The form belongs to the host activity, so edits here are seen by the later binding
        // steps.
        plateModel = activity.plateInfo;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_plate, container, false);
        nextButton = view.findViewById(R.id.plate_next);
        nextButton.setOnClickListener(this::onNextClick);
        Spinner spinner = view.findViewById(R.id.plate_color);
        spinner.setOnItemSelectedListener(colorSelectListener);
        inputView = view.findViewById(R.id.input_view);
        keyboardHelper = new g(getActivity());
        keyboardHelper.a(inputView, getActivity());
        keyboardHelper.a().setKeyboardType(e.FULL);
        keyboardHelper.b().a(this);
        inputView.post(this::restorePlateInput);
        // Sets the initial state from the form alone, before any input or colour callback has
        // fired.
        nextButton.setEnabled(plateModel.isValid());
        // Each relayout of the keyboard view resizes the root so the form stays above it.
        keyboardHelper.a().addOnLayoutChangeListener(
                (v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) ->
                        adjustKeyboardHeight(view, v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom));
        view.findViewById(R.id.guide_label).setOnClickListener(this::showGuide);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        PlateBindingActivity activity = (PlateBindingActivity) getActivity();
        // Set on each resume because the host activity shows several steps, each with its own
        // title.
        activity.setTitle("车牌绑定");
    }
}
