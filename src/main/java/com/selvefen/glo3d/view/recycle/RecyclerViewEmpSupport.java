/*
 * An AdapterDataObserver on the current adapter refreshes the empty view on full changes, inserts
 * and removes. setAdapter and setEmptyView refresh it as well. fling() multiplies both velocities
 * by one minus the delay before passing them on.
 */
package com.selvefen.glo3d.view.recycle;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

/**
 * RecyclerView that shows an empty view while its adapter has no items and hides it otherwise, and
 * whose flings can be slowed down by a fraction.
 */
public class RecyclerViewEmpSupport extends RecyclerView {

    private View mEmptyView;
    private float mScrollDelay = 0f;

    /**
     * Range changes and moves leave the count the same, so they need no handler.
     */
    private final AdapterDataObserver mObserver = new AdapterDataObserver() {
        @Override
        public void onChanged() {
            updateEmptyView();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            updateEmptyView();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            updateEmptyView();
        }
    };

    public RecyclerViewEmpSupport(Context context) {
        super(context);
    }

    public RecyclerViewEmpSupport(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public RecyclerViewEmpSupport(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setAdapter(@Nullable Adapter adapter) {
        Adapter old = getAdapter();
        // Unregistering the old adapter stops it from driving the empty view after it is replaced.
        if (old != null) old.unregisterAdapterDataObserver(mObserver);
        super.setAdapter(adapter);
        if (adapter != null) adapter.registerAdapterDataObserver(mObserver);
        updateEmptyView();
    }

    public void setEmptyView(View emptyView) {
        mEmptyView = emptyView;
        updateEmptyView();
    }

    /**
     * Slows flings by this fraction: 0.1 keeps 90% of the fling speed.
     */
    public void setScrollDelay(float delay) {
        mScrollDelay = delay;
    }

    @Override
    public boolean fling(int velocityX, int velocityY) {
        float keep = 1f - mScrollDelay;
        // A delay of 0.25 turns a velocity of 4000 into 3000; the int cast truncates.
        return super.fling((int) (velocityX * keep), (int) (velocityY * keep));
    }

    private void updateEmptyView() {
        if (mEmptyView == null) return;
        // No adapter counts as empty.
        boolean empty = getAdapter() == null || getAdapter().getItemCount() == 0;
        mEmptyView.setVisibility(empty ? VISIBLE : GONE);
    }
}
