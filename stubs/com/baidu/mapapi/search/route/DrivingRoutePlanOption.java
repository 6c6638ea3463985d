// Stand-in for the Baidu search SDK's driving route request.
package com.baidu.mapapi.search.route;

public final class DrivingRoutePlanOption {
    PlanNode from;
    PlanNode to;

    public DrivingRoutePlanOption from(PlanNode from) {
        this.from = from;
        return this;
    }

    public DrivingRoutePlanOption to(PlanNode to) {
        this.to = to;
        return this;
    }

    /**
     * The stand-in always lists the shortest route first, as ECAR_DIS_FIRST asks.
     */
    public DrivingRoutePlanOption policy(DrivingPolicy policy) {
        return this;
    }

    public enum DrivingPolicy {
        ECAR_DIS_FIRST
    }
}
