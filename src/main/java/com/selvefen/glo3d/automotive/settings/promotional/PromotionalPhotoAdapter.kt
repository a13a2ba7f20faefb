/*
 * Shows promotional photo packs as a reorderable RecyclerView list, where each row has a title, a
 * visibility toggle, a delete button, a tappable photo and a drag handle. The adapter's own list
 * is the data source. Row actions either change the pack in place or report to the listener, and
 * rows are removed only when delete() is called. Photos load from SaveManager's local copy, or are
 * downloaded through StorageRef and then reloaded. Dragging starts from the handle through
 * mDragStartListener, and onItemMove swaps two entries, renumbers them and reports both.
 */
package com.selvefen.glo3d.automotive.settings.promotional

import android.graphics.Bitmap
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView

import com.selvefen.glo3d.R
import com.selvefen.glo3d.automotive.pack.PromotionalPhotoPack
import com.selvefen.glo3d.firebase.DownloadModelListener
import com.selvefen.glo3d.firebase.StorageRef
import com.selvefen.glo3d.utils.SaveManager
import com.selvefen.glo3d.view.recycle.ItemTouchHelperAdapter
import com.selvefen.glo3d.view.recycle.OnStartDragListener

import java.util.ArrayList
import java.util.Collections

class PromotionalPhotoAdapter(val activity: AppCompatActivity, val listener: PromotionalPhotoItemListener) :
        RecyclerView.Adapter<PromotionalPhotoAdapter.PromotionalPhotoViewHolder>(), ItemTouchHelperAdapter {

    internal val data = mutableListOf<PromotionalPhotoPack>()
    private var mSaveMgr = SaveManager(activity)
    var mDragStartListener: OnStartDragListener? = null

    inner class PromotionalPhotoViewHolder(view: View): RecyclerView.ViewHolder(view) {

        private val ivPhoto: ImageView = view.findViewById(R.id.iv_photo)
        private val tvTitle: TextView = view.findViewById(R.id.tv_title)
        private val ivHidden: ImageView = view.findViewById(R.id.iv_hidden)
        private val ivDelete: ImageView = view.findViewById(R.id.iv_delete)
        var vHandler: ImageView = view.findViewById(R.id.v_handle_view)
        /**
         * The pack this holder currently shows. A download that finishes after the holder has been
         * recycled for another pack sees a different reference here and skips the reload.
         */
        private var boundPack: PromotionalPhotoPack? = null

        /**
         * Puts back the placeholder image, empty title and default eye icon, and drops the toggle
         * and delete listeners, so a recycled row never shows the previous pack while the new
         * image loads.
         */
        fun clear() {
            ivPhoto.setImageResource(R.drawable.logo_grayscale)
            tvTitle.text = ""
            ivHidden.setImageResource(R.drawable.ic_eye_gray_24dp)
            ivHidden.setOnClickListener(null)
            ivDelete.setOnClickListener(null)
        }

        fun onBind(position: Int) {
            val pack = data[position]
            boundPack = pack
            tvTitle.text = pack.title
            ivHidden.setImageResource(if (pack.isDisabled) {
                R.drawable.ic_eye_off_gray_24dp
            } else {
                R.drawable.ic_eye_gray_24dp
            })
            // Flips the flag on the shared pack object itself. The position is read at click time
            // because earlier moves may have shifted it, and it is NO_POSITION once the row is
            // detached, so the redraw is skipped in that case while the listener is still told.
            ivHidden.setOnClickListener {
                pack.isDisabled = !pack.isDisabled
                val currentPosition = adapterPosition
                if (currentPosition != RecyclerView.NO_POSITION) {
                    notifyItemChanged(currentPosition)
                }
                listener.onPackUpdate(pack, pack.isDisabled)
            }

            // Only reports the request; the row stays until delete() is called.
            ivDelete.setOnClickListener {
                listener.onPackDeleted(pack)
            }

            ivPhoto.setOnClickListener {
                listener.onPackClick(pack)
            }
            loadImage(pack)
        }

        // Shows the local copy if present, otherwise downloads it and retries
        fun loadImage(pack: PromotionalPhotoPack) {
            val filename = pack.filename
            if (this@PromotionalPhotoAdapter.mSaveMgr.isFileExist(filename)) {
                try {
                    val bitmap: Bitmap = this@PromotionalPhotoAdapter.mSaveMgr.getBitmapFromInt(filename)
                    ivPhoto.setImageBitmap(bitmap)
                }catch (e: Exception) {
                    Log.e("load_pro_photo", e.message ?: e.toString())
                }
            } else {
                StorageRef.getInstance().downloadPromotionalPhoto(this@PromotionalPhotoAdapter.mSaveMgr, pack, object: DownloadModelListener {
                    override fun onFinish(downloadedFileCount: Int) {
                        // Retries only when at least one file arrived, so an empty download does
                        // not loop. It also retries only if this holder still shows the same pack.
                        if (downloadedFileCount > 0 && boundPack === pack) {
                            loadImage(pack)
                        }
                    }
                    override fun onProgress(totalDownloadFrame: Int, currentFrame: Int, progress: Double, isZip: Boolean) {

                    }
                })
            }
        }
    }

    override fun getItemCount() = data.size

    override fun onBindViewHolder(holder: PromotionalPhotoViewHolder, position: Int) {
        holder.clear()
        holder.onBind(position)

        // Starts a drag as soon as the handle is pressed. Returning false leaves the touch
        // unconsumed.
        holder.vHandler.setOnTouchListener { view, motionEvent ->
            if (motionEvent.action == MotionEvent.ACTION_DOWN) {
                mDragStartListener?.onStartDrag(holder)
            }
            return@setOnTouchListener false
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PromotionalPhotoViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return PromotionalPhotoViewHolder(inflater.inflate(R.layout.viewholder_automotive_promotional_photo, parent, false))
    }

    /**
     * Replaces the whole list rather than appending.
     */
    internal fun addItems(items: List<PromotionalPhotoPack>) {
        data.clear()
        data.addAll(items)
        notifyDataSetChanged()
    }

    internal fun addItem(item: PromotionalPhotoPack) {
        data.add(item)
        notifyItemInserted(data.size - 1)
    }

    /**
     * Finds the first entry equal to the pack and does nothing when none matches.
     */
    internal fun delete(pack: PromotionalPhotoPack) {
        val index = data.indexOf(pack)
        if (index >= 0) {
            data.removeAt(index)
            notifyItemRemoved(index)
        }
    }

    /**
     * Swaps the two entries and rewrites order for just those two. For example, a move from 2 to 3
     * leaves order 2 and 3 on the swapped packs and sends both packs to onOrderChange. Other
     * entries keep their stored order. It always accepts the move.
     */
    override fun onItemMove(fromPosition: Int, toPosition: Int): Boolean {
        Collections.swap(data, fromPosition, toPosition)
        data[fromPosition].order = fromPosition
        data[toPosition].order = toPosition

        notifyItemMoved(fromPosition, toPosition)
        listener.onOrderChange(arrayListOf(data[fromPosition], data[toPosition]))
        return true
    }

    /**
     * Swipe-to-dismiss does not change the list.
     */
    override fun onItemDismiss(position: Int) {
        // only swap items
    }

    /**
     * Callbacks for row actions. The adapter only reports deletes, toggles, taps and reorders, and
     * the receiver does the persistence.
     */
    interface PromotionalPhotoItemListener {
        fun onPackUpdate(pack: PromotionalPhotoPack, isDisabled: Boolean)
        fun onOrderChange(packs: ArrayList<PromotionalPhotoPack>)
        fun onPackDeleted(pack: PromotionalPhotoPack)
        fun onPackClick(pack: PromotionalPhotoPack)
    }
}
