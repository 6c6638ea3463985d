/*
 * ListView adapter that shows Baidu driving route choices. Each row shows a route's name,
 * distance, duration, congested distance and traffic light count. Rows are reused through a holder
 * kept in the view tag.
 */
package com.ixrevik.etraf.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.baidu.mapapi.search.route.DrivingRouteLine;
import com.ixrevik.etraf.R;
import com.ixrevik.etraf.navigation.DistanceFormat;

import java.util.List;

/**
 *  适配器：AdapterView和数据之间的桥梁
 */
public class RouteAdapter extends BaseAdapter {

    private final LayoutInflater inflater;
    /**
     * The caller's list is kept as given, not copied.
     */
    private final List<DrivingRouteLine> routes;

    public RouteAdapter(LayoutInflater inflater, List<DrivingRouteLine> routes){
        this.inflater = inflater;
        this.routes = routes;
    }

     public DrivingRouteLine getRoute(int position){
         return routes.get(position);
     }

    @Override
    public int getCount() {
        return routes.size();
    }

    @Override
    public Object getItem(int position) {
        return getRoute(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids follow list order.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        RouteViewHolder viewHolder;
        // A row is inflated only when none can be recycled, and the holder in the tag saves the
        // view lookups on reuse.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.listview_item_router_line, parent, false);
            viewHolder = new RouteViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (RouteViewHolder) convertView.getTag();
        }
        viewHolder.bind(position, getRoute(position));
        return convertView;
    }

    private static class RouteViewHolder {
        private TextView nameView;
        private TextView distanceView;
        private TextView durationView;
        private TextView congestionView;
        private TextView lightView;

        RouteViewHolder(View rootView) {
            nameView = rootView.findViewById(R.id.name);
            distanceView = rootView.findViewById(R.id.distance);
            durationView = rootView.findViewById(R.id.duration);
            congestionView = rootView.findViewById(R.id.conDis);
            lightView = rootView.findViewById(R.id.lightNum);
        }

        void bind(int position, DrivingRouteLine route) {
            // The first route is labeled as recommended and the others are numbered from one, so
            // position 2 reads as route 3.
            String name = (position == 0)? "线路1（推荐）" : "线路" + (position + 1);
            nameView.setText(name);
            // The light count gets a counting unit and the congestion distance a meter unit.
            lightView.setText(route.getLightNum() + "个");
            congestionView.setText(route.getCongestionDistance() + "米");
            // Distance and duration are shown through DistanceFormat rather than as raw numbers.
            distanceView.setText(DistanceFormat.formatDistance(route.getDistance()));
            durationView.setText(DistanceFormat.formatDuration(route.getDuration()));
        }
    }
}
