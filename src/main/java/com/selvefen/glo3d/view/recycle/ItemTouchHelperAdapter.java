package com.selvefen.glo3d.view.recycle;

/**
 * Adapter side of drag-to-reorder: told when a dragged item passes another and when one is
 * swiped away.
 */
public interface ItemTouchHelperAdapter {

    /**
     * The item at fromPosition was dragged over toPosition. Returns true if it moved.
     */
    boolean onItemMove(int fromPosition, int toPosition);

    void onItemDismiss(int position);
}
