// Stand-in for the Baidu search SDK's driving route: a path of straight legs, driven at a fixed
// speed; the stand-in knows of no traffic lights or jams.
package com.baidu.mapapi.search.route;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.DistanceUtil;

import java.util.List;

public final class DrivingRouteLine {
    /**
     * 60 km/h, in meters per second.
     */
    private static final double SPEED = 60000 / 3600.0;
    private final List<LatLng> points;
    private final int distance;

    DrivingRouteLine(List<LatLng> points) {
        this.points = points;
        double meters = 0;
        for (int i = 1; i < points.size(); i++) {
            meters += DistanceUtil.getDistance(points.get(i - 1), points.get(i));
        }
        distance = (int) Math.round(meters);
    }

    /**
     * The path from start to end.
     */
    public List<LatLng> getPoints() {
        return points;
    }

    /**
     * In meters.
     */
    public int getDistance() {
        return distance;
    }

    /**
     * In seconds.
     */
    public int getDuration() {
        return (int) Math.round(distance / SPEED);
    }

    public int getLightNum() {
        return 0;
    }

    public int getCongestionDistance() {
        return 0;
    }
}
