package com.selvefen.glo3d.view.recycle;

/**
 * View holder side of drag-to-reorder: told when its item is picked up and when it is let go.
 */
public interface ItemTouchHelperViewHolder {

    void onItemSelected();

    void onItemClear();
}
