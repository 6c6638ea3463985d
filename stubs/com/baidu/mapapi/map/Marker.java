// Stand-in for the Baidu map SDK's marker on the map; the stand-in map reports no marker taps.
package com.baidu.mapapi.map;

public final class Marker {
    private Marker() {
    }
}
