// Stand-in for the Baidu location SDK's client (a device): it asks Android's LocationManager for
// GPS fixes at the option's scan span and hands each on to the registered listeners.
package com.baidu.location;

import android.content.Context;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public final class LocationClient {
    private final LocationManager locationManager;
    private final List<BDLocationListener> listeners = new ArrayList<>();
    private LocationClientOption option = new LocationClientOption();
    private boolean started;

    private final LocationListener gpsListener = fix -> {
        BDLocation location = new BDLocation(fix);
        for (BDLocationListener listener : new ArrayList<>(listeners)) {
            listener.onReceiveLocation(location);
        }
    };

    public LocationClient(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Takes effect at the next start().
     */
    public void setLocOption(LocationClientOption option) {
        this.option = option;
    }

    public void registerLocationListener(BDLocationListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void unRegisterLocationListener(BDLocationListener listener) {
        listeners.remove(listener);
    }

    /**
     * Without the location permission no fix arrives, as on a device.
     */
    public void start() {
        if (started) {
            return;
        }
        started = true;
        try {
            // Only GPS is asked, whatever the mode. A scan span of 0 asks for fixes as often as
            // they come, where the SDK locates just once for any span under 1000 ms.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, option.scanSpan, 0,
                    gpsListener, Looper.getMainLooper());
        } catch (SecurityException noPermission) {
            // Nothing to deliver.
        }
    }

    public void stop() {
        if (started) {
            started = false;
            locationManager.removeUpdates(gpsListener);
        }
    }

    public boolean isStarted() {
        return started;
    }
}
