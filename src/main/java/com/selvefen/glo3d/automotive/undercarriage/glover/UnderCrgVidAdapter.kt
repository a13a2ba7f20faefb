/*
 * Lists undercarriage video packs in a RecyclerView from its own mutable list. addItems replaces
 * the whole list, addItem puts a pack on top and deleteItem removes one, each followed by the
 * matching notify call. Every bind first resets the recycled row and then fills it: status text,
 * capture date, stock number and VIN, an action icon chosen by upload and processing state, and a
 * thumbnail only for finished packs. Row taps go to the optional listener.
 */
package com.selvefen.glo3d.automotive.undercarriage.glover

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.selvefen.glo3d.R
import com.selvefen.glo3d.automotive.pack.UndercarriageVidPack
import com.selvefen.glo3d.firebase.StorageRef
import com.selvefen.glo3d.utils.Utility

class UnderCrgVidAdapter(
    val activity: AppCompatActivity,
    val listener: UndercarriageVidListener? = null
) : RecyclerView.Adapter<UnderCrgVidAdapter.UndercarriageViewHolder>() {

    /**
     * Index 0 is the top row; addItem inserts new packs there.
     */
    private val data = mutableListOf<UndercarriageVidPack>()

    override fun getItemCount(): Int = data.size

    override fun onBindViewHolder(holder: UndercarriageViewHolder, position: Int) {
        // Rows are recycled, so clear cancels any Glide request still aimed at ivThumb and
        // restores the placeholder before onBind runs; without it, a row could show another pack's
        // thumbnail or text.
        holder.clear()
        holder.onBind(position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): UndercarriageViewHolder {
        val itemView =
            LayoutInflater.from(parent.context).inflate(R.layout.viewholder_undercarriage,
                parent,
                false)
        return UndercarriageViewHolder(itemView)
    }

    inner class UndercarriageViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val ivThumb = itemView.findViewById<ImageView>(R.id.iv_thumbnail)
        private val tvStatus = itemView.findViewById<TextView>(R.id.tv_status)
        private val tvCaptureDate = itemView.findViewById<TextView>(R.id.tv_capture_date)
        private val tvStockNumber = itemView.findViewById<TextView>(R.id.tv_stock)
        private val tvVin = itemView.findViewById<TextView>(R.id.tv_vin)
        private val ivAction = itemView.findViewById<ImageView>(R.id.iv_action)

        fun clear() {
            Glide.with(activity).clear(ivThumb)
            ivThumb.setImageResource(R.drawable.logo_grayscale)
            tvStatus.text = ""
            tvCaptureDate.text = ""
            tvStockNumber.text = ""
            tvVin.text = ""
        }

        fun onBind(position: Int) {
            val item = data[position]

            // INVISIBLE keeps the icon's space in the layout. The waiting-for-upload check runs
            // first, so a pack that is both waiting and done gets the delete icon and no
            // thumbnail.
            ivAction.visibility = View.INVISIBLE
            if (item.isWaitingForUpload()) {
                ivAction.visibility = View.VISIBLE
                ivAction.setImageResource(R.drawable.ic_delete_gray_24dp)
            } else if (item.isProcessDone()) {
                ivAction.visibility = View.VISIBLE
                ivAction.setImageResource(R.drawable.ic_hs_download_white_24dp)
                loadThumbnail(item)
            }

            tvStatus.text = Utility.getTextLabeled("Status:", item.getStatus())
            tvCaptureDate.text = Utility.getTextLabeled("Capture Date:", Utility.getDate(item.createTs))
            tvStockNumber.text = Utility.getTextLabeled("Stock Number:", item.stockNumber)
            tvVin.text = Utility.getTextLabeled("VIN:", item.vin)

            // The lambda captures this bind's item; with a null listener a tap does nothing.
            itemView.setOnClickListener {
                listener?.onUndercarriageVidClick(item)
            }
        }

        /**
         * An empty outputPath leaves the placeholder set by clear. Otherwise StorageRef builds the
         * thumbnail URL from outputPath, and the same grayscale logo serves as both placeholder
         * and error image, with no animation.
         */
        private fun loadThumbnail(item: UndercarriageVidPack) {
            if (item.outputPath.isEmpty())
                return

            val options = RequestOptions()
                .placeholder(R.drawable.logo_grayscale)
                .error(R.drawable.logo_grayscale)
                .dontAnimate()
            RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.AUTOMATIC)
            Glide.with(activity).load(StorageRef.getInstance().getUndercarriageThumbUrl(item.outputPath))
                .apply(options)
                .into(ivThumb)
        }

    }

    /**
     * Despite its name, this replaces the whole contents, and notifyDataSetChanged redraws every
     * row.
     */
    internal fun addItems(items: List<UndercarriageVidPack>) {
        data.clear()
        data.addAll(items)
        notifyDataSetChanged()
    }

    internal fun addItem(item: UndercarriageVidPack) {
        data.add(0, item)
        notifyItemInserted(0)
    }

    /**
     * indexOf finds the first pack that is equal to the given one, and that entry is the one
     * removed.
     */
    internal fun deleteItem(item: UndercarriageVidPack) {
        val index = data.indexOf(item)
        data.removeAt(index)
        notifyItemRemoved(index)
    }

    /**
     * Callback for row taps, which receives the tapped pack.
     */
    interface UndercarriageVidListener {
        fun onUndercarriageVidClick(pack: UndercarriageVidPack)
    }
}
