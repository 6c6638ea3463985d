// Stand-in for the Baidu map SDK's driving route overlay: it draws the route's path and its start
// and end markers as overlays on a BaiduMap.
package com.baidu.mapapi.overlayutil;

import android.graphics.Color;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.PolylineOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;
import com.baidu.mapapi.search.route.DrivingRouteLine;

import java.util.List;

public class DrivingRouteOverlay implements BaiduMap.OnMarkerClickListener {
    private final BaiduMap map;
    private DrivingRouteLine route;

    public DrivingRouteOverlay(BaiduMap map) {
        this.map = map;
    }

    public void setData(DrivingRouteLine route) {
        this.route = route;
    }

    public void addToMap() {
        if (route == null) {
            return;
        }
        List<LatLng> points = route.getPoints();
        map.addOverlay(new PolylineOptions().width(10).color(Color.BLUE).points(points));
        map.addOverlay(new MarkerOptions().position(points.get(0)));
        map.addOverlay(new MarkerOptions().position(points.get(points.size() - 1)));
    }

    /**
     * Centres the map on the route and zooms so that all of it shows.
     */
    public void zoomToSpan() {
        if (route == null) {
            return;
        }
        LatLngBounds.Builder bounds = new LatLngBounds.Builder();
        for (LatLng point : route.getPoints()) {
            bounds.include(point);
        }
        map.setMapStatus(MapStatusUpdateFactory.newLatLngBounds(bounds.build()));
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        return false;
    }
}
