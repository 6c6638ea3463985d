// Stand-in for the Baidu map SDK's map status change: a new status, or bounds to show whole.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;

public final class MapStatusUpdate {
    private final MapStatus status;
    private final LatLngBounds bounds;

    MapStatusUpdate(MapStatus status, LatLngBounds bounds) {
        this.status = status;
        this.bounds = bounds;
    }

    /**
     * The status the map takes from its current one, for a view of the given size in pixels.
     */
    MapStatus apply(MapStatus current, int width, int height) {
        if (bounds == null) {
            return new MapStatus(status.target != null ? status.target : current.target,
                    Float.isNaN(status.zoom) ? current.zoom : status.zoom);
        }
        LatLng ne = bounds.northeast, sw = bounds.southwest;
        LatLng centre = new LatLng((ne.latitude + sw.latitude) / 2, (ne.longitude + sw.longitude) / 2);
        double span = Math.max(ne.latitude - sw.latitude, ne.longitude - sw.longitude);
        int pixels = Math.min(width, height) > 0 ? Math.min(width, height) : 256;
        // The largest zoom at which the span fits the view's shorter side.
        float zoom = span > 0 ? (float) (Math.log(360 * pixels / (256 * span)) / Math.log(2)) : MapStatus.MAX_ZOOM;
        return new MapStatus(centre, zoom);
    }
}
