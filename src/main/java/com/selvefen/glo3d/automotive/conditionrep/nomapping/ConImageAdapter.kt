/*
 * Shows a list of gallery packs, each as a thumbnail, a caption and a delete icon. Each bind first
 * resets the recycled holder and then fills it from the pack at that position. Tapping the delete
 * icon passes the position and pack to the optional listener. The thumbnail's URI comes from
 * SaveManager using the pack's filename, and Glide loads it with the grayscale logo as placeholder
 * and error image.
 */
package com.selvefen.glo3d.automotive.conditionrep.nomapping

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.selvefen.glo3d.R
import com.selvefen.glo3d.datapack.GalleryPack
import com.selvefen.glo3d.utils.SaveManager

class ConImageAdapter(val activity: AppCompatActivity, val data: ArrayList<GalleryPack>) :
    RecyclerView.Adapter<ConImageAdapter.ConImageViewHolder>() {
    /**
     * Built once from the activity and reused on every bind to turn a pack's filename into a file
     * URI.
     */
    private val mSaveMgr: SaveManager = SaveManager(activity)
    /**
     * Optional; while it is null, taps on the delete icon do nothing.
     */
    var listener: ConItemListener? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ConImageViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.viewholder_condition_image, parent, false)
        return ConImageViewHolder(view)
    }

    override fun onBindViewHolder(holder: ConImageViewHolder, position: Int) {
        // Holders are recycled, so the old image, title and delete handler are cleared first.
        // Otherwise a previous item's content or click action could show while the new thumbnail
        // loads.
        holder.clear()
        holder.onBind(position)
    }

    override fun getItemCount(): Int {
        return data.size
    }

    interface ConItemListener {
        fun onItemClick(position: Int, pack: GalleryPack)
    }

    inner class ConImageViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val ivImage: ImageView = itemView.findViewById(R.id.iv_thumbnail)
        private val tvTitle: TextView = itemView.findViewById(R.id.tv_title)
        private val ivDelete: ImageView = itemView.findViewById(R.id.iv_delete)

        fun clear() {
            ivImage.setImageResource(R.drawable.logo_grayscale)
            tvTitle.text = ""
            ivDelete.setOnClickListener(null)
        }

        fun onBind(position: Int) {
            val pack = data[position]
            // The handler captures the position and pack as they were at bind time.
            ivDelete.setOnClickListener {
                if (listener != null) {
                    listener!!.onItemClick(position, pack)
                }
            }
            tvTitle.text = pack.textContent
            loadThumb(pack)
        }

        private fun loadThumb(pack: GalleryPack) {
            // The filename is force-unwrapped, so a pack with a null filename throws here.
            val uri = mSaveMgr.getFileUriFromInt(pack.filename!!)
            val options = RequestOptions()
                .placeholder(R.drawable.logo_grayscale)
                .error(R.drawable.logo_grayscale)
                .override(400)
            options.dontAnimate()
            RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.AUTOMATIC)
            // The request is tied to the activity's lifecycle. Loading into the same ImageView
            // replaces any earlier request for that view.
            Glide.with(activity as FragmentActivity).load(uri).apply(options).into(ivImage)
        }
    }
}
