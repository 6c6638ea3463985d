// Stand-in for the Baidu search SDK's route planning: place names are looked up through the
// android Geocoder that SDKInitializer keeps, routes are worked out from the two end points, and
// the result arrives on the main looper.
package com.baidu.mapapi.search.route;

import android.location.Address;
import android.location.Geocoder;
import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.function.Consumer;

public final class RoutePlanSearch {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private OnGetRoutePlanResultListener listener;

    private RoutePlanSearch() {
    }

    public static RoutePlanSearch newInstance() {
        return new RoutePlanSearch();
    }

    public void setOnGetRoutePlanResultListener(OnGetRoutePlanResultListener listener) {
        this.listener = listener;
    }

    /**
     * Returns whether the request was sent; the routes, or RESULT_NOT_FOUND when an end point's
     * place is not found, arrive later.
     */
    public boolean drivingSearch(DrivingRoutePlanOption option) {
        if (option.from == null || option.to == null) {
            return false;
        }
        resolve(option.from, start -> resolve(option.to, end -> {
            DrivingRouteResult result = start == null || end == null
                    ? new DrivingRouteResult(SearchResult.ERRORNO.RESULT_NOT_FOUND, null)
                    : new DrivingRouteResult(SearchResult.ERRORNO.NO_ERROR, plan(start, end));
            handler.post(() -> {
                if (listener != null) {
                    listener.onGetDrivingRouteResult(result);
                }
            });
        }));
        return true;
    }

    /**
     * After this no result is delivered.
     */
    public void destroy() {
        listener = null;
    }

    /**
     * Hands the node's point, or null when its place is not found, to then.
     */
    private static void resolve(PlanNode node, Consumer<LatLng> then) {
        if (node.location != null) {
            then.accept(node.location);
            return;
        }
        SDKInitializer.getGeocoder().getFromLocationName(node.city + " " + node.place, 1,
                new Geocoder.GeocodeListener() {
                    @Override
                    public void onGeocode(List<Address> addresses) {
                        Address found = addresses.isEmpty() ? null : addresses.get(0);
                        then.accept(found == null || !found.hasLatitude() || !found.hasLongitude()
                                ? null : new LatLng(found.getLatitude(), found.getLongitude()));
                    }

                    @Override
                    public void onError(String message) {
                        then.accept(null);
                    }
                });
    }

    /**
     * The straight line, and unless the ends share a latitude or longitude, the two paths of two
     * legs that meet at the corners where one end's latitude crosses the other's longitude, as
     * along a street grid; shortest first.
     */
    private static List<DrivingRouteLine> plan(LatLng start, LatLng end) {
        List<DrivingRouteLine> lines = new ArrayList<>();
        lines.add(new DrivingRouteLine(Arrays.asList(start, end)));
        if (start.latitude != end.latitude && start.longitude != end.longitude) {
            lines.add(new DrivingRouteLine(Arrays.asList(start, new LatLng(start.latitude, end.longitude), end)));
            lines.add(new DrivingRouteLine(Arrays.asList(start, new LatLng(end.latitude, start.longitude), end)));
        }
        lines.sort(Comparator.comparingInt(DrivingRouteLine::getDistance));
        return lines;
    }
}
