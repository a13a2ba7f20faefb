/*
 * Feeds an auto-cycling slider with new-feature packs, one page per pack. Each page binds a title
 * and description, builds a nested NewFeatureContentSliderAdapter over the pack's contents sorted
 * by order, links a horizontal page indicator to that nested slider's pager, and rebuilds a column
 * of action buttons. A button click hands the pack and the chosen button to callback. The item
 * list is replaced, appended or trimmed through three mutators, and each of them calls
 * notifyDataSetChanged so the slider redraws every page.
 */
package com.selvefen.glo3d.activity.newfeatures

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.view.ContextThemeWrapper

import com.selvefen.glo3d.R
import com.selvefen.glo3d.datapack.NewFeature
import com.selvefen.glo3d.ext.getColorCompat
import com.selvefen.glo3d.utils.extension.ToPx
import com.smarteist.autoimageslider.IndicatorView.PageIndicatorView
import com.smarteist.autoimageslider.IndicatorView.draw.data.Orientation
import com.smarteist.autoimageslider.IndicatorView.draw.data.RtlMode
import com.smarteist.autoimageslider.SliderView
import com.smarteist.autoimageslider.SliderViewAdapter

class NewFeatureSliderAdapter(
    val context: Context,
    val callback: (pack: NewFeature.NewFeaturePack, action: NewFeature.ActionButtonPack) -> Unit
) : SliderViewAdapter<NewFeatureSliderAdapter.SliderAdapterVH>() {

    /**
     * After renewItems this is the caller's own list, not a copy, so deleteItem and addItem also
     * change that caller's list.
     */
    private var mSliderItems: MutableList<NewFeature.NewFeaturePack> = mutableListOf()

    fun renewItems(sliderItems: MutableList<NewFeature.NewFeaturePack>) {
        mSliderItems = sliderItems
        notifyDataSetChanged()
    }

    /**
     * position must lie in 0 until getCount(), or removeAt throws IndexOutOfBoundsException.
     */
    fun deleteItem(position: Int) {
        mSliderItems.removeAt(position)
        notifyDataSetChanged()
    }

    fun addItem(sliderItem: NewFeature.NewFeaturePack) {
        mSliderItems.add(sliderItem)
        notifyDataSetChanged()
    }

    override fun getCount(): Int {
        return mSliderItems.size
    }

    override fun onCreateViewHolder(parent: ViewGroup): SliderAdapterVH {
        // With a null parent, the layout root's own layout attributes are not turned into
        // LayoutParams here.
        val inflate: View =
            LayoutInflater.from(parent.context).inflate(R.layout.viewholder_new_feature_slider, null)
        return SliderAdapterVH(inflate)
    }

    override fun onBindViewHolder(viewHolder: SliderAdapterVH, position: Int) {
        val newFeatureContent: NewFeature.NewFeaturePack = mSliderItems[position]
        // A fresh inner adapter is made on every bind, so a reused holder never keeps the previous
        // pack's content pages.
        val sliderContentAdapter = NewFeatureContentSliderAdapter(context)
        val newFeatContents =
            newFeatureContent.contents.sortedBy { it.order }.toMutableList()

        viewHolder.sliderView.setSliderAdapter(sliderContentAdapter)
        sliderContentAdapter.renewItems(newFeatContents)
        viewHolder.tvTitle.text = newFeatureContent.title
        viewHolder.tvDesc.text = newFeatureContent.description

        viewHolder.sliderView.startAutoCycle();

        viewHolder.indicator.orientation = Orientation.HORIZONTAL
        viewHolder.indicator.setRadius(3f.ToPx(context))
        viewHolder.indicator.setPadding(6f.ToPx(context))
        viewHolder.indicator.unselectedColor = Color.parseColor("#d8d9d8")
        viewHolder.indicator.selectedColor = Color.parseColor("#1093f5")
        viewHolder.indicator.animationDuration = 350
        viewHolder.indicator.rtlMode = RtlMode.Off
        viewHolder.indicator.dynamicCount = false
        // Counted from the unsorted contents, which has the same size as newFeatContents, and with
        // dynamicCount off the indicator keeps this fixed count.
        viewHolder.indicator.count = newFeatureContent.contents.size
        viewHolder.indicator.setViewPager(viewHolder.sliderView.sliderPager)
        // The cast requires the indicator's direct parent in viewholder_new_feature_slider to be a
        // FrameLayout, or it throws ClassCastException.
        viewHolder.indicator
            .setLayoutParams((viewHolder.indicator.layoutParams as FrameLayout.LayoutParams).apply {
                gravity = Gravity.CENTER_HORIZONTAL or Gravity.BOTTOM
            })

        // Clearing first stops buttons from an earlier bind piling up when a holder is reused.
        viewHolder.btnContainers.removeAllViews()

        val actionButtons = newFeatureContent.actionButtons
        if(actionButtons.size > 1) {
            // sortBy sorts the pack's own list in place, so the pack keeps this order after
            // binding.
            actionButtons.sortBy { it.order }
        }
        actionButtons.forEach { actionBtn ->
            val btn = TextView(ContextThemeWrapper(context, R.style.FlatButton))
            viewHolder.btnContainers.addView(btn)
            btn.text = actionBtn.text
            (btn.layoutParams as LinearLayout.LayoutParams).apply {
                topMargin = 8f.ToPx(context).toInt()
            }
            // Only the exact string primary gets the filled colours, and any other value keeps the
            // FlatButton style.
            if (actionBtn.color == "primary") {
                btn.setBackgroundColor(context.getColorCompat(R.color.primary))
                btn.setTextColor(context.getColorCompat(R.color.white))
            }
            // The listener captures this bind's pack and button, so a click reports what the page
            // showed when it was bound.
            btn.setOnClickListener {
                callback(newFeatureContent, actionBtn)
            }

            btn.height = 32f.ToPx(context).toInt()
        }
    }


    class SliderAdapterVH(itemView: View) : ViewHolder(itemView) {
        val btnContainers: LinearLayout = itemView.findViewById(R.id.container_buttons)
        val sliderView: SliderView = itemView.findViewById(R.id.new_feature_content_slider)
        val indicator: PageIndicatorView = itemView.findViewById(R.id.indicator)
        val tvTitle = itemView.findViewById<TextView>(R.id.tv_title)
        val tvDesc = itemView.findViewById<TextView>(R.id.tv_description)
    }

}
