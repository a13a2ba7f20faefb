/*
 * Shows a list of albums as circular thumbnails, each row with a name, a "more" button and a
 * privacy button. onCreateViewHolder inflates a row, and AlbumViewHolder.bind fills it and wires
 * its clicks: the row opens the album, "more" opens a dialog, and the privacy dialog writes the
 * chosen state to the AlbumPack and through DbInteractor before calling updateItem to redraw. The
 * list passed to the constructor is used directly, so addItem, updateItem, updateItems, removeItem
 * and clear change the caller's list and then notify the RecyclerView of that change.
 */
package com.selvefen.glo3d.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.selvefen.glo3d.R;
import com.selvefen.glo3d.activity.AlbumActivity;
import com.selvefen.glo3d.activity.ConnectionActivity;
import com.selvefen.glo3d.datapack.AlbumPack;
import com.selvefen.glo3d.dialog.DialogHelper;
import com.selvefen.glo3d.firebase.StorageRef;
import com.selvefen.glo3d.firebase.db.DbInteractor;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

public class AlbumCircleAdapter extends RecyclerView.Adapter<AlbumCircleAdapter.AlbumViewHolder> {

  private List<AlbumPack> albumPacks;
  /**
   * Set once per adapter; bind uses INVISIBLE rather than GONE, so the button keeps its space in
   * the row even when hidden.
   */
  private boolean isMoreVisible;
  private Context mContext;

  public AlbumCircleAdapter(Context context, List<AlbumPack> albumPacks, boolean isMoreVisible) {
    this.albumPacks = albumPacks;
    this.isMoreVisible = isMoreVisible;
    this.mContext = context;
  }

  @Override
  public AlbumViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    View view = LayoutInflater.from(parent.getContext())
            .inflate(R.layout.viewholder_circle_album, parent, false);
    return new AlbumViewHolder(view, viewType);
  }

  @Override
  public void onBindViewHolder(AlbumViewHolder holder, int position) {
    AlbumPack albumPack = albumPacks.get(position);
    holder.bind(albumPack);
  }

  @Override
  public int getItemCount() {
    return albumPacks.size();
  }

  public class AlbumViewHolder extends RecyclerView.ViewHolder {
    private CircleImageView ivThumb;
    private TextView tvName;
    private ImageButton ibMore;
    private ImageButton ibPrivatePublic;
    private View vRoot;

    public AlbumViewHolder(View itemView, int viewType) {
      super(itemView);
      ivThumb = itemView.findViewById(R.id.iv_thumb);
      ibMore = itemView.findViewById(R.id.ib_more);
      ibPrivatePublic = itemView.findViewById(R.id.ib_private_public);
      tvName = itemView.findViewById(R.id.tv_name);
      vRoot = itemView.findViewById(R.id.root);
    }

    public void bind(AlbumPack pack) {
      ibMore.setVisibility(isMoreVisible ? View.VISIBLE : View.INVISIBLE);
      ibPrivatePublic.setVisibility(View.GONE);

      tvName.setText(pack.name);

      if (pack.isPublic()) ibPrivatePublic.setImageResource(R.drawable.ic_unlock_green_24dp);
      else if (pack.isUnlisted())
        ibPrivatePublic.setImageResource(R.drawable.ic_unlisted_white_24dp);

      vRoot.setOnClickListener(view -> {
        AlbumActivity.start(mContext, pack.ownerId,pack.id);
      });

      ibMore.setOnClickListener(view -> {
        DialogHelper.showAlbumMoreDialog(mContext, pack);
      });

      ibPrivatePublic.setOnClickListener(view -> {
        // Choice 0 makes the album public and choice 1 makes it unlisted; any other choice leaves
        // both the pack and the database unchanged.
        DialogHelper.showChangeAlbumPrivacyDialog(mContext, pack, (dialog, albumPack, which, isPrivate) -> {
          if (which == 0) {
            pack.permissionState = "public";
            DbInteractor.getInstance().updateAlbumPrivacy(pack.id, "public");
            // Finds the pack by equals and redraws its row; if the pack is no longer in the list,
            // it is inserted at the top instead.
            updateItem(pack);
          } else if (which == 1) {
            pack.permissionState = "unlisted";
            DbInteractor.getInstance().updateAlbumPrivacy(pack.id, "unlisted");
            updateItem(pack);
          }
        });
      });

      ivThumb.setBorderColor(0xFF787778);
      // The URL is built from the owner, the custom-thumb flag and the album id, and the fixed
      // signature is passed to the loader along with it.
      String thumbUrl = StorageRef.getInstance().getAlbumThumbUrl(pack.ownerId, pack.isCustomThumb, pack.id);
      ConnectionActivity.loadImage(mContext, ivThumb, thumbUrl, StorageRef.ALBUM_THUMB_SIGNATURE);

    }
  }

  /**
   * Always inserts at the top and returns 0, so the caller gets the new row's position without
   * searching.
   */
  public int addItem(AlbumPack pack) {
    albumPacks.add(0, pack);
    notifyItemInserted(0);
    return 0;
  }

  /**
   * Returns the pack's position, or 0 when it was missing and addItem put it first. For example,
   * with three albums and no match, the pack goes to 0 and the others shift to 1..3.
   */
  public int updateItem(AlbumPack pack) {
    int position = albumPacks.indexOf(pack);
    if (position > -1) {
      albumPacks.set(position, pack);
      notifyItemChanged(position);
      return position;
    } else return addItem(pack);
  }

  /**
   * Refills the same list object in place rather than replacing it, then rebinds every row.
   */
  public void updateItems(List<AlbumPack> albums) {
    albumPacks.clear();
    albumPacks.addAll(albums);
    notifyDataSetChanged();
  }

  /**
   * Returns -1 with no notification when the pack is not in the list.
   */
  public int removeItem(AlbumPack pack) {
    int position = albumPacks.indexOf(pack);
    if (position > -1) {
      albumPacks.remove(position);
      notifyItemRemoved(position);
    }
    return position;
  }

  public void clear(){
    if(albumPacks!=null) {
      albumPacks.clear();
      notifyDataSetChanged();
    }
  }

}
