// Stand-in for the Baidu search SDK's indoor route result; the stand-in plans driving routes only.
package com.baidu.mapapi.search.route;

public final class IndoorRouteResult {
    private IndoorRouteResult() {
    }
}
