/*
 * Shows stand entries, each with a name, description, image and action button whose label and
 * target come from its Glo3DStandPack. A click on the button passes actionContent to
 * Utility.openUrl. Items live in the caller's ArrayList: addItem appends, while updateItem and
 * removeItem find the entry by indexOf and do nothing when it is absent. Each change notifies only
 * the affected position.
 */
package com.selvefen.glo3d.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.signature.ObjectKey;
import com.selvefen.glo3d.R;
import com.selvefen.glo3d.activity.ConnectionActivity;
import com.selvefen.glo3d.datapack.Glo3DStandPack;
import com.selvefen.glo3d.utils.Utility;

import java.util.ArrayList;
import java.util.List;

public class Glo3dStandAdapter extends RecyclerView.Adapter<Glo3dStandAdapter.ViewHolder> {

    private ArrayList<Glo3DStandPack> data;
    private Context mContext;

    public Glo3dStandAdapter(Context context, ArrayList<Glo3DStandPack> data) {
        this.mContext = context;
        this.data = data;
    }

    public void addItem(Glo3DStandPack pack) {
        data.add(pack);
        // After the add, the new item sits at size - 1; for example, a list of 4 grows to 5 and
        // position 4 is notified.
        notifyItemInserted(data.size() - 1);
    }

    /**
     * Matching uses Glo3DStandPack.equals, and a pack with no match is ignored rather than added.
     */
    public void updateItem(Glo3DStandPack pack) {
        int position = data.indexOf(pack);
        if (position >= 0) {
            data.set(position, pack);
            notifyItemChanged(position);
        }
    }

    public void removeItem(Glo3DStandPack pack) {
        int index = data.indexOf(pack);
        if (index >= 0) {
            data.remove(index);
            notifyItemRangeRemoved(index, 1);
        }
    }

    @Override
    public Glo3dStandAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.viewholder_glo3d_stand, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(Glo3dStandAdapter.ViewHolder holder, int position) {
        holder.bind(data.get(position));
    }

    @Override
    public int getItemCount() {
        return data.size();
    }


    public class ViewHolder extends RecyclerView.ViewHolder {

        private TextView tvName, tvDes;
        private Button btnAction;
        private ImageView ivImage;

        public ViewHolder(View itemView) {
            super(itemView);
            tvName = itemView.findViewById(R.id.tv_name);
            tvDes = itemView.findViewById(R.id.tv_des);
            btnAction = itemView.findViewById(R.id.btn_action);
            ivImage = itemView.findViewById(R.id.iv_glo3d_stand);
        }

        private void bind(Glo3DStandPack pack) {

            btnAction.setText(pack.actionText);
            tvName.setText(pack.name);
            tvDes.setText(pack.description);

            // Glide makes the signature part of the cache key, so entries with the same URL but
            // different ids are cached apart.
            ObjectKey signature = new ObjectKey(pack.id);
            ConnectionActivity.loadImage(mContext, ivImage, pack.imageUrl, signature);

            btnAction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Utility.openUrl(mContext, pack.actionContent);
                }
            });
        }
    }

    /**
     * Returns the live backing list, so changes made through it bypass the adapter's
     * notifications.
     */
    public List<Glo3DStandPack> getItems() {
        return data;
    }

    /**
     * The id is just the current position, so an item's id changes whenever an item before it is
     * added or removed.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }
}
