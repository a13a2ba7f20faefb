/*
 * Feeds a feature's content items to an image slider. Each page shows the item's title over its
 * thumbnail, loaded by Glide, and tapping the page opens the item's URL. renewItems, deleteItem
 * and addItem each change the list and then call notifyDataSetChanged so the slider redraws.
 */
package com.selvefen.glo3d.activity.newfeatures

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.Glide
import com.selvefen.glo3d.R
import com.selvefen.glo3d.datapack.NewFeature
import com.selvefen.glo3d.utils.Utility
import com.smarteist.autoimageslider.SliderViewAdapter

class NewFeatureContentSliderAdapter(val context: Context) :
    SliderViewAdapter<NewFeatureContentSliderAdapter.SliderAdapterVH>() {
    private var mSliderItems = mutableListOf<NewFeature.ContentPack>()

    /**
     * Keeps the caller's list itself, not a copy, so later changes the caller makes to that list
     * show up after the next notify.
     */
    fun renewItems(sliderItems: MutableList<NewFeature.ContentPack>) {
        mSliderItems = sliderItems
        notifyDataSetChanged()
    }

    /**
     * removeAt throws for a position outside 0 until getCount().
     */
    fun deleteItem(position: Int) {
        mSliderItems.removeAt(position)
        notifyDataSetChanged()
    }

    fun addItem(sliderItem: NewFeature.ContentPack) {
        mSliderItems.add(sliderItem)
        notifyDataSetChanged()
    }

    override fun getCount(): Int = mSliderItems.size

    override fun onCreateViewHolder(parent: ViewGroup): SliderAdapterVH {
        // Inflated with no parent, so the layout root gets no parent layout params.
        val inflate: View = LayoutInflater.from(parent.context)
            .inflate(R.layout.viewholder_new_feature_content_slider, null)
        return SliderAdapterVH(inflate)
    }

    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(viewHolder: SliderAdapterVH, position: Int) {
        val pack = mSliderItems[position]
        viewHolder.textViewDescription.text = pack.title
        // Glide.with(view) ties the request to that view, and fitCenter scales the thumbnail to
        // fit inside the ImageView.
        Glide.with(viewHolder.itemView)
            .load(pack.thumbnail)
            .fitCenter()
            .into(viewHolder.imageViewBackground)

        // The listener is set again on every bind, so a reused holder opens the URL of the item it
        // now shows.
        viewHolder.itemView.setOnClickListener {
            Utility.openUrl(context, pack.url)
        }
    }

    /**
     * Looks up both child views once per holder, so binding only sets their content.
     */
    class SliderAdapterVH(itemView: View) : SliderViewAdapter.ViewHolder(itemView) {
        var imageViewBackground: ImageView
        var textViewDescription: TextView

        init {
            imageViewBackground = itemView.findViewById(R.id.iv_auto_image_slider)
            textViewDescription = itemView.findViewById(R.id.tv_auto_image_slider)
        }
    }

}
