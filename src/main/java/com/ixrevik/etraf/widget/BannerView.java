/*
 * Shows a paging image banner over a fixed list of three drawables, with a row of dot indicators
 * between a left and a right end image. The inflated layout supplies the pager and the indicator
 * row. The pager's adapter reports a huge count and maps each position onto the image list by
 * modulo, so paging appears endless. A page-change listener moves the enabled dot and records it
 * in currentPosition. Any scroll-state change re-arms a handler timer that advances one page every
 * five seconds while the view is visible.
 */
package com.ixrevik.etraf.widget;

import android.content.Context;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.ixrevik.etraf.R;

import java.util.ArrayList;

public class BannerView extends RelativeLayout {
    /**
     * Shared by the adapter and the indicator logic; its length sets both the number of dots and
     * the modulo that maps pager positions to images.
     */
    private final static int[] bannerImages = new int[]{
            R.drawable.image1,
            R.drawable.image2,
            R.drawable.image3};

    private ViewPager viewPager;
    private LinearLayout pointLayout;
    /**
     * Holds an index into bannerImages for the page whose dot is enabled, not the raw pager
     * position; it starts at 0 to match the first dot enabled in initIndicators.
     */
    private int currentPosition;
    /**
     * Bound to the thread that builds the view and used only to post and cancel the auto-scroll
     * runnable.
     */
    private Handler handler = new Handler();

    public BannerView(Context context) {
        super(context);
        initView(context);
    }

    public BannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public BannerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    /**
     * Indicators are created before the listener is attached, so the pointLayout children the
     * listener indexes already exist.
     */
    private void initView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.home_banner, this, true);
        initIndicators(context);

        viewPager = findViewById(R.id.vp);
        viewPager.addOnPageChangeListener(pageChangeListener);
        currentPosition = 0;

        viewPager.setAdapter(new ImagePagerAdapter());
    }

    /**
     * Children of pointLayout are, in order, the left end image, one dot per banner image and the
     * right end image. With three images that is children 0 to 4, and the dot for image k is child
     * k + 1. Every dot starts disabled so the selector draws its unselected state. Sizes and
     * margins are raw pixel values passed straight to LayoutParams.
     */
    private void initIndicators(Context context) {
        pointLayout = findViewById(R.id.ll_point);

        View indicator = new View(context);
        indicator.setBackgroundResource(R.drawable.indicator_left);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(40, 40);
        lp.gravity = Gravity.CENTER_VERTICAL;
        pointLayout.addView(indicator, lp);
        for (int i = 0; i < bannerImages.length; i++) {
            indicator = new View(context);
            indicator.setBackgroundResource(R.drawable.point_selector);
            lp = new LinearLayout.LayoutParams(16, 16);
            lp.leftMargin = 20;
            lp.gravity = Gravity.CENTER_VERTICAL;
            indicator.setEnabled(false);
            pointLayout.addView(indicator, lp);
        }

        indicator = new View(context);
        indicator.setBackgroundResource(R.drawable.indicator_right);
        lp = new LinearLayout.LayoutParams(40, 40);
        lp.gravity = Gravity.CENTER_VERTICAL;
        lp.leftMargin = 20;
        pointLayout.addView(indicator, lp);

        // child 0 is the left indicator, so the points start at index 1
        pointLayout.getChildAt(1).setEnabled(true);
    }

    /**
     * Removing any pending callback first means repeated calls reset the five-second delay instead
     * of stacking extra ticks.
     */
    public void startAutoScroll() {
        handler.removeCallbacks(autoScrollRunnable);
        handler.postDelayed(autoScrollRunnable, 5000);
    }

    public void stopAutoScroll() {
        handler.removeCallbacks(autoScrollRunnable);
    }

    private final ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int page, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // Every drag, settle or idle transition restarts the delay, so a manual swipe pushes
            // back the next automatic advance.
            startAutoScroll();
        }

        @Override
        public void onPageSelected(int position) {
            // Maps the unbounded pager position onto an image index; for example, position 7 with
            // three images gives 7 % 3 = 1, which enables child 2.
            int realCurrPageIndex = position % bannerImages.length;
            pointLayout.getChildAt(currentPosition + 1).setEnabled(false);
            pointLayout.getChildAt(realCurrPageIndex + 1).setEnabled(true);
            currentPosition = realCurrPageIndex;
        }
    };


    /**
     * Being static, it reads bannerImages directly and holds no reference to the banner. Destroyed
     * pages are pushed onto cachedViews and popped back by the next instantiateItem, so a few
     * ImageViews are reused however far the pager travels.
     */
    static class ImagePagerAdapter extends PagerAdapter {
        ArrayList<ImageView> cachedViews = new ArrayList<>();

        // effectively endless paging; positions wrap around the images
        @Override
        public int getCount() {
            return Integer.MAX_VALUE;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Pager positions run from 0 upward, so the modulo always yields a valid index into
            // bannerImages.
            int i = position % bannerImages.length;
            ImageView view = obtainView(container);
            view.setBackgroundResource(bannerImages[i]);
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            ImageView view = (ImageView) object;
            container.removeView(view);
            recycleView(view);
        }

        private void recycleView(ImageView view) {
            cachedViews.add(view);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each item is the page view itself, so an identity comparison is enough.
            return view == object;
        }

        private ImageView obtainView(ViewGroup container) {
            if (cachedViews.size() > 0) {
                // Taking from the end of the list avoids shifting the remaining elements.
                return cachedViews.remove(cachedViews.size() - 1);
            }
            return new ImageView(container.getContext());
        }
    }

    private Runnable autoScrollRunnable = new Runnable() {
        @Override
        public void run() {
            // When the banner is not visible, the runnable neither advances nor reposts, so the
            // cycle stays stopped until startAutoScroll or a scroll-state change posts it again.
            if (getVisibility() == View.VISIBLE) {
                // Moving to the next item reaches the listener's onPageSelected, which moves the
                // enabled dot.
                viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
                handler.postDelayed(autoScrollRunnable, 5000);
            }
        }
    };
}
