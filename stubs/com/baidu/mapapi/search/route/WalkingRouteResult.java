// Stand-in for the Baidu search SDK's walking route result; the stand-in plans driving routes only.
package com.baidu.mapapi.search.route;

public final class WalkingRouteResult {
    private WalkingRouteResult() {
    }
}
