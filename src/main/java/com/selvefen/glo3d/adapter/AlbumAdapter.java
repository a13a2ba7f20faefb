/*
 * Lists albums with a checkbox showing whether one model belongs to each, and lets rows be
 * reordered by dragging. Checking a box adds the model to that album through DbInteractor. When
 * the model is the user's own, the album name is also appended to its comma-separated tags.
 * Unchecking removes the model from the album. Touching a row's handle asks the registered
 * OnStartDragListener to start a drag, and the resulting moves swap entries in the backing list
 * and renumber their order fields. The list given to the constructor is kept and mutated in place,
 * and getItems returns that same list.
 */
package com.selvefen.glo3d.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;

import androidx.core.view.MotionEventCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.selvefen.glo3d.R;
import com.selvefen.glo3d.datapack.AlbumPack;
import com.selvefen.glo3d.datapack.ModelPack;
import com.selvefen.glo3d.firebase.db.DbInteractor;
import com.selvefen.glo3d.utils.SaveManager;
import com.selvefen.glo3d.view.recycle.ItemTouchHelperAdapter;
import com.selvefen.glo3d.view.recycle.ItemTouchHelperViewHolder;
import com.selvefen.glo3d.view.recycle.OnStartDragListener;

import java.util.Collections;
import java.util.List;

public class AlbumAdapter extends RecyclerView.Adapter<AlbumAdapter.AlbumViewHolder>
    implements ItemTouchHelperAdapter {
    private List<AlbumPack> data;
    /**
     * The model whose membership each row's checkbox shows and changes.
     */
    private ModelPack mModelPack;
    private SaveManager mSaveMgr;
    private OnStartDragListener mDragStartListener;
    private OnAlbumMoreListener mOnAlbumMoreListener;
    private Context mContext;

    public void setOnStartDragListener(OnStartDragListener listener) {
        mDragStartListener = listener;
    }

    public void setOnAlbumMoreListener(OnAlbumMoreListener listener) {
        mOnAlbumMoreListener = listener;
    }

    public AlbumAdapter(final Context context,
                        final ModelPack pack,
                        final List<AlbumPack> data) {
        this.data = data;
        mModelPack = pack;
        mContext = context;

        mSaveMgr = new SaveManager(mContext);
    }

    @Override
    public AlbumViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.viewholder_album, parent, false);
        return new AlbumViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final AlbumViewHolder holder, final int position) {
        holder.bind(data.get(position));
        holder.handleView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Dragging starts as soon as the handle is pressed, so setOnStartDragListener must
                // have been called before any handle is touched.
                if (MotionEventCompat.getActionMasked(event) == MotionEvent.ACTION_DOWN){
                    mDragStartListener.onStartDrag(holder);
                }
                // Returning false leaves the touch unconsumed, so the event is still passed on to
                // the rest of the view hierarchy.
                return false;
            }
        });
    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        // After the swap, only the two exchanged albums get their order set to their new index:
        // moving from 2 to 3 leaves the former third album with order 2 and the moved one with
        // order 3.
        Collections.swap(data, fromPosition, toPosition);
        data.get(fromPosition).order = fromPosition;
        data.get(toPosition).order = toPosition;
        notifyItemMoved(fromPosition, toPosition);

        // Returning true reports the move as accepted.
        return true;
    }

    @Override
    public void onItemDismiss(int position) {
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    public List<AlbumPack> getItems() {
        return data;
    }

    /**
     * Matching uses indexOf, so the result is the stored element equal to the argument, which may
     * be a different instance.
     */
    public AlbumPack getItem(AlbumPack pack) {
        int idx = data.indexOf(pack);
        if(idx < 0)
            return null;
        else
            return data.get(idx);
    }

    public void updateItems(List<AlbumPack> list) {
        data.clear();
        data.addAll(list);
        notifyDataSetChanged();
    }

    /**
     * Upsert: an album equal to one in the list replaces it in place, otherwise it is appended and
     * inserted at the end.
     */
    public void updateItem(AlbumPack pack) {
        int idx = data.indexOf(pack);
        if(idx < 0) {
            data.add(pack);
            notifyItemInserted(data.size() - 1);
        }
        else {
            data.set(idx, pack);
            notifyItemChanged(idx);
        }
    }

    /**
     * Returns the removed index, or -1 when no equal album was present, in which case nothing
     * changes.
     */
    public int removeItem(final AlbumPack pack) {
        int idx = data.indexOf(pack);
        if(idx > -1) {
            data.remove(idx);
            notifyItemRemoved(idx);
        }
        return idx;
    }

    public class AlbumViewHolder extends RecyclerView.ViewHolder
            implements ItemTouchHelperViewHolder {
        private CheckBox chkAlbum;
        private ImageButton ibMore;
        public View handleView;

        public AlbumViewHolder(View itemView) {
            super(itemView);
            chkAlbum = (CheckBox) itemView.findViewById(R.id.chk_album);
            ibMore = (ImageButton) itemView.findViewById(R.id.ib_more);
            handleView = itemView.findViewById(R.id.v_handle_view);
        }

        public void bind(final AlbumPack pack) {
            if(TextUtils.isEmpty(pack.name))
                chkAlbum.setText("NO NAME");
            else
                chkAlbum.setText(pack.name);

            // The old listener is cleared first because setChecked on a recycled holder would
            // otherwise fire the previous row's listener and add or remove the model for the wrong
            // album.
            chkAlbum.setOnCheckedChangeListener(null);

            boolean isAdded = pack.isMember(mModelPack);
            chkAlbum.setChecked(isAdded);

            CompoundButton.OnCheckedChangeListener checkedChangeListener =
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if(isChecked) {
                            DbInteractor.getInstance().addToAlbum(pack, mModelPack);

                            if(mModelPack.isMine()) {
                                // Spaces are rewritten by this replace call before comparison, so
                                // an album named "My Car" is matched and stored as "My _Car".
                                final String replacedAlbumName = pack.name.replace(" ", " _");
                                String tags = "";
                                boolean isTagExisting = false;
                                // The tags are rebuilt with each entry trimmed and followed by ",
                                // ": tags "car,red" and album "x" produce "car, red, x". If any
                                // trimmed tag already equals the album name, no update is sent.
                                for(String tag : mModelPack.tags.split(",")) {
                                    if(tag.trim().equals(replacedAlbumName))
                                        isTagExisting = true;
                                    tags += tag.trim() + ", ";
                                }

                                if(!isTagExisting) {
                                    tags += replacedAlbumName;

                                    // Add the album name to the model's tags
                                    DbInteractor.getInstance().updateModelTags(mModelPack.id, tags);
                                }
                            }
                        }
                        else
                            DbInteractor.getInstance().removeFromAlbum(pack, mModelPack);
                    }
            };
            chkAlbum.setOnCheckedChangeListener(checkedChangeListener);

            ibMore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The more button does nothing until a listener is set.
                    if(mOnAlbumMoreListener != null)
                        mOnAlbumMoreListener.onAlbumMoreClick(pack);
                }
            });
        }

        @Override
        public void onItemSelected() {
            // Light gray marks the row while it is being dragged; onItemClear restores a
            // transparent background.
            itemView.setBackgroundColor(Color.LTGRAY);
        }

        @Override
        public void onItemClear() {
            itemView.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    public interface OnAlbumMoreListener{
        void onAlbumMoreClick(AlbumPack pack);
    }
}
