/*
 * Receives drag distances along x and y for a view.
 */
package com.selvefen.glo3d.view.imageview.photoview;

public interface OnViewDragListener {
    void onDrag(float dx, float dy);
}
