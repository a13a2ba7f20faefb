/*
 * Shows DocumentPack entries as rows, each with the pack's text as its title and a fixed PDF icon.
 * The rows come from an in-memory list, and every mutation method edits that list and then sends
 * RecyclerView the matching notify call. When isMine is true, rows are clickable, pass their pack
 * to the listener and show the more icon; otherwise both are turned off.
 */
package com.selvefen.glo3d.activity.modeldoc

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.selvefen.glo3d.R
import com.selvefen.glo3d.datapack.DocumentPack

class ModelDocAdapter(
        val activity: AppCompatActivity,
        val listener: ModelDocItemListener,
        val isMine: Boolean
) : RecyclerView.Adapter<ModelDocAdapter.ModelDocViewHolder>() {

    /**
     * Backing list for adapter positions; any direct change to it must be followed by a matching
     * notify call, or the view shows stale rows.
     */
    internal val data = mutableListOf<DocumentPack>()

    interface ModelDocItemListener {
        fun onPackSelected(pack: DocumentPack)
    }

    override fun getItemCount(): Int = data.size

    override fun onBindViewHolder(holder: ModelDocViewHolder, position: Int) {
        // Holders are reused, so the previous row's title and click handler are cleared before the
        // new position is bound.
        holder.clear()
        holder.onBind(position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ModelDocViewHolder {
        return ModelDocViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.viewholder_document_view, parent, false))
    }

    /**
     * Replaces the whole list; an empty input empties the view.
     */
    internal fun addItems(items: List<DocumentPack>) {
        this.data.clear()
        this.data.addAll(items)
        this.notifyDataSetChanged()
    }

    internal fun updateItem(item: DocumentPack) {
        // The item is found with equals, so the new item must equal the stored entry; an item that
        // is not found is ignored.
        val indexOf = data.indexOf(item)
        if (indexOf > -1) {
            data[indexOf] = item
            this.notifyItemChanged(indexOf)
        }
    }

    internal fun removeItem(item: DocumentPack) {
        val indexOf = data.indexOf(item)
        if (indexOf > -1) {
            data.removeAt(indexOf)
            this.notifyItemRemoved(indexOf)
        }
    }

    internal fun addItem(item: DocumentPack) {
        // The newest item goes first, so every existing row shifts down by one.
        data.add(0, item)
        this.notifyItemInserted(0)
    }

    inner class ModelDocViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        private var ivIcon: ImageView = view.findViewById(R.id.iv_icon)
        private var ivMore: ImageView = view.findViewById(R.id.iv_more)
        private var tvTitle: TextView = view.findViewById(R.id.tv_title)

        fun clear() {
            tvTitle.text = ""
            itemView.setOnClickListener(null)
        }

        fun onBind(position: Int) {
            val pack = data[position]
            tvTitle.text = pack.textContent.toString()
            ivIcon.setImageResource(R.drawable.ic_pdf_color_24dp)
            // Both branches set the more icon's visibility, so a reused holder never keeps the
            // state of its previous row.
            if (isMine) {
                itemView.setOnClickListener { listener.onPackSelected(pack) }
                ivMore.visibility = View.VISIBLE
            } else {
                itemView.setOnClickListener(null)
                ivMore.visibility = View.GONE
            }
        }
    }

    internal fun delete(pack: DocumentPack) {
        val indexOf = data.indexOf(pack)
        if (indexOf >= 0) {
            data.removeAt(indexOf)
            notifyItemRemoved(indexOf)
        }
    }

}
