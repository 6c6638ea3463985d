// Stand-in for the Baidu search SDK's route end point: a point, or a place name within a city.
package com.baidu.mapapi.search.route;

import com.baidu.mapapi.model.LatLng;

public final class PlanNode {
    final LatLng location;
    final String city;
    final String place;

    private PlanNode(LatLng location, String city, String place) {
        this.location = location;
        this.city = city;
        this.place = place;
    }

    public static PlanNode withLocation(LatLng location) {
        return new PlanNode(location, null, null);
    }

    public static PlanNode withCityNameAndPlaceName(String city, String place) {
        return new PlanNode(null, city, place);
    }
}
