/*
 * Lists editable car spec fields in a RecyclerView, one row per ModelCustomFieldPack held in the
 * shared data list. Each row shows the field's title as the hint, its current value, an optional
 * unit, and a dropdown of saved suggestions for that field read from PrefManager. Typed text that
 * passes the field's validation rule is written straight back into the pack's defaultValue. The
 * activity then reads the packs back through getFilledData.
 */
package com.selvefen.glo3d.automotive.specs

import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AutoCompleteTextView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.selvefen.glo3d.R
import com.selvefen.glo3d.adapter.CarSpecsAdapter
import com.selvefen.glo3d.datapack.ModelCustomFieldPack
import com.selvefen.glo3d.utils.PrefManager
import com.google.android.material.textfield.TextInputLayout

class AutomotiveSpecsAdapter(val activity: AppCompatActivity) :
    RecyclerView.Adapter<AutomotiveSpecsAdapter.AutomotiveSpecViewHolder>() {

    private val prefMgr: PrefManager = PrefManager(activity)
    val data = mutableListOf<ModelCustomFieldPack>()

    override fun onBindViewHolder(holder: AutomotiveSpecViewHolder, position: Int) {
        // The watcher is detached before onBind calls setText and reattached afterwards, so
        // filling the row in does not run validation or write the value back.
        holder.clear()
        holder.onBind(position)
    }

    override fun getItemCount() = data.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AutomotiveSpecViewHolder {
        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.viewholder_automotive_spec, parent, false)
        return AutomotiveSpecViewHolder(v)
    }

    inner class AutomotiveSpecViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val til: TextInputLayout = view.findViewById(R.id.til)
        var atv: AutoCompleteTextView = view.findViewById(R.id.atv)
        private val tvUnit: TextView = view.findViewById(R.id.tv_unit)
        var pack: ModelCustomFieldPack? = null

        fun clear() {
            atv.removeTextChangedListener(mTextWatcher)
        }

        fun onBind(position: Int) {
            pack = data[position]
            til.hint = pack?.title
            atv.setText(pack?.defaultValue)
            // Suggestions are stored per field id, and the key falls back to "tmp" when no id is
            // available; deleting a suggestion in the dropdown removes it under the same key.
            val id = pack?.id ?: "tmp"
            val suggestions = prefMgr.getAutomotivePropSuggestions(id)
            val adapter = CarSpecsAdapter(activity, suggestions)
            adapter.deleteListener = object : CarSpecsAdapter.CarSpecListener {
                override fun onItemDelete(item: String?) {
                    prefMgr.removeAutomotivePropSuggestions(id, item)
                }
            }
            atv.setAdapter(adapter)
            atv.addTextChangedListener(mTextWatcher)
            if (pack != null && pack!!.hasUnit()) {
                tvUnit.visibility = View.VISIBLE
                tvUnit.text = pack?.unit?.toShortString()
            } else {
                tvUnit.visibility = View.GONE
            }
            // The field with id "stock_number" is shown but cannot be edited.
            atv.isEnabled = pack?.id != "stock_number"
        }

        /**
         * Created once per holder and reused across binds; it always reads the holder's current
         * pack, so edits go to whichever pack was bound last.
         */
        private val mTextWatcher = object : TextWatcher {
            override fun afterTextChanged(editable: Editable?) {
                val value = editable?.toString() ?: ""
                // An empty validation rule accepts any value
                if (pack!=null && pack!!.validationRule.isNullOrEmpty()) {
                    pack?.defaultValue = value
                } else if (value.matches(Regex(pack!!.validationRule!!))) {
                    pack?.defaultValue = value
                } else {
                    atv.error = "Please enter valid ${pack?.title}"
                }
            }

            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        }
    }

    /**
     * TextUtils.isEmpty is true for both null and a zero-length value, so only packs holding some
     * text are returned.
     */
    fun getFilledData(): List<ModelCustomFieldPack> {
        return data.filter { !TextUtils.isEmpty(it.defaultValue) }
    }

    /**
     * Replaces the whole list rather than appending to it, then redraws every row.
     */
    internal fun addItems(items: List<ModelCustomFieldPack>) {
        data.clear()
        data.addAll(items)
        notifyDataSetChanged()
    }

    internal fun addItem(item: ModelCustomFieldPack) {
        data.add(item)
        notifyItemInserted(data.size - 1)
    }

    internal fun delete(pack: ModelCustomFieldPack) {
        // indexOf finds the pack by equality; a pack that is not in the list is ignored and no
        // notification is sent.
        val position = data.indexOf(pack)
        if (position >= 0) {
            data.removeAt(position)
            this.notifyItemRemoved(position)
        }
    }

    fun exist(pack: ModelCustomFieldPack): Boolean {
        return data.indexOf(pack) > -1
    }

    /**
     * Only the first pack whose id equals key is changed, and an unknown key does nothing;
     * notifyItemChanged rebinds the row, so the new value appears in its text field.
     */
    fun update(key: String, value: String) {
        val pack = data.firstOrNull { it.id == key }
        pack?.let {
            val position = data.indexOf(pack)
            pack.defaultValue = value
            notifyItemChanged(position)
        }
    }
}
