/*
 * Holds review packs in a list and shows each one as a row with its platform, creation date and a
 * thumbnail loaded from storage. Tapping upload reports that row's pack to the listener. addItem
 * appends rows one at a time as they load, addItems replaces the whole list, and update redraws
 * every row after a pack changes in place.
 */
package com.selvefen.glo3d.activity.freecredits

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.selvefen.glo3d.R
import com.selvefen.glo3d.datapack.FreeCreditPacks
import com.selvefen.glo3d.firebase.StorageRef
import com.selvefen.glo3d.utils.Utility

class ReviewAdapter(val activity: AppCompatActivity,
                            val listener: ItemListener) : RecyclerView.Adapter<ReviewAdapter.ReviewViewHolder>() {

    private val data = mutableListOf<FreeCreditPacks.ReviewPack>()

    override fun getItemCount() = data.size

    override fun onBindViewHolder(holder: ReviewViewHolder, position: Int) {
        // Only the two texts are reset so a recycled row shows nothing stale when a value is null.
        // The thumbnail is replaced by the Glide load in onBind.
        holder.clear()
        holder.onBind(position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ReviewViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.viewholder_review, parent, false)
        return ReviewViewHolder(view)
    }

    internal fun addItems(items: List<FreeCreditPacks.ReviewPack>) {
        data.clear()
        data.addAll(items)
        notifyDataSetChanged()
    }

    internal fun addItem(item:  FreeCreditPacks.ReviewPack) {
        data.add(item)
        // Notifies only the new last position; for example, adding a third item inserts at
        // position 2.
        notifyItemInserted(data.size - 1)
    }

    /**
     * Redraws all rows, for when a pack's fields change but the list itself does not.
     */
    fun update() {
        notifyDataSetChanged()
    }

    interface ItemListener {
        fun onReviewClick(pack: FreeCreditPacks.ReviewPack)
    }

    inner class ReviewViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private val tvTitle: TextView = itemView.findViewById(R.id.tv_platform)
        private val tvDate: TextView = itemView.findViewById(R.id.tv_date)

        private val tvUpload: TextView = itemView.findViewById(R.id.tv_upload)
        private val ivThumb: ImageView = itemView.findViewById(R.id.iv_thumbnail)

        fun clear() {
            tvTitle.text = ""
            tvDate.text = ""
        }

        fun onBind(position: Int) {
            val item = data[position]

            tvTitle.text = item.review?.platform
            tvDate.text = Utility.getDate(item.createTs)

            val imgUrl = StorageRef.getInstance().getImageUrl(item.review?.imageFullPath)
            Glide.with(activity)
                .load(imgUrl)
                .into(ivThumb)

            // The click captures the pack object bound at this moment, not the position.
            tvUpload.setOnClickListener {
                listener.onReviewClick(item)
            }
        }
    }

}
