/*
 * Follows the device by GPS, centres the map on it and, while recording, draws the travelled path
 * as a polyline with start and end markers. Fixes enter through locationListener: until one passes
 * filterFix they only feed that stability filter, and afterwards each fix that has moved far
 * enough becomes the new last point, recentres the map and, when recording, is appended to the
 * track, which is then redrawn. The points list is the filter buffer before the first fix and the
 * track after it. startTracking and stopTracking switch the location client and heading sensor on
 * and off, startRecording and stopRecording bound a track, and stopRecording (while the client
 * runs) resets state so the next session filters again.
 */
package com.ixrevik.etraf.navigation;

import android.content.Context;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationConfiguration;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.map.PolylineOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.DistanceUtil;
import com.ixrevik.etraf.R;

import java.util.ArrayList;
import java.util.List;

public final class TrackRecorder {
    private BaiduMap map;
    /**
     * Filter buffer while firstFix is true, then the recorded track; both uses clear it when they
     * finish.
     */
    private List<LatLng> points;
    /**
     * Last accepted position. It starts at (0,0), so the first accurate fix is always far from it
     * and resets the filter.
     */
    private LatLng lastPoint;
    /**
     * True until filterFix accepts a fix; while true, the sensor listener does not push location
     * data.
     */
    private boolean firstFix = true;
    private BitmapDescriptor startIcon;
    private BitmapDescriptor endIcon;
    private LocationClient locationClient;
    private SensorManager sensorManager;
    private double latitude, longitude, lastSensorValue;
    private float accuracy, zoom = 18.0f;
    private int direction;
    private MyLocationData locationData;
    private TrackListener listener;
    /**
     * recording makes fixes go into the track; pendingStart holds the onStart callback until the
     * first recorded point.
     */
    private boolean recording,pendingStart;

    public TrackRecorder(Context context, BaiduMap baiduMap) {
        initMap(baiduMap);
        initLocationClient(context);
        loadIcons();
        points = new ArrayList<>();
        lastPoint = new LatLng(0, 0);
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    // Returns a point only after five consecutive accurate fixes close to each other
    private LatLng filterFix(BDLocation location) {
        // A fix with accuracy radius over 40 m is dropped without touching the buffer. The first
        // accurate fix only resets the buffer, since it is far from (0,0), and five more are then
        // needed, each within 10 m of the one before, so at the 1000 ms scan span at least six GPS
        // fixes pass before a point is returned.
        if (location.getRadius() > 40) {
            return null;
        }
        LatLng p = new LatLng(location.getLatitude(), location.getLongitude());
        double d = DistanceUtil.getDistance(lastPoint, p);
        if (d > 10) {
            lastPoint = p;
            points.clear();
        } else {
            points.add(p);
            lastPoint = p;
            if (points.size() >= 5) {
                points.clear();
                return p;
            }
        }
        return null;
    }

    private void initLocationClient(Context context) {
        locationClient = new LocationClient(context);
        // locationListener is a field initializer, which Java runs before the constructor body, so
        // it is already set when registered here.
        locationClient.registerLocationListener(locationListener);
        LocationClientOption option = new LocationClientOption();

        // Device_Sensors mode takes positions from the device's own GPS and not from network
        // positioning.
        option.setLocationMode(LocationClientOption.LocationMode.Device_Sensors);//设置定位模式
        option.setOpenGps(true);//打开gps
        option.setCoorType("bd09ll");//设置坐标类型
        option.setScanSpan(1000);
        locationClient.setLocOption(option);
    }

    private final SensorEventListener sensorListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent sensorEvent) {
            double x = sensorEvent.values[SensorManager.DATA_X];
            // The threshold compares consecutive readings, because lastSensorValue is updated on
            // every event below, whether or not the heading changed.
            if (Math.abs(x - lastSensorValue) > 1.0) {
                direction = (int) x;
                // Before the first accepted fix the heading is only stored; updateLocation uses it
                // once a position exists.
                if (!firstFix) {
                    locationData = new MyLocationData.Builder()
                            .accuracy(accuracy).direction(direction).latitude(latitude).longitude(longitude).build();
                    map.setMyLocationData(locationData);
                }
            }
            lastSensorValue = x;

        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int i) {

        }
    };

    private final BDLocationListener locationListener = new BDLocationListener() {
        @Override
        public void onReceiveLocation(BDLocation bdLocation) {
            if (bdLocation == null) {
                return;
            }
            // Any location type other than GPS is ignored, so the filter and the track see
            // satellite fixes only.
            if(bdLocation.getLocType()!=BDLocation.TypeGpsLocation){
                return;
            }
            // The first accepted fix only centres the map and calls listener.onLocated(); it is never
            // added to the track.
            if (firstFix) {
                LatLng p = filterFix(bdLocation);
                if (p == null) {
                    return;
                } else {
                    firstFix = false;
                    lastPoint = p;
                }
                updateLocation(bdLocation, p);
                if (listener != null) {
                    listener.onLocated();
                }
                return;
            }
            LatLng p = new LatLng(bdLocation.getLatitude(), bdLocation.getLongitude());
            double d = DistanceUtil.getDistance(lastPoint, p);
            // Distance is measured from the last accepted point rather than the last fix, so a
            // slow drift adds up until it crosses 5 m while recording or 2 m otherwise.
            if (recording && d < 5) {
                return;
            } else if (!recording && d < 2) {
                return;
            }
            if (recording) {
                // onStart fires once, on the first point appended after startRecording; with no
                // listener set, the flag stays armed until one is.
                if (pendingStart && listener != null) {
                    pendingStart = false;
                    listener.onStart();
                }
                points.add(p);
            }
            lastPoint = p;
            updateLocation(bdLocation, p);
            // Each accepted fix wipes all overlays and redraws the whole track, so when not
            // recording the map is left with no overlays, including any end marker from an earlier
            // session.
            map.clear();
            if (recording) {
                MarkerOptions startMarker = new MarkerOptions();
                // points is not empty here because p was just appended, so index 0 is the first
                // recorded point.
                startMarker.position(points.get(0));
                startMarker.icon(startIcon);
                map.addOverlay(startMarker);

                PolylineOptions polyline = new PolylineOptions()
                        .width(13)
                        .color(Color.BLUE)
                        .points(points);
                map.addOverlay(polyline);
            }
        }
    };

    /**
     * The marker gets the raw fix, its accuracy and the current heading, while the camera animates
     * to p at the user's last zoom.
     */
    private void updateLocation(BDLocation bdLocation, LatLng p) {
        // update my position
        latitude = bdLocation.getLatitude();
        longitude = bdLocation.getLongitude();
        accuracy = bdLocation.getRadius();

        locationData = new MyLocationData.Builder()
                .accuracy(accuracy).direction(direction).latitude(latitude).longitude(longitude).build();
        map.setMyLocationData(locationData);
        // update map center
        MapStatus.Builder builder = new MapStatus.Builder().target(p).zoom(zoom);
        map.animateMapStatus(MapStatusUpdateFactory.newMapStatus(builder.build()));
    }

    private void initMap(BaiduMap map) {
        this.map = map;
        setInitialStatus(map);
        map.setMyLocationEnabled(true);
        // FOLLOWING mode keeps the location marker in view; true turns on the direction arrow and
        // null keeps the default icon.
        map.setMyLocationConfiguration(new MyLocationConfiguration(
                MyLocationConfiguration.LocationMode.FOLLOWING,
                true,
                null
        ));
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
                // Stores the zoom of each finished map movement so recentring does not undo the
                // user's pinch.
                zoom = mapStatus.zoom;
            }
        });
    }

    private void setInitialStatus(BaiduMap map) {
        // Shown before any fix arrives, at zoom 18 and a fixed coordinate.
        map.setMapStatus(MapStatusUpdateFactory.newMapStatus(new MapStatus.Builder()
                .zoom(zoom)
                .target(new LatLng(22.62, 114.07))
                .build()));
    }

    private void loadIcons() {
        startIcon = BitmapDescriptorFactory.fromResource(R.mipmap.icon_start);
        endIcon = BitmapDescriptorFactory.fromResource(R.mipmap.icon_end);

    }

    /**
     * Starts the client only if tracking has not already done so; if the first fix has not yet
     * passed the filter, recording waits for it.
     */
    public void startRecording() {
        map.clear();
        recording = true;
        pendingStart=true;
        if (!locationClient.isStarted()) {
            locationClient.start();
        }
    }

    public void setListener(TrackListener listener) {
        this.listener = listener;
    }

    public void stopRecording() {
        // Acts only while the client is running; otherwise the flags and track stay as they are.
        if (locationClient.isStarted()) {
            locationClient.stop();
            if (recording) {
                // An end marker is added only when the track has at least two points, at its last
                // point, on top of the overlays already drawn.
                if (points.size() > 1) {
                    MarkerOptions endMarker = new MarkerOptions();
                    endMarker.position(points.get(points.size() - 1));
                    endMarker.icon(endIcon);
                    map.addOverlay(endMarker);
                }
            }
            points.clear();
            // Resetting lastPoint and firstFix makes the next session pass through filterFix from
            // the start.
            lastPoint = new LatLng(0, 0);
            firstFix = true;
            recording = false;
            pendingStart=false;
        }
    }

    public boolean isRecording() {
        return recording;
    }

    /**
     * Registers heading updates and starts GPS fixes; recording can then be turned on and off on
     * top of this.
     */
    public void startTracking() {
        sensorManager.registerListener(sensorListener,
                sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION), SensorManager.SENSOR_DELAY_UI);
        locationClient.start();
    }

    /**
     * The client is shared with recording, so stopping it here also halts track updates; the
     * recording flag is not changed.
     */
    public void stopTracking() {
        sensorManager.unregisterListener(sensorListener);
        if (locationClient.isStarted()) {
            locationClient.stop();
        }
    }

    /**
     * Undoes the constructor's listener registration, hides the location layer and clears
     * overlays; the client itself is stopped by stopTracking or stopRecording.
     */
    public void release() {
        locationClient.unRegisterLocationListener(locationListener);
        map.setMyLocationEnabled(false);
        map.clear();
    }

    /**
     * onLocated reports the first fix that passes the filter, and onStart the first point recorded
     * after startRecording.
     */
    public interface TrackListener {
        void onStart();

        void onLocated();
    }
}
