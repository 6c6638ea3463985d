/*
 * Presents the driving routes found for a destination in a bottom-anchored dialog and passes the
 * route the user picks to a sink. A point destination shows one card for its first route, with the
 * destination text, distance, duration and a button; a text destination shows a list of all
 * routes. Picking a list item or pressing the button closes the dialog before the sink receives
 * the line. A single AlertDialog is created lazily and reused, with its content replaced each time
 * it is shown.
 */
package com.ixrevik.etraf.navigation;

import android.app.AlertDialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mapapi.search.route.DrivingRouteLine;
import com.ixrevik.etraf.R;
import com.ixrevik.etraf.adapter.RouteAdapter;
import com.ixrevik.etraf.util.DialogUtils;

import java.util.List;

public final class RouteDialog {
    private final Context context;
    private final RoutePlanner.RouteLineSink sink;
    private AlertDialog dialog;

    /**
     * The sink receives the chosen line; RoutePlanner passes its own drawRoute here.
     */
    RouteDialog(Context context, RoutePlanner.RouteLineSink sink) {
        this.context = context;
        this.sink = sink;
    }

    /**
     * Card for a point destination: text is the destination's text, and distance and duration come
     * from the line through DistanceFormat.
     */
    private View createItemView(DrivingRouteLine line, String text) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View root = inflater.inflate(R.layout.layout_destination, null);
        TextView address = root.findViewById(R.id.address);
        address.setText(text);
        TextView distance = root.findViewById(R.id.distance);
        distance.setText(DistanceFormat.formatDistance(line.getDistance()));
        TextView duration = root.findViewById(R.id.duration);
        duration.setText(DistanceFormat.formatDuration(line.getDuration()));
        // The button captures this line, so pressing it behaves like picking it from the list.
        root.findViewById(R.id.come_here).setOnClickListener(v -> onComeHereClick(line, v));
        return root;
    }

    private View createListView(List<DrivingRouteLine> lines) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View root = inflater.inflate(R.layout.layout_dialog_router_line, null);
        ListView list = root.findViewById(R.id.list);
        // Each list row is backed by one line, so the item click can read its line back by
        // position.
        list.setAdapter(new RouteAdapter(inflater, lines));
        list.setOnItemClickListener(this::onItemClick);
        return root;
    }

    private void dismissDialog() {
        DialogUtils.dismiss(dialog);
    }

    /**
     * The dialog is reused across calls; the style gives it the bottom slide animation.
     */
    private void showDialog(View view) {
        if (dialog == null) {
            dialog = new AlertDialog.Builder(context, R.style.BottomAnimDialog).create();
        }
        // The view is set after show() so it replaces the layout the AlertDialog installs when it
        // is first shown.
        dialog.show();
        dialog.setContentView(view);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setGravity(Gravity.BOTTOM);
            WindowManager.LayoutParams lp = window.getAttributes();
            // Full width and wrap height make the window a bottom sheet instead of a centred box.
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            window.setAttributes(lp);
        }
    }

    private void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        DrivingRouteLine line = (DrivingRouteLine) parent.getAdapter().getItem(position);
        addRoute(line);
    }

    private void addRoute(DrivingRouteLine line) {
        // The dialog closes before the sink runs, so drawing the route happens with the sheet
        // already gone.
        dismissDialog();
        sink.add(line);
    }

    private void onComeHereClick(DrivingRouteLine line, View v) {
        addRoute(line);
    }

    /**
     * Does nothing unless the destination has text and at least one route; a POINT type shows only
     * the first route, any other type the full list.
     */
    public void showRoutes(Destination destination) {
        if (!destination.hasRoute()) {
            return;
        }
        List<DrivingRouteLine> routeLines = destination.getRouteLines();
        View view = destination.getType() == Destination.DestinationType.POINT ?
                createItemView(routeLines.get(0), destination.getText()) : createListView(routeLines);
        showDialog(view);
    }
}
