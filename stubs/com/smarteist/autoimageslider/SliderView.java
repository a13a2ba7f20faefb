// Stand-in for autoimageslider's SliderView: a ViewPager over a SliderViewAdapter that can advance on its own.
package com.smarteist.autoimageslider;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.viewpager.widget.ViewPager;

import com.smarteist.autoimageslider.IndicatorView.animation.type.IndicatorAnimationType;

/**
 * Wraps a plain ViewPager that fills the frame. A main-looper runnable moves to the next page
 * every scrollTimeInSec seconds, wrapping from the last page to the first (with 3 pages: 0, 1, 2,
 * 0), and schedules itself again. startAutoCycle arms it, attaching re-arms it and detaching
 * cancels it. Page selections reach the page listener.
 */
public class SliderView extends FrameLayout {
    private final ViewPager pager;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable advance = new Runnable() {
        @Override
        public void run() {
            int count = pager.getAdapter() == null ? 0 : pager.getAdapter().getCount();
            if (count > 1) {
                pager.setCurrentItem((pager.getCurrentItem() + 1) % count, true);
            }
            handler.postDelayed(this, scrollTimeInSec * 1000L);
        }
    };
    private int scrollTimeInSec = 2;
    private boolean autoCycle;
    private IndicatorAnimationType indicatorAnimation;
    private OnSliderPageListener pageListener;

    public interface OnSliderPageListener {
        void onSliderPageChanged(int position);
    }

    public SliderView(Context context) {
        this(context, null);
    }

    public SliderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        pager = new ViewPager(context);
        pager.setId(generateViewId());
        addView(pager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                if (pageListener != null) {
                    pageListener.onSliderPageChanged(position);
                }
            }
        });
    }

    public void setSliderAdapter(SliderViewAdapter<?> adapter) {
        pager.setAdapter(adapter);
    }

    public ViewPager getSliderPager() {
        return pager;
    }

    public void setCurrentPageListener(OnSliderPageListener listener) {
        pageListener = listener;
    }

    /** Seconds each page stays before auto-cycling moves on; applies from the next step. */
    public void setScrollTimeInSec(int seconds) {
        scrollTimeInSec = seconds;
    }

    /** Kept for the caller; this slider draws no indicator of its own. */
    public void setIndicatorAnimation(IndicatorAnimationType animation) {
        indicatorAnimation = animation;
    }

    /** Cycling runs while the view is attached to a window. */
    public void startAutoCycle() {
        autoCycle = true;
        handler.removeCallbacks(advance);
        if (isAttachedToWindow()) {
            handler.postDelayed(advance, scrollTimeInSec * 1000L);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (autoCycle) {
            handler.postDelayed(advance, scrollTimeInSec * 1000L);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        handler.removeCallbacks(advance);
        super.onDetachedFromWindow();
    }
}
