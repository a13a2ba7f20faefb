/*
 * Keeps a list of DescriptionPack items and shows each one as a card with a title and content,
 * tinted when the item is marked default. addItems replaces the whole list. delete and update find
 * an item by equality and refresh only that row. Tapping a card passes its item to the listener
 * given at construction.
 */
package com.selvefen.glo3d.automotive.settings.desc

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView

import com.selvefen.glo3d.R
import com.selvefen.glo3d.activity.ScreenOnActivity
import com.selvefen.glo3d.datapack.DescriptionPack

class DefaultDescAdapter(val activity: ScreenOnActivity,
                         val listener: DefaultDescListener)
    : RecyclerView.Adapter<DefaultDescAdapter.DefaultDescViewHolder>() {

    /**
     * The inner view holder reads this list by position, so it must be changed only through the
     * methods below, which notify the view.
     */
    val data: MutableList<DescriptionPack> = mutableListOf()


    override fun getItemCount(): Int {
        return data.size
    }

    override fun onBindViewHolder(holder: DefaultDescViewHolder, position: Int) {
        // Both texts are reset, then onBind sets them from the item at this position.
        holder.clear()
        holder.onBind(position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DefaultDescViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val rootView = inflater.inflate(R.layout.viewholder_default_desc, parent, false)
        return DefaultDescViewHolder(rootView);
    }

    fun addItems(items: MutableList<DescriptionPack>) {
        // A full replace followed by notifyDataSetChanged. An empty list clears the view.
        data.clear()
        data.addAll(items)
        notifyDataSetChanged()
    }

    fun delete(pack: DescriptionPack) {
        // indexOf relies on DescriptionPack's equals and takes the first match. A pack that is not
        // found is ignored.
        val findIndex = data.indexOf(pack)
        if (findIndex >= 0) {
            data.removeAt(findIndex)
            notifyItemRemoved(findIndex)
        }
    }

    fun update(pack: DescriptionPack) {
        val findIndex = data.indexOf(pack)
        if (findIndex >= 0) {
            // Stores the passed instance at the matched index, so later binds show its new fields.
            data[findIndex] = pack
            notifyItemChanged(findIndex)
        }
    }


    inner class DefaultDescViewHolder(rootView: View) : RecyclerView.ViewHolder(rootView) {
        private val tvTitle = rootView.findViewById<TextView>(R.id.tv_title)
        private val tvContent = rootView.findViewById<TextView>(R.id.tv_content)
        private val cardView = rootView.findViewById<CardView>(R.id.card_view)

        fun clear() {
            tvTitle.text = ""
            tvContent.text = ""
        }

        fun onBind(position: Int) {
            val item = data[position]
            // The string templates turn a null title or content into the text "null".
            tvTitle.text = "${item.title}"
            tvContent.text = "${item.content}"
            // Both branches set a color because a recycled card keeps whatever color it had
            // before.
            if(item.isDefault){
                cardView.setCardBackgroundColor(Color.parseColor("#dcd3ff"));
            } else {
                cardView.setCardBackgroundColor(Color.parseColor("#ffffff"));
            }
            // The click listener is replaced on every bind, so it always sends the item for this
            // row.
            itemView.setOnClickListener {
                listener.onPackSelected(item)
            }
        }
    }

    interface DefaultDescListener {
        fun onPackSelected(pack: DescriptionPack)
    }
}
