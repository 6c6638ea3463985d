/*
 * Home-screen notice that fetches the user's vehicle list and shows itself only when the list
 * calls for action. refresh starts the request, and its callback turns the response into a
 * BindingState. setState stores that state and updates visibility and text. A failed response, or
 * a list where at least one vehicle has a sign type, resolves to Invalid, which hides the view.
 * The button always opens the plate manager activity.
 */
package com.ixrevik.etraf.widget;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixrevik.etraf.R;
import com.ixrevik.etraf.activity.PlateManagerActivity;
import com.ixrevik.etraf.api.VehicleApi;
import com.ixrevik.etraf.billing.VehicleRecord;

import java.util.List;

public class BindingNoticeView extends LinearLayout {
    enum BindingState{
        Invalid,
        NeedAddPlate,
        NeedBindPlay,
    }

    private TextView unbindText;
    /**
     * Starts as Invalid, but updateView runs only once a state is set, so before the first refresh
     * the visibility is whatever the layout declares.
     */
    private BindingState state=BindingState.Invalid;

    public BindingNoticeView(Context context) {
        super(context);
        initView(context);
    }
    public BindingNoticeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }
    public BindingNoticeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }
    private void initView(Context context){
        LayoutInflater.from(context).inflate(R.layout.home_binding, this, true);
        unbindText = findViewById(R.id.home_unbind_tv);
        findViewById(R.id.home_bind_btn).setOnClickListener(view->onBindClick(view));
    }

    private void onBindClick(View view) {
        Intent intent = new Intent(getContext(), PlateManagerActivity.class);
        getContext().startActivity(intent);
    }

    /**
     * Runs as the listVehicles callback; response.vehicles is read only when the response
     * succeeds.
     */
    private void onPlateListLoaded(VehicleApi.VehicleListResponse response) {
        if(response.isSuccess()) {
            updateStateFromPlates(response.vehicles);
        }else{
            Log.i("Home", "加载车牌列表失败:" + response.getMessage());
            setState(BindingState.Invalid);
        }
    }

    /**
     * An empty list gives NeedAddPlate, and a non-empty list gives NeedBindPlay only when every
     * record's hasSignType is false. For example, two vehicles where one has a sign type stay
     * Invalid, which hides the notice.
     */
    private void updateStateFromPlates(List<VehicleRecord> vehicles) {
        BindingState newState = BindingState.Invalid;
        if(vehicles.size()==0){
            newState=BindingState.NeedAddPlate;
        }else{
            boolean allUnbound=true;
            for(VehicleRecord item:vehicles) {
                if (item.hasSignType()) {
                    allUnbound=false;
                }
            }
            if(allUnbound){
                newState=BindingState.NeedBindPlay;
            }
        }
        setState(newState);
    }

    private void updateView(){
        // Invalid hides the whole view and leaves the label untouched; the other two states show
        // the view and each sets its own label.
        setVisibility(state==BindingState.Invalid?GONE:VISIBLE);
        if(state==BindingState.NeedAddPlate) {
            unbindText.setText("尚未绑定车牌");
        }else if(state==BindingState.NeedBindPlay) {
            unbindText.setText("尚未绑定车牌付支付方式");
        }
    }

    private void setState(BindingState val){
        state=val;
        updateView();
    }

    /**
     * Each call issues a new request; the state changes only when that request's callback runs.
     */
    public void refresh() {
        VehicleApi.listVehicles(response -> onPlateListLoaded(response));
    }
}
