// Stand-in for the Baidu search SDK's point-to-address result.
package com.baidu.mapapi.search.geocode;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;

public final class ReverseGeoCodeResult extends SearchResult {
    private final LatLng location;
    private final String address;

    ReverseGeoCodeResult(ERRORNO error, LatLng location, String address) {
        super(error);
        this.location = location;
        this.address = address;
    }

    /**
     * The point that was looked up.
     */
    public LatLng getLocation() {
        return location;
    }

    public String getAddress() {
        return address;
    }
}
