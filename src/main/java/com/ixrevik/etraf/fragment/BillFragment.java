/*
 * Shows one plate's parking bills in a paged list backed by RecordAdapter and SwipeToLoadLayout.
 * Loading starts in onViewCreated with a refresh that sends a null paging key to BillQuery, while
 * load-more sends the last shown order's orderNo. Results come back through relayLoaded to
 * onBillsLoaded, which drops them if the fragment is detached and otherwise posts the adapter
 * update to the layout's view queue. plate and color come only from the arguments that newInstance
 * writes.
 */
package com.ixrevik.etraf.fragment;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.aspsine.swipetoloadlayout.SwipeToLoadLayout;
import com.ixrevik.etraf.R;
import com.ixrevik.etraf.activity.BaseTitleActivity;
import com.ixrevik.etraf.adapter.RecordAdapter;
import com.ixrevik.etraf.billing.ParkingOrder;
import com.ixrevik.etraf.data.BillQuery;
import com.ixrevik.etraf.widget.DividerItemDecoration;

import java.util.List;

public class BillFragment extends android.support.v4.app.Fragment
        implements com.aspsine.swipetoloadlayout.OnLoadMoreListener,
        com.aspsine.swipetoloadlayout.OnRefreshListener {

    private String plate;
    private SwipeToLoadLayout swipeLayout;
    private RecyclerView recyclerView;
    private int color;
    private RecordAdapter adapter;

    /**
     * Use this factory rather than the constructor: onCreate reads PLATE and COLOR from these
     * arguments and would throw on a fragment that has none.
     */
    public static android.support.v4.app.Fragment newInstance(String plate, int color) {
        BillFragment fragment = new BillFragment();
        Bundle bundle = new Bundle();
        bundle.putString("PLATE", plate);
        bundle.putInt("COLOR", color);
        fragment.setArguments(bundle);
        return fragment;
    }

    private void showItems(List<ParkingOrder> data) {
        adapter.setRecords(data);
        swipeLayout.setRefreshing(false);
    }

    private void loadBills(boolean isRefresh, String startAt) {
        ((BaseTitleActivity) getActivity()).showProgress();
        BillQuery.getInstance().queryBills(plate, color, startAt,
                list -> relayLoaded(isRefresh, list));
    }

    private void onBillsLoaded(boolean isRefresh, List<ParkingOrder> list) {
        // The query finishes asynchronously, so the fragment may already be detached; getContext()
        // is then null and the result is discarded.
        if(getContext()==null) return;
        ((BaseTitleActivity)getActivity()).dismissProgress();
        // There are four cases. A non-empty refresh replaces the list, and a non-empty load-more
        // appends to it. An empty load-more shows the no-more toast and turns load-more off. An
        // empty refresh replaces the list with nothing.
        if (list.size() > 0) {
            if (isRefresh) {
                swipeLayout.post(()->refreshItems(list));
            } else {
                swipeLayout.post(()->appendItems(list));
            }
        } else {
            if (!isRefresh) {
                Toast.makeText(getContext(), R.string.no_more_records, Toast.LENGTH_SHORT).show();
                swipeLayout.post(this::finishLoadMore);
            } else {
                swipeLayout.post(()->showItems(list));
            }
        }
    }

    private void appendItems(List<ParkingOrder> records) {
        adapter.addRecords(records);
        swipeLayout.setLoadingMore(false);
    }

    private void relayLoaded(boolean isRefresh, List<ParkingOrder> list) {
        onBillsLoaded(isRefresh, list);
    }

    private void finishLoadMore() {
        swipeLayout.setLoadingMore(false);
        // Once disabled, load-more stays off for this view, because a later refresh does not turn
        // it back on.
        swipeLayout.setLoadMoreEnabled(false);
    }

    private void refreshItems(List<ParkingOrder> records) {
        adapter.setRecords(records);
        swipeLayout.setRefreshing(false);
    }

    private void showRefreshing() {
        swipeLayout.setRefreshing(true);
    }

    @Override
    public void onLoadMore() {
        ParkingOrder order = adapter.getLastRecord();
        // The last shown order number is the cursor for the next page. With an empty adapter an
        // empty string is sent, unlike the null a refresh sends.
        String token = order == null ? "" : order.orderNo;
        loadBills(false, token);
    }

    @Override
    public void onRefresh() {
        loadBills(true, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Sets the refresh indicator from the view's message queue, after the current lifecycle
        // callback returns.
        swipeLayout.post(this::showRefreshing);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.plate = getArguments().getString("PLATE");
        this.color = getArguments().getInt("COLOR");
        this.adapter = new RecordAdapter(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_bill, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view,savedInstanceState);
        swipeLayout = view.findViewById(R.id.swipeToLoadLayout);
        recyclerView = view.findViewById(R.id.swipe_target);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);
        swipeLayout.setOnRefreshListener(this);
        swipeLayout.setOnLoadMoreListener(this);
        // The pull-to-refresh gesture is off; the first load comes from the direct onRefresh call
        // at the end of this method.
        swipeLayout.setRefreshEnabled(false);
        // start loading more once the list is scrolled to the bottom and comes to rest
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                if (newState == RecyclerView.SCROLL_STATE_IDLE && !recyclerView.canScrollVertically(1)) {
                    swipeLayout.setLoadingMore(true);
                }
            }
        });
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL));

        onRefresh();
    }
}
