/*
 * Holds a routing target given either as place text or as a map point, with the type fixed by
 * whichever constructor ran, plus the driving routes found for it later. Text can be set
 * afterwards, which point destinations need before they count as having a route.
 */
package com.ixrevik.etraf.navigation;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.route.DrivingRouteLine;

import java.util.List;

public final class Destination {

    private String text;
    private LatLng point;
    private DestinationType type;
    private List<DrivingRouteLine> routeLines;

    public Destination(String text) {
        this.text = text;
        this.type = DestinationType.TEXT;
    }

    public Destination(LatLng point) {
        this.point = point;
        this.type = DestinationType.POINT;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setRouteLines(List<DrivingRouteLine> routeLines) {
        this.routeLines = routeLines;
    }

    public LatLng getPoint() {
        return point;
    }

    public DestinationType getType() {
        return type;
    }

    public List<DrivingRouteLine> getRouteLines() {
        return routeLines;
    }

    /**
     * True only when text is set and at least one route line is stored, so a point destination
     * built without text stays false, even with routes, until setText is called.
     */
    public boolean hasRoute() {
        return text != null && routeLines != null && routeLines.size() > 0;
    }

    public enum DestinationType {
        TEXT, POINT
    }
}
