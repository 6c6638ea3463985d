// Stand-in for the SwipeToLoadLayout library's layout: the list (swipe_target) above its load-more footer,
// which shows while more is loading. Pull gestures are not read; loading is started by setRefreshing/setLoadingMore.
package com.aspsine.swipetoloadlayout;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class SwipeToLoadLayout extends LinearLayout {
    /** How long the footer shows its completed state before it is reset and hidden. */
    private static final int COMPLETE_DELAY = 300;

    private SwipeLoadMoreFooterLayout footer;
    private OnRefreshListener refreshListener;
    private OnLoadMoreListener loadMoreListener;
    private boolean refreshEnabled = true;
    private boolean loadMoreEnabled = true;
    private boolean refreshing;
    private boolean loadingMore;

    private final Runnable resetFooter = () -> {
        footer.onReset();
        footer.setVisibility(GONE);
    };

    public SwipeToLoadLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The footer is found by its type and any other child is left as it is, where the library
        // picks its header, list and footer by their ids (swipe_refresh_header, swipe_target,
        // swipe_load_more_footer).
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) instanceof SwipeLoadMoreFooterLayout) {
                footer = (SwipeLoadMoreFooterLayout) getChildAt(i);
                footer.setVisibility(GONE);
            }
        }
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        refreshListener = listener;
    }

    public void setOnLoadMoreListener(OnLoadMoreListener listener) {
        loadMoreListener = listener;
    }

    public void setRefreshEnabled(boolean enabled) {
        refreshEnabled = enabled;
    }

    public void setLoadMoreEnabled(boolean enabled) {
        loadMoreEnabled = enabled;
    }

    /** While refresh is disabled this does nothing. */
    public void setRefreshing(boolean refreshing) {
        if (!refreshEnabled || refreshing == this.refreshing) return;
        this.refreshing = refreshing;
        // The refresh listener is called at once and nothing is shown, where the library first
        // scrolls a header into place.
        if (refreshing && refreshListener != null) refreshListener.onRefresh();
    }

    /**
     * true shows the footer and asks the listener for more, unless loading more is disabled or
     * already running; false completes a running load.
     */
    public void setLoadingMore(boolean loadingMore) {
        if (loadingMore == this.loadingMore || loadingMore && !loadMoreEnabled) return;
        this.loadingMore = loadingMore;
        if (footer != null) {
            if (loadingMore) {
                removeCallbacks(resetFooter);
                footer.setVisibility(VISIBLE);
                footer.onPrepare();
                footer.onLoadMore();
            } else {
                footer.onComplete();
                postDelayed(resetFooter, COMPLETE_DELAY);
            }
        }
        if (loadingMore && loadMoreListener != null) loadMoreListener.onLoadMore();
    }
}
