/*
 * Lists feature packs as rows with a title and a switch, and passes user toggles on. A user press
 * calls update, which sets the pack's state, refreshes that row and reports to
 * FeatureItemListener. A pack whose contentType is "fake" keeps its row space but shows nothing.
 */
package com.selvefen.glo3d.automotive.settings.feature

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Switch
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView

import com.selvefen.glo3d.R
import com.selvefen.glo3d.automotive.pack.FeaturePack

class FeatureSettingAdapter(val activity: AppCompatActivity, val listener: FeatureItemListener)
    : RecyclerView.Adapter<FeatureSettingAdapter.FeatureViewHolder>() {

    /**
     * Receives each toggle made by the user, after the pack has been updated.
     */
    interface FeatureItemListener {
        fun onFeatureUpdate(pack: FeaturePack, isChecked: Boolean)
    }

    private val data = mutableListOf<FeaturePack>()

    override fun getItemCount(): Int = data.size

    /**
     * clear removes the recycled row's old listener before onBind sets isChecked, so the new value
     * can't fire a callback for the previous pack.
     */
    override fun onBindViewHolder(holder: FeatureViewHolder, position: Int) {
        holder.apply {
            clear()
            onBind(position)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FeatureViewHolder {
        return FeatureViewHolder(
                LayoutInflater.from(parent.context)
                        .inflate(R.layout.viewholder_automotive_feature_setting, parent, false))
    }

    /**
     * Replaces the whole list, unlike addItem, which appends one row.
     */
    internal fun addItems(items: List<FeaturePack>) {
        data.clear()
        data.addAll(items)
        notifyDataSetChanged()
    }

    internal fun addItem(item: FeaturePack) {
        data.add(item)
        notifyItemInserted(data.size - 1)
    }

    /**
     * Finds the pack with indexOf, so it relies on FeaturePack equality; a pack not in the list is
     * ignored and the listener is not called.
     */
    fun update(requestedPack: FeaturePack, isChecked: Boolean) {
        val position = data.indexOf(requestedPack)
        if (position > -1) {
            requestedPack.isChecked = isChecked
            data[position] = requestedPack
            notifyItemChanged(position)
            listener.onFeatureUpdate(requestedPack, isChecked)
        }
    }

    inner class FeatureViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val vContainer = view.findViewById<View>(R.id.container)
        private val tvTitle = view.findViewById<TextView>(R.id.tv_title)
        private val switchActive = view.findViewById<Switch>(R.id.switch_active)

        fun clear() {
            with(tvTitle) {
                text = ""
            }
            with(switchActive) {
                isChecked = false
                setOnCheckedChangeListener(null)
            }
        }

        fun onBind(position: Int) {
            val pack = data[position]
            // Placeholder row: title and switch keep the values that clear set, and no listener is
            // attached.
            if (pack.contentType == "fake") {
                vContainer.visibility = View.INVISIBLE
                return
            } else {
                vContainer.visibility = View.VISIBLE
            }
            tvTitle.text = pack.textContent

            with(switchActive) {
                isChecked = pack.isChecked

                // Only react to changes made by the user, not to programmatic updates
                setOnCheckedChangeListener { buttonView, isChecked ->
                    if (!buttonView.isPressed) {
                        return@setOnCheckedChangeListener
                    }
                    // Passes the bound pack, not the position, so update looks it up again.
                    update(pack, isChecked)
                }
            }
        }
    }

}
