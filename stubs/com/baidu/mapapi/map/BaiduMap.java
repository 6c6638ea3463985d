// Stand-in for the Baidu map SDK's map: it keeps the overlays, the "my location" data, the status
// and the listeners, and calls the listeners; it draws nothing.
package com.baidu.mapapi.map;

import android.view.View;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class BaiduMap {
    private final View view;
    private final List<OverlayOptions> overlays = new ArrayList<>();
    private MapStatus status = new MapStatus(new LatLng(39.915, 116.404), 12);
    private MyLocationData locationData;
    private MyLocationConfiguration locationConfiguration;
    private boolean myLocationEnabled;
    private OnMapClickListener clickListener;
    private OnMapStatusChangeListener statusListener;

    BaiduMap(View view) {
        this.view = view;
    }

    /**
     * Nothing is returned here, where the SDK's addOverlay returns the Overlay it drew.
     */
    public void addOverlay(OverlayOptions options) {
        overlays.add(options);
    }

    /**
     * Removes every overlay.
     */
    public void clear() {
        overlays.clear();
    }

    /**
     * The overlays on the map, oldest first (the stand-in's own, to let a test see what is drawn).
     */
    public List<OverlayOptions> getOverlays() {
        return Collections.unmodifiableList(overlays);
    }

    public void setMapStatus(MapStatusUpdate update) {
        status = update.apply(status, view.getWidth(), view.getHeight());
        if (statusListener != null) {
            statusListener.onMapStatusChangeStart(status);
            statusListener.onMapStatusChange(status);
            statusListener.onMapStatusChangeFinish(status);
        }
    }

    /**
     * The stand-in does not animate: the change is made at once, as setMapStatus makes it.
     */
    public void animateMapStatus(MapStatusUpdate update) {
        setMapStatus(update);
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public void setMyLocationConfiguration(MyLocationConfiguration configuration) {
        locationConfiguration = configuration;
    }

    public void setMyLocationData(MyLocationData data) {
        locationData = data;
        if (myLocationEnabled && locationConfiguration != null
                && locationConfiguration.mode == MyLocationConfiguration.LocationMode.FOLLOWING) {
            setMapStatus(MapStatusUpdateFactory.newMapStatus(new MapStatus.Builder()
                    .target(new LatLng(data.latitude, data.longitude)).build()));
        }
    }

    public MyLocationData getLocationData() {
        return locationData;
    }

    /**
     * The stand-in draws no compass.
     */
    public void setCompassEnable(boolean enabled) {
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        clickListener = listener;
    }

    public void setOnMapStatusChangeListener(OnMapStatusChangeListener listener) {
        statusListener = listener;
    }

    /**
     * The stand-in reports every tap as a map click, none as a marker click.
     */
    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
    }

    /**
     * A tap at (x, y) in the view: the point lies off the target by the pixels from the view's
     * centre, at the current zoom's scale.
     */
    void onTap(float x, float y) {
        if (clickListener == null) {
            return;
        }
        double scale = MapStatus.degreesPerPixel(status.zoom);
        double latitude = status.target.latitude - (y - view.getHeight() / 2f) * scale;
        double longitude = status.target.longitude + (x - view.getWidth() / 2f) * scale;
        clickListener.onMapClick(new LatLng(Math.max(-90, Math.min(90, latitude)),
                ((longitude + 180) % 360 + 360) % 360 - 180));
    }

    /**
     * A destroyed map keeps nothing and calls no listener.
     */
    void destroy() {
        overlays.clear();
        clickListener = null;
        statusListener = null;
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);

        boolean onMapPoiClick(MapPoi poi);
    }

    public interface OnMapStatusChangeListener {
        void onMapStatusChangeStart(MapStatus status);

        void onMapStatusChangeStart(MapStatus status, int reason);

        void onMapStatusChange(MapStatus status);

        void onMapStatusChangeFinish(MapStatus status);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }
}
