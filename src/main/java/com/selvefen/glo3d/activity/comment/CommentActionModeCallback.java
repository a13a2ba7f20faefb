package com.selvefen.glo3d.activity.comment;

import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.view.ActionMode;

import com.selvefen.glo3d.R;

/**
 * Action mode shown while comments are selected: its delete item removes the selection, and
 * leaving the mode clears it.
 */
public class CommentActionModeCallback implements ActionMode.Callback {
    private final CommentActivity mActivity;
    private final CommentAdapter mAdapter;

    public CommentActionModeCallback(CommentActivity activity, CommentAdapter adapter) {
        this.mActivity = activity;
        this.mAdapter = adapter;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        mode.getMenuInflater().inflate(R.menu.cab_comments, menu);
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        if (item.getItemId() == R.id.action_delete) {
            mActivity.deleteSelectionComments();
            return true;
        }
        return false;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        mAdapter.removeSelection();
        mActivity.setNullToActionMode();
    }
}
