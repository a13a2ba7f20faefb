/*
 * Binds gallery items to cards that show a thumbnail or a content-type icon, a title and an
 * optional type label. The adapter owns a private list that the fragment replaces with addItems,
 * extends with addItem or patches with update, each followed by the matching notify call. Every
 * bind first resets the recycled holder with clear, then fills it from the list and routes taps on
 * the image back to the listener. loadThumb shows a drawable icon for pdf, audio and video content
 * and starts a Glide load for image, sphere and YouTube content.
 */
package com.selvefen.glo3d.activity.attachments.gallery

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
import com.selvefen.glo3d.datapack.HotspotPack
import com.selvefen.glo3d.datapack.ModelPack
import com.selvefen.glo3d.datapack.VidYoutubePack
import com.selvefen.glo3d.firebase.StorageRef
import java.util.Locale

class GalleryAdapter(
    val activity: AppCompatActivity,
    val modelPack: ModelPack,
    val listener: GalleryItemListener
) : RecyclerView.Adapter<GalleryAdapter.GalleryViewHolder>() {
    /**
     * The list is only changed through the three methods below, which keep the RecyclerView's
     * notifications in step with it.
     */
    private val data: MutableList<HotspotPack> = mutableListOf()


    override fun getItemCount(): Int =
        data.size

    override fun onBindViewHolder(holder: GalleryViewHolder, position: Int) {
        // Resetting first keeps a recycled card from showing the last item's title, icons or click
        // handlers where the bind leaves them untouched.
        holder.clear()
        holder.onBind(position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GalleryViewHolder {
        return GalleryViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.viewholder_gallery, parent, false)
        )
    }

    /**
     * Replaces the whole list rather than appending, so calling it twice with the same items shows
     * them once.
     */
    internal fun addItems(items: List<HotspotPack>) {
        data.clear()
        data += items
        notifyDataSetChanged()
    }

    internal fun addItem(item: HotspotPack) {
        data += item
        notifyItemInserted(data.size - 1)
    }

    /**
     * Finds the slot with indexOf, so the pack must equal the stored one, and an unknown pack is
     * ignored.
     */
    fun update(requestedPack: HotspotPack) {
        val index = data.indexOf(requestedPack)
        if (index > -1) {
            data[index] = requestedPack
            notifyItemChanged(index)
        }
    }

    inner class GalleryViewHolder(view: View)
        : RecyclerView.ViewHolder(view) {
        private lateinit var ivImage: ImageView
        private lateinit var ivIcon: ImageView
        private lateinit var ivConditionIcon: ImageView
        private lateinit var tvTitle: TextView
        private lateinit var tvType: TextView
        private lateinit var ibtnMore: ImageView

        init {
            ivImage  = view.findViewById(R.id.iv_thumbnail)
            ivIcon   = view.findViewById(R.id.iv_icon)
            ivConditionIcon = view.findViewById(R.id.iv_condition_icon)
            tvTitle  = view.findViewById(R.id.tv_title)
            tvType   = view.findViewById(R.id.tv_type)
            ibtnMore = view.findViewById(R.id.btn_more)
        }

        fun clear() {
            ivImage.setImageResource(R.drawable.logo_grayscale)
            ivIcon.visibility = View.GONE
            ivConditionIcon.visibility = View.GONE
            tvTitle.text = ""
            ivImage.setOnClickListener(null)
            ibtnMore.setOnClickListener(null)
        }

        fun onBind(position: Int) {
            val pack = data[position]

            ivImage.setOnClickListener {
                listener.onItemClick(pack)
            }

            ibtnMore.setOnClickListener {
                listener.onItemMoreClick(pack)
            }

            tvTitle.text = "${pack.textContent}"

            // capitalize the first letter of the type
            tvType.text = pack.type.replaceFirstChar {
                // Only the first character changes; for example, "hotspot" becomes "Hotspot" and
                // "youtubeVideo" becomes "YoutubeVideo".
                if (it.isLowerCase()) it.titlecase(Locale.getDefault()) else it.toString()
            }

            // The more button is hidden on every bind, whatever the item.
            ibtnMore.visibility = View.GONE

            // The type label is shown only for these two type values, although its text is set for
            // all items.
            if (pack.type == "hotspot" || pack.type == "promotional") {
                tvType.visibility = View.VISIBLE
            } else {
                tvType.visibility = View.GONE
            }

            if (pack.category == "condition") {
                ivConditionIcon.visibility = View.VISIBLE
            } else {
                ivConditionIcon.visibility = View.GONE
            }

            // load actual thumb
            loadThumb(pack)
        }


        /**
         * Starts with the icon showing and the image hidden, and only the image branches switch
         * them back. The comparisons are case sensitive, so "PDF" falls through to the final
         * branch.
         */
        private fun loadThumb(hotspotPack: HotspotPack) {
            ivImage.visibility = View.INVISIBLE
            ivIcon.visibility  = View.VISIBLE
            when {
                hotspotPack.contentType.equals("pdf", false) -> {
                    ivIcon.setImageResource(R.drawable.ic_pdf_color_24dp)
                }

                hotspotPack.contentType.equals("audio", false) -> {
                    ivIcon.setImageResource(R.drawable.ic_audio_color_24dp)
                }

                hotspotPack.contentType.equals("video", false) -> {
                    ivIcon.setImageResource(R.drawable.ic_video_color_24dp)
                }

                hotspotPack.contentType == "image" ||
                        hotspotPack.contentType == "sphere" ||
                        hotspotPack.contentType == "youtubeVideo" -> {
                    ivImage.visibility = View.VISIBLE
                    ivIcon.visibility  = View.GONE

                    // YouTube items take their thumbnail from the video id. Image and sphere items
                    // take it from the model's attachment storage path, built from the owner id,
                    // model id and file name.
                    val thumbUrl = if (hotspotPack.contentType.equals("youtubeVideo", false)) {
                        VidYoutubePack.getYouTubeThumbUrl(hotspotPack.youtubeId)
                    } else
                        StorageRef.getInstance().getModelAttachmentUrl(modelPack.ownerId, modelPack.id, hotspotPack.filename)
                    val options = RequestOptions().also {
                        it.placeholder(R.drawable.logo_grayscale)
                        it.error(R.drawable.logo_grayscale)
                        // A single value sizes the request to 600 by 600 pixels.
                        it.override(600)
                        it.dontAnimate()
                        RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.AUTOMATIC)
                    }

                    Glide.with(activity)
                        .load(thumbUrl)
                        .apply(options)
                        .into(ivImage)
                }

                else -> {
                    ivImage.visibility = View.VISIBLE
                    ivIcon.visibility  = View.GONE
                    // A recycled card would still show the previous item's thumbnail.
                    Glide.with(activity).clear(ivImage)
                }
            }

        }

    }

    interface GalleryItemListener {
        fun onItemClick(pack: HotspotPack)
        fun onItemMoreClick(pack: HotspotPack)
    }
}
