/*
 * RecyclerView adapter that lists HotspotPack entries, each row showing an icon, a title, an
 * active switch and a hidden toggle. Each bind first resets the recycled row with clear(), then
 * fills it from the pack at that position. User actions change the pack object in place and then
 * report the new value to AttachmentSettingChange. addItems replaces the whole list, while addItem
 * appends one entry.
 */
package com.selvefen.glo3d.automotive.settings

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.Switch
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.selvefen.glo3d.R
import com.selvefen.glo3d.automotive.CarKindPack
import com.selvefen.glo3d.automotive.common.Resources
import com.selvefen.glo3d.datapack.HotspotPack

class AttachmentAdapter(val carTypeOrigin:String,val listener: AttachmentSettingChange) : RecyclerView.Adapter<AttachmentAdapter.AttachmentViewHolder>() {
    /**
     * Owned by the adapter and changed only through addItems and addItem, so the row notifications
     * stay in step with the list.
     */
    private val data:MutableList<HotspotPack> = mutableListOf()
    interface AttachmentSettingChange{
        fun onHiddenChange(pack: HotspotPack,isHidden:Boolean)
        fun onActiveChange(pack: HotspotPack,isActive:Boolean)

    }
    override fun getItemCount(): Int {
        return data.size
    }

    /**
     * Clearing first removes the old row's listeners before onBind sets isChecked, so the previous
     * pack's callback cannot fire for the new row.
     */
    override fun onBindViewHolder(holder: AttachmentViewHolder, position: Int) {
        holder.clear()
        holder.onBind(position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AttachmentViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.viewholder_automotive_attchment, parent, false)
        return AttachmentViewHolder(view)
    }


    inner class AttachmentViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private var ivIcon: ImageView = view.findViewById(R.id.iv_icon)
        private var tvTitle: TextView = view.findViewById(R.id.tv_title)
        private var switchActive: Switch = view.findViewById(R.id.switch_active)
        private var ivHidden: ImageView = view.findViewById(R.id.iv_hidden)
        private var vIsHotspot: View = view.findViewById(R.id.iv_is_hotspot)
        /**
         * Sets the default mirroring: icons face one way for the USA origin and are flipped for
         * every other origin. onBind sets it again for each pack.
         */
        init {
            if(CarKindPack.ORIGIN_USA == carTypeOrigin){
                ivIcon.rotationY = 0f
            }else{
                ivIcon.rotationY = 180f
            }
        }

        fun clear() {
            ivIcon.setImageResource(R.drawable.logo_grayscale)
            tvTitle.text = ""
            vIsHotspot.visibility = View.INVISIBLE
            switchActive.isChecked = true
            ivHidden.setImageResource(R.drawable.ic_eye_gray_24dp)
            ivHidden.setOnClickListener(null)
            switchActive.setOnCheckedChangeListener(null)
        }

        fun onBind(position: Int) {
            val data = data[position]
            var hintRes = Resources.getHint(data.id!!)
            // A hint of 0 means the pack has no icon. The grayscale logo is then used and never
            // mirrored, whatever the origin.
            if(hintRes==0){
                ivIcon.rotationY = 0f
                hintRes = R.drawable.logo_grayscale
            }else{
                if(CarKindPack.ORIGIN_USA == carTypeOrigin){
                    ivIcon.rotationY = 0f
                }else{
                    ivIcon.rotationY = 180f
                }
            }
            ivIcon.setImageResource(hintRes)
            // Hotspot rows show the hotspot marker and hide the eye toggle. Every other type shows
            // the eye toggle instead.
            vIsHotspot.visibility = if(data.type==("hotspot")) View.VISIBLE else View.INVISIBLE
            ivHidden.visibility = if(data.type==("hotspot")) View.INVISIBLE else View.VISIBLE
            tvTitle.text = "${data.textContent}"
            switchActive.isChecked = data.isActive
            ivHidden.setImageResource(if(data.isHidden) R.drawable.ic_eye_off_gray_24dp else R.drawable.ic_eye_gray_24dp)
            // Toggles the flag on the shared pack and rebinds this row so the eye icon updates. It
            // uses the position captured at bind time.
            ivHidden.setOnClickListener {
                data.isHidden = !data.isHidden
                notifyItemChanged(position)
                listener.onHiddenChange(data,data.isHidden)
            }
            switchActive.setOnCheckedChangeListener { buttonView, isChecked ->
                if(!buttonView.isPressed){
                    return@setOnCheckedChangeListener
                }
                data.isActive = isChecked
                listener.onActiveChange(data,data.isActive)
            }
        }

    }
    internal fun addItems(items: List<HotspotPack>) {
        data.clear()
        data.addAll(items)
        notifyDataSetChanged()
    }
    /**
     * Appending at the end means only the last position needs an insert notification.
     */
    internal fun addItem(item: HotspotPack) {
        data.add(item)
        notifyItemInserted(data.size-1)
    }


}
