/*
 * Binds PluginPack entries to rows that show a circular icon and a title. Tapping a row hands its
 * plugin back to the owning PluginsActivity through openAction. The list passed to the constructor
 * is the backing store; addAll appends to it and redraws every row.
 */
package com.selvefen.glo3d.activity.plugins;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.selvefen.glo3d.R;
import com.selvefen.glo3d.datapack.PluginPack;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

public class PluginAdapter extends RecyclerView.Adapter<PluginAdapter.ViewHolder> {

    /**
     * Owning activity, used both as the Glide context and as the target of row clicks.
     */
    private final PluginsActivity mContext;
    /**
     * The caller's list is kept as given, so changes made to it outside addAll also change what
     * the adapter reads.
     */
    private final ArrayList<PluginPack> data;

    public PluginAdapter(PluginsActivity context, ArrayList<PluginPack> data) {
        this.mContext = context;
        this.data = data;
    }

    public void addAll(List<PluginPack> list) {
        data.addAll(list);
        notifyDataSetChanged();
    }


    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.viewholder_plugin, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        PluginPack item = data.get(position);
        holder.bind(item);
    }

    @Override
    public int getItemCount() {
        return data.size();
    }


    /**
     * Ids are just the row position, so they follow the slot, not the plugin.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        /**
         * Plugin last bound to this holder; recycled holders are rebound, so a click opens the
         * plugin currently shown.
         */
        private PluginPack mPluginPack;

        private final CircleImageView ivThumb;
        private final TextView tvTitle;

        public ViewHolder(View itemView) {
            super(itemView);

            ivThumb = itemView.findViewById(R.id.iv_thumbnail);
            tvTitle = itemView.findViewById(R.id.tv_title);
        }

        private void bind(PluginPack pluginPack) {
            this.mPluginPack = pluginPack;

            tvTitle.setText(pluginPack.title);

            // Glide loads the icon URL asynchronously into the circular image.
            Glide.with(mContext).load(pluginPack.iconUrl).into(ivThumb);

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Ignores clicks that come before the first bind.
            if (mPluginPack != null) {
                mContext.openAction(mPluginPack);
            }
        }
    }
}
