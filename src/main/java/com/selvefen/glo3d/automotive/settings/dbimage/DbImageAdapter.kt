/*
 * Feeds a list of gallery image packs to a RecyclerView: addItems replaces the whole list, each
 * row is inflated from viewholder_bg_image, and binding fills in the title, starts the thumbnail
 * load and sets the tap handler.
 */
package com.selvefen.glo3d.automotive.settings.dbimage

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.selvefen.glo3d.R
import com.selvefen.glo3d.datapack.DbImagePack
import com.selvefen.glo3d.firebase.StorageRef

/**
 * Shows the gallery images of one category. The thumbnail is the one made for the given aspect
 * ratio (see DbImagePack.getFullPath); a tap hands the pack to the listener.
 */
class DbImageAdapter(val activity: AppCompatActivity, val ratio: Double, val listener: BgImageItemListener) :
    RecyclerView.Adapter<DbImageAdapter.DbImageViewHolder>() {

    internal val data = ArrayList<DbImagePack>()

    internal fun addItems(items: List<DbImagePack>) {
        // Replaces rather than appends; an empty list empties the grid.
        data.clear()
        data.addAll(items)
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return data.size
    }

    override fun onBindViewHolder(holder: DbImageViewHolder, position: Int) {
        holder.onBind(data[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DbImageViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.viewholder_bg_image, parent, false)
        return DbImageViewHolder(itemView)
    }

    inner class DbImageViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val ivThumb: ImageView = view.findViewById(R.id.iv_thumb)
        private val tvTitle: TextView = view.findViewById(R.id.tv_title)

        fun onBind(pack: DbImagePack) {
            // A null title becomes empty text so a recycled row does not keep the previous title.
            tvTitle.text = pack.title ?: ""
            // The load is tied to the activity's lifecycle, and any failure shows the grayscale
            // logo instead.
            Glide.with(activity)
                .load(StorageRef.getInstance().getThumbUrlFromFullPath(pack.getFullPath(ratio)))
                .error(R.drawable.logo_grayscale)
                .into(ivThumb)
            // Set on every bind so a recycled row reports the pack it now shows.
            itemView.setOnClickListener { listener.onBgImageSelected(pack) }
        }
    }

    interface BgImageItemListener {
        fun onBgImageSelected(pack: DbImagePack)
    }
}
