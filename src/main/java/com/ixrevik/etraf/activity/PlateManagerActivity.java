/*
 * Lists the user's bound plates, with a footer row that opens PlateBindingActivity. Plates reload
 * from VehicleApi.listVehicles on every resume, so returning from binding refreshes the list. The
 * adapter's dialog and the progress indicator are dismissed on destroy.
 */
package com.ixrevik.etraf.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.ixrevik.etraf.R;
import com.ixrevik.etraf.adapter.PlateAdapter;
import com.ixrevik.etraf.api.VehicleApi;

/**
 * 车牌管理页面
 */
public class PlateManagerActivity extends BaseTitleActivity {

    private ListView plateListView;
    private View footerView;
    private PlateAdapter plateAdapter;


    private void onAddPlateClick(View view) {
        openPlateBinding();
    }


    //region ====初始化区===
    private void onPlatesLoaded(VehicleApi.VehicleListResponse response) {
        dismissProgress();

        if (response.isSuccess()) {
            // Success replaces the adapter's plates; failure keeps the earlier list and shows the
            // message.
            plateAdapter.setPlates(response.vehicles);
        } else {
            Toast.makeText(this, response.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    private void initViews() {
        plateListView = findViewById(R.id.plate_list);
        // Inflated without a parent and added as the footer before setAdapter is called.
        footerView = getLayoutInflater().inflate(R.layout.plate_manage_footer, null);
        plateListView.addFooterView(footerView);

        // 设置列表
        plateAdapter = new PlateAdapter(this);
        plateListView.setAdapter(plateAdapter);

        // 设置添加按钮
        footerView.setOnClickListener(v -> onAddPlateClick(v));
    }
    //endregion

    private void loadPlates() {
        showProgress();
        VehicleApi.listVehicles(response -> onPlatesLoaded(response));
    }

    private void openPlateBinding() {
        Intent intent = new Intent(this,PlateBindingActivity.class);
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_plate_manager);
        setTitle("车牌维护");
        initViews();
    }

    @Override
    public void onDestroy() {
        // Closes any dialog still open from the adapter before the window goes away.
        plateAdapter.dismissDialog();
        dismissProgress();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume, including the first one after onCreate.
        loadPlates();
    }
}
