/*
 * Shows social video packs as RecyclerView rows and passes row taps back through
 * SocialVidListener. Each row shows the pack's name. Its VIN, stock number and car labels appear
 * only for car-specific videos. The thumbnail comes from the storage URL once the pack is
 * uploaded, or from saveMgr otherwise. addItems replaces the whole list, addItem appends one pack,
 * and update and delete look a pack up with indexOf before changing its row.
 */
package com.selvefen.glo3d.socialvid.history

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.selvefen.glo3d.R
import com.selvefen.glo3d.datapack.SocialType
import com.selvefen.glo3d.datapack.SocialVidPack
import com.selvefen.glo3d.firebase.StorageRef
import com.selvefen.glo3d.utils.SaveManager
import com.selvefen.glo3d.utils.Utility

class SocialVidAdapter(val activity: AppCompatActivity, val saveMgr: SaveManager, val listener: SocialVidListener)
    : RecyclerView.Adapter<SocialVidAdapter.SocialVidViewHolder>() {

    private val data = mutableListOf<SocialVidPack>()

    override fun getItemCount(): Int {
        return data.size
    }

    /**
     * Resets the recycled row's texts to "-" before onBind writes the values of the pack at this
     * position.
     */
    override fun onBindViewHolder(holder: SocialVidViewHolder, position: Int) {
        holder.clear()
        holder.onBind(position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SocialVidViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.viewholder_social_vid, parent, false)
        return SocialVidViewHolder(view)
    }

    /**
     * Despite the name, this replaces the list rather than appending, so passing an empty list
     * empties the adapter, and every row is redrawn.
     */
    internal fun addItems(items: List<SocialVidPack>){
        data.clear()
        data.addAll(items)
        notifyDataSetChanged()
    }

    /**
     * The notified index is the new last position: with 3 packs held, the new one lands at index
     * 3.
     */
    internal fun addItem(item: SocialVidPack){
        data.add(item)
        notifyItemInserted(data.size - 1)
    }

    /**
     * indexOf relies on SocialVidPack equality, and a pack that isn't found (-1) is ignored; a
     * match is replaced by the passed instance.
     */
    fun update(requestedPack: SocialVidPack){
        var updateIndex: Int = data.indexOf(requestedPack)
        if (updateIndex > -1) {
            data[updateIndex] = requestedPack
            // Update UI
            notifyItemChanged(updateIndex)
        }
    }

    /**
     * Removing with notifyItemRemoved lets the RecyclerView shift the later rows up without
     * rebinding the whole list.
     */
    fun delete(requestedPack: SocialVidPack){
        var deleteIndex: Int = data.indexOf(requestedPack)
        if (deleteIndex > -1) {
            data.removeAt(deleteIndex)
            notifyItemRemoved(deleteIndex)
        }
    }


    inner class SocialVidViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView){
        private val vContainer : View
        private val ivThumb: ImageView
        private val ivUpload: ImageView
        private val ivMore: ImageView
        private val tvTitle: TextView
        private val tvVin: TextView
        private val tvStockNumber: TextView
        private val tvCar: TextView

        init{
            vContainer = itemView.findViewById(R.id.container)
            ivThumb = itemView.findViewById(R.id.iv_thumb)
            ivUpload = itemView.findViewById(R.id.iv_upload)
            ivMore = itemView.findViewById(R.id.iv_more)
            tvTitle = itemView.findViewById(R.id.tv_title)
            tvVin = itemView.findViewById(R.id.tv_vin)
            tvStockNumber = itemView.findViewById(R.id.tv_stock_number)
            tvCar = itemView.findViewById(R.id.tv_car)

        }

        fun clear(){
            tvTitle.text = "-"
            tvVin.text = "-"
            tvStockNumber.text = "-"
            tvCar.text = "-"
        }

        /**
         * Reads the pack for this position from the adapter's data, so position must be below
         * getItemCount.
         */
        fun onBind(position: Int){
            val pack: SocialVidPack = data[position]

            // GONE collapses the three car labels for general and other non-car types, so they
            // take no space in the row.
            val showLabel: Int = if (pack.type == SocialType.CarSpecificVideo.socialType) View.VISIBLE else View.GONE
            tvVin.visibility = showLabel
            tvStockNumber.visibility = showLabel
            tvCar.visibility = showLabel

            tvTitle.text = Utility.getTextLabeled("Name: ", pack.name)
            tvVin.text = Utility.getTextLabeled("VIN:", pack.vin)
            tvStockNumber.text = Utility.getTextLabeled("Stock #:", pack.stockNumber)
            tvCar.text = Utility.getTextLabeled("Car:", pack.model)

            // Typed Any because Glide's load accepts both the remote thumbnail URL and whatever
            // saveMgr.getFileFromInt returns for a local thumbnail.
            val requestUrl: Any = if (pack.isUploaded) StorageRef.getInstance().getSocialVidThumbUrl(pack.thumbFilename) else saveMgr.getFileFromInt(pack.thumbFilename)

            // Indicator
            ivUpload.visibility = if (pack.isUploaded) View.GONE else View.VISIBLE


            Glide.with(activity)
                .load(requestUrl)
                .into(ivThumb)

            // Listeners are set on every bind so that a recycled row reports its current pack, not
            // the one it held before.
            ivThumb.setOnClickListener {
                listener.onSocialVidClick(pack)
            }
            vContainer.setOnClickListener {
                listener.onSocialVidOptions(pack)
            }
        }
    }

    /**
     * A thumbnail tap goes to onSocialVidClick, and a tap elsewhere on the row container goes to
     * onSocialVidOptions.
     */
    interface SocialVidListener{
        fun onSocialVidClick(pack: SocialVidPack)
        fun onSocialVidOptions(pack: SocialVidPack)
    }

}
