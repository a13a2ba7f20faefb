/*
 * Shows a list of FeaturePack rows, each with a thumbnail or a camera placeholder, a title and an
 * on/off switch, and turns taps into FeatureItemListener calls. The owner fills the list through
 * addItems and addItem, and every bind runs clear() on the recycled holder before onBind(). Both
 * user toggles and outside edits go through update(), which stores the new isChecked, redraws that
 * row and notifies the listener.
 */
package com.selvefen.glo3d.automotive.featurerep

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.Switch
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView

import com.selvefen.glo3d.R
import com.selvefen.glo3d.automotive.pack.FeaturePack
import com.selvefen.glo3d.utils.BitmapUtils
import com.selvefen.glo3d.utils.SaveManager
import com.selvefen.glo3d.utils.extension.ToPx

class FeatureReportAdapter(val activity: AppCompatActivity, val listener: FeatureItemListener) : RecyclerView.Adapter<FeatureReportAdapter.FeatureViewHolder>() {
    interface FeatureItemListener {
        fun onFeatureRequestCaptureImage(pack: FeaturePack)
        fun onFeatureRequestShowImage(pack: FeaturePack)
        fun onFeatureRequestDeleteImage(pack: FeaturePack)
        fun onFeatureUpdate(pack: FeaturePack)
    }

    private val data: MutableList<FeaturePack> = arrayListOf()

    override fun getItemCount(): Int {
        return data.size
    }

    override fun onBindViewHolder(holder: FeatureViewHolder, position: Int) {
        // clear() must run first because holders are recycled: without it, an earlier row's
        // bitmap, delete button or click and switch listeners would stay on a row that doesn't set
        // them.
        holder.clear()
        holder.onBind(position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FeatureViewHolder {
        val layoutInflater = LayoutInflater.from(parent.context)
        val vItem = layoutInflater.inflate(R.layout.viewholder_automotive_feature, parent, false)
        return FeatureViewHolder(vItem)
    }

    /**
     * Replaces the whole list instead of appending to it, then redraws every row.
     */
    internal fun addItems(items: MutableList<FeaturePack>) {
        data.clear()
        data.addAll(items)
        notifyDataSetChanged()
    }

    internal fun addItem(item: FeaturePack) {
        data.add(item)
        // The new item is last, so with five items already present it is announced at index 5.
        notifyItemInserted(data.size - 1)
    }

    inner class FeatureViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        private val vContainer: View = view.findViewById(R.id.container)

        private val ivImage: ImageView = view.findViewById(R.id.iv_image)
        private val ivDeleteImage: ImageView = view.findViewById(R.id.iv_remove)
        private val tvTitle: TextView = view.findViewById(R.id.tv_title)
        private val switchActive: Switch = view.findViewById(R.id.switch_active)

        fun clear() {
            ivImage.setImageResource(R.drawable.ic_camera_gray_72dp)
            ivDeleteImage.visibility = View.GONE
            tvTitle.text = ""
            switchActive.isChecked = false

            ivImage.setOnClickListener(null)
            ivDeleteImage.setOnClickListener(null)
            switchActive.setOnCheckedChangeListener(null)
        }


        fun onBind(position: Int) {
            val pack = data[position]
            if (pack.contentType == "fake") {
                // INVISIBLE rather than GONE, so the row keeps its height at the end of the list,
                // and clear() has already removed its listeners.
                vContainer.visibility = View.INVISIBLE
            } else {
                vContainer.visibility = View.VISIBLE

                val saveMgr = SaveManager(activity)
                val bm = saveMgr.getBitmapFromInt(pack.filename)
                // A bitmap is read for every pack, but the thumbnail is shown only when the pack
                // is also marked "image"; otherwise the row offers capture through a camera icon
                // with 16dp padding.
                if (pack.contentType == "image" && bm != null) {
                    val scaledBm = BitmapUtils.getScaledBitmap2(bm, 400, 0, false)
                    ivImage.setImageBitmap(scaledBm)
                    ivImage.setOnClickListener {
                        listener.onFeatureRequestShowImage(pack)
                    }
                    ivDeleteImage.visibility = View.VISIBLE
                    ivImage.setPadding(0, 0, 0, 0)
                } else {
                    ivImage.setOnClickListener {
                        listener.onFeatureRequestCaptureImage(pack)
                    }
                    ivDeleteImage.visibility = View.GONE
                    val padding = 16f.ToPx(activity).toInt()
                    ivImage.setPadding(padding, padding, padding, padding)
                }

                // Attached in both branches, but it can only be tapped when the image branch has
                // made the delete button visible.
                ivDeleteImage.setOnClickListener {
                    listener.onFeatureRequestDeleteImage(pack)
                }

                tvTitle.text = pack.textContent
                // The checked state is set before the new listener is attached, so this change in
                // code triggers no callback.
                switchActive.isChecked = pack.isChecked
                switchActive.setOnCheckedChangeListener { buttonView, isChecked ->
                    // Only react to changes made by the user
                    if (!buttonView.isPressed) {
                        return@setOnCheckedChangeListener
                    }

                    update(pack, isChecked)
                }
            }
        }
    }

    fun update(requestedPack: FeaturePack, isChecked: Boolean) {
        // indexOf finds the pack by equality; a pack that is not in the list changes nothing, and
        // the listener is not called.
        val index = data.indexOf(requestedPack)
        if (index > -1) {
            requestedPack.isChecked = isChecked
            data[index] = requestedPack
            // Redrawing the row rebinds it, which reloads the bitmap from the pack's current
            // filename.
            notifyItemChanged(index)
            listener.onFeatureUpdate(requestedPack)
        }
    }
}
