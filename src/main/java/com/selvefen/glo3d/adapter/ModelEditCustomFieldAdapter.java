/*
 * Lists custom field packs as required text inputs, each limited to 24 characters and labelled
 * with the field title. The constructor copies the given list's element references, so typing
 * writes the default value into the caller's own pack objects through each row's text watcher.
 * isValidValue looks for the first empty value and refreshes that row. The rebind then marks that
 * row with an error and moves focus to it.
 */
package com.selvefen.glo3d.adapter;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.selvefen.glo3d.R;
import com.selvefen.glo3d.datapack.ModelCustomFieldPack;
import com.selvefen.glo3d.view.IconEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;
import java.util.List;

public class ModelEditCustomFieldAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Holds its own list, separate from the constructor argument, so adding or removing here
     * leaves the caller's list unchanged.
     */
    private final List<ModelCustomFieldPack> data = new ArrayList<>();

    public ModelEditCustomFieldAdapter(List<ModelCustomFieldPack> data) {
        this.data.addAll(data);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup viewGroup, final int i) {
        final View v = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.viewholder_model_edit_custom_field, viewGroup, false);
        return new ModelCustomFieldViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int pos) {
        final ModelCustomFieldViewHolder h = (ModelCustomFieldViewHolder) holder;
        h.bind(data.get(pos));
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

    public void addItem(final ModelCustomFieldPack data) {
        // Replaces an equal pack in place, or appends a new one at the end.
        final boolean isExist = updateItem(data);
        if (!isExist) {
            this.data.add(data);
            notifyItemInserted(getItemCount() - 1);
        }
    }

    public boolean updateItem(final ModelCustomFieldPack data) {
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
            notifyItemRangeRemoved(i, 1);
        }
    }

    public List<ModelCustomFieldPack> getItems() {
        return data;
    }

    /**
     * Returns false at the first pack whose value is null or empty. For example, values "a", "",
     * "" refresh only row 1, and the later empty row is flagged only when this runs again after
     * row 1 is filled.
     */
    public boolean isValidValue() {
        boolean isValid = true;
        for (int i = 0; i < data.size(); ++i) {
            if (TextUtils.isEmpty(data.get(i).defaultValue)) {
                isValid = false;
                notifyItemChanged(i);
                break;
            }
        }
        return isValid;
    }


    public class ModelCustomFieldViewHolder extends RecyclerView.ViewHolder {
        private final View vRoot;
        private final IconEditText etValue;
        private final TextInputLayout tilValue;
        private ModelCustomFieldPack mPack;
        private TextWatcher mWatcher;

        public ModelCustomFieldViewHolder(final View v) {
            super(v);
            vRoot = v.findViewById(R.id.root);
            etValue = v.findViewById(R.id.edit_text);
            tilValue = v.findViewById(R.id.text_input_layout);
        }

        private void bind(ModelCustomFieldPack data) {
            // Set before setText because the watcher left from the previous bind fires on setText.
            // Setting it first makes that write go into this pack rather than the one shown
            // before.
            mPack = data;
            etValue.enableClearTextIcon();
            etValue.setMaxLength(24);
            tilValue.setHint(data.title);
            etValue.setText(data.defaultValue);
            // The old watcher is removed before the new one is added, so each row keeps a single
            // watcher.
            etValue.removeTextChangedListener(mWatcher);
            etValue.addTextChangedListener(mWatcher = new TextWatcher() {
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
            });
            // Runs on every bind, so a row rebound by isValidValue shows the error and takes
            // focus.
            if (TextUtils.isEmpty(data.defaultValue)) {
                etValue.setError("This field is required");
                etValue.requestFocus();
            }
        }
    }
}
