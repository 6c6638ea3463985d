// Stand-in for the Baidu search SDK's geocoder: it hands the lookup on to the android Geocoder
// that SDKInitializer keeps and delivers the result on the main looper.
package com.baidu.mapapi.search.geocode;

import android.location.Address;
import android.location.Geocoder;
import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;

import java.util.List;

public final class GeoCoder {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private OnGetGeoCoderResultListener listener;

    private GeoCoder() {
    }

    public static GeoCoder newInstance() {
        return new GeoCoder();
    }

    public void setOnGetGeoCodeResultListener(OnGetGeoCoderResultListener listener) {
        this.listener = listener;
    }

    /**
     * Returns whether the request was sent; the first address found, or RESULT_NOT_FOUND, arrives
     * later.
     */
    public boolean reverseGeoCode(ReverseGeoCodeOption option) {
        LatLng point = option.location;
        if (point == null) {
            return false;
        }
        SDKInitializer.getGeocoder().getFromLocation(point.latitude, point.longitude, 1,
                new Geocoder.GeocodeListener() {
                    @Override
                    public void onGeocode(List<Address> addresses) {
                        deliver(addresses.isEmpty() ? null : addresses.get(0), point);
                    }

                    @Override
                    public void onError(String message) {
                        deliver(null, point);
                    }
                });
        return true;
    }

    /**
     * After this no result is delivered.
     */
    public void destroy() {
        listener = null;
    }

    private void deliver(Address address, LatLng point) {
        ReverseGeoCodeResult result = address == null
                ? new ReverseGeoCodeResult(SearchResult.ERRORNO.RESULT_NOT_FOUND, point, null)
                : new ReverseGeoCodeResult(SearchResult.ERRORNO.NO_ERROR, point,
                address.getMaxAddressLineIndex() >= 0 ? address.getAddressLine(0) : address.getFeatureName());
        handler.post(() -> {
            if (listener != null) {
                listener.onGetReverseGeoCodeResult(result);
            }
        });
    }
}
