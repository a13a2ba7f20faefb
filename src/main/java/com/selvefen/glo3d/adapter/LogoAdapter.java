/*
 * Shows logos ordered by descending used count and lets the user select one by tapping it; for
 * editable logos, it reports taps on the delete icon to an OnLogoDeleteListener. setSelectedItem
 * keeps the selection in step in two places, selectedPos and each LogoPack's selected flag, and
 * bind reads that flag into the image's selected state. addItem, updateItem and removeItem clear
 * the selection before changing the list, so selectedPos never refers to a shifted index. Bitmaps
 * come from SaveManager by file name.
 */
package com.selvefen.glo3d.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.RecyclerView;

import com.selvefen.glo3d.R;
import com.selvefen.glo3d.datapack.LogoPack;
import com.selvefen.glo3d.utils.SaveManager;

import java.util.ArrayList;
import java.util.List;

public class LogoAdapter extends RecyclerView.Adapter<LogoAdapter.ViewHolder> {
  private List<LogoPack> data;
  private Context mContext;
  private OnLogoDeleteListener mLogoDeleteListener;
  private SaveManager mSaveMgr;
  /**
   * -1 means nothing is selected; otherwise this is an index into data.
   */
  private int selectedPos;

  public void setLogoDeleteListener(OnLogoDeleteListener listener) {
    mLogoDeleteListener = listener;
  }

  public LogoAdapter(Context context, ArrayList<LogoPack> data) {
    mContext = context;
    this.data = data;
    mSaveMgr = new SaveManager(mContext);
    selectedPos = -1;
  }

  public void addItem(LogoPack pack) {
    // A pack already present, matched by equals, is skipped, and the selection is then left as it
    // was.
    if (data.indexOf(pack) >= 0) return;
    setSelectedItem(null);
    int pos = 0;
    // Inserts before the first item whose count is not above the new one, so ties go ahead of
    // older entries. For example, counts [9,5,2] plus a 5 stop at position 1, giving [9,5new,5,2];
    // an empty list gives position 0.
    while (pos < data.size()) {
      if (data.get(pos).getUsedCount() <= pack.getUsedCount()) break;
      pos++;
    }
    data.add(pos, pack);
    notifyItemInserted(pos);

  }

  /**
   * Expects the pack to be in data already, matched by equals.
   */
  public void updateItem(LogoPack pack) {
    setSelectedItem(null);
    int index = data.indexOf(pack);
    data.set(index, pack);
    notifyItemChanged(index);
  }

  public void removeItem(LogoPack pack){
    setSelectedItem(null);
    int index = data.indexOf(pack);
    if (index >= 0) {
      data.remove(index);
      notifyItemRangeRemoved(index, 1);
    }
  }

  /**
   * Unmarks and redraws the old row, then marks and redraws the new one. Passing null clears the
   * selection, because indexOf finds no match in a list without null entries.
   */
  private void setSelectedItem(LogoPack pack){
    if(selectedPos>=0) {
      LogoPack oldSelected = data.get(selectedPos);
      oldSelected.setSelected(false);
      notifyItemChanged(selectedPos);
    }
    selectedPos = data.indexOf(pack);
    if(selectedPos>=0) {
      LogoPack newSelected = data.get(selectedPos);
      newSelected.setSelected(true);
      notifyItemChanged(selectedPos);
    }
  }

  @Override
  public int getItemCount() {
    return data.size();
  }

  public LogoPack getSelectedItem() {
    return (selectedPos>=0) ? data.get(selectedPos) : null;
  }

  @Override
  public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    View view = LayoutInflater.from(parent.getContext())
        .inflate(R.layout.viewholder_logo, parent, false);
    return new ViewHolder(view);
  }

  @Override
  public void onBindViewHolder(ViewHolder holder, int position) {
    // The item is read from data at bind time, and the holder keeps it so that onClick acts on the
    // logo now shown.
    holder.bind(position);
  }

  @Override
  public long getItemId(int position) {
    return position;
  }

  public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    private ImageView imgLogo,imgDelete;
    private ProgressBar prgBar;
    private LogoPack logoPack;

    public ViewHolder(View itemView) {
      super(itemView);
      imgLogo = itemView.findViewById(R.id.iv_logo);
      imgDelete = itemView.findViewById(R.id.iv_delete);
      prgBar=itemView.findViewById(R.id.prg_bar);
    }

    private void bind(int position) {
      logoPack = data.get(position);
      // The holder is the listener for both the row and the delete icon, and onClick tells them
      // apart by view id.
      itemView.setOnClickListener(this);
      imgDelete.setVisibility(logoPack.isEditable() ? View.VISIBLE : View.GONE);
      imgLogo.setSelected(logoPack.isSelected());
      loadLogo();
      imgDelete.setOnClickListener(this);
    }

    private void loadLogo() {
      // The bitmap is fetched by a direct call on the binding thread, so the progress bar is
      // hidden as soon as it returns.
      imgLogo.setImageBitmap(mSaveMgr.getBitmapFromInt(logoPack.getFilename()));
      prgBar.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) {
      // Taps on a logo marked deleted do nothing.
      if (logoPack.isDeleted()) return;
      // If no delete listener is set, a tap on the delete icon falls through and selects the logo
      // instead.
      if (v.getId() == R.id.iv_delete && mLogoDeleteListener != null) {
        mLogoDeleteListener.onLogoDeleteClick(logoPack);
      } else {
        setSelectedItem(logoPack);
      }
    }
  }

  public interface OnLogoDeleteListener {
    void onLogoDeleteClick(LogoPack logoPack);
  }
}
