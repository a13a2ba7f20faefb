/*
 * Shows a drag-reorderable list of OEPack rows, each with a silhouette icon, a title and an enable
 * switch. In "display" mode the switch is hidden, disabled rows are greyed, and the first enabled
 * pack by displayOrder gets a "(Thumbnail)" suffix. Dragging starts when the handle is touched,
 * through mDragStartListener. Moves then arrive in onItemMove, which swaps the two entries,
 * restamps their order field and reports both packs to the listener. Switch taps write isDisable
 * on the pack and pass it to listener.onActiveChange.
 */
package com.selvefen.glo3d.automotive.settings.overallex

import android.content.Context
import android.graphics.Color
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.Switch
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.selvefen.glo3d.R
import com.selvefen.glo3d.automotive.common.Resources
import com.selvefen.glo3d.automotive.pack.OEPack
import com.selvefen.glo3d.utils.extension.ToPx
import com.selvefen.glo3d.view.recycle.ItemTouchHelperAdapter
import com.selvefen.glo3d.view.recycle.OnStartDragListener
import java.util.Collections
import kotlin.math.roundToInt

class OverallExPhotoAdapter(
    val context: Context,
    val isRightHandDrive: Boolean,
    val isHighPoint: Boolean,
    val type:String,
    val hasSpin:Boolean,
    val listener: AttachmentSettingChange
) :
    RecyclerView.Adapter<OverallExPhotoAdapter.AttachmentViewHolder>(), ItemTouchHelperAdapter {
    /**
     * Rows in their on-screen order, so an index here is also the adapter position used by every
     * notify call.
     */
    private val data = mutableListOf<OEPack>()
    var mDragStartListener: OnStartDragListener? = null

    override fun getItemCount(): Int {
        return data.size
    }

    override fun onBindViewHolder(holder: AttachmentViewHolder, position: Int) {
        // Removing the old switch listener before onBind sets isChecked keeps a recycled holder
        // from reporting the previous row's pack.
        holder.clear()
        holder.onBind(position)
        holder.vHandler.setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_DOWN) {
                mDragStartListener?.onStartDrag(holder)
            }
            // Returning false lets the touch continue to the view; only ACTION_DOWN on the handle
            // asks the listener to start a drag.
            false
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AttachmentViewHolder {
        return AttachmentViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.viewholder_automotive_hs_template, parent, false)
        )
    }

    internal fun addItems(items: List<OEPack>) {
        // Replaces the whole list rather than appending, so repeated calls never duplicate rows.
        data.clear()
        data.addAll(items)
        notifyDataSetChanged()
    }

    internal fun addItem(item: OEPack) {
        data.add(item)
        notifyItemInserted(data.size - 1)
    }

    internal fun update(item: OEPack) {
        // Lookup uses OEPack equality; an item not in the list is ignored and nothing is
        // refreshed.
        val index = data.indexOf(item)
        if (index > -1) {
            data[index] = item
            notifyItemChanged(index)
        }
    }

    override fun onItemDismiss(position: Int) {
    }

    override fun onItemMove(fromPosition: Int, toPosition: Int): Boolean {
        // After the swap, each slot's order field is set to its new index, using displayOrder in
        // "display" mode and order otherwise. For example, a move from 2 to 3 leaves data[2].order
        // = 2 and data[3].order = 3.
        Collections.swap(data, fromPosition, toPosition)
        if("display" == type){
            data[fromPosition].displayOrder = fromPosition
            data[toPosition].displayOrder = toPosition
        }
        else{
            data[fromPosition].order = fromPosition
            data[toPosition].order = toPosition
        }
        listener.onOrderChange(arrayListOf(data[fromPosition], data[toPosition]))
        notifyItemMoved(fromPosition, toPosition)
        // True tells the touch helper the move was accepted.
        return true
    }


    inner class AttachmentViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val ivIcon: ImageView = view.findViewById(R.id.iv_icon)
        private val tvTitle: TextView = view.findViewById(R.id.tv_title)
        private val switchActive: Switch = view.findViewById(R.id.switch_active)
        private val ivHidden: ImageView = view.findViewById(R.id.iv_hidden)
        private val vIsHotspot:View = view.findViewById(R.id.iv_is_hotspot)
        private val tvCameraType: TextView = view.findViewById(R.id.tv_camera_type)
        var vHandler: ImageView = view.findViewById(R.id.v_handle_view)

        init {

            ivIcon.setColorFilter(Color.parseColor("#434345"));
            // The icon is sized by converting 96 by 64 through ToPx and rounding to whole pixels.
            ivIcon.layoutParams.width = ToPx(96f, context).roundToInt()
            ivIcon.layoutParams.height = ToPx(64f, context).roundToInt()
        }

        fun clear() {
            ivIcon.setImageResource(R.drawable.logo_grayscale)
            tvTitle.text = ""
            switchActive.setOnCheckedChangeListener(null)
            switchActive.isChecked = true
            tvCameraType.visibility = View.INVISIBLE
            vIsHotspot.visibility = View.INVISIBLE
            ivHidden.visibility = View.INVISIBLE
        }

        fun onBind(position: Int) {
            val oePack = data[position]
            // The body style is fixed to "coupe"; a result of 0 means no drawable was found, so
            // the logo is shown instead.
            var img = Resources.getOverallExSilhouette("coupe",oePack.id!!,isHighPoint)
            if (img == 0) {
                img = R.drawable.logo_grayscale
            }
            ivIcon.setImageResource(img)
            tvTitle.text = Resources.getOverallExTitle(oePack.id!!,isRightHandDrive)

            switchActive.isChecked = !oePack.isDisable
            switchActive.setOnCheckedChangeListener { btn, b ->
                if (!btn.isPressed) {
                    return@setOnCheckedChangeListener
                }
                oePack.isDisable = !b
                listener.onActiveChange(oePack, oePack.isDisable)
            }

            if("display" == type){
                switchActive.visibility = View.GONE

                itemView.setBackgroundColor(Color.parseColor(if (oePack.isDisable)"#F0F0F0" else "#FFFFFF"))
                tvTitle.setTextColor(Color.parseColor(if (oePack.isDisable)"#787778" else "#434345"))

                // isThumb sorts the list again on every bind, so marking the thumbnail is linear
                // in list size for each row.
                if(isThumb(oePack)){
                    val string = SpannableString(tvTitle.text.toString() + " (Thumbnail)")
                    string.setSpan(
                        ForegroundColorSpan(Color.parseColor("#7544f6")),
                        tvTitle.text.length,
                        string.length,
                        0
                    )
                    tvTitle.text = string
                }
            }
            else{
                switchActive.visibility = View.VISIBLE

                itemView.setBackgroundColor(Color.parseColor("#FFFFFF"))
                tvTitle.setTextColor(Color.parseColor("#434345"))
            }
        }
    }

    // The thumbnail is the first enabled pack in display order.
    private fun isThumb(p:OEPack):Boolean{
        // sortedBy works on a copy, so data keeps its on-screen order.
        val pack = data.sortedBy { it.displayOrder }.firstOrNull{ !it.isDisable}
        return pack?.id == p.id
    }


    /**
     * Callbacks for the screen that owns the adapter; both pass the OEPack objects held in data.
     */
    interface AttachmentSettingChange {
        fun onOrderChange(packs: ArrayList<OEPack>)
        fun onActiveChange(pack: OEPack, isDisable: Boolean)
    }
}
