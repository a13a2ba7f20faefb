/*
 * Lists documents in a RecyclerView, each row showing the name, page count and a thumbnail of its
 * last frame, and passes row, edit and delete taps to a DocListener. Rows are bound straight from
 * the shared documents list. update copies a changed document's name and frames into the matching
 * entry in place and redraws only that row. Callers that change documents some other way must
 * notify the adapter themselves.
 */
package com.renledor.adapter

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.selvefen.glo3d.R
import com.renledor.data.Document
import com.renledor.data.Frame

class DocAdapter(
        private val activity: Activity,
        var documents: MutableList<Document>,
        var listener: DocListener) : RecyclerView.Adapter<DocAdapter.ViewHolder>() {

    /**
     * Lets callers write adapter[i]; a position outside 0 until documents.size throws
     * IndexOutOfBoundsException.
     */
    operator fun get(index: Int): Document {
        return documents[index]
    }

    interface DocListener {
        fun onDocSelected(doc: Document)
        fun onDocEditRequest(doc: Document)
        fun onDocDeleteRequest(doc: Document)
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView){
        /**
         * The !! makes a row layout that lacks any of these ids fail when the holder is created
         * rather than later during bind.
         */
        var imageView = itemView.findViewById<ImageView>(R.id.iv_doc)!!
        var textView = itemView.findViewById<TextView>(R.id.tv_title)!!
        var ivDelete = itemView.findViewById<ImageView>(R.id.iv_delete)!!
        var ivEdit = itemView.findViewById<ImageView>(R.id.iv_edit)!!
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val layoutInflater = LayoutInflater.from(parent.context)
        val view = layoutInflater
                .inflate(
                        R.layout.viewholder_document,
                        parent,
                        false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val doc = documents[position]

        // Listeners are set again on every bind because holders are recycled; capturing doc here
        // ties each tap to the document now shown in the row.
        holder.ivDelete.setOnClickListener{ listener.onDocDeleteRequest(doc)}
        holder.ivEdit.setOnClickListener{ listener.onDocEditRequest(doc)}
        holder.itemView.setOnClickListener{ listener.onDocSelected(doc) }

        val numFrames = doc.frames.size
        // For example, "Invoice" with 3 frames shows "Invoice" and "3 pages" on the next line; a
        // single frame reads "1 pages".
        holder.textView.text = doc.name + "\n" + numFrames + " pages"


        // The thumbnail is the last frame. With no frames, the pending Glide load is cancelled and
        // the image is cleared so a recycled row does not keep another document's picture.
        val frame = doc.frames.lastOrNull()
        if (frame == null) {
            Glide.with(activity).clear(holder.imageView)
            holder.imageView.setImageDrawable(null)
        }
        frame?.let{
            // Prefers the edited image, then the cropped one, then the original. The first two
            // skip both Glide caches, so a file rewritten under the same uri is read fresh.
            if (frame.editedUri != null) {
                Glide.with(activity)
                        .load(it.editedUri)
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .skipMemoryCache(true)
                        .into(holder.imageView)

            } else if (frame.croppedUri != null) {
                Glide.with(activity)
                        .load(it.croppedUri)
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .skipMemoryCache(true)
                        .into(holder.imageView)

            } else {
                // The original uri loads with Glide's default caching.
                Glide.with(activity)
                        .load(it.uri)
                        .into(holder.imageView)
            }
        }
    }

    override fun getItemCount(): Int {
        return documents.size
    }

    /**
     * Matches by id. Every entry with that id is updated, and a document with no match is ignored
     * rather than inserted.
     */
    fun update(doc: Document) {
        // Update name and frames of the matching document
        for ((index, item) in documents.withIndex()) {
            if (item.id == doc.id) {
                item.name = doc.name

                // Frames are copied into a temporary list first so nothing is lost when doc.frames
                // is the same list object as item.frames. Otherwise clear() would empty the source
                // before addAll.
                val newArray: MutableList<Frame> = ArrayList<Frame>()
                newArray.addAll(doc.frames)
                item.frames.clear()
                item.frames.addAll(newArray)
                notifyItemChanged(index)
            }
        }
    }
}
