/*
 * Runs driving-route searches to a destination and draws the chosen route on the map. search()
 * shows a blocking spinner, stores the destination and starts an asynchronous request. The result
 * callback closes the spinner and then either draws the only route of a text destination at once,
 * or stores the routes on the destination and opens RouteDialog, whose sink is drawRoute. The
 * stored destination is shared by the callback, drawRoute and the public helpers, so results are
 * read against whatever search() last stored. destroy() releases the search object and any open
 * spinner.
 */
package com.ixrevik.etraf.navigation;

import android.app.ProgressDialog;
import android.content.Context;
import android.widget.Toast;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.overlayutil.DrivingRouteOverlay;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.route.BikingRouteResult;
import com.baidu.mapapi.search.route.DrivingRouteLine;
import com.baidu.mapapi.search.route.DrivingRoutePlanOption;
import com.baidu.mapapi.search.route.DrivingRouteResult;
import com.baidu.mapapi.search.route.IndoorRouteResult;
import com.baidu.mapapi.search.route.MassTransitRouteResult;
import com.baidu.mapapi.search.route.OnGetRoutePlanResultListener;
import com.baidu.mapapi.search.route.PlanNode;
import com.baidu.mapapi.search.route.RoutePlanSearch;
import com.baidu.mapapi.search.route.TransitRouteResult;
import com.baidu.mapapi.search.route.WalkingRouteResult;
import com.ixrevik.etraf.fragment.MapFragment;
import com.ixrevik.etraf.util.DialogUtils;

import java.util.List;

public final class RoutePlanner {
    private final RoutePlanSearch search;
    private final Context context;
    private final BaiduMap map;
    private final RouteDialog routeDialog;
    private Destination destination;
    private ProgressDialog progressDialog;

    public RoutePlanner(Context context, BaiduMap baiduMap) {
        this.context = context;
        this.map = baiduMap;

        // One search object is reused for every request; its listener is attached once, before any
        // search can run.
        search = RoutePlanSearch.newInstance();
        setupListener();
        // drawRoute is the sink, so a line picked in the dialog is drawn exactly as a single
        // direct result is.
        routeDialog = new RouteDialog(context, this::drawRoute);
    }

    /**
     * Clears every overlay first, so only one route is ever drawn; the overlay is also the marker
     * click listener so its markers react to taps.
     */
    private void drawRoute(DrivingRouteLine route) {
        map.clear();
        DrivingRouteOverlay overlay = new DrivingRouteOverlay(map);
        map.setOnMarkerClickListener(overlay);
        overlay.setData(route);
        overlay.addToMap();
        // Only text destinations get zoomed to fit the whole route; for a point destination the
        // camera is left where it is.
        if (this.destination.getType() == Destination.DestinationType.TEXT) {
            overlay.zoomToSpan();
        }
        // Sets the static markerShown flag on MapFragment once a route is on the map.
        MapFragment.markerShown = true;
    }

    private void showToast(String message){
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    private void setupListener() {
        search.setOnGetRoutePlanResultListener(new OnGetRoutePlanResultListener() {
            @Override
            public void onGetWalkingRouteResult(WalkingRouteResult walkingRouteResult) {
            }

            @Override
            public void onGetTransitRouteResult(TransitRouteResult transitRouteResult) {
            }

            @Override
            public void onGetMassTransitRouteResult(MassTransitRouteResult massTransitRouteResult) {
            }

            @Override
            public void onGetDrivingRouteResult(DrivingRouteResult drivingRouteResult) {
                // The spinner is closed first, so it goes away on success, on an error and on an
                // empty result alike.
                dismissProgress();
                // 0表示没找到结果
                int n = 0;
                if (drivingRouteResult != null && drivingRouteResult.error == SearchResult.ERRORNO.NO_ERROR) {
                    List<DrivingRouteLine> lines = drivingRouteResult.getRouteLines();
                    if (lines != null) {
                        n = lines.size();
                    }
                    if (n > 0) {
                        handleRoutes(lines, n);
                        return;
                    }
                }
                // Reached for a null result, any error code or zero lines.
                showToast("抱歉，未找到结果");
            }

            @Override
            public void onGetIndoorRouteResult(IndoorRouteResult indoorRouteResult) {

            }

            @Override
            public void onGetBikingRouteResult(BikingRouteResult bikingRouteResult) {

            }

            private void handleRoutes(List<DrivingRouteLine> lines, int n) {
                // Example: a text destination with one line is drawn directly; with three lines,
                // or a point destination even with one line, the lines are stored and the dialog
                // opens.
                if (destination.getType() == Destination.DestinationType.TEXT && n == 1) {
                    drawRoute(lines.get(0));
                } else {
                    destination.setRouteLines(lines);
                    showRouteList();
                }
            }
        });
    }

    private void dismissProgress() {
        DialogUtils.dismiss(progressDialog);
        // Nulled after dismissal so a later call has no old dialog to close.
        progressDialog=null;
    }

    private void showProgress() {
        // An earlier spinner is dismissed first, so a repeated search replaces it rather than
        // stacking another. It is not cancellable and stays until a result, a failed request or
        // destroy() closes it.
        DialogUtils.dismiss(progressDialog);
        progressDialog = new ProgressDialog(context);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

        // The message is shown with the spinner style and cannot be cancelled by the user.
        progressDialog.setMessage("请稍候...");
        progressDialog.setCancelable(false);
        progressDialog.show();

    }

    public void destroy() {
        search.destroy();
        // No result comes after this, so a pending spinner is closed here.
        dismissProgress();
    }

    /**
     * sp is the start node. A text destination is looked up by place name within a fixed city; a
     * point destination uses its coordinates.
     */
    public void search(PlanNode sp, Destination dest) {
        showProgress();
        this.destination = dest;
        PlanNode ep = destination.getType() == Destination.DestinationType.TEXT ?
                PlanNode.withCityNameAndPlaceName("深圳",destination.getText()) :
                PlanNode.withLocation(destination.getPoint());
        // The ECAR_DIS_FIRST policy asks for routes ordered by shortest distance.
        boolean res = search.drivingSearch(
                new DrivingRoutePlanOption().from(sp).to(ep).policy(DrivingRoutePlanOption.DrivingPolicy.ECAR_DIS_FIRST)
        );
        // A false return means the request was not sent, so no callback will close the spinner and
        // it is closed here.
        if (!res) {
            dismissProgress();
            showToast("查找路线失败，请重试");
        }
    }

    /**
     * Sets text on the current destination; a point destination needs this before hasRoute()
     * passes and the dialog can show its card.
     */
    public void updateText(String text) {
        if (destination != null)
            this.destination.setText(text);
    }

    /**
     * Reopens the dialog for the current destination; nothing happens before the first search or
     * while it has no routes.
     */
    public void showRouteList() {
        if (this.destination != null)
            routeDialog.showRoutes(this.destination);
    }

    /**
     * Receives the single route line chosen by the user.
     */
    public interface RouteLineSink {
        void add(DrivingRouteLine routeLine);
    }
}
