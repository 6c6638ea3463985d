/*
 * Footer for a swipe-to-load layout that reports load-more progress through a label, a progress
 * bar and a success icon. The base layout drives it through callbacks: onMove sets the label from
 * the drag distance, onLoadMore shows the progress bar, onComplete swaps it for the success icon,
 * and onPrepare and onReset hide the icon. Child views are looked up in onFinishInflate, so the
 * callbacks rely on the footer being inflated from a layout with those ids.
 */
package com.ixrevik.etraf.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.aspsine.swipetoloadlayout.SwipeLoadMoreFooterLayout;
import com.ixrevik.etraf.R;

public class BillLoadMoreFooterView extends SwipeLoadMoreFooterLayout {
    private TextView loadMoreText;
    private ImageView successIcon;
    private ProgressBar progressBar;
    /**
     * Drag distance in pixels at which the label switches to its second text.
     */
    private int footerHeight;

    public BillLoadMoreFooterView(Context context) {
        this(context, null);
    }

    public BillLoadMoreFooterView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BillLoadMoreFooterView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        footerHeight=getResources().getDimensionPixelOffset(R.dimen.load_more_footer_height);
    }

    @Override
    public void onLoadMore() {
        loadMoreText.setText("加载中");
        progressBar.setVisibility(VISIBLE);
    }

    @Override
    public void onMove(int yScrolled, boolean isComplete, boolean automatic) {
        // Once loading is complete, drags leave the icon, progress bar and label as they are.
        if (!isComplete) {
            successIcon.setVisibility(GONE);
            progressBar.setVisibility(GONE);
            // yScrolled is negative when the footer is pulled up, so it is negated before the
            // comparison. For example, with a footer height of 100 px, yScrolled of -120 gives 120
            // >= 100 and the first text; -60 gives the second.
            if (-yScrolled >= footerHeight) {
                loadMoreText.setText("释放加载更多");
            } else {
                loadMoreText.setText("上滑加载更多");
            }
        }
    }

    @Override
    public void onPrepare() {
        successIcon.setVisibility(GONE);
    }

    @Override
    public void onRelease() {
    }

    @Override
    public void onComplete() {
        progressBar.setVisibility(GONE);
        successIcon.setVisibility(VISIBLE);
    }

    @Override
    public void onReset() {
        successIcon.setVisibility(GONE);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        loadMoreText = findViewById(R.id.tvLoadMore);
        successIcon = findViewById(R.id.ivSuccess);
        progressBar = findViewById(R.id.progressbar);
    }
}
