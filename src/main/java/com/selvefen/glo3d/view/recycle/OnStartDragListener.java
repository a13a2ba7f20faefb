package com.selvefen.glo3d.view.recycle;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Called by an adapter when the drag handle of a row is pressed, so the owner can start the drag.
 */
public interface OnStartDragListener {

    void onStartDrag(RecyclerView.ViewHolder viewHolder);
}
