/*
 * Shows a map that opens on a fixed coordinate and plans routes from the user's current location
 * to a tapped point or a typed place name. A first tap starts a reverse-geocode lookup and a route
 * to the raw coordinate. The address comes back later through the geocoder listener, which puts a
 * marker, the address text and the route list on screen. A second tap clears the marker instead.
 * The map view, tracker and route planner are rebuilt with each view, while the geocoder lives as
 * long as the fragment. The tracker runs only between onResume and onPause.
 */
package com.ixrevik.etraf.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.map.TextureMapView;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.baidu.mapapi.search.route.PlanNode;
import com.ixrevik.etraf.R;
import com.ixrevik.etraf.activity.TrackActivity;
import com.ixrevik.etraf.navigation.Destination;
import com.ixrevik.etraf.navigation.LocationTracker;
import com.ixrevik.etraf.navigation.MapInitializer;
import com.ixrevik.etraf.navigation.RoutePlanner;

public class MapFragment extends Fragment {

    private TextureMapView mapView;
    private BaiduMap baiduMap;
    private RoutePlanner routeHelper;
    private GeoCoder geoCoder;
    private LocationTracker locator;
    private BitmapDescriptor markerIcon;
    // Whether a marker for a tapped location is currently on the map.
    public static boolean markerShown;

    /**
     * Called from initMap once baiduMap exists; it animates to a hard-coded latitude/longitude
     * instead of the user's position.
     */
    private void moveToDefaultPosition() {
        MapStatus mapStatus = new MapStatus.Builder()
                .target(new LatLng(22.620000, 114.070000)).build();
        MapStatusUpdate mapStatusUpdate = MapStatusUpdateFactory.newMapStatus(mapStatus);
        baiduMap.animateMapStatus(mapStatusUpdate);
    }

    private void initViews(View view) {
        initMap(view);
        setupSearch(view);
        // Both helpers take baiduMap, so initMap on the line above must run first or they would
        // get null.
        locator = new LocationTracker(getContext(), baiduMap);
        routeHelper = new RoutePlanner(getContext(), baiduMap);
        view.findViewById(R.id.fab).setOnClickListener(this::onFabClick);
        markerIcon = BitmapDescriptorFactory.fromResource(R.mipmap.icon_gcoding);
    }

    private void showMarker(LatLng position) {
        // clear() drops every overlay on the map, so at most one tapped-place marker is shown at a
        // time.
        baiduMap.clear();
        MarkerOptions marker = new MarkerOptions().position(position).icon(markerIcon);
        baiduMap.addOverlay(marker);
        markerShown = true;
    }

    /**
     * Runs on the main thread from the geocoder callback; the finishing check skips UI work when
     * the lookup returns after the user has left.
     */
    private void showReverseResult(ReverseGeoCodeResult result) {
        Activity activity = getActivity();
        if (activity == null || activity.isFinishing()) return;
        showMarker(result.getLocation());
        routeHelper.updateText(result.getAddress());
        routeHelper.showRouteList();
    }

    private void planRouteTo(Destination destination) {
        // The start node is read from the map's own location data, so planning waits until the
        // tracker reports idle; until then the user only gets a toast saying location is still in
        // progress.
        if (locator.isIdle()) {
            MyLocationData location = baiduMap.getLocationData();
            LatLng currentLocation = new LatLng(location.latitude, location.longitude);
            PlanNode from = PlanNode.withLocation(currentLocation);
            routeHelper.search(from, destination);
        } else {
            showToast("正在定位中，请稍后...");
        }
    }

    private void openTrack() {
        startActivity(new Intent(getContext(), TrackActivity.class));
    }

    private void initMap(View view) {
        mapView = view.findViewById(R.id.map_view);
        mapView.showZoomControls(false);
        baiduMap = mapView.getMap();
        baiduMap.setCompassEnable(false);
        setupMapClick();
        moveToDefaultPosition();
    }

    /**
     * reverseGeoCode only reports whether the request was sent. The address arrives later in
     * onGetReverseGeoCodeResult, while routing to the raw coordinate starts at once. A false
     * return shows a retry toast and plans no route. While locating, nothing is looked up: the
     * address would go to the previous destination.
     */
    private void reverseGeocode(LatLng position) {
        // When the tracker is busy the || short-circuits, so no lookup is sent but planRouteTo
        // still runs and shows its wait toast.
        if (!locator.isIdle() || geoCoder.reverseGeoCode(new ReverseGeoCodeOption().location(position))) {
            planRouteTo(new Destination(position));
        } else {
            showToast("地址解析失败, 请重试");
        }
    }

    private void showToast(String text) {
        Toast.makeText(getContext(), text, Toast.LENGTH_SHORT).show();
    }

    /**
     * Empty or null queries are ignored; a non-empty one is routed by name, with no geocoding
     * here.
     */
    private void searchAddress(String query) {
        if (!TextUtils.isEmpty(query)) {
            planRouteTo(new Destination(query));
        }
    }

    private void setupMapClick() {
        baiduMap.setOnMapClickListener(new BaiduMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng location) {
                // A tap either looks up the tapped place or clears the shown marker.
                if (!markerShown) {
                    reverseGeocode(location);
                } else {
                    // This also removes anything else drawn on the map, since clear() is not
                    // limited to the marker.
                    baiduMap.clear();
                    markerShown = false;
                }
            }

            @Override
            public boolean onMapPoiClick(MapPoi mapPoi) {
                return false;
            }
        });
    }

    private void setupSearch(View view) {
        SearchView searchView = view.findViewById(R.id.search);
        // Tapping the collapsed search icon calls expandSearch, which opens the text field.
        searchView.setOnClickListener(MapFragment::expandSearch);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                searchAddress(query);
                // Returning true marks the submit as handled by this listener.
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return false;
            }
        });
    }

    private void setupGeoCoder() {
        // Only reverse results are used; the forward-geocode callback is left empty.
        geoCoder.setOnGetGeoCodeResultListener(new OnGetGeoCoderResultListener() {
            @Override
            public void onGetGeoCodeResult(GeoCodeResult geoCodeResult) {

            }

            @Override
            public void onGetReverseGeoCodeResult(final ReverseGeoCodeResult reverseGeoCodeResult) {
                // Failed or empty lookups are dropped without a message; the route to the raw
                // coordinate has already been requested by then.
                if (reverseGeoCodeResult == null || reverseGeoCodeResult.error != SearchResult.ERRORNO.NO_ERROR) {
                    return;
                }
                // The result is posted to the main looper so the map and views are touched only on
                // the UI thread.
                new Handler(Looper.getMainLooper()).post(() -> onReverseResult(reverseGeoCodeResult));
            }

            private void onReverseResult(ReverseGeoCodeResult reverseGeoCodeResult) {
                showReverseResult(reverseGeoCodeResult);
            }
        });
    }

    private static void expandSearch(View view) {
        if (view instanceof SearchView) {
            ((SearchView) view).setIconified(false);
        }
    }

    private void onFabClick(View view) {
        openTrack();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        MapInitializer.initialize(getContext());
        View view = inflater.inflate(R.layout.fragment_map, container, false);
        initViews(view);
        // The geocoder outlives view rebuilds: it is created only while null and destroyed in
        // onDestroy, so a recreated view reuses it and its listener.
        if (geoCoder == null) {
            geoCoder = GeoCoder.newInstance();
            setupGeoCoder();
        }
        return view;
    }

    /**
     * The map view, tracker and route planner belong to this view; the next onCreateView builds
     * new ones.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        routeHelper.destroy();
        mapView.onDestroy();
        TextureMapView.setMapCustomEnable(false);
        mapView = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Nulling geoCoder lets the null check in onCreateView build a new one if this instance
        // creates a view again.
        geoCoder.destroy();
        geoCoder = null;
        // Reset here because the static flag would otherwise carry a stale marker state into the
        // next MapFragment.
        markerShown = false;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The map is paused together with the fragment, and the tracker is stopped so location
        // updates run only while the page is visible.
        mapView.onPause();
        locator.stop();
    }

    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
        locator.start();
    }
}
