/*
 * Shows car kinds as a vertical list of rows, each with a title and an icon loaded by Glide, and
 * passes the tapped row's CarKindPack to the CarKindListener given to the constructor. Items are
 * only ever added, through addItems or addItem; the adapter has no way to remove them.
 */
package com.selvefen.glo3d.automotive.subcategory

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.selvefen.glo3d.R
import com.selvefen.glo3d.automotive.pack.CarKindPack

class VerticalSubcategoryAdapter(val listener: CarKindListener) :
    RecyclerView.Adapter<VerticalSubcategoryAdapter.CarKindViewHolder>() {

    private val data = mutableListOf<CarKindPack>()

    override fun onBindViewHolder(holder: CarKindViewHolder, position: Int) {
        holder.clear()
        holder.onBind(position)
    }

    override fun getItemCount() = data.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CarKindViewHolder {
        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.viewholder_car_kind, parent, false)
        return CarKindViewHolder(v)
    }

    inner class CarKindViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val tvTitle: TextView = itemView.findViewById(R.id.tv_title)
        private val ivThumb: ImageView = itemView.findViewById(R.id.iv_car_kind)

        fun clear() {
            // Resets the title and shows the grayscale logo, so a recycled row does not show the
            // previous item's image while Glide loads the new one.
            tvTitle.text = ""
            ivThumb.setImageResource(R.drawable.logo_grayscale)
        }

        fun onBind(position: Int) {
            val pack = data[position]
            initViews(pack)
        }

        private fun initViews(pack: CarKindPack) {
            tvTitle.text = pack.title.toString()
            // If the icon fails to load, the gray question-mark drawable is shown instead.
            Glide.with(itemView.context).load(pack.fillIcon).error(R.drawable.ic_question_gray).into(ivThumb)
            // The click listener is set again on every bind, so a tap reports the pack currently
            // bound to the row, not the one bound earlier.
            itemView.setOnClickListener {
                listener.onCarKindSelected(pack)
            }
        }
    }

    interface CarKindListener {
        fun onCarKindSelected(pack: CarKindPack)
    }

    /**
     * Appends to the existing items instead of replacing them, so calling this twice with the same
     * list shows each item twice.
     */
    internal fun addItems(items: List<CarKindPack>) {
        data.addAll(items)
        notifyDataSetChanged()
    }

    internal fun addItem(item: CarKindPack) {
        data.add(item)
        notifyItemInserted(data.size - 1)
    }
}
