/*
 * Lists car kinds in a RecyclerView, each row showing the pack's title and icon, and reports taps
 * to the listener. addItems appends to the current list without clearing it, so loading the same
 * items twice shows them twice. addItem appends one pack and notifies only its index.
 */
package com.selvefen.glo3d.automotive.carkind

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.selvefen.glo3d.R
import com.selvefen.glo3d.automotive.pack.CarKindPack

class CarKindAdapter(val listener: CarKindListener) : RecyclerView.Adapter<CarKindAdapter.CarKindViewHolder>() {

    private val data: MutableList<CarKindPack> = ArrayList()

    override fun getItemCount(): Int {
        return data.size
    }

    override fun onBindViewHolder(holder: CarKindViewHolder, position: Int) {
        holder.clear()
        holder.onBind(position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CarKindViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.viewholder_car_kind, parent, false)
        return CarKindViewHolder(itemView)
    }

    internal fun addItems(items: List<CarKindPack>) {
        data.addAll(items)
        notifyDataSetChanged()
    }

    internal fun addItem(item: CarKindPack) {
        data.add(item)
        // The new item is last, so for a list that grows from 3 to 4 items the inserted index is
        // 3.
        notifyItemInserted(data.size - 1)
    }

    interface CarKindListener {
        fun onCarKindSelected(pack: CarKindPack)
    }

    inner class CarKindViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        private val tvTitle: TextView = itemView.findViewById(R.id.tv_title)
        private val ivThumb: ImageView = itemView.findViewById(R.id.iv_car_kind)

        fun clear() {
            tvTitle.text = ""
            // A recycled row falls back to the grayscale logo until initViews sets this pack's
            // icon.
            ivThumb.setImageResource(R.drawable.logo_grayscale)
        }

        fun onBind(position: Int) {
            val pack = data[position]
            initViews(pack)
        }

        private fun initViews(pack: CarKindPack) {
            tvTitle.text = pack.title.toString()
            ivThumb.setImageResource(pack.fillIcon)
            // The lambda captures the pack itself, so a tap reports the pack bound to this row.
            itemView.setOnClickListener { listener.onCarKindSelected(pack) }
        }
    }
}
