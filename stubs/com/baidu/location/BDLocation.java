// Stand-in for the Baidu location SDK's location fix, made from an android GPS fix.
package com.baidu.location;

import android.location.Location;

public final class BDLocation {
    public static final int TypeGpsLocation = 61;

    private final double latitude;
    private final double longitude;
    private final float radius;

    BDLocation(Location fix) {
        // Android's WGS-84 values are kept as they come; the SDK converts them to the option's
        // coordinate type.
        latitude = fix.getLatitude();
        longitude = fix.getLongitude();
        radius = fix.getAccuracy();
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    /**
     * The accuracy radius in meters.
     */
    public float getRadius() {
        return radius;
    }

    /**
     * The stand-in delivers GPS fixes only.
     */
    public int getLocType() {
        return TypeGpsLocation;
    }
}
