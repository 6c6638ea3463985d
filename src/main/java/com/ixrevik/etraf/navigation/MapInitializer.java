/*
 * Initialises the map SDK once per process with the application context and sets its coordinate
 * type to BD09LL, the same type the location clients request. The flag is checked again inside the
 * class lock so concurrent first calls initialise only once.
 */
package com.ixrevik.etraf.navigation;

import android.content.Context;

import com.baidu.mapapi.CoordType;
import com.baidu.mapapi.SDKInitializer;

public class MapInitializer {
    static boolean initialized;

    public static void initialize(Context context) {
        if (!initialized) {
            synchronized (MapInitializer.class) {
                if (!initialized) {
                    SDKInitializer.initialize(context.getApplicationContext());
                    SDKInitializer.setCoordType(CoordType.BD09LL);
                    initialized = true;
                }
            }
        }
    }
}
