/*
 * Lists past invoices page by page inside a SwipeToLoadLayout. The first page is requested with a
 * null key after the layout is posted; later pages use the ID of the adapter's last invoice as the
 * key. Scrolling to the bottom and coming to rest sets the layout to loading-more, and an empty
 * page turns loading-more off. Pull-to-refresh is disabled, and its listener only clears the
 * refreshing state.
 */
package com.ixrevik.etraf.activity;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.Toast;

import com.aspsine.swipetoloadlayout.OnLoadMoreListener;
import com.aspsine.swipetoloadlayout.OnRefreshListener;
import com.aspsine.swipetoloadlayout.SwipeToLoadLayout;
import com.ixrevik.etraf.R;
import com.ixrevik.etraf.adapter.InvoiceAdapter;
import com.ixrevik.etraf.api.InvoiceApi;
import com.ixrevik.etraf.billing.Invoice;
import com.ixrevik.etraf.widget.DividerItemDecoration;

import java.util.ArrayList;

public class InvoiceHistoryActivity extends BaseTitleActivity {

    private InvoiceAdapter adapter;

    private class RefreshListener implements OnRefreshListener {

        @Override
        public void onRefresh() {
            swipeLayout.setRefreshing(false);
        }
    }

    private class LoadMoreListener implements OnLoadMoreListener {
        @Override
        public void onLoadMore() {
            // With no invoices loaded there is no key to continue from, so the loading state is
            // simply cleared.
            int count = adapter.getInvoiceCount();
            if (count > 0) {
                String key = adapter.getInvoiceId(count - 1);
                loadHistory(key);
            } else {
                swipeLayout.setLoadingMore(false);
            }
        }
    }

    private SwipeToLoadLayout swipeLayout;

    private void onHistoryLoaded(InvoiceApi.InvoiceHistoryResponse result) {
        dismissProgress();
        // Cleared on every response, whether or not it succeeded, so a failed page can be retried
        // by scrolling again.
        swipeLayout.setLoadingMore(false);

        if (result.isSuccess()) {
            appendItems(result.invoices);
        }
    }

    private void loadHistory(String beginKey) {
        showProgress();
        InvoiceApi.getInvoiceHistory(beginKey, result -> {
            onHistoryLoaded(result);
        });
    }

    /**
     * The response can arrive after the activity has started finishing, and then the items are
     * dropped. An empty page marks the end of the history: loading more is disabled and a toast
     * tells the user.
     */
    private void appendItems(ArrayList<Invoice> invoices) {
        if (isFinishing()) {
            return;
        } else if (invoices.size() > 0) {
            adapter.addInvoices(invoices);
        } else {
            swipeLayout.setLoadMoreEnabled(false);
            Toast.makeText(this, "没有更多数据了", Toast.LENGTH_SHORT).show();
        }
    }

    private void initViews() {
        swipeLayout = findViewById(R.id.swipeToLoadLayout);
        swipeLayout.setOnRefreshListener(new RefreshListener());
        swipeLayout.setOnLoadMoreListener(new LoadMoreListener());
        swipeLayout.setRefreshEnabled(false);

        RecyclerView recyclerView = findViewById(R.id.swipe_target);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new InvoiceAdapter(this);
        recyclerView.setAdapter(adapter);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    // canScrollVertically(1) is false once the list cannot move further down,
                    // meaning the last row is in view.
                    boolean bottomOfView = !recyclerView.canScrollVertically(1);
                    if (bottomOfView)
                        swipeLayout.setLoadingMore(true);
                }
            }
        });
        recyclerView.addItemDecoration(new DividerItemDecoration(
                this, LinearLayoutManager.VERTICAL));

        // Posting runs the first load after onCreate returns rather than during it.
        swipeLayout.post(() -> refresh());
    }

    private void refresh() {
        loadHistory(null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invoice_history);
        setTitle("开票历史");
        initViews();
    }
}
