/*
 * Shows the device's position and heading on a map while active. start() enables the my-location
 * layer, registers a location listener and an orientation-sensor listener, then starts the
 * location client; stop() undoes these in reverse order. Both listeners write the shared latitude,
 * longitude, accuracy and direction fields and rebuild the location data from them, so each update
 * keeps the other's latest values. The first fix after start() also animates the camera to the
 * position at the zoom the user last left, and later fixes move only the marker.
 */
package com.ixrevik.etraf.navigation;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MyLocationConfiguration;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.model.LatLng;
import com.ixrevik.etraf.MainApplication;

public final class LocationTracker {
    private final BaiduMap map;
    private final SensorManager sensorManager;
    private LocationClient locationClient;
    private MyLocationData locationData;
    private double latitude, longitude, lastSensorValue;
    /**
     * Zoom used when recentring; it starts at 18 and then takes the zoom of each finished map
     * movement, so recentring keeps the user's chosen scale.
     */
    private float accuracy, zoom = 18;
    private int direction;
    /**
     * Set by start() and cleared by the first fix that follows, so only that fix moves the camera;
     * isIdle() returns its inverse.
     */
    private boolean following;

    public LocationTracker(Context context, BaiduMap baiduMap) {
        this.map = baiduMap;
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        init();
    }

    private void init() {
        setupMap();
        setupLocationClient();
    }

    private void setupMap() {
        // NORMAL mode leaves the camera alone, so the only recentring is the explicit one in
        // locationListener; true turns on the direction arrow and null keeps the default marker.
        map.setMyLocationConfiguration(new MyLocationConfiguration(
                MyLocationConfiguration.LocationMode.NORMAL, true, null));
        map.setOnMapStatusChangeListener(new BaiduMap.OnMapStatusChangeListener() {
            @Override
            public void onMapStatusChangeStart(MapStatus mapStatus) {

            }

            @Override
            public void onMapStatusChangeStart(MapStatus mapStatus, int i) {

            }

            @Override
            public void onMapStatusChange(MapStatus mapStatus) {
            }

            @Override
            public void onMapStatusChangeFinish(MapStatus mapStatus) {
                zoom = mapStatus.zoom;
            }
        });
    }

    private void setupLocationClient() {
        // The client is built on the application instance rather than the passed context.
        locationClient = new LocationClient(MainApplication.getInstance());
        LocationClientOption option = new LocationClientOption();

        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);

        // bd09ll matches the coordinate type MapInitializer sets on the SDK, so fixes go to the
        // map without conversion.
        option.setCoorType("bd09ll");

        // Asks for a fix every 1000 ms; each one arrives in locationListener.
        option.setScanSpan(1000);

        option.setIsNeedAddress(true);

        option.setOpenGps(true);

        option.setLocationNotify(true);

        option.setIsNeedLocationDescribe(true);

        option.setIsNeedLocationPoiList(true);

        // Both flags are set to false and simulated GPS is not enabled, so the client keeps its
        // default handling for these cases.
        option.setIgnoreKillProcess(false);

        option.SetIgnoreCacheException(false);

        option.setEnableSimulateGps(false);

        locationClient.setLocOption(option);
    }

    public boolean isIdle() {
        return !following;
    }

    /**
     * The listener is registered before locationClient.start() so the first fix has a receiver.
     */
    public void start() {
        following = true;
        map.setMyLocationEnabled(true);
        locationClient.registerLocationListener(locationListener);
        sensorManager.registerListener(sensorListener,
                sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION), SensorManager.SENSOR_DELAY_UI);
        locationClient.start();
    }

    public void stop() {
        locationClient.stop();
        sensorManager.unregisterListener(sensorListener);
        locationClient.unRegisterLocationListener(locationListener);
        map.setMyLocationEnabled(false);
    }

    private final BDLocationListener locationListener = new BDLocationListener() {
        @Override
        public void onReceiveLocation(BDLocation bdLocation) {
            if (bdLocation == null) {
                return;
            }
            latitude = bdLocation.getLatitude();
            longitude = bdLocation.getLongitude();
            accuracy = bdLocation.getRadius();

            // Uses the heading last stored by the sensor listener, so the arrow keeps its
            // direction between sensor events.
            locationData = new MyLocationData.Builder()
                    .accuracy(accuracy).latitude(latitude).longitude(longitude)
                    .direction(direction).build();
            map.setMyLocationData(locationData);

            // Centres on this fix at the tracked zoom, then clears following so the user can pan
            // freely afterwards.
            if (following) {
                following = false;
                LatLng latLng = new LatLng(bdLocation.getLatitude(), bdLocation.getLongitude());
                MapStatus.Builder builder = new MapStatus.Builder().target(latLng).zoom(zoom);
                map.animateMapStatus(MapStatusUpdateFactory.newMapStatus(builder.build()));
            }
        }
    };

    private final SensorEventListener sensorListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent sensorEvent) {
            double x = sensorEvent.values[SensorManager.DATA_X];
            // Changes of 1 degree or less from the last drawn heading skip the redraw; a slow turn
            // adds up until it crosses that.
            if (Math.abs(x - lastSensorValue) > 1.0) {
                // The azimuth is truncated to whole degrees; the stored position and accuracy are
                // reused, so only the arrow turns.
                direction = (int) x;
                locationData = new MyLocationData.Builder()
                        .accuracy(accuracy).direction(direction).latitude(latitude).longitude(longitude).build();
                map.setMyLocationData(locationData);
                lastSensorValue = x;
            }

        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int i) {

        }
    };
}
