package com.selvefen.glo3d.view;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

/**
 * Asks for the next page when a downward scroll brings one of the last few items into view. It
 * asks on every such scroll, so the caller ignores requests while a page is loading.
 */
public abstract class EndlessStaggeredListener extends RecyclerView.OnScrollListener {

    private static final int VISIBLE_THRESHOLD = 5;

    private final StaggeredGridLayoutManager mLayoutManager;

    public EndlessStaggeredListener(StaggeredGridLayoutManager layoutManager) {
        mLayoutManager = layoutManager;
    }

    @Override
    public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
        if (dy <= 0) return;
        int lastVisible = -1;
        for (int position : mLayoutManager.findLastVisibleItemPositions(null)) {
            lastVisible = Math.max(lastVisible, position);
        }
        if (lastVisible + VISIBLE_THRESHOLD >= mLayoutManager.getItemCount()) {
            onLoadMore(recyclerView);
        }
    }

    public abstract void onLoadMore(RecyclerView view);
}
