package com.selvefen.glo3d.view;

import android.view.View;

import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

/**
 * For a list laid out whole inside a NestedScrollView: asks for the next page when a downward
 * scroll comes within a screen's quarter of the bottom. Nothing is asked while the list is still
 * empty, since the first page is loaded by the screen itself. It asks on every such scroll, so
 * the caller ignores requests while a page is loading.
 */
public abstract class EndlessNestedScroll implements NestedScrollView.OnScrollChangeListener {

    private final StaggeredGridLayoutManager mLayoutManager;

    public EndlessNestedScroll(StaggeredGridLayoutManager layoutManager) {
        mLayoutManager = layoutManager;
    }

    @Override
    public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
        if (scrollY <= oldScrollY || v.getChildCount() == 0 || mLayoutManager.getItemCount() == 0) return;
        View content = v.getChildAt(v.getChildCount() - 1);
        int remaining = content.getBottom() - (v.getHeight() + scrollY);
        if (remaining <= v.getHeight() / 4) {
            onLoadMore();
        }
    }

    public abstract void onLoadMore();
}
