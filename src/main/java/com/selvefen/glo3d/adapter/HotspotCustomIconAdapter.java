/*
 * Lists hotspot icons and highlights the one whose text matches the selected icon name, ignoring
 * case. The match gets a white tint on a bordered background, and every other icon gets a grey
 * tint with no background. The selected name is set only in the constructor. A tap passes the
 * tapped icon to OnIconClickListener.
 */
package com.selvefen.glo3d.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.selvefen.glo3d.R;
import com.selvefen.glo3d.datapack.HSIcon;
import com.selvefen.glo3d.utils.DrawableHelper;

import java.util.List;

public class HotspotCustomIconAdapter extends RecyclerView.Adapter<HotspotCustomIconAdapter.CustomIconViewHolder> {
    /**
     * The list is held by reference, so the list passed to the constructor is the one displayed.
     */
    private final List<HSIcon> data;
    private final OnIconClickListener mListener;
    private String mSelectedIcon;
    private final Context mContext;


    public HotspotCustomIconAdapter(Context context, List<HSIcon> data, String selectedIcon, OnIconClickListener listener) {
        this.data = data;
        this.mSelectedIcon = selectedIcon;
        this.mContext = context;
        this.mListener = listener;
    }

    @NonNull
    @Override
    public CustomIconViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.viewholder_custom_hotspot_icon, parent, false);
        return new CustomIconViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull CustomIconViewHolder holder, int position) {
        HSIcon item = data.get(position);
        holder.bind(item);
    }


    @Override
    public int getItemCount() {
        return data.size();
    }

    public class CustomIconViewHolder extends RecyclerView.ViewHolder {
        /**
         * Field initializers run after super(itemView), so itemView is already set here.
         */
        private final ImageView ivIcon = itemView.findViewById(R.id.iv_icon);

        public CustomIconViewHolder(@NonNull View itemView) {
            super(itemView);

        }

        public void bind(HSIcon item) {

            // A null selected name matches no icon, because equalsIgnoreCase returns false for
            // null.
            if (item.getIconText().equalsIgnoreCase(mSelectedIcon)) {
                DrawableHelper.withContext(mContext)
                        .withDrawable(item.getIconResId())
                        .withColor(R.color.white)
                        .tint()
                        .applyTo(ivIcon);
                ivIcon.setBackgroundResource(R.drawable.bg_primary_bordered);

            } else {
                // The background is cleared because a recycled holder may still carry the bordered
                // background from a selected icon.
                ivIcon.setBackgroundResource(0);
                DrawableHelper.withContext(mContext)
                        .withDrawable(item.getIconResId())
                        .withColor(R.color.gray_secondary)
                        .tint()
                        .applyTo(ivIcon);
            }

            // The listener is reset on each bind so that a recycled holder reports its current
            // icon.
            ivIcon.setOnClickListener(view -> mListener.onIconClick(item));

        }
    }

    public interface OnIconClickListener {
        void onIconClick(HSIcon item);
    }


}
