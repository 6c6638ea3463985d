// Stand-in for the Baidu map SDK's distance helper: the great-circle distance, through Android.
package com.baidu.mapapi.utils;

import android.location.Location;

import com.baidu.mapapi.model.LatLng;

public final class DistanceUtil {
    private DistanceUtil() {
    }

    /**
     * The distance in meters between the two points.
     */
    public static double getDistance(LatLng a, LatLng b) {
        float[] result = new float[1];
        Location.distanceBetween(a.latitude, a.longitude, b.latitude, b.longitude, result);
        return result[0];
    }
}
