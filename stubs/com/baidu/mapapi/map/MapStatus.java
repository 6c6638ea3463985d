// Stand-in for the Baidu map SDK's map status: the point at the centre of the view and the zoom.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public final class MapStatus {
    static final float MIN_ZOOM = 3, MAX_ZOOM = 21;

    /**
     * A status from a Builder leaves what it was not given null or NaN; applied to a map, those
     * keep the map's current values.
     */
    public final LatLng target;
    public final float zoom;

    MapStatus(LatLng target, float zoom) {
        this.target = target;
        this.zoom = Float.isNaN(zoom) ? zoom : Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
    }

    /**
     * The stand-in's linear scale: 256 pixels span the whole globe at zoom 0, halving per level.
     */
    static double degreesPerPixel(float zoom) {
        return 360 / (256 * Math.pow(2, zoom));
    }

    public static final class Builder {
        private LatLng target;
        private float zoom = Float.NaN;

        public Builder target(LatLng target) {
            this.target = target;
            return this;
        }

        public Builder zoom(float zoom) {
            this.zoom = zoom;
            return this;
        }

        public MapStatus build() {
            return new MapStatus(target, zoom);
        }
    }
}
