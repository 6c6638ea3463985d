// Stand-in for the Baidu search SDK's address-to-point result; the stand-in answers no such search.
package com.baidu.mapapi.search.geocode;

public final class GeoCodeResult {
    private GeoCodeResult() {
    }
}
