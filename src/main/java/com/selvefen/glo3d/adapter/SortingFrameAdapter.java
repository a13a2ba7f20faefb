/*
 * Shows the preview gallery activity's frames as reorderable thumbnails, each labelled with its
 * one-based order and highlighted when marked current. Dragging swaps entries and renumbers order
 * across the affected range, and removing renumbers every later frame, so each touched entry's
 * order matches its new position. Tapping a thumbnail reports its bind-time position to the
 * activity. getItem marks one frame as current and redraws the list.
 */
package com.selvefen.glo3d.adapter;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.view.MotionEventCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.selvefen.glo3d.R;
import com.selvefen.glo3d.activity.PreviewGalleryPhotoActivity;
import com.selvefen.glo3d.dto.FrameDTO;
import com.selvefen.glo3d.utils.SaveManager;
import com.selvefen.glo3d.view.recycle.ItemTouchHelperAdapter;
import com.selvefen.glo3d.view.recycle.ItemTouchHelperViewHolder;
import com.selvefen.glo3d.view.recycle.OnStartDragListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SortingFrameAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements ItemTouchHelperAdapter {
	private final PreviewGalleryPhotoActivity mContext;
	private final List<FrameDTO> data;
	/**
	 * Loads each row's thumbnail bitmap from the frame's lightFilename on every bind.
	 */
	private final SaveManager mSaveMgr;
	private OnStartDragListener mDragStartListener;

	public SortingFrameAdapter(PreviewGalleryPhotoActivity context) {
		mContext = context;
		mSaveMgr = new SaveManager(mContext);
		data = new ArrayList<>();
	}

	public void setOnStartDragListener(OnStartDragListener listener) {
		mDragStartListener = listener;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup viewGroup, final int i) {
		final View v = LayoutInflater.from(viewGroup.getContext())
				.inflate(R.layout.viewholder_frame_preview, viewGroup, false);
		return new FramePrevViewHolder(v);
	}

	@Override
	public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int pos) {
		final FramePrevViewHolder h = (FramePrevViewHolder) holder;
		h.bind(pos, data.get(pos));
		// handleView is the same thumbnail view that gets the click listener, and returning false
		// lets that click still fire. The drag request is made on ACTION_UP, and
		// mDragStartListener must be set before then.
		h.handleView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (MotionEventCompat.getActionMasked(event) == MotionEvent.ACTION_UP) {
					mDragStartListener.onStartDrag(h);
				}
				return false;
			}
		});
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getItemCount() {
		return data == null ? 0 : data.size();
	}

	@Override
	public int getItemViewType(int position) {
		return super.getItemViewType(position);
	}

	/**
	 * Clears isCurrent on every frame and sets it on the one at pos, so exactly one is current.
	 * The whole list is redrawn so the old highlight disappears.
	 */
	public FrameDTO getItem(int pos) {
		for (FrameDTO f : data)
			f.isCurrent = false;
		data.get(pos).isCurrent = true;
		notifyDataSetChanged();
		return data.get(pos);
	}

	@Override
	public boolean onItemMove(int fromPosition, int toPosition) {
		Collections.swap(data, fromPosition, toPosition);
		// Renumbers every position between the two ends. For example, a move from 1 to 4 swaps
		// those entries and sets order 1 through 4, then notifies a change range starting at 1
		// with count 4.
		for (int i = Math.min(fromPosition, toPosition); i <= Math.max(fromPosition, toPosition); ++i) {
			data.get(i).order = i;
		}
		// The range change rebinds those rows, which refreshes their order labels and the position
		// captured by each thumbnail's click listener.
		notifyItemRangeChanged(Math.min(fromPosition, toPosition), Math.abs(fromPosition - toPosition) + 1);
		notifyItemMoved(fromPosition, toPosition);
		return true;
	}

	@Override
	public void onItemDismiss(int position) {
	}

	public void addItem(final FrameDTO data) {
		this.data.add(data);
		notifyItemInserted(getItemCount() - 1);
	}

	public void removeItem(final FrameDTO data) {
		final int i = this.data.indexOf(data);
		if (i >= 0) {
			this.data.remove(i);
			// Renumbers from the removed index on. For example, removing index 2 of five frames
			// leaves four, rewrites order at 2 and 3, and notifies a change of 2 rows starting at
			// 2.
			for (int j = i; j < this.data.size(); ++j) {
				this.data.get(j).order = j;
			}
			notifyItemRangeRemoved(i, 1);
			notifyItemRangeChanged(i, this.data.size() - i);
		}
	}

	public List<FrameDTO> getItems() {
		return data;
	}


	public class FramePrevViewHolder extends RecyclerView.ViewHolder implements ItemTouchHelperViewHolder {
		private final FrameLayout vRoot;
		private final ImageView ivThumb;
		private final TextView tvOrder;
		private final View vSelected;
		public  View handleView;
		private FrameDTO mPack;

		public FramePrevViewHolder(final View v) {
			super(v);
			vRoot = v.findViewById(R.id.root);
			ivThumb = v.findViewById(R.id.iv_thumbnail);
			handleView = v.findViewById(R.id.iv_thumbnail);
			tvOrder = v.findViewById(R.id.tv_order_number);
			vSelected = v.findViewById(R.id.v_selected);
		}

		private void bind(int pos, FrameDTO data) {
			mPack = data;
			// order is zero-based, so the label shows 1 for order 0.
			tvOrder.setText(String.valueOf(data.order + 1));
			final Bitmap bm = mSaveMgr.getBitmapFromInt(data.lightFilename);
			ivThumb.setImageBitmap(bm);

			vSelected.setVisibility(data.isCurrent ? View.VISIBLE : View.GONE);

			ivThumb.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// pos is the position at bind time. It stays correct only because onItemMove
					// and removeItem rebind the rows they shift.
					mContext.setCurrentFrame(pos);
				}
			});
		}

		@Override
		public void onItemSelected() {
			// Sets a light gray background for the selected row; onItemClear makes it transparent
			// again.
			itemView.setBackgroundColor(Color.LTGRAY);
		}

		@Override
		public void onItemClear() {
			itemView.setBackgroundColor(Color.TRANSPARENT);
		}
	}

}
