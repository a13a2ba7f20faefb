package com.selvefen.glo3d.view.recycle;

import androidx.recyclerview.widget.StaggeredGridLayoutManager;

/**
 * Staggered grid for lists sized to their content, e.g. inside a scroll view. The base class
 * already measures itself to its items when the RecyclerView wraps its content.
 */
public class WrapContentStaggeredGridLayoutManager extends StaggeredGridLayoutManager {

    public WrapContentStaggeredGridLayoutManager(int spanCount, int orientation) {
        super(spanCount, orientation);
    }
}
