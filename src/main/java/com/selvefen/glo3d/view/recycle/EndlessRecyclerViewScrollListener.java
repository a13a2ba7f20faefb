/*
 * On every scroll, the layout manager's item count is compared with the last count seen. When the
 * last visible position comes within five of the end, onLoadMore is called with the next page
 * number, and mWaiting then blocks further calls until the count rises above that figure.
 */
package com.selvefen.glo3d.view.recycle;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

/**
 * Asks once for the next page when scrolling brings the last few items into view, then waits
 * until the item count grows before it asks again. A shrinking count (a reload) starts the page
 * count over at 0.
 */
public abstract class EndlessRecyclerViewScrollListener extends RecyclerView.OnScrollListener {

    private static final int VISIBLE_THRESHOLD = 5;

    private final RecyclerView.LayoutManager mLayoutManager;
    private int mPage = 0;
    private int mLastTotal = 0;
    /**
     * Starts true, so nothing is requested until the first items arrive.
     */
    private boolean mWaiting = true;

    public EndlessRecyclerViewScrollListener(LinearLayoutManager layoutManager) {
        mLayoutManager = layoutManager;
    }

    public EndlessRecyclerViewScrollListener(StaggeredGridLayoutManager layoutManager) {
        mLayoutManager = layoutManager;
    }

    @Override
    public void onScrolled(@NonNull RecyclerView view, int dx, int dy) {
        int total = mLayoutManager.getItemCount();
        if (total < mLastTotal) {
            mPage = 0;
            mLastTotal = total;
            // After a shrink, the listener waits only if the list is now empty; a non-empty
            // reloaded list can ask for page 1 straight away.
            mWaiting = total == 0;
        }
        if (mWaiting && total > mLastTotal) {
            mWaiting = false;
            mLastTotal = total;
        }
        // With 20 items, a last visible position of 15 gives 20 > 20, which is false; 16 gives 21
        // > 20, so page 1 is requested.
        if (!mWaiting && lastVisiblePosition() + VISIBLE_THRESHOLD > total) {
            mPage++;
            mWaiting = true;
            onLoadMore(mPage, total, view);
        }
    }

    private int lastVisiblePosition() {
        if (mLayoutManager instanceof StaggeredGridLayoutManager) {
            int last = -1;
            // In a staggered grid, each span reports its own last visible item, and the largest
            // one counts.
            for (int p : ((StaggeredGridLayoutManager) mLayoutManager).findLastVisibleItemPositions(null)) {
                last = Math.max(last, p);
            }
            return last;
        }
        return ((LinearLayoutManager) mLayoutManager).findLastVisibleItemPosition();
    }

    public abstract void onLoadMore(int page, int totalItemsCount, RecyclerView view);
}
