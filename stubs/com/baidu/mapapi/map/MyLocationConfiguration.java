// Stand-in for the Baidu map SDK's "my location" display settings.
package com.baidu.mapapi.map;

public final class MyLocationConfiguration {
    final LocationMode mode;

    /**
     * The stand-in draws no marker, so only the mode counts: FOLLOWING keeps the map centred on
     * each new location.
     */
    public MyLocationConfiguration(LocationMode mode, boolean enableDirection, BitmapDescriptor customMarker) {
        this.mode = mode;
    }

    public enum LocationMode {
        NORMAL, FOLLOWING
    }
}
