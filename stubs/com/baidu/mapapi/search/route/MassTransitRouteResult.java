// Stand-in for the Baidu search SDK's mass transit route result; the stand-in plans driving routes only.
package com.baidu.mapapi.search.route;

public final class MassTransitRouteResult {
    private MassTransitRouteResult() {
    }
}
