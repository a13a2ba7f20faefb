/*
 * Feeds a RecyclerView with a list of ModelPack entries and draws each one either as a compact
 * card with optional admin details or as a detail card with labelled attributes such as make, year
 * and status. One adapter-wide view type chooses the card style for every row. Callers change the
 * backing list through the update, add and remove methods, and each method sends the matching
 * RecyclerView notification so the affected rows rebind. Binding asks UploadManager whether the
 * entry is queued for upload, which decides whether a progress pie is shown. It then loads the
 * thumbnail from SaveManager files, or starts a StorageRef download whose successful finish
 * rebinds the row. Every tap goes to one OnModelClickListener, which is read at tap time, so it
 * can be swapped later or left null.
 */
package com.selvefen.glo3d.adapter;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.selvefen.glo3d.R;
import com.selvefen.glo3d.datapack.DataPack;
import com.selvefen.glo3d.datapack.ModelPack;
import com.selvefen.glo3d.firebase.DownloadModelListener;
import com.selvefen.glo3d.firebase.StorageRef;
import com.selvefen.glo3d.service.UploadManager;
import com.selvefen.glo3d.utils.SaveManager;
import com.selvefen.glo3d.utils.Utility;
import com.selvefen.glo3d.view.PieProgressView2;

import java.util.ArrayList;
import java.util.List;

/**
 * Both holder classes are inner classes because they read this adapter's listener, flags and
 * SaveManager directly while binding.
 */
public class ModelAdapterMyPage extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Not final, so it can be replaced through setModelClickListener. Each click lambda reads it
     * when the tap happens, so a new listener also applies to rows that are already bound. Null is
     * allowed: every call site checks it first.
     */
    private OnModelClickListener mModelClickListener;
    private final AppCompatActivity mContext;
    /**
     * Built once from the activity and shared by every holder, to check for and decode locally
     * saved thumbnail files.
     */
    private final SaveManager mSaveMgr;

    /**
     * Public and mutable, with no notification. A change shows only on rows bound afterwards, for
     * example after refresh().
     */
    public boolean manageDummyMargin = true;
    public boolean isAdminMode = false;

    /**
     * Fixed at construction. Every bind hides the matching button with GONE when the flag is
     * false.
     */
    private final boolean showMoreBtn;
    private final boolean showPrivacyBtn;

    public static final int VIEW_TYPE_GRID = 1;
    public static final int VIEW_TYPE_DETAIL = 2;

    /**
     * Applies to every position at once, because getItemViewType ignores the position. It starts
     * as the detail layout.
     */
    public int viewType = VIEW_TYPE_DETAIL;

    /**
     * Typed as DataPack but filled only with ModelPack through the methods shown, so the ModelPack
     * casts below hold. List lookups use equals through indexOf.
     */
    private final ArrayList<DataPack> data = new ArrayList<>();

    /**
     * Replaces the whole list and redraws every row. An empty list leaves the adapter empty.
     */
    public void updateItems(List<ModelPack> data) {
        this.data.clear();
        this.data.addAll(data);
        notifyDataSetChanged();
    }

    /**
     * Rebinds all rows without touching the data. This is also the way to apply a switchViewType
     * change or a new manageDummyMargin or isAdminMode value.
     */
    public void refresh() {
        notifyDataSetChanged();
    }

    public void clear(){
        data.clear();
        notifyDataSetChanged();
    }

    /**
     * Callback set for user actions on a row. Each call receives the ModelPack that the row was
     * bound to.
     */
    public interface OnModelClickListener {
        void onModelClick(ModelPack model);

        void onModelLongClick(ModelPack model);

        void onModelSelectedChange(ModelPack model, boolean isSelected);

        void onChangePrivacyClick(ModelPack model);

        void onModelMoreClick(ModelPack model);

        void onModelEditName(ModelPack model);
    }

    public ModelAdapterMyPage(AppCompatActivity context, boolean showMoreBtn, boolean showPrivacyBtn, OnModelClickListener mModelClickListener) {
        this.mModelClickListener = mModelClickListener;
        mContext = context;
        mSaveMgr = new SaveManager(mContext);

        this.showMoreBtn = showMoreBtn;
        this.showPrivacyBtn = showPrivacyBtn;
    }

    public void setModelClickListener(OnModelClickListener mModelClickListener) {
        this.mModelClickListener = mModelClickListener;
    }

    /**
     * Picks the layout from the viewType argument. Any value other than VIEW_TYPE_GRID, not just
     * VIEW_TYPE_DETAIL, gets the detail layout and holder.
     */
    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder vh;
        if (viewType == VIEW_TYPE_GRID) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.viewholder_model, parent, false);
            vh = new ModelViewHolder(v);
        } else {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.viewholder_model_detail, parent, false);
            vh = new ModelDetailViewHolder(v);
        }
        return vh;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ModelPack model = (ModelPack) data.get(position);
        // The type is read again here instead of being inferred from the holder. This cast only
        // holds while the holder was created under the same viewType, so a change must be followed
        // by a full refresh.
        int viewType = getItemViewType(position);
        // The second argument is true only for the final position. For example, with 5 items only
        // position 4 passes true, which is what shows the dummy margin at the list end.
        if (viewType == VIEW_TYPE_GRID) {
            ((ModelViewHolder) holder).bind(model, position == getItemCount() - 1);
        } else {
            ((ModelDetailViewHolder) holder).bind(model, position == getItemCount() - 1);
        }
    }

    @Override
    public int getItemViewType(int position) {
        return this.viewType;
    }

    /**
     * Toggles between the two types and returns the new one. For example, DETAIL (2) becomes GRID
     * (1), and calling again gives back 2. It sends no notification, so visible rows keep their
     * old layout until the caller triggers a full rebind.
     */
    public int switchViewType() {
        if (viewType == VIEW_TYPE_DETAIL) {
            viewType = VIEW_TYPE_GRID;
        } else {
            viewType = VIEW_TYPE_DETAIL;
        }
        return viewType;
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    /**
     * Only grid holders are handled here. Detail holders clear their animation only during bind.
     */
    @Override
    public void onViewDetachedFromWindow(@NonNull RecyclerView.ViewHolder holder) {
        if (holder instanceof ModelViewHolder) {
            ((ModelViewHolder) holder).clearAnimation();
        }
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
    }

    /**
     * Returns the instance stored in the list that equals the argument, which may be a different
     * object from the one passed in. Returns null when there is no match.
     */
    public ModelPack getItem(ModelPack model) {
        int index = data.indexOf(model);
        if (index >= 0) {
            return (ModelPack) data.get(index);
        }
        return null;
    }

    /**
     * When isAdded is false nothing happens. Otherwise the model goes to index 0 and every
     * existing row shifts down by one.
     */
    public void addItemTop(ModelPack model, boolean isAdded) {
        if (isAdded) {
            this.data.add(0, model);
            notifyItemInserted(0);
        }
    }

    /**
     * The insert position is the size before the add. For example, a list of 3 items gets the new
     * model at index 3.
     */
    public void addItemNormally(ModelPack model, boolean isAdded) {
        if (isAdded) {
            int index = data.size();
            this.data.add(model);
            notifyItemInserted(index);
        }
    }

    /**
     * Returns the list index that was updated, or -1 when no entry matches.
     */
    public int updateItemStatus(String id, int uploadStatus, float PercentageProgress) {
        // A probe object carrying only the id. indexOf finds the stored entry only if ModelPack
        // equality matches on id.
        ModelPack md = new ModelPack();
        md.id = id;
        int index = data.indexOf(md);
        if (index > -1) {
            ModelPack md2 = (ModelPack) data.get(index);
            md2.uploadStatus = uploadStatus;
            md2.uploadingProgress = PercentageProgress;
            // The stored object was already changed in place, so the set has no further effect.
            // notifyItemChanged is what makes the row rebind and show the new upload state.
            data.set(index, md2);
            notifyItemChanged(index);
        }
        return index;
    }

    /**
     * Puts the given instance in place of the equal entry and rebinds that row. A null argument
     * gives -1 from indexOf and changes nothing.
     */
    public int updateItem(ModelPack model) {
        int index = data.indexOf(model);
        if (index > -1) {
            this.data.set(index, model);
            notifyItemChanged(index);
        }
        return index;
    }

    /**
     * Returns the removed index, or -1 if there is no equal entry. Rows after the removed one
     * shift up by one.
     */
    public int removeItem(ModelPack md) {
        int index = data.indexOf(md);
        if (index > -1) {
            this.data.remove(index);
            notifyItemRemoved(index);
        }
        return index;
    }

    /**
     * Compact card holder. Each bind rewrites every visibility, image and listener, because
     * RecyclerView reuses holders and anything left unset would show the previous model.
     */
    public class ModelViewHolder extends RecyclerView.ViewHolder {

        private final ImageView ivNotCaptureInbound;
        private final ImageView ivWebpBg;
        private final CardView vRoot;
        private final ImageView ivThumb;
        private final ImageView ivSold;
        private final ImageView btnPrivatePublic;
        private final ImageView btnMore;
        private final LinearLayout llPiePrgUpload;
        private final PieProgressView2 piePrgUpload;
        private final TextView tvPiePrgUpload;
        private final TextView tvName;
        private final TextView tvProcessing;
        private final View vDummySpace;
        private final LinearLayout llAdminInfo;
        private final TextView tvModelDate;
        private final TextView tvModelOS;
        private final TextView tvModelDevice;
        private final TextView tvModelAppVer;
        private final TextView tvModelUserPlan;
        private final TextView tvModelUserEmail;

        public ModelViewHolder(@NonNull View itemView) {
            super(itemView);

            vRoot = itemView.findViewById(R.id.card_view);
            ivNotCaptureInbound = itemView.findViewById(R.id.iv_inbound_not_captured);
            ivWebpBg = itemView.findViewById(R.id.iv_webp_bg);
            ivThumb = itemView.findViewById(R.id.iv_thumbnail);
            ivSold = itemView.findViewById(R.id.iv_sold);
            btnPrivatePublic = itemView.findViewById(R.id.btn_private_public);
            btnMore = itemView.findViewById(R.id.btn_more);
            llPiePrgUpload = itemView.findViewById(R.id.ll_pie_prg_upload);
            piePrgUpload = itemView.findViewById(R.id.pie_prg_upload);
            tvPiePrgUpload = itemView.findViewById(R.id.tv_pie_prg_upload);
            tvName = itemView.findViewById(R.id.tv_name);
            tvProcessing = itemView.findViewById(R.id.tv_processing);
            vDummySpace = itemView.findViewById(R.id.v_dummy_margin);
            llAdminInfo = itemView.findViewById(R.id.container_admin_info);
            tvModelDate = itemView.findViewById(R.id.tv_m_date);
            tvModelOS = itemView.findViewById(R.id.tv_m_os);
            tvModelDevice = itemView.findViewById(R.id.tv_m_device);
            tvModelAppVer = itemView.findViewById(R.id.tv_m_app_version);
            tvModelUserPlan = itemView.findViewById(R.id.tv_m_user_plan);
            tvModelUserEmail = itemView.findViewById(R.id.tv_m_user_email);
        }

        /**
         * The order matters: it resets the thumbnail and progress views first, then sets
         * listeners, then applies the upload state (which may make the thumbnail visible), then
         * status, privacy icon, name, sold badge and margin.
         */
        public void bind(ModelPack modelPack, boolean isLastItem) {

            // The admin texts are still filled at the end of bind even when this container is
            // hidden.
            llAdminInfo.setVisibility(isAdminMode ? View.VISIBLE : View.GONE);

            if (modelPack.isWaitingForImageBg()) {
                ivWebpBg.setVisibility(View.VISIBLE);
            } else {
                ivWebpBg.setVisibility(View.GONE);
            }

            if ((modelPack.isNotCaptured) || (modelPack.isInboundCapture())) {
                ivNotCaptureInbound.setVisibility(View.VISIBLE);
            } else {
                ivNotCaptureInbound.setVisibility(View.GONE);
            }
            // Clearing the old bitmap stops a recycled row from briefly showing another model's
            // thumbnail while this model's file is missing or downloading.
            ivThumb.setImageDrawable(null);
            ivThumb.setVisibility(View.INVISIBLE);
            btnPrivatePublic.setVisibility(showPrivacyBtn ? View.VISIBLE : View.GONE);
            btnMore.setVisibility(showMoreBtn ? View.VISIBLE : View.GONE);
            llPiePrgUpload.setVisibility(View.GONE);
            ivThumb.setVisibility(View.INVISIBLE);

            // Each listener captures this bind's modelPack, so it is set again on every bind to
            // follow the holder's current model.
            vRoot.setOnClickListener(v -> {
                if (mModelClickListener != null) {
                    mModelClickListener.onModelClick(modelPack);
                }
            });

            ivThumb.setOnClickListener(v -> {
                if (mModelClickListener != null) {
                    mModelClickListener.onModelClick(modelPack);
                }
            });

            ivThumb.setOnLongClickListener(v -> {
                if (mModelClickListener != null) {
                    mModelClickListener.onModelLongClick(modelPack);
                }
                // Returning true consumes the long press, so onModelClick does not also follow
                // when the finger lifts.
                return true;
            });

            btnPrivatePublic.setOnClickListener(v -> {
                if (mModelClickListener != null) {
                    mModelClickListener.onChangePrivacyClick(modelPack);
                }
            });

            btnMore.setOnClickListener(v -> {
                if (mModelClickListener != null) {
                    mModelClickListener.onModelMoreClick(modelPack);
                }
            });

            // Tapping the name only asks the listener to edit it. The detail card has no name view
            // and no such handler.
            tvName.setOnClickListener(v -> {
                if (mModelClickListener != null) {
                    mModelClickListener.onModelEditName(modelPack);
                }
            });

            // A queued entry shows the pie and loads only a thumbnail that is already saved. If no
            // saved thumbnail exists, ivThumb stays INVISIBLE, because the download branch below
            // is skipped.
            boolean isUploading = UploadManager.INSTANCE.inQueue(mContext, modelPack.id);
            if (isUploading) {
                clearAnimation();
                llPiePrgUpload.setVisibility(View.VISIBLE);
                piePrgUpload.setVisibility(View.VISIBLE);
                // A negative progress is clamped to 0 for the pie. For example, 42.57 gives a pie
                // of 43 and -1 gives a pie of 0.
                piePrgUpload.setProgress(Math.round(Math.max(modelPack.uploadingProgress, 0)));
                // String.format uses the default locale, so 42.57 becomes "42.6" or "42,6"
                // depending on the device.
                String perc = String.format("%.1f", modelPack.uploadingProgress);
                // A negative progress shows "Waiting..." instead of a percentage.
                tvPiePrgUpload.setText(modelPack.uploadingProgress >= 0 ? perc + "%" : "Waiting...");
                loadModelThumb(modelPack, true);
            } else {
                ivThumb.setVisibility(View.VISIBLE);
                loadModelThumb(modelPack, false);
            }

            // If both checks could be true, processing wins over error, because only one label is
            // shown.
            if (modelPack.isProcessing()) {
                clearAnimation();
                tvProcessing.setText("Processing");
                tvProcessing.setVisibility(View.VISIBLE);
            } else if (modelPack.bgRequestHasError()) {
                clearAnimation();
                tvProcessing.setText("Error");
                tvProcessing.setVisibility(View.VISIBLE);
            } else {
                tvProcessing.setVisibility(View.GONE);
            }

            // Public is checked first, then unlisted, and anything else gets the lock icon.
            if (modelPack.isPublic()) {
                btnPrivatePublic.setImageResource(R.drawable.ic_unlock_green_24dp);
            } else {
                if (modelPack.isUnlisted()) {
                    btnPrivatePublic.setImageResource(R.drawable.ic_unlisted_white_24dp);
                } else {
                    btnPrivatePublic.setImageResource(R.drawable.ic_lock_red_24dp);
                }
            }

            // Empty or null names show an invitation to add one. The tap handler above opens
            // editing.
            if (TextUtils.isEmpty(modelPack.name)) {
                tvName.setText("+ Add a name");
            } else {
                tvName.setText(modelPack.name);
            }

            if (modelPack.isSold()) {
                ivSold.setVisibility(View.VISIBLE);
            } else {
                ivSold.setVisibility(View.GONE);
            }

            // The spacer shows only on the final row, and only while manageDummyMargin is true.
            vDummySpace.setVisibility(isLastItem && manageDummyMargin ? View.VISIBLE : View.GONE);

            initAdminInfo(modelPack);
        }

        private void initAdminInfo(ModelPack m) {
            // Writes the model's fields straight into the admin views. The createTimestamp is
            // turned into a relative time by Utility.
            tvModelDate.setText(Utility.getCommentTimeDiff(m.createTimestamp));
            tvModelOS.setText(m.operatingSystem);
            tvModelDevice.setText(m.hardwareModel);
            tvModelAppVer.setText(m.appVersion);
            tvModelUserPlan.setText(m.userPlan);
            tvModelUserEmail.setText(m.userEmail);
        }

        /**
         * A saved file is decoded and shown at once. If there is no file and the entry is not
         * uploading, a download starts. If there is no file and the entry is uploading, the
         * thumbnail stays hidden.
         */
        private void loadModelThumb(ModelPack modelPack, boolean isUploading) {
            String fileName = modelPack.getThumbFileNameByVersion();
            if (mSaveMgr.isFileExist(fileName)) {
                // A decode failure is logged and ivThumb keeps whatever state bind left it in.
                try {
                    Bitmap bm = mSaveMgr.getBitmapFromInt(fileName);
                    ivThumb.setImageBitmap(bm);
                    ivThumb.setVisibility(View.VISIBLE);
                } catch (Exception e) {
                    Log.e("load_thumb_my_page", e.getMessage());
                }
            } else {
                if (isUploading) {
                    return;
                }
                // The download result is not applied to this holder directly. The holder may have
                // been reused for another model by the time the download finishes.
                StorageRef.getInstance().downloadModelThumbByVersion(mSaveMgr, modelPack,
                        new DownloadModelListener() {
                            @Override
                            public void onProgress(int index, int modelCount, double progressRatio, boolean resume) {

                            }

                            @Override
                            public void onFinish(int statusCode) {
                                // A status of 0 or below is ignored, so a failed download leaves
                                // the row as it is.
                                if (statusCode > 0) {
                                    // getItem gets the current list instance equal to modelPack,
                                    // and updateItem rebinds its row. That bind calls
                                    // loadModelThumb again, which now decodes the saved file if it
                                    // exists. If the entry was removed in the meantime, getItem
                                    // returns null, indexOf(null) gives -1, and nothing is
                                    // redrawn.
                                    updateItem(getItem(modelPack));
                                }
                            }
                        });
            }
        }

        /**
         * Stops any view animation on the whole card. Bind calls it when the row shows upload
         * progress, processing or an error.
         */
        void clearAnimation() {
            this.itemView.clearAnimation();
        }
    }

    /**
     * Detail card holder. It binds the same upload, status, privacy, sold and margin state as the
     * grid holder, but shows labelled attributes instead of the name and admin info.
     */
    public class ModelDetailViewHolder extends RecyclerView.ViewHolder {

        private final CardView vRoot;
        private final ImageView ivNotCaptureInbound;
        private final ImageView ivThumb;
        private final ImageView ivSold;
        private final ImageView btnPrivatePublic;
        private final ImageView btnMore;
        private final LinearLayout llPiePrgUpload;
        private final PieProgressView2 piePrgUpload;
        private final TextView tvPiePrgUpload;
        private final TextView tvProcessing;
        private final View vDummySpace;
        private final TextView tvMake;
        private final TextView tvModel;
        private final TextView tvYear;
        private final TextView tvStock;
        private final TextView tvStatus;
        private final TextView tvVIN;

        public ModelDetailViewHolder(@NonNull View itemView) {
            super(itemView);

            vRoot = itemView.findViewById(R.id.card_view);
            ivNotCaptureInbound = itemView.findViewById(R.id.iv_inbound_not_captured);
            ivThumb = itemView.findViewById(R.id.iv_thumbnail);
            ivSold = itemView.findViewById(R.id.iv_sold);
            btnPrivatePublic = itemView.findViewById(R.id.btn_private_public);
            btnMore = itemView.findViewById(R.id.btn_more);
            llPiePrgUpload = itemView.findViewById(R.id.ll_pie_prg_upload);
            piePrgUpload = itemView.findViewById(R.id.pie_prg_upload);
            tvPiePrgUpload = itemView.findViewById(R.id.tv_pie_prg_upload);
            tvProcessing = itemView.findViewById(R.id.tv_processing);
            vDummySpace = itemView.findViewById(R.id.v_dummy_margin);
            tvMake = itemView.findViewById(R.id.tv_make);
            tvModel = itemView.findViewById(R.id.tv_model);
            tvYear = itemView.findViewById(R.id.tv_year);
            tvStock = itemView.findViewById(R.id.tv_stock);
            tvStatus = itemView.findViewById(R.id.tv_status);
            tvVIN = itemView.findViewById(R.id.tv_vin);
        }

        public void bind(ModelPack modelPack, boolean isLastIndex) {
            // Unlike the grid card, this one resets to a placeholder drawable instead of null.
            // While a download is pending and the entry is not uploading, the made-visible
            // thumbnail shows this placeholder.
            ivThumb.setImageResource(R.drawable.img_glo_4_3);
            ivThumb.setVisibility(View.INVISIBLE);

            if ((modelPack.isNotCaptured) || (modelPack.isInboundCapture())) {
                ivNotCaptureInbound.setVisibility(View.VISIBLE);
            } else {
                ivNotCaptureInbound.setVisibility(View.GONE);
            }
            btnPrivatePublic.setVisibility(showPrivacyBtn ? View.VISIBLE : View.GONE);
            btnMore.setVisibility(showMoreBtn ? View.VISIBLE : View.GONE);
            llPiePrgUpload.setVisibility(View.GONE);
            ivThumb.setVisibility(View.INVISIBLE);

            vRoot.setOnClickListener(v -> {
                if (mModelClickListener != null) {
                    mModelClickListener.onModelClick(modelPack);
                }
            });

            ivThumb.setOnClickListener(v -> {
                if (mModelClickListener != null) {
                    mModelClickListener.onModelClick(modelPack);
                }
            });

            // The long press is consumed here too, so it never also triggers onModelClick.
            ivThumb.setOnLongClickListener(v -> {
                if (mModelClickListener != null) {
                    mModelClickListener.onModelLongClick(modelPack);
                }
                return true;
            });

            btnPrivatePublic.setOnClickListener(v -> {
                if (mModelClickListener != null) {
                    mModelClickListener.onChangePrivacyClick(modelPack);
                }
            });

            btnMore.setOnClickListener(v -> {
                if (mModelClickListener != null) {
                    mModelClickListener.onModelMoreClick(modelPack);
                }
            });

            // Same upload handling as the grid card. The pie is rounded from the clamped progress,
            // the label uses one decimal place, and any negative progress shows "Waiting...".
            boolean isUploading = UploadManager.INSTANCE.inQueue(mContext, modelPack.id);
            if (isUploading) {
                clearAnimation();
                llPiePrgUpload.setVisibility(View.VISIBLE);
                piePrgUpload.setVisibility(View.VISIBLE);
                piePrgUpload.setProgress(Math.round(Math.max(modelPack.uploadingProgress, 0)));
                String perc = String.format("%.1f", modelPack.uploadingProgress);
                tvPiePrgUpload.setText(modelPack.uploadingProgress >= 0 ? perc + "%" : "Waiting...");
                loadModelThumb(modelPack, true);
            } else {
                ivThumb.setVisibility(View.VISIBLE);
                loadModelThumb(modelPack, false);
            }

            if (modelPack.isProcessing()) {
                clearAnimation();
                tvProcessing.setText("Processing");
                tvProcessing.setVisibility(View.VISIBLE);
            } else if (modelPack.bgRequestHasError()) {
                clearAnimation();
                tvProcessing.setText("Error");
                tvProcessing.setVisibility(View.VISIBLE);
            } else {
                tvProcessing.setVisibility(View.GONE);
            }

            if (modelPack.isPublic()) {
                btnPrivatePublic.setImageResource(R.drawable.ic_unlock_green_24dp);
            } else {
                if (modelPack.isUnlisted()) {
                    btnPrivatePublic.setImageResource(R.drawable.ic_unlisted_white_24dp);
                } else {
                    btnPrivatePublic.setImageResource(R.drawable.ic_lock_red_24dp);
                }
            }

            if (modelPack.isSold()) {
                ivSold.setVisibility(View.VISIBLE);
            } else {
                ivSold.setVisibility(View.GONE);
            }

            // The parameter is named differently, but it holds the same last-position flag passed
            // by onBindViewHolder.
            vDummySpace.setVisibility(isLastIndex && manageDummyMargin ? View.VISIBLE : View.GONE);

            initModelInfo(modelPack);
        }

        /**
         * Each label is built by Utility from a name and a value taken from the model's view
         * attributes, or from getViewVin for the VIN.
         */
        private void initModelInfo(ModelPack m) {
            tvMake.setText(Utility.getTextLabeled("Make", m.getViewAttr("make")));
            tvModel.setText(Utility.getTextLabeled("Model", m.getViewAttr("model")));
            tvYear.setText(Utility.getTextLabeled("Year", m.getViewAttr("year")));
            tvStock.setText(Utility.getTextLabeled("Stock", m.getViewAttr("stock_number")));
            // Opaque ARGB colours: the first is used only when status equals "active". Any other
            // value, including null, gets the second, because the equals call runs on the literal.
            int color = "active".equals(m.status) ? 0xFF4CAF50 : 0xFFEA3323;
            tvStatus.setText(Utility.getTextLabeled("Status", m.status, color));
            tvVIN.setText(Utility.getTextLabeled("VIN", m.getViewVin()));
        }

        /**
         * Same loading rules as the grid card: decode a saved file, otherwise download unless the
         * entry is uploading.
         */
        private void loadModelThumb(ModelPack modelPack, boolean isUploading) {
            String fileName = modelPack.getThumbFileNameByVersion();
            if (mSaveMgr.isFileExist(fileName)) {
                try {
                    Bitmap bm = mSaveMgr.getBitmapFromInt(fileName);
                    ivThumb.setImageBitmap(bm);
                    ivThumb.setVisibility(View.VISIBLE);
                } catch (Exception e) {
                    Log.e("load_thumb_my_page", e.getMessage());
                }
            } else {
                if (isUploading) {
                    return;
                }
                StorageRef.getInstance().downloadModelThumbByVersion(mSaveMgr, modelPack,
                        new DownloadModelListener() {
                            @Override
                            public void onProgress(int index, int modelCount, double progressRatio, boolean resume) {

                            }

                            @Override
                            public void onFinish(int statusCode) {
                                // On a positive status the row is rebound through the adapter's
                                // current instance, as in the grid card. On other statuses the
                                // placeholder stays.
                                if (statusCode > 0) {
                                    updateItem(getItem(modelPack));
                                }
                            }
                        });
            }
        }

        void clearAnimation() {
            this.itemView.clearAnimation();
        }
    }
}
