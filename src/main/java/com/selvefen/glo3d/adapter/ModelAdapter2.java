package com.selvefen.glo3d.adapter;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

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
import com.selvefen.glo3d.datapack.AlbumPack;
import com.selvefen.glo3d.datapack.ModelPack;
import com.selvefen.glo3d.firebase.StorageRef;
import com.selvefen.glo3d.firebase.db.DbRef;
import com.selvefen.glo3d.service.UploadManager;
import com.selvefen.glo3d.utils.SaveManager;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Grid of models, optionally preceded by one album header row. originalData holds every model;
 * data holds the rows currently shown. Adapter positions are data indexes plus one when a header
 * exists.
 */
public class ModelAdapter2 extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Filterable {
    private ConnectionActivity mContext;
    private SaveManager mSaveMgr;
    private OnModelClickListener mModelClickListener;
    private final boolean showMoreBtn;

    /**
     * Empties both the full list and the shown list.
     */
    public void clear() {
        originalData.clear();
        data.clear();
        notifyDataSetChanged2();
    }

    public void refresh() {
        notifyDataSetChanged2();
    }

    /**
     * filter("") clears the stored constraint so later adds match again. The filter runs
     * asynchronously, so data is copied here at once and replaced again when its results are
     * published.
     */
    public void showOriginalData() {
        getFilter().filter("");
        data.clear();
        data.addAll(originalData);
        notifyDataSetChanged2();
    }

    /**
     * Replaces only the shown rows; originalData is left as is.
     */
    public void showSearchResult(List<ModelPack> results) {
        data.clear();
        data.addAll(results);
        notifyDataSetChanged2();

    }

    /**
     * Signals the whole list, header and count included, as changed.
     */
    private void notifyDataSetChanged2() {
        notifyDataSetChanged();
    }

    public interface OnModelClickListener {
        void onModelClick(ModelPack model);

        void onChangePrivacyClick(ModelPack model);

        void onModelSelectedChange(ModelPack model, boolean selected);

        void onModelMoreClick(ModelPack model);

        void onModelLongClick(ModelPack model);
    }

    public ModelAdapter2(ConnectionActivity context,
                         boolean showMoreBtn,
                         boolean showPrivacyBtn,
                         OnModelClickListener listener) {
        mModelClickListener = listener;
        mContext = context;
        mSaveMgr = new SaveManager(mContext);
        this.showMoreBtn = showMoreBtn;
        this.showPrivacyBtn = showPrivacyBtn;
        this.showBookmarkBtn = false;
    }

    public void setModelClickListener(OnModelClickListener mModelClickListener) {
        this.mModelClickListener = mModelClickListener;
    }

    /**
     * Called when RecyclerView needs a new RecyclerView.ViewHolder of the given type to represent
     * an item.
     * <p>
     * This new ViewHolder should be constructed with a new View that can represent the items
     * of the given type. You can either create a new View manually or inflate it from an XML
     * layout file.
     * <p>
     * The new ViewHolder will be used to display items of the adapter. Since it will be re-used
     * to display different items in the data set, it
     * is a good idea to cache references to sub views of the View to avoid unnecessary
     * {@link View#findViewById(int)} calls.
     *
     * @param parent   The ViewGroup into which the new View will be added after it is bound to
     *                 an adapter position.
     * @param viewType The view type of the new View.
     * @return A new ViewHolder that holds a View of the given view type.
     * @see #getItemViewType(int)
     */
    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Any type other than TYPE_HEADER is built as a model row.
        if (viewType == TYPE_HEADER) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.viewholder_recycler, parent, false);

            return new HeaderViewHolder(view);
        } else {
            //TYPE_ITEM
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.viewholder_model2, parent, false);

            return new ModelViewHolder(view);
        }
    }

    /**
     * Called by RecyclerView to display the data at the specified position. This method should
     * update the contents of the {@link RecyclerView.ViewHolder#itemView} to reflect the item at
     * the given position.
     * <p>
     * Note that unlike {@link ListView}, RecyclerView will not call this method
     * again if the position of the item changes in the data set unless the item itself is
     * invalidated or the new position cannot be determined. For this reason, you can only use the
     * position parameter while acquiring the related data item inside
     * this method and should not keep a copy of it. If you need the position of an item later
     * on (e.g. in a click listener), use {@link RecyclerView.ViewHolder#getAdapterPosition()} which
     * will have the updated adapter position.
     * <p>
     * Override {@link #onBindViewHolder(RecyclerView.ViewHolder, int, List)} instead if
     * handle efficient partial bind.
     *
     * @param holder   The ViewHolder which should be updated to represent the contents of the
     *                 item at the given position in the data set.
     * @param position The position of the item within the adapter's data set.
     */
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The model holder for the last position is told to show the trailing spacer.
        if (holder instanceof ModelViewHolder) {
            ModelPack model = getItem(position);
            ((ModelViewHolder) holder).bind(model, position == getItemCount() - 1);
        } else if (holder instanceof HeaderViewHolder) {
            ((HeaderViewHolder) holder).bind(albumOwnerId);
            // The cast requires a StaggeredGridLayoutManager; any other layout manager throws
            // ClassCastException here. Full span makes the header cover every column.
            StaggeredGridLayoutManager.LayoutParams layoutParams =(StaggeredGridLayoutManager.LayoutParams) holder.itemView.getLayoutParams();
            layoutParams.setFullSpan(true);
            holder.itemView.setLayoutParams(layoutParams);
        }
    }



    /**
     * Return the view type of the item at <code>position</code> for the purposes
     * of view recycling.
     *
     * <p>The default implementation of this method returns 0, making the assumption of
     * a single view type for the adapter. Unlike ListView adapters, types need not
     * be contiguous. Consider using id resources to uniquely identify item view types.
     *
     * @param position position to query
     * @return integer value identifying the type of the view needed to represent the item at
     * <code>position</code>. Type codes need not be contiguous.
     */
    @Override
    public int getItemViewType(int position) {
        // Only position 0 can be the header, and only while albumOwnerId is non-empty.
        if (position == 0 && hasHeader()) {
            return TYPE_HEADER;
        }
        return TYPE_ITEM;
    }


    /**
     * Get item counts
     *
     * @return count
     */
    @Override
    public int getItemCount() {
        // Example: 10 models with a header gives 11.
        return data.size() + (hasHeader() ? 1 : 0);
    }

    @Override
    public void onViewRecycled(@NonNull RecyclerView.ViewHolder holder) {
        super.onViewRecycled(holder);
        if (holder instanceof HeaderViewHolder) {
            ((HeaderViewHolder) holder).release();
        }
    }

    @Override
    public void onViewDetachedFromWindow(@NonNull RecyclerView.ViewHolder holder) {
        // Stops any running animation so a reused view does not start mid-animation.
        if (holder instanceof ModelViewHolder) {
            ((ModelViewHolder) holder).clearAnimation();
        }
    }

    /**
     * Converts an adapter position to a data index. Example: with a header, position 3 reads
     * data[2]. Passing the header position throws.
     */
    public ModelPack getItem(int position) {
        int positionFix = position - (hasHeader() ? 1 : 0);
        return data.get(positionFix);
    }

    /**
     * Returns the instance stored in data that equals the argument, or null when it is not shown.
     */
    public ModelPack getItem(ModelPack modelPack) {
        int index =  data.indexOf(modelPack);
        if (index >= 0) {
            return data.get(index);
        } else {
            return null;
        }
    }

    /**
     * Always kept in originalData, but only shown if it matches the current filter text.
     */
    public void addItemTop(ModelPack model) {
        originalData.add(0, model);
        if (mFilter.isInFilter(model)) {
            data.add(0, model);
            notifyItemInserted(0 + (hasHeader() ? 1 : 0));
        }
    }

    public void addItemNormally(ModelPack model) {
        originalData.add(model);
        if (mFilter.isInFilter(model)) {
            data.add(model);
            // Item is already appended, so the last position is the new row.
            notifyItemInserted(getItemCount() - 1);
        }
    }

    /**
     * The probe carries only the id, so the lookup depends on how ModelPack compares. Returns the
     * adapter position, or -1 when the model is not shown.
     */
    public int updateItemStatus(String key, int status, float progress) {
        ModelPack model = new ModelPack();
        model.id = key;
        int index = data.indexOf(model);
        if (index > -1) {
            ModelPack item = data.get(index);
            item.uploadStatus = status;
            item.uploadingProgress = progress;
            data.set(index, item);
            // Example: data index 4 with a header is adapter position 5.
            index = index + (hasHeader() ? 1 : 0);
            notifyItemChanged(index);
        }
        return index;
    }

    public int updateItem(ModelPack item) {
        // originalData is updated even when the row is hidden by the filter or while uploading.
        int index = originalData.indexOf(item);
        if (index > -1) {
            originalData.set(index, item);
        }

        index = data.indexOf(item);
        // While the model is queued for upload the shown row keeps its current object, and the raw
        // data index is returned without the header offset.
        if (UploadManager.INSTANCE.inQueue(mContext, item.id)) {
            return index;
        }

        if (index > -1) {
            data.set(index, item);
            index = index + (hasHeader() ? 1 : 0);
            notifyItemChanged(index);
        }

        return  index;
    }



    /**
     * Removes only from data; originalData keeps the item, so refiltering or showOriginalData
     * brings it back.
     */
    public int removeItem(ModelPack item) {
        int index = data.indexOf(item);
        if (index > -1) {
            data.remove(index);
            index = index + (hasHeader() ? 1 : 0);
            notifyItemRemoved(index);
        }
        return index;
    }


    public class ModelViewHolder extends RecyclerView.ViewHolder {
        private View vRoot;
        private ImageView ivThumb;
        private ImageButton btnMore;
        private View vDummySpace;

        public ModelViewHolder(View itemView) {
            super(itemView);
            vRoot = itemView.findViewById(R.id.card_view);
            ivThumb = itemView.findViewById(R.id.iv_thumbnail);
            btnMore = itemView.findViewById(R.id.btn_more);
            vDummySpace = itemView.findViewById(R.id.v_dummy_margin);
        }



        /**
         * Listeners are set on every bind because holders are reused and each lambda captures this
         * model.
         */
        public void bind(final ModelPack model, boolean showDummyView) {
            btnMore.setVisibility(showMoreBtn ? View.VISIBLE : View.GONE);

            ivThumb.setVisibility(View.INVISIBLE);
            vRoot.setOnClickListener(v -> {
                if (mModelClickListener != null) {
                    mModelClickListener.onModelClick(model);
                }
            });
            ivThumb.setOnClickListener(v -> {
                if (mModelClickListener != null) {
                    mModelClickListener.onModelClick(model);
                }
            });
            // Returning true consumes the long press, so no normal click follows it.
            ivThumb.setOnLongClickListener(v -> {
                if (mModelClickListener != null) {
                    mModelClickListener.onModelLongClick(model);
                }
                return true;
            });
            btnMore.setOnClickListener(v -> {
                if (mModelClickListener != null) {
                    mModelClickListener.onModelMoreClick(model);
                }
            });


            //Load and show Thumb
            ivThumb.setVisibility(View.VISIBLE);
            loadModelThumb(model);
            vDummySpace.setVisibility(showDummyView && manageDummyMargin ? View.VISIBLE : View.GONE);
        }

        /**
         * A saved local thumbnail is used first; only when it is missing is the remote image
         * loaded.
         */
        private void loadModelThumb(ModelPack model) {
            ivThumb.setVisibility(View.INVISIBLE);

            String thumbFileName = model.getThumbFileName();
            if (mSaveMgr.isFileExist(thumbFileName)) {
                Bitmap bitmap = mSaveMgr.getBitmapFromInt(thumbFileName);
                ivThumb.setImageBitmap(bitmap);
                ivThumb.setVisibility(View.VISIBLE);
            } else {
                String thumbUrl = StorageRef.getInstance().getModelRez700AsThumbUrl(model);
                // The signature makes Glide treat a change in size or thumbFrameNumber as a new
                // image rather than reusing a cached one.
                ObjectKey objectKey = new ObjectKey(model.size + "-" + model.thumbFrameNumber);

                RequestOptions requestOptions = new RequestOptions()
                        .placeholder(R.drawable.logo_grayscale)
                        .error(R.drawable.logo_grayscale)
                        .dontAnimate()
                        .signature(objectKey);

                RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.NONE);
                RequestOptions.skipMemoryCacheOf(true);

                Glide.with(mContext).load(thumbUrl).apply(requestOptions).listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        // Returning false lets Glide show the error drawable in the now visible view.
                        ivThumb.setVisibility(View.VISIBLE);
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        ivThumb.setVisibility(View.VISIBLE);
                        return false;
                    }
                }).into(ivThumb);
            }
        }

        void clearAnimation() {
            itemView.clearAnimation();
        }
    }


    public class HeaderViewHolder extends RecyclerView.ViewHolder {
        private AlbumCircleAdapter mAlbumAdapter;
        private RecyclerView mRecyclerAlbums;
        private Query mAlbumsRef ;
        /**
         * Keeps valid, non-reserved albums, sorted by ascending order. When none remain the album
         * adapter is emptied and the list's visibility is left as it was.
         */
        final ValueEventListener mAlbumsListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                List<AlbumPack> boughtAlbums = new ArrayList<>();
                AlbumPack model;
                for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                    model = new AlbumPack();
                    model.fillFromDataSnapshot(snapshot);

                    if (model.isValid() && !model.isReservedAlbum()) {
                        boughtAlbums.add(model);
                    }
                }

                mAlbumAdapter.clear();
                if (!boughtAlbums.isEmpty()) {
                    Collections.sort(boughtAlbums, new Comparator<AlbumPack>() {
                        @Override
                        public int compare(AlbumPack a1, AlbumPack a2) {
                            return a1.order - a2.order;
                        }
                    });
                    //Show horizontal album recycler
                    mRecyclerAlbums.setVisibility(View.VISIBLE);
                    mAlbumAdapter.updateItems(boughtAlbums);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        };

        public HeaderViewHolder(View itemView) {
            super(itemView);
            mRecyclerAlbums = itemView.findViewById(R.id.recycler_album);
        }

        /**
         * Each call attaches the listener to the query for this owner.
         */
        public void bind(String ownerId) {
            release();
            mAlbumsRef = DbRef.getInstance().getAlbumsRef(ownerId);
            mAlbumsRef.addValueEventListener(mAlbumsListener);
            //Set album recycler view
            mAlbumAdapter = new AlbumCircleAdapter(mContext, new ArrayList<>(), false);
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false);

            mRecyclerAlbums.setHasFixedSize(true);
            mRecyclerAlbums.setAdapter(mAlbumAdapter);
            mRecyclerAlbums.setLayoutManager(linearLayoutManager);
        }

        private void release() {
            if (mAlbumsRef != null) {
                mAlbumsRef.removeEventListener(mAlbumsListener);
                mAlbumsRef = null;
            }
        }

    }



    /**
     * The header exists exactly when albumOwnerId is non-null and non-empty.
     */
    private boolean hasHeader() {
        return !TextUtils.isEmpty(albumOwnerId);
    }

    private static final int TYPE_ITEM = 1;
    private static final int TYPE_HEADER = 2;
    public boolean manageDummyMargin = true;
    private ModelFilter mFilter = new ModelFilter();
    public String albumOwnerId = null;

    private ArrayList<ModelPack> originalData = new ArrayList<>();
    private ArrayList<ModelPack> data = new ArrayList<>();
    private final boolean showPrivacyBtn;
    private final boolean showBookmarkBtn;


    /**
     * Case-insensitive substring match on model names; an empty constraint matches every model.
     */
    private class ModelFilter extends Filter {
        private String constraint = "";

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // Stored lowercased so isInFilter can compare against a lowercased name.
            this.constraint = constraint.toString().toLowerCase();
            FilterResults results = new FilterResults();


            // Works on a copy so changes to originalData during filtering do not affect the loop.
            ArrayList<ModelPack> initList = new ArrayList<>(originalData);
            ArrayList<ModelPack> filteredList = new ArrayList<>(initList.size());
            for (int i = 0, l = initList.size(); i < l; i++) {
                ModelPack model = initList.get(i);
                if (isInFilter(model)) {
                    filteredList.add(model);
                }
            }
            results.values = filteredList;
            results.count = filteredList.size();

            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Replaces the data reference with the filtered list.
            data = (ArrayList<ModelPack>) results.values;
            notifyDataSetChanged();
        }

        public String getFilterConstraint() {
            return constraint;
        }

        public boolean isInFilter(ModelPack item) {
            return item.name.toLowerCase().contains(constraint);
        }
    }

    /**
     * Returns a filter that can be used to constrain data with a filtering
     * pattern.
     * <p>
     * <p>This method is usually implemented by {@link Adapter}
     * classes.</p>
     *
     * @return a filter used to constrain data
     */
    @Override
    public Filter getFilter() {
        return mFilter;
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
    }
}
