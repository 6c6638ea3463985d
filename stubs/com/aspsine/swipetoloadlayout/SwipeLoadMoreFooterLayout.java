// Stand-in for the SwipeToLoadLayout library's footer base: the callbacks SwipeToLoadLayout gives its load-more footer.
package com.aspsine.swipetoloadlayout;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class SwipeLoadMoreFooterLayout extends FrameLayout {

    public SwipeLoadMoreFooterLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** Loading more is about to start. */
    public void onPrepare() {
    }

    /** The footer was pulled by yScrolled (negative upwards). */
    public void onMove(int yScrolled, boolean isComplete, boolean automatic) {
    }

    /** The pull was let go. */
    public void onRelease() {
    }

    /** Loading more has started. */
    public void onLoadMore() {
    }

    /** Loading more has finished. */
    public void onComplete() {
    }

    /** The footer is back at rest. */
    public void onReset() {
    }
}
