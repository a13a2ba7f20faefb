package com.selvefen.glo3d.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

/**
 * Horizontal scroll view that splits its scroll range into a number of pages and reports the
 * page shown whenever it changes, for a row of indicator dots. With 3 pages, the start, the
 * middle and the end of the range give pages 0, 1 and 2.
 */
public class HScrollView extends HorizontalScrollView {

    public interface OnIndicatorChangeListener {
        void onIndicatorPosChange(int index);
    }

    private OnIndicatorChangeListener mListener;
    private int mPageCount = 0;
    private int mCurrentPage = 0;

    public HScrollView(Context context) {
        super(context);
    }

    public HScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnIndicatorChangeListener(int pageCount, OnIndicatorChangeListener listener) {
        mPageCount = pageCount;
        mListener = listener;
        mCurrentPage = pageOf(getScrollX());
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (mListener == null) return;
        int page = pageOf(l);
        if (page != mCurrentPage) {
            mCurrentPage = page;
            mListener.onIndicatorPosChange(page);
        }
    }

    private int pageOf(int scrollX) {
        int range = getChildCount() > 0 ? getChildAt(0).getWidth() - getWidth() : 0;
        if (mPageCount <= 1 || range <= 0) return 0;
        return Math.min(mPageCount - 1, Math.round((float) scrollX / range * (mPageCount - 1)));
    }
}
