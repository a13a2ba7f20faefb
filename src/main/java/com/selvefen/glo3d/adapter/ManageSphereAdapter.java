/*
 * Lists a model's panorama hotspots, meaning those whose content type is sphere. Each row shows
 * the title with a highlighted More... suffix when a url is set, and a marker on the root
 * panorama. It also has a delete button behind a confirmation dialog, and a thumbnail downloaded
 * through StorageRef. removeItem takes a hotspot out of both this list and the model's own hotspot
 * list and records it as deleted. IManagePanoListener hears about each deletion and each thumbnail
 * tap. Title taps open an edit dialog, and updateItem rebinds the row when that dialog closes.
 */
package com.selvefen.glo3d.adapter;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.selvefen.glo3d.R;
import com.selvefen.glo3d.datapack.HotspotPack;
import com.selvefen.glo3d.datapack.ModelPack;
import com.selvefen.glo3d.dialog.DialogHelper;
import com.selvefen.glo3d.firebase.DownloadModelListener;
import com.selvefen.glo3d.firebase.StorageRef;
import com.selvefen.glo3d.utils.SaveManager;
import com.selvefen.glo3d.utils.Utility;
import com.selvefen.glo3d.view.hotspot.HotspotDialogHelper;
import com.tortelio.utils.PLUtils;

import java.util.ArrayList;
import java.util.List;

public class ManageSphereAdapter extends RecyclerView.Adapter<ManageSphereAdapter.SphereViewHolder> {
    /**
     * Holds only the sphere hotspots. Adapter positions index this list, not mModelPack.hotspots.
     */
    private final List<HotspotPack> data = new ArrayList<>();
    private final Activity mContext;
    private final ModelPack mModelPack;
    private IManagePanoListener mIManagePanoListener = null;
    /**
     * Each hotspot removed through removeItem is appended here, in removal order.
     */
    private final List<HotspotPack> deletedHotspot = new ArrayList<>();

    public ManageSphereAdapter(Activity context, ModelPack modelPack, IManagePanoListener listener) {
        this.mIManagePanoListener = listener;
        for (HotspotPack hotspot :
                modelPack.hotspots) {
            // The match ignores case, so Sphere and SPHERE are kept as well.
            if ("sphere".equalsIgnoreCase(hotspot.getContentType())) {
                data.add(hotspot);
            }
        }
        this.mModelPack = modelPack;
        this.mContext = context;
    }


    @NonNull
    @Override
    public SphereViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.viewholder_sphere, parent, false);
        return new SphereViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull SphereViewHolder holder, int position) {
        HotspotPack hotspotPack = data.get(position);
        holder.bind(hotspotPack);
    }


    @Override
    public int getItemCount() {
        return data.size();
    }

    public List<HotspotPack> getItems() {
        return data;
    }

    /**
     * Returns -1 if the item is not listed and 0 after removal. The item leaves both the model and
     * this list before notifyItemRemoved, so the view already sees the smaller size, and the
     * listener is told last. For example, removing B from [A, B, C] finds position 1, leaves [A,
     * C] and notifies position 1.
     */
    public int removeItem(HotspotPack item) {
        int position = data.indexOf(item);
        if (position < 0) return -1;
        mModelPack.hotspots.remove(item);
        data.remove(position);
        deletedHotspot.add(item);
        notifyItemRemoved(position);
        if (mIManagePanoListener != null)
            mIManagePanoListener.onPanoDeleted(item);
        return 0;
    }

    /**
     * Finds the row with indexOf and rebinds it. A hotspot that is no longer in the list is
     * ignored.
     */
    public void updateItem(HotspotPack hotspotPack) {
        int position = data.indexOf(hotspotPack);
        if (position >= 0) {
            data.set(position, hotspotPack);
            notifyItemChanged(position);
        }

    }

    public class SphereViewHolder extends RecyclerView.ViewHolder {
        private final ImageView ivRootSphere = itemView.findViewById(R.id.iv_root_sphere);
        private final ImageButton ibnDelete = itemView.findViewById(R.id.ib_delete);
        private final ImageView ivSphere = itemView.findViewById(R.id.iv_sphere);
        private final ProgressBar prgLoading = itemView.findViewById(R.id.prg_loading);
        private final TextView tvTitle = itemView.findViewById(R.id.tv_title);
        /**
         * Records which hotspot this holder currently shows. Download callbacks compare against it
         * and drop results for a hotspot the holder stopped showing after being recycled.
         */
        private HotspotPack boundHotspot;

        public SphereViewHolder(@NonNull View view) {
            super(view);
        }

        public void bind(HotspotPack hotspotPack) {
            boundHotspot = hotspotPack;
            // The spinner stays visible until the download reports progress or finishes with a
            // readable image.
            prgLoading.setVisibility(View.VISIBLE);
            // A null or empty text becomes an empty string, which gives the span offsets below a
            // defined start.
            String t = TextUtils.isEmpty(hotspotPack.getTextContent()) ? "" : hotspotPack.getTextContent();
            SpannableString spannedTitle = new SpannableString(t);
            if (!TextUtils.isEmpty(hotspotPack.getUrlContent())) {
                // The suffix gets a lighter colour and a larger size. For text Hall (4 characters)
                // the string is Hall More... (12 characters), and both spans cover 4 to 12, which
                // is the space plus More....
                spannedTitle = new SpannableString(t + " More...");

                spannedTitle.setSpan(new ForegroundColorSpan(Color.parseColor("#a9a9a9")),
                        t.length(), spannedTitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannedTitle.setSpan(new RelativeSizeSpan(1.15f),
                        t.length(), spannedTitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                tvTitle.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Utility.openUrl(mContext, hotspotPack.getUrlContent());
                    }
                });
            } else {
                tvTitle.setOnClickListener(null);
            }

            tvTitle.setText(spannedTitle);


            // Marks the root panorama, identified by a parent id of default in any case.
            ivRootSphere.setVisibility("default".equalsIgnoreCase(hotspotPack.getParentId()) ? View.VISIBLE : View.GONE);

            ibnDelete.setOnClickListener(v ->
                    DialogHelper.showAlertDialog(mContext, "Delete",
                            "If you remove this  panorama, all associated hotspots will be removed.",
                            "Delete", "Cancel",
                            (dialog, which) -> {
                                // Before the root panorama is removed, the listener receives
                                // onPanoClick(null).
                                if ("default".equalsIgnoreCase(hotspotPack.getParentId())) {
                                    mIManagePanoListener.onPanoClick(null);
                                }
                                removeItem(hotspotPack);
                            }));

            // A title tap opens the editor for the hotspot's text and url. When the editor closes,
            // the row is rebound so the edits appear.
            tvTitle.setOnClickListener(v ->
                    new HotspotDialogHelper(mContext).showEditHotspotTitleUrlContentDialog(hotspotPack).setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            updateItem(hotspotPack);
                        }
                    }));
            // A download starts on every bind, including rebinds triggered by updateItem.
            downloadPanorama(hotspotPack);
        }


        private void downloadPanorama(HotspotPack hotspotPack) {
            StorageRef.getInstance().downloadAttachment(false, mContext, mModelPack, hotspotPack.getFilename(),
                    new DownloadModelListener() {
                        @Override
                        public void onProgress(int totalBytes, int totalFiles, double progress, boolean isErrors) {
                            if (boundHotspot != hotspotPack)
                                return;
                            // Any progress report hides the spinner.
                            prgLoading.setVisibility(View.GONE);
                        }

                        @Override
                        public void onFinish(int errorsCount) {
                            if (boundHotspot != hotspotPack)
                                return;
                            Bitmap bitmap = new SaveManager(mContext).getBitmapFromDownload(hotspotPack.getFilename());
                            // If no image can be read from the download, the thumbnail and its
                            // click listener are left unchanged.
                            if (bitmap == null)
                                return;
                            prgLoading.setVisibility(View.GONE);
                            // The image is downscaled before it is shown as the thumbnail.
                            bitmap = PLUtils.getScaledBitmap(bitmap, 400, false);
                            ivSphere.setImageBitmap(bitmap);
                            // The thumbnail becomes clickable only after an image is shown, and a
                            // tap passes this hotspot to the listener.
                            ivSphere.setOnClickListener(view -> mIManagePanoListener.onPanoClick(hotspotPack));

                        }
                    });
        }


    }

    /**
     * The owner implements this to react to deletions and to panorama selection. onPanoClick
     * receives null when the root panorama is deleted.
     */
    public interface IManagePanoListener {
        void onPanoDeleted(HotspotPack hotspotPack);
        void onPanoClick(HotspotPack hotspotPack);
    }
}
