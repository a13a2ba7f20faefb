/*
 * Backs a reorderable list of custom field packs whose rows change shape with the edit mode.
 * EDIT_MODE_ALL shows an editable default value, EDIT_MODE_NO_DEFAULT_VALUE shows the title with a
 * visibility toggle, and any other value shows only the title. Touching a row's handle asks the
 * OnStartDragListener to begin a drag. Each move swaps two entries and rewrites either their view
 * order or their input order, depending on the sort mode given to the constructor. Text typed into
 * a row, and the hidden flag toggled by its eye icon, are written straight into the pack objects
 * held in the list that getItems returns.
 */
package com.selvefen.glo3d.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.view.MotionEventCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.selvefen.glo3d.R;
import com.selvefen.glo3d.SubscriptionWarningHlp;
import com.selvefen.glo3d.datapack.ModelCustomFieldPack;
import com.selvefen.glo3d.utils.DrawableHelper;
import com.selvefen.glo3d.view.IconEditText;
import com.selvefen.glo3d.view.recycle.ItemTouchHelperAdapter;
import com.selvefen.glo3d.view.recycle.ItemTouchHelperViewHolder;
import com.selvefen.glo3d.view.recycle.OnStartDragListener;
import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ModelCustomFieldAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
		implements ItemTouchHelperAdapter {
	public static final int EDIT_MODE_NONE = 0;
	public static final int EDIT_MODE_NO_DEFAULT_VALUE = 1;
	public static final int EDIT_MODE_ALL = 2;
	public static final int SORT_MODE_VIEW = 0;
	public static final int SORT_MODE_INPUT = 1;
	private final Context mContext;
	private final List<ModelCustomFieldPack> data;
	private int mEditMode = EDIT_MODE_NONE;
	private int mSortMode = SORT_MODE_VIEW;
	/**
	 * Must be set before a user touches a row's handle, since the touch listener calls it without
	 * a null check.
	 */
	private OnStartDragListener mDragStartListener;
	/**
	 * May stay null, because the more button checks it before calling.
	 */
	private CustomFieldActionListener mListener;

	public ModelCustomFieldAdapter(Context context, int sortMode, int editMode) {
		mContext = context;
		data = new ArrayList<>();
		mSortMode = sortMode;
		mEditMode = editMode;
	}

	public void setCustomFieldActionListener(CustomFieldActionListener listener) {
		mListener = listener;
	}

	public void setOnStartDragListener(OnStartDragListener listener) {
		mDragStartListener = listener;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup viewGroup, final int i) {
		final View v = LayoutInflater.from(viewGroup.getContext())
				.inflate(R.layout.viewholder_model_custom_field, viewGroup, false);
		return new ModelCustomFieldViewHolder(v);
	}

	@Override
	public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int pos) {
		final ModelCustomFieldViewHolder h = (ModelCustomFieldViewHolder) holder;
		h.bind(data.get(pos));
		// The listener returns false, so the touch is not consumed and the row's other touch
		// handling still receives it.
		h.handleView.setOnTouchListener((v, event) -> {
			if (MotionEventCompat.getActionMasked(event) == MotionEvent.ACTION_DOWN)
				mDragStartListener.onStartDrag(h);
			return false;
		});
	}

	@Override
	public long getItemId(int position) {
		// Ids equal positions, so an item's id changes whenever it moves or an earlier item is
		// removed.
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

	@Override
	public boolean onItemMove(int fromPosition, int toPosition) {
		// Only the two swapped entries get new order values. For example, a move from 2 to 3
		// leaves the entry now at 2 with order 2 and the one at 3 with order 3, and no other row
		// is renumbered.
		Collections.swap(data, fromPosition, toPosition);
		// SORT_MODE_VIEW writes order, and any other sort mode writes inputOrder.
		if (mSortMode == SORT_MODE_VIEW) {
			data.get(fromPosition).order = fromPosition;
			data.get(toPosition).order = toPosition;
		} else {
			data.get(fromPosition).inputOrder = fromPosition;
			data.get(toPosition).inputOrder = toPosition;
		}
		notifyItemMoved(fromPosition, toPosition);
		return true;
	}

	@Override
	public void onItemDismiss(int position) {
	}

	public void addItem(final ModelCustomFieldPack data) {
		// A pack already present, matched by indexOf and so by the pack's equals, is replaced in
		// place. Otherwise it is appended, and getItemCount() - 1 is its new index.
		final boolean isExist = updateItem(data);
		if (!isExist) {
			this.data.add(data);
			notifyItemInserted(getItemCount() - 1);
		}
	}

	// Adds the field if it is not present yet and re-sorts the list by input order
	public void addNewItem(final ModelCustomFieldPack data) {
		final boolean isExist = updateItem(data);
		if (!isExist) {
			this.data.add(data);
			// Sorts ascending by inputOrder: with inputOrder 3 and 1 the comparator gives 2, so
			// the field with 1 comes first. The whole list is refreshed because sorting can move
			// any row.
			Collections.sort(this.data, (o1, o2) -> o1.inputOrder - o2.inputOrder);
			notifyDataSetChanged();
		}
	}

	public boolean updateItem(final ModelCustomFieldPack data) {
		// Replaces the stored object with the given one and refreshes that row. The return value
		// tells callers such as addItem and addNewItem whether a match existed.
		final int i = this.data.indexOf(data);
		if (i >= 0) {
			this.data.set(i, data);
			notifyItemChanged(i);
		}
		return i >= 0;
	}

	public void removeItem(final ModelCustomFieldPack data) {
		final int i = this.data.indexOf(data);
		if (i >= 0) {
			this.data.remove(i);
			// Removing a pack that is not in the list does nothing.
			notifyItemRangeRemoved(i, 1);
		}
	}

	public boolean exist(final ModelCustomFieldPack data) {
		return this.data.indexOf(data) > -1;
	}

	public List<ModelCustomFieldPack> getItems() {
		// Returns the live backing list, not a copy, so changes made through it are not announced
		// to the RecyclerView.
		return data;
	}


	public class ModelCustomFieldViewHolder extends RecyclerView.ViewHolder implements ItemTouchHelperViewHolder {
		private final View vRoot;
		private final TextView textView;
		private final IconEditText editText;
		private final ImageButton btnMore;
		private final TextView tvUnit;
		private final TextInputLayout textInputLayout;
		public  View handleView;
		public  ImageView ivHidden;
		private ModelCustomFieldPack mPack;
		private TextWatcher mTextWatcher;

		public ModelCustomFieldViewHolder(final View v) {
			super(v);
			vRoot = v.findViewById(R.id.root);
			textView = v.findViewById(R.id.text_view);
			textInputLayout = v.findViewById(R.id.text_input_layout);
			editText = v.findViewById(R.id.edit_text);
			btnMore = v.findViewById(R.id.ib_more);
			handleView = v.findViewById(R.id.v_handle_view);
			ivHidden = v.findViewById(R.id.iv_hidden);
			tvUnit = v.findViewById(R.id.tv_unit);
		}

		private void bind(ModelCustomFieldPack data) {
			// mPack is set before setText because the watcher from the previous bind is still
			// attached here and writes through mPack. Setting it first makes its write land in the
			// pack now shown.
			mPack = data;
			textView.setText(data.title);
			editText.setText(data.defaultValue);
			textInputLayout.setHint(data.title);

			if (data.isHidden) {
				ivHidden.setImageResource(R.drawable.ic_eye_off_gray_24dp);
			} else {
				ivHidden.setImageResource(R.drawable.ic_eye_gray_24dp);
			}

			if (mEditMode == EDIT_MODE_ALL) {
				ivHidden.setVisibility(View.GONE);
				textView.setVisibility(View.GONE);
				textInputLayout.setVisibility(View.VISIBLE);
				editText.setVisibility(View.VISIBLE);
				btnMore.setVisibility(View.VISIBLE);

				// When the subscription check passes with false, the value field can take focus
				// and any earlier click listener is cleared. Otherwise it cannot be focused, and a
				// tap reruns the check with true.
				if (new SubscriptionWarningHlp(mContext).isValidCustomField(false)) {
					editText.setFocusable(true);
					editText.setOnClickListener(null);
				} else {
					editText.setFocusable(false);
					editText.setOnClickListener(v -> new SubscriptionWarningHlp(mContext).isValidCustomField(true));
				}
			} else if (mEditMode == EDIT_MODE_NO_DEFAULT_VALUE) {
				ivHidden.setVisibility(View.VISIBLE);
				textView.setVisibility(View.VISIBLE);
				textInputLayout.setVisibility(View.GONE);
				editText.setVisibility(View.GONE);
				btnMore.setVisibility(View.VISIBLE);
			} else {
				// Used for any edit mode other than the two above: title only, with the more
				// button INVISIBLE so it still keeps its space.
				ivHidden.setVisibility(View.GONE);
				textView.setVisibility(View.VISIBLE);
				textInputLayout.setVisibility(View.GONE);
				editText.setVisibility(View.GONE);
				btnMore.setVisibility(View.INVISIBLE);
			}

			// Editable fields get the secondary gray tint and forward the more-button tap to
			// mListener. Other fields get the lighter tint and a toast naming the field.
			int color = R.color.gray_secondary;
			if (data.isEditable) {
				btnMore.setOnClickListener(v -> {
					if (mListener != null)
						mListener.onCustomFieldMoreClick(btnMore, data);
				});
			} else {
				color = R.color.gray_light2;
				btnMore.setOnClickListener(view ->
						Toast.makeText(mContext, data.title + " is not editable", Toast.LENGTH_SHORT).show()
				);
			}

			DrawableHelper.withContext(mContext)
					.withColor(color)
					.withDrawable(R.drawable.ic_more_vert_gray_24dp)
					.tint()
					.applyTo(btnMore);

			// Flips the hidden flag on the bound pack and calls updateItem, whose
			// notifyItemChanged rebinds the row so the eye icon matches.
			ivHidden.setOnClickListener(view -> {
				data.isHidden = !data.isHidden;
				updateItem(data);
			});

			// Each bind replaces the previous watcher; it copies the typed text into the pack
			// currently bound.
			if (mTextWatcher != null)
				editText.removeTextChangedListener(mTextWatcher);
			mTextWatcher = new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}

				@Override
				public void afterTextChanged(Editable editable) {
					mPack.defaultValue = editable.toString();
				}
			};
			editText.addTextChangedListener(mTextWatcher);

			// The unit label is shown only when the pack reports a unit, using its short string
			// form.
			if (data.hasUnit()) {
				tvUnit.setVisibility(View.VISIBLE);
				tvUnit.setText(data.unit.toShortString());
			} else {
				tvUnit.setVisibility(View.GONE);
			}
		}

		@Override
		public void onItemSelected() {
			// Sets a light gray background while the row is selected; onItemClear resets it.
			itemView.setBackgroundColor(Color.LTGRAY);
		}

		@Override
		public void onItemClear() {
			// Fully transparent, which clears the drag highlight.
			itemView.setBackgroundColor(Color.TRANSPARENT);
		}
	}

	/**
	 * Receives taps on the more button of editable fields, with the button view and the bound
	 * pack.
	 */
	public interface CustomFieldActionListener {
		void onCustomFieldMoreClick(ImageButton view, ModelCustomFieldPack data);
	}
}
