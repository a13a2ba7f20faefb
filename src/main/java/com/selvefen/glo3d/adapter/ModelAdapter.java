/*
 * Feeds a RecyclerView with cards for 3D model packs, loading each thumbnail with Glide from a
 * storage URL and forwarding taps on the card and its buttons to an OnModelClickListener. Two
 * lists are kept: originalData holds every pack added, and data holds the packs on screen, which
 * is either the name-filter result or a search result passed in. Most add, update and remove
 * methods change both lists and send fine-grained notify calls. The filter rebuilds data from a
 * locked copy of originalData on a worker thread and swaps it in when results are published. A
 * card's look depends on its position, because only the last card shows the dummy bottom margin.
 */
package com.selvefen.glo3d.adapter;

import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.signature.ObjectKey;
import com.selvefen.glo3d.R;
import com.selvefen.glo3d.activity.ConnectionActivity;
import com.selvefen.glo3d.datapack.DataPack;
import com.selvefen.glo3d.datapack.ModelPack;
import com.selvefen.glo3d.firebase.StorageRef;
import com.selvefen.glo3d.utils.SaveManager;
import com.selvefen.glo3d.view.PieProgressView2;

import java.util.ArrayList;
import java.util.List;

public class ModelAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Filterable {

    /**
     * The only view type, so every position gets the same layout and holder.
     */
    private static final int TYPE_MODEL = 1;

    private final ConnectionActivity mContext;
    private final SaveManager mSaveMgr;
    private OnModelClickListener mModelClickListener;
    private final ModelFilter mFilter = new ModelFilter();
    private final boolean showMoreBtn;
    private final boolean showPrivacyBtn;
    /**
     * Read in bind; when false, the last card never shows the dummy bottom space.
     */
    public boolean manageDummyMargin = true;

    /**
     * The list the RecyclerView shows; every position and notify call refers to this list, not to
     * originalData.
     */
    private ArrayList<DataPack> data = new ArrayList<>();

    //original data used in filter
    private final ArrayList<ModelPack> originalData = new ArrayList<>();

    public void clear() {
        synchronized (originalData) {
            originalData.clear();
        }
        data.clear();
        notifyDataSetChanged();
    }

    public void refresh() {
        notifyDataSetChanged();
    }

    /**
     * filter("") runs asynchronously and sets the constraint to an empty string, which every
     * lowercased name contains. The copy below shows all packs at once, and publishResults later
     * swaps in an equal filtered list.
     */
    public void showOriginalData() {
        getFilter().filter("");
        data.clear();
        data.addAll(originalData);
        notifyDataSetChanged();
    }

    /**
     * Replaces what is shown without touching originalData or the filter constraint, so
     * showOriginalData or a new filter brings the full set back.
     */
    public void showSearchResult(List<ModelPack> searchResult) {
        data.clear();
        data.addAll(searchResult);
        notifyDataSetChanged();
    }

    public ModelAdapter(ConnectionActivity context, boolean showMoreBtn, boolean showPrivacyBtn, OnModelClickListener modelClickListener) {
        mModelClickListener = modelClickListener;
        mContext = context;
        mSaveMgr = new SaveManager(mContext);
        this.showMoreBtn = showMoreBtn;
        this.showPrivacyBtn = showPrivacyBtn;
    }

    public void setModelClickListener(OnModelClickListener modelClickListener) {
        mModelClickListener = modelClickListener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.viewholder_model, parent, false);
        return new ModelViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast is needed because data is typed as DataPack; the adder methods only put
        // ModelPack instances in it.
        ModelPack pack = (ModelPack) data.get(position);
        ((ModelViewHolder)holder).bind(pack, position == (getItemCount()-1));
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        if (holder instanceof ModelViewHolder) {
            ((ModelViewHolder) holder).clearAnimation();
        }
    }

    @Override
    public int getItemViewType(int position) {
        // right now only 1 type exist
        return TYPE_MODEL;
    }

    /**
     * Returns the instance stored in data that equals the given pack, or null when it is not
     * shown, so callers get the adapter's own object rather than their copy.
     */
    public ModelPack getItem(ModelPack pack) {
        ModelPack item = null;
        int index = data.indexOf(pack);
        if (index >= 0) {
            item = (ModelPack)data.get(index);
        }
        return item;
    }

    /**
     * The pack always goes into originalData but is inserted on screen only when its name matches
     * the current constraint.
     */
    public void addItemTop(ModelPack pack) {
        // add to original data anyway
        synchronized (originalData) {
            originalData.add(0, pack);
        }
        if (mFilter.isInFilter(pack)) {
            data.add(0, pack);
            notifyItemInserted(0);
        }
    }

    public void addItemNormally(ModelPack pack) {
        // add to original data anyway
        synchronized (originalData) {
            originalData.add(pack);
        }
        if (mFilter.isInFilter(pack)) {
            data.add(pack);
            notifyItemInserted(getItemCount()-1);
            if (getItemCount() > 1) {
                notifyItemChanged(getItemCount()-2);
            }
        }
    }

    /**
     * Appends to both lists and notifies the range starting at the old size; for 4 shown packs
     * plus 3 new ones this inserts positions 4 to 6.
     */
    public void addItemsNormally(List<ModelPack> packs) {
        int oldSize = data.size();
        // Kept in originalData too, so a later filter or showOriginalData includes these packs.
        synchronized (originalData) {
            originalData.addAll(packs);
        }
        data.addAll(packs);
        notifyItemRangeInserted(oldSize, packs.size());
    }

    /**
     * Builds a probe pack that has only its id set and relies on ModelPack.equals to match the
     * shown pack.
     */
    public boolean contain(String id) {
        ModelPack newModel = new ModelPack();
        newModel.id = id;
        return data.contains(newModel);
    }

    /**
     * Callbacks the holder invokes on clicks; every call site checks for a null listener first.
     */
    public interface OnModelClickListener {
        void onModelClick(ModelPack pack);
        void onModelLongClick(ModelPack pack);
        void onChangePrivacyClick(ModelPack pack);
        void onModelMoreClick(ModelPack pack);
        void onModelSelectedChange(ModelPack pack, boolean checked);
    }

    /**
     * Returns the position in data, or -1 when the pack is not shown. The pack is changed in
     * place, so any other list holding the same object also sees the new status.
     */
    public int updateItemStatus(String id, int newStatus, float progress) {
        // only check in data, let original data be if there was any status existing there
        int index = -1;
        ModelPack newModel = new ModelPack();
        newModel.id = id;
        index = data.indexOf(newModel);
        if (index > -1) {
            ModelPack pack = (ModelPack)data.get(index);
            pack.uploadStatus = newStatus;
            pack.uploadingProgress = progress;
            data.set(index, pack);
            notifyItemChanged(index);
        }
        return index;
    }

    /**
     * Replaces the matching pack in both lists. The returned value is the position in data, so it
     * is -1 when the pack exists only in originalData.
     */
    public int updateItem(ModelPack newModel) {
        int index = originalData.indexOf(newModel);
        if (index > -1) {
            synchronized (originalData) {
                originalData.set(index, newModel);
            }
        }
        index = data.indexOf(newModel);
        if (index > -1) {
            data.set(index, newModel);
            notifyItemChanged(index);
        }
        return index;
    }

    /**
     * Returns the position the pack had on screen, or -1 if it was not shown; it is removed from
     * originalData either way.
     */
    public int removeItem(ModelPack pack) {
        synchronized (originalData) {
            originalData.remove(pack);
        }
        int index = data.indexOf(pack);
        if (index > -1) {
            // The pack is removed from originalData as well, so it does not come back on the next
            // filter or showOriginalData.
            data.remove(index);
            notifyItemRemoved(index);
        }
        return index;
    }

    /**
     * Holds the views of one card. Since holders are recycled, bind resets every visibility and
     * listener it sets for each pack.
     */
    public class ModelViewHolder extends RecyclerView.ViewHolder {
        private final View vRoot = itemView.findViewById(R.id.card_view);
        private final ImageView ivThumb = itemView.findViewById(R.id.iv_thumbnail);
        private final ImageView btnPrivatePublic = itemView.findViewById(R.id.btn_private_public);
        private final ImageView btnMore = itemView.findViewById(R.id.btn_more);
        private final View vDummySpace = itemView.findViewById(R.id.v_dummy_margin);

        //pie progress
        private final LinearLayout llPiePrgUpload = itemView.findViewById(R.id.ll_pie_prg_upload);
        private final PieProgressView2 piePrgUpload = itemView.findViewById(R.id.pie_prg_upload);
        private final TextView tvPiePrgUpload = itemView.findViewById(R.id.tv_pie_prg_upload);

        private final TextView tvProgress = itemView.findViewById(R.id.tv_processing);

        public ModelViewHolder(View itemView) {
            super(itemView);
        }

        /**
         * isLastItem comes from onBindViewHolder as position == getItemCount()-1.
         */
        public void bind(ModelPack pack, boolean isLastItem) {
            ivThumb.setImageResource(R.drawable.logo_grayscale);
            ivThumb.setVisibility(View.VISIBLE);
            tvProgress.setVisibility(View.GONE);
            btnPrivatePublic.setVisibility(showPrivacyBtn? View.VISIBLE : View.GONE);
            btnMore.setVisibility(showMoreBtn? View.VISIBLE: View.GONE);

            // The pie progress group is hidden on every bind.
            int progressStatus = View.GONE;
            llPiePrgUpload.setVisibility(progressStatus);
            // The thumbnail stays hidden until onResourceReady, or onLoadFailed with the error
            // drawable, makes it visible.
            ivThumb.setVisibility(View.INVISIBLE);

            vRoot.setOnClickListener(v -> {
                if (mModelClickListener != null) {
                    mModelClickListener.onModelClick(pack);
                }
            });
            ivThumb.setOnClickListener(v->{
                if (mModelClickListener != null) {
                    mModelClickListener.onModelClick(pack);
                }
            });
            ivThumb.setOnLongClickListener(v -> {
                if (mModelClickListener != null) {
                    mModelClickListener.onModelLongClick(pack);
                }
                // Returning true consumes the long press, so releasing the touch does not also
                // fire the click listener.
                return true;
            });
            btnPrivatePublic.setOnClickListener(v->{
                if (mModelClickListener != null) {
                    mModelClickListener.onChangePrivacyClick(pack);
                }
            });
            btnMore.setOnClickListener(v->{
                if (mModelClickListener != null) {
                    mModelClickListener.onModelMoreClick(pack);
                }
            });

            // Runs before the privacy icon is set; the Glide request replaces any request still
            // pending on this recycled ImageView.
            loadModelThumb(pack, false);

            // Public shows the unlock icon, unlisted shows its own icon, and anything else shows
            // the lock icon.
            if (pack.isPublic()) {
                btnPrivatePublic.setImageResource(R.drawable.ic_unlock_green_24dp);
            } else {
                if (pack.isUnlisted()) {
                    btnPrivatePublic.setImageResource(R.drawable.ic_unlisted_white_24dp);
                } else {
                    btnPrivatePublic.setImageResource(R.drawable.ic_lock_red_24dp);
                }
            }
            vDummySpace.setVisibility(isLastItem && manageDummyMargin
                    ? View.VISIBLE : View.GONE);
        }

        private void loadModelThumb(ModelPack pack, boolean skipCache) {
            String imageStorageUrl = StorageRef.getInstance().getModelRez700AsThumbUrl(pack);
            // The cache key combines size and thumbFrameNumber, so if either changes Glide treats
            // it as a new image and fetches it again. For example, size 1024 and frame 7 give the
            // key "1024-7".
            ObjectKey signature = new ObjectKey(pack.size + "-" + pack.thumbFrameNumber);
            RequestOptions options = new RequestOptions().placeholder(R.drawable.logo_grayscale).error(R.drawable.logo_grayscale)
                    .dontAnimate();
            options = options.signature(signature);
            // static factories; their results are not applied to options
            RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.NONE);
            RequestOptions.skipMemoryCacheOf(true);
            Glide.with(mContext)
                    .load(imageStorageUrl)
                    .apply(options)
                    .listener(new RequestListener<Drawable>() {
                        // Returning false lets Glide still put the error drawable into ivThumb;
                        // this only logs the pack id and makes the view visible.
                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            Log.e("loadModelThumb", pack.id);
                            ivThumb.setVisibility(View.VISIBLE);
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            ivThumb.setVisibility(View.VISIBLE);
                            return false;
                        }
                    })
                    .into(ivThumb);
        }

        /**
         * Called from onViewDetachedFromWindow so a card leaving the screen does not carry a
         * running animation into its next bind.
         */
        void clearAnimation() {
            itemView.clearAnimation();
        }

    }
    @Override
    public Filter getFilter() {
        return mFilter;
    }

    /**
     * Filters by case-insensitive substring of the pack name. performFiltering runs on the
     * Filter's worker thread and publishResults on the main thread.
     */
    private class ModelFilter extends Filter {

        /**
         * Volatile because it is written on the worker thread and read on the main thread by
         * isInFilter when items are added.
         */
        private volatile String constraint = "";
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            this.constraint = constraint.toString().toLowerCase();
            FilterResults results = new FilterResults();

            final List<ModelPack> list;
            // Copying under the lock lets adders change originalData while this loop reads the
            // snapshot.
            synchronized (originalData) {
                list = new ArrayList<>(originalData);
            }

            int count = list.size();
            ArrayList<ModelPack> nlist = new ArrayList<>(count);

            ModelPack filterableString ;

            for (int i = 0; i < count; i++) {
                filterableString = list.get(i);
                if (isInFilter(filterableString)) {
                    nlist.add(filterableString);
                }
            }
            results.values = nlist;
            results.count = nlist.size();
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Replaces the data reference instead of copying into it; the unchecked cast holds
            // because performFiltering always stores an ArrayList of ModelPack.
            data = (ArrayList<DataPack>) results.values;
            notifyDataSetChanged();
        }

        public String getFilterConstraint() {
            return constraint;
        }

        /**
         * Example: constraint "ca" matches a pack named "Cat Statue", because both sides are
         * lowercased before contains is applied.
         */
        public boolean isInFilter(ModelPack pack) {
            return pack.name.toLowerCase().contains(constraint);
        }
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
    }

}
