/*
 * Lists hotspot packs as rows with an icon, title, active switch, hidden toggle and camera label,
 * and lets the user reorder them by dragging a handle. The constructor flags hide the icon, hidden
 * toggle or camera label on every row, and isRightHandDrive mirrors the icon. Each user edit
 * changes the pack object in place and then reports it to the AttachmentSettingChange listener.
 * Dragging needs mDragStartListener to be set. It begins when the handle is pressed, and each move
 * then comes back through onItemMove.
 */
package com.selvefen.glo3d.automotive.settings.galleryitems

import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.Switch
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.selvefen.glo3d.R
import com.selvefen.glo3d.activity.scan.rc.CameraHelper
import com.selvefen.glo3d.datapack.HotspotPack
import com.selvefen.glo3d.firebase.StorageRef
import com.selvefen.glo3d.view.recycle.ItemTouchHelperAdapter
import com.selvefen.glo3d.view.recycle.OnStartDragListener
import java.util.Collections

class HSTemplateAdapter(val isRightHandDrive: Boolean,
                        val listener: AttachmentSettingChange,
                        val hasIcon: Boolean = true,
                        val hasHidden: Boolean = true,
                        val hasCamera: Boolean = true) : RecyclerView.Adapter<HSTemplateAdapter.AttachmentViewHolder>(), ItemTouchHelperAdapter {
    /**
     * When this is null, pressing the handle starts no drag.
     */
    var mDragStartListener: OnStartDragListener ?= null
    private val data = mutableListOf<HotspotPack>()
    interface AttachmentSettingChange {
        fun onActiveChange(pack: HotspotPack, isActive: Boolean)
        fun onHiddenChange(pack: HotspotPack, isHidden: Boolean)
        fun onCameraTypeRequested(pack: HotspotPack)
        fun onOrderChange(packs: ArrayList<HotspotPack>)
    }

    override fun onBindViewHolder(holder: AttachmentViewHolder, position: Int) {
        // Resetting a recycled row first also detaches the previous row's switch listener. Without
        // this, onBind setting isChecked could report a change for the wrong pack.
        holder.clear()
        holder.onBind(position)
        holder.vHandler.setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_DOWN) {
                mDragStartListener?.onStartDrag(holder)
            }
            // Returning false leaves the touch unconsumed, so the handle view still receives the
            // rest of the gesture.
            return@setOnTouchListener false
        }
    }

    override fun getItemCount() = data.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AttachmentViewHolder {
        val inflatedView = LayoutInflater.from(parent.context).inflate(R.layout.viewholder_automotive_hs_template, parent, false)
        return AttachmentViewHolder(inflatedView)
    }

    /**
     * Replaces every row with the given items rather than appending to them, and redraws the whole
     * list.
     */
    internal fun addItems(items: List<HotspotPack>) {
        data.clear()
        data.addAll(items)
        notifyDataSetChanged()
    }

    internal fun addItem(item: HotspotPack) {
        data.add(item)
        notifyItemInserted(data.size-1)
    }

    internal fun update(item: HotspotPack) {
        // The lookup relies on HotspotPack equality. An item not found in the list is ignored.
        val idx = data.indexOf(item)
        if(idx > -1) {
            data[idx] = item
            notifyItemChanged(idx)
        }
    }

    override fun onItemDismiss(position: Int) {}
    /**
     * Swaps the two rows and sets each moved pack's order to its new index. For example, a move
     * from 3 to 1 swaps rows 3 and 1 and gives them orders 3 and 1. Only these two packs are
     * reported to the listener, and the order values of the other rows stay as they were.
     */
    override fun onItemMove(fromPosition: Int, toPosition: Int): Boolean {
        Collections.swap(data, fromPosition, toPosition)
        data[fromPosition].order = fromPosition
        data[toPosition].order = toPosition
        notifyItemMoved(fromPosition, toPosition)
        listener.onOrderChange(arrayListOf(data[fromPosition], data[toPosition]))
        return true
    }

    inner class AttachmentViewHolder(view: View): RecyclerView.ViewHolder(view) {
        private val ivIcon: ImageView = view.findViewById(R.id.iv_icon)
        private val tvTitle: TextView = view.findViewById(R.id.tv_title)
        private val switchActive: Switch = view.findViewById(R.id.switch_active)
        private val ivHidden: ImageView = view.findViewById(R.id.iv_hidden)
        private val vIsHotspot: View = view.findViewById(R.id.iv_is_hotspot)
        private val tvCameraType: TextView = view.findViewById(R.id.tv_camera_type)
        var vHandler: ImageView = view.findViewById(R.id.v_handle_view)

        /**
         * Runs once per holder. Turning the icon 180 degrees around the Y axis mirrors it for
         * right-hand drive.
         */
        init {
            if(isRightHandDrive) {
                ivIcon.rotationY = 180f
            } else {
                ivIcon.rotationY = 0f
            }
        }
        /**
         * Returns the row to its default look before new data is bound into it.
         */
        fun clear() {
            ivIcon.setImageResource(R.drawable.logo_grayscale)
            tvTitle.text = ""
            tvCameraType.text = ""
            vIsHotspot.visibility = View.INVISIBLE
            switchActive.isChecked = true
            ivHidden.setImageResource(R.drawable.ic_eye_gray_24dp)
            ivHidden.visibility = View.GONE
            switchActive.setOnCheckedChangeListener(null)
        }
        fun onBind(position: Int) {
            val pack = data[position]
            // The guidance image path is turned into a URL and loaded by Glide, which falls back
            // to the grayscale logo if the load fails.
            val imgUrl = StorageRef.getInstance().getImageUrl(pack.guidanceImageFullPath)
            Glide.with(itemView.context)
                    .load(imgUrl)
                    .error(R.drawable.logo_grayscale)
                    .into(ivIcon)

            if(hasIcon) {
                ivIcon.visibility = View.VISIBLE
            } else {
                ivIcon.visibility = View.GONE
            }
            if(hasHidden) {
                // For hotspot packs the hidden toggle is INVISIBLE rather than GONE, so the row
                // keeps its layout.
                ivHidden.visibility = if("hotspot" == pack.type) View.INVISIBLE else View.VISIBLE
            } else {
                ivHidden.visibility = View.GONE
            }
            if(hasCamera) {
                tvCameraType.visibility = View.VISIBLE
            } else {
                tvCameraType.visibility = View.GONE
            }

            vIsHotspot.visibility = if("hotspot" == pack.type) View.VISIBLE else View.INVISIBLE
            tvTitle.text = pack.textContent.toString()
            tvCameraType.text = CameraHelper.getCameraTitle(pack.cameraType)
            switchActive.isChecked = pack.isActive
            ivHidden.setImageResource(if(pack.isHidden) R.drawable.ic_eye_off_gray_24dp else R.drawable.ic_eye_gray_24dp)
            ivHidden.setOnClickListener {
                // Flips the flag on the pack itself, then rebinds the row so the eye icon updates.
                // The rebind is skipped when the holder has no adapter position.
                pack.isHidden = !pack.isHidden
                val current = adapterPosition
                if (current != RecyclerView.NO_POSITION) notifyItemChanged(current)
                listener.onHiddenChange(pack, pack.isHidden)
            }
            switchActive.setOnCheckedChangeListener { buttonView, isChecked ->
                if(!buttonView.isPressed) return@setOnCheckedChangeListener
                pack.isActive = isChecked
                listener.onActiveChange(pack, pack.isActive)
            }
            tvCameraType.setOnClickListener {
                // Only asks the listener; the pack's camera type is not changed here.
                listener.onCameraTypeRequested(pack)
            }
        }

    }


}
