/*
 * Holds the comment list behind the RecyclerView and inserts, removes and counts items in place.
 * Selection state lives in each pack's isSelected flag, which the view holder toggles and this
 * class reads.
 */
package com.selvefen.glo3d.activity.comment;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.selvefen.glo3d.R;
import com.selvefen.glo3d.activity.ConnectionActivity;
import com.selvefen.glo3d.datapack.CommentPack;

import java.util.ArrayList;
import java.util.List;

public class CommentAdapter extends RecyclerView.Adapter<CommentViewHolder> {
    private ArrayList<CommentPack> data;
    private final ConnectionActivity mContext;
    private CommentActionListener mCommentActionListener;
    /**
     * The listener is passed to holders when they are created, so it must be set before the first
     * holder is made. The activity sets it before setAdapter.
     */
    public void setDeleteCommentListener(CommentActionListener commentActionListener) {
        this.mCommentActionListener = commentActionListener;
    }

    public CommentAdapter(ConnectionActivity context, ArrayList<CommentPack> objects) {
        this.mContext = context;
        this.data = objects;
    }

    /**
     * Appends without a duplicate check, unlike the indexed overload below.
     */
    public void add(CommentPack item) {
        data.add(item);
        notifyItemInserted(data.size() - 1);
    }

    public void add(int idx, CommentPack item) {
        // Uses CommentPack equality. An item already in the list is ignored, and no notification
        // is sent.
        if (data.indexOf(item) < 0) {
            data.add(idx, item);
            notifyItemInserted(idx);
        }
    }

    public void deleteItem(CommentPack commentPack) {
        int idx = data.indexOf(commentPack);
        // If the item is not in the list, nothing is removed and no notification is sent.
        if (idx > -1) {
            data.remove(idx);
            notifyItemRemoved(idx);
        }
    }

    /**
     * Only rows that were selected are cleared and redrawn.
     */
    public void removeSelection() {
        for (int i=0; i<data.size(); i++) {
            if (data.get(i).isSelected) {
                data.get(i).isSelected=false;
                notifyItemChanged(i);
            }
        }
    }

    public int getSelectedCount() {
        int count = 0;
        for (CommentPack pack:data) {
            count += pack.isSelected?1:0;
        }
        return count;
    }

    /**
     * Returns a new list in display order, so callers can change the adapter while iterating it.
     */
    public List<CommentPack> getSelection() {
        List<CommentPack> packsSelected = new ArrayList<>();
        for (CommentPack pack:data) {
            if (pack.isSelected) packsSelected.add(pack);
        }
        return packsSelected;
    }

    @Override
    public CommentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.viewholder_comment, parent, false);
        return new CommentViewHolder(v, mCommentActionListener);
    }

    @Override
    public void onBindViewHolder(CommentViewHolder holder, int position) {
        holder.bind((data.get(position)));
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    @Override
    public long getItemId(int position) {
        // The item id is just the position, so it changes when rows are inserted or removed.
        return position;
    }

    public interface CommentActionListener {
        void onCommentDelete(CommentPack commentPack);
        void onCommentSelectedChange(CommentPack commentPack, boolean selected);
    }
}
