/*
 * Shows a document's frames as numbered thumbnails, passes taps and delete taps to a
 * DocFrameListener, and supports reordering. swap only exchanges list entries and leaves each
 * frame.index unchanged, so the number labels stay stale until updateIndex renumbers every frame
 * from its position. updateFrameImageImage refreshes a frame's image uris by id and redraws that
 * row.
 */
package com.renledor.adapter

import android.app.Activity
import android.view.HapticFeedbackConstants
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.selvefen.glo3d.R
import com.renledor.data.Frame

import java.util.Collections

class DocFramesAdapter(
    private val activity: Activity,
    var frames: MutableList<Frame>,
    var listener: DocFrameListener) : RecyclerView.Adapter<DocFramesAdapter.ViewHolder>() {

    /**
     * Becomes true on the first swap and stays true unless a caller resets it, since the var is
     * public.
     */
    var isSwapped = false

    operator fun get(index: Int): Frame {
        return frames[index]
    }

    interface DocFrameListener {
        fun onFrameSelected(frame: Frame)
        fun onFrameDeleteRequest(frame: Frame)
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView){

        init {
            // A long press only gives haptic feedback. Returning false leaves the event unconsumed
            // so other long-press handling can still act.
            itemView.setOnLongClickListener { v ->
                itemView.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
                false
            }
        }
        var imageView = itemView.findViewById<ImageView>(R.id.iv_frame)!!
        var textView = itemView.findViewById<TextView>(R.id.tv_frame)!!
        var ivDelete = itemView.findViewById<ImageView>(R.id.iv_delete)!!
        /**
         * There is no !! here, so a layout without prg_bar fails only when the visibility check
         * reads it.
         */
        var progressBar = itemView.findViewById<View>(R.id.prg_bar)
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val layoutInflater = LayoutInflater.from(parent.context)
        val view = layoutInflater
                .inflate(
                        R.layout.viewholder_doc_frame,
                        parent,
                        false)
        return ViewHolder(view)
    }

     override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val frame = frames[position]

        holder.ivDelete.setOnClickListener{ listener.onFrameDeleteRequest(frame) }
        holder.itemView.setOnClickListener{ listener.onFrameSelected(frame)}

         // Shows the stored index plus one (index 0 shows "1"). It comes from frame.index rather
         // than position, so it lags after a swap until updateIndex runs.
         holder.textView.text = (frame.index+1).toString()


         // Prefers the edited image, then the cropped one, then the original. The first two bypass
         // Glide's caches so rewritten files show fresh.
         if (frame.editedUri != null) {
             Glide.with(activity)
                 .load(frame.editedUri)
                 .diskCacheStrategy(DiskCacheStrategy.NONE)
                 .skipMemoryCache(true)
                 .into(holder.imageView)
         } else if (frame.croppedUri != null) {
             Glide.with(activity)
                 .load(frame.croppedUri)
                 .diskCacheStrategy(DiskCacheStrategy.NONE)
                 .skipMemoryCache(true)
                 .into(holder.imageView)
         } else {

             Glide.with(activity)
                 .load(frame.uri)
                 .into(holder.imageView)
             // The progress bar is hidden only when the original uri is loaded; the edited and
             // cropped branches leave its visibility untouched.
             if (holder.progressBar.visibility == View.VISIBLE){
                 holder.progressBar.visibility = View.GONE
             }
         }

    }

    override fun getItemCount(): Int  = frames.size

    /**
     * Both positions must be valid indices into frames. The swapped frames keep their old index
     * values until updateIndex is called.
     */
    fun swap(fromPosition: Int, toPosition: Int){
        isSwapped = true
        Collections.swap(frames, fromPosition, toPosition)
        notifyItemMoved(fromPosition, toPosition)
    }


    /**
     * Rewrites each frame.index to its list position; for example, a list reordered to [f2, f0,
     * f1] gets indices 0, 1, 2 in that order. notifyDataSetChanged then rebinds every row so all
     * the labels update.
     */
    fun updateIndex() {
        for ((index, frame) in frames.withIndex()) {
            frame.index = index
        }
        notifyDataSetChanged()
    }

    /**
     * Matches by id and copies all three uris, nulls included, so a frame whose edit was removed
     * falls back to the cropped or original image on rebind. When no frame matches, the list is
     * left unchanged.
     */
    fun updateFrameImageImage(newFrame: Frame) {
        for ((index, frame) in frames.withIndex()) {
            if (frame.id == newFrame.id) {
                frames[index].uri = newFrame.uri
                frames[index].editedUri = newFrame.editedUri
                frames[index].croppedUri = newFrame.croppedUri
                notifyItemChanged(index)

            }
        }
    }
}
