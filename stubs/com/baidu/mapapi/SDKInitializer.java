// Stand-in for the Baidu map SDK's initializer: it keeps the one android.location.Geocoder behind
// GeoCoder and RoutePlanSearch (under Robolectric a test reaches its shadow through getGeocoder()).
package com.baidu.mapapi;

import android.content.Context;
import android.location.Geocoder;

public final class SDKInitializer {
    private static Geocoder geocoder;

    private SDKInitializer() {
    }

    public static void initialize(Context context) {
        geocoder = new Geocoder(context.getApplicationContext());
    }

    /**
     * Coordinates pass through the stand-in unchanged, so the type changes nothing.
     */
    public static void setCoordType(CoordType type) {
    }

    public static Geocoder getGeocoder() {
        if (geocoder == null) {
            throw new IllegalStateException("SDKInitializer.initialize has not been called");
        }
        return geocoder;
    }
}
