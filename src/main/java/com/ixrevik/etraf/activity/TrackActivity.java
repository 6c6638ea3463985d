/*
 * Shows a map and records a vehicle track with TrackRecorder. The floating button toggles
 * recording, and updateFabIcon keeps the local tracking flag and icon in step. Location tracking
 * follows the lifecycle separately from recording: it starts in onResume and stops in onPause. The
 * listener hides the progress overlay when the recorder starts and reveals the button once a
 * location arrives.
 */
package com.ixrevik.etraf.activity;

import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.view.View;
import android.widget.LinearLayout;

import com.baidu.mapapi.map.MapView;
import com.ixrevik.etraf.R;
import com.ixrevik.etraf.navigation.TrackRecorder;

/**
 * 车辆轨迹记录页面
 */
public class TrackActivity extends BaseTitleActivity {

    private MapView mapView;
    private LinearLayout progressContainer;
    private FloatingActionButton fab;
    /**
     * Local copy of the recording state, set only in updateFabIcon and read by toggleTracking.
     */
    private boolean tracking;

    private TrackRecorder trackRecorder;

    /**
     * onStart hides the overlay that startTracking showed; onLocated makes the button visible.
     */
    private final TrackRecorder.TrackListener recorderListener = new TrackRecorder.TrackListener() {
        @Override
        public void onStart() {
            // 隐藏等待圈
            progressContainer.setVisibility(View.GONE);
        }

        @Override
        public void onLocated() {
            // 显示按钮
            fab.setVisibility(View.VISIBLE);
        }
    };

    private void onFabClick(View v) {
        toggleTracking();
    }

    private void updateFabIcon(boolean isRecording) {
        // Flag and icon change together, so the icon always shows what the next tap does: stop
        // while recording, start otherwise.
        tracking = isRecording;
        int icon = isRecording ? R.drawable.ic_stop_trace_24dp : R.drawable.ic_start_trace_24dp;
        fab.setImageResource(icon);
    }

    private void initViews() {
        mapView = findViewById(R.id.mapView);
        mapView.showZoomControls(false);
        progressContainer = findViewById(R.id.pbContainer);
        fab = findViewById(R.id.fab);
        fab.setOnClickListener(v -> onFabClick(v));
    }

    private void initRecorder() {
        // Needs the map from initViews, so initRecorder must run after it.
        trackRecorder = new TrackRecorder(this, mapView.getMap());
        trackRecorder.setListener(recorderListener);
    }

    //region ==开始定位和停止定位===
    private void toggleTracking() {
        if (!tracking) {
            startTracking();
        } else {
            stopTracking();
        }
    }

    private void startTracking() {
        progressContainer.setVisibility(View.VISIBLE);
        // 开启轨迹定位
        trackRecorder.startRecording();
        updateFabIcon(true);
    }

    private void stopTracking() {
        // The overlay is hidden at once on stop, since no recorder start callback follows.
        progressContainer.setVisibility(View.GONE);
        // 关闭轨迹定位
        trackRecorder.stopRecording();
        updateFabIcon(false);
    }
    //endregion

    //====生命周期
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_track);
        initViews();

        initRecorder();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // 销毁记录器
        trackRecorder.release();

        // 销毁地图
        mapView.onDestroy();
        mapView = null;
    }

    @Override
    protected void onPause() {
        // Only location tracking stops here; recording is left to the recorder, and onResume reads
        // its state back.
        super.onPause();

        // 关闭定位
        trackRecorder.stopTracking();

        // 暂停地图
        mapView.onPause();
    }

    @Override
    protected void onResume() {
        // The button state comes from the recorder, not from the local flag.
        super.onResume();

        // 恢复地图
        mapView.onResume();
        // 开启定位
        trackRecorder.startTracking();
        // 按录制状态更新按钮
        updateFabIcon(trackRecorder.isRecording());
    }
}
