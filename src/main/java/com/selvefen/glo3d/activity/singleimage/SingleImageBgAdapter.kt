/*
 * Shows a list of single-image background requests in a RecyclerView. Each row's title is the
 * request's timestamp as a full date, or "Processing" when the timestamp is zero or negative.
 * Callers can replace the whole list with addItems, put one request at the top with addItemTop, or
 * remove one with delete. Each of these changes the shared data list and then sends the matching
 * notify call so the view stays in step. Tapping a row passes its request to the listener given to
 * the constructor.
 */
package com.selvefen.glo3d.activity.singleimage

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView

import com.selvefen.glo3d.R
import com.selvefen.glo3d.datapack.RequestPacks
import com.selvefen.glo3d.utils.Utility
import com.selvefen.glo3d.view.recycle.OnStartDragListener

class SingleImageBgAdapter(val activity: AppCompatActivity, val listener: SingleImageItemListener) : RecyclerView.Adapter<SingleImageBgAdapter.SingleImageBgViewHolder>() {

    var mDragStartListener: OnStartDragListener? = null

    /**
     * Backing list read by getItemCount and onBind; change it only through the functions below so
     * every change is followed by its notify call.
     */
    internal val data: MutableList<RequestPacks.SingleImageBgRequest> = ArrayList()

    internal fun addItems(items: List<RequestPacks.SingleImageBgRequest>) {
        data.clear()
        data.addAll(items)
        notifyDataSetChanged()
    }

    internal fun addItemTop(item: RequestPacks.SingleImageBgRequest) {
        // Inserting at index 0 shifts every existing row down by one, so a list of 3 becomes 4
        // with the old first item now at index 1.
        data.add(0, item)
        notifyItemInserted(0)
    }

    internal fun delete(pack: RequestPacks.SingleImageBgRequest) {
        // indexOf matches by equals and finds only the first match; a request not in the list
        // gives -1 and nothing is removed or notified.
        val index = data.indexOf(pack)
        if(index >= 0) {
            data.removeAt(index)
            notifyItemRemoved(index)
        }
    }

    override fun getItemCount(): Int {
        return data.size
    }

    override fun onBindViewHolder(holder: SingleImageBgViewHolder, position: Int) {
        // Resets the title and click handler left from the row this recycled holder showed before.
        holder.clear()
        holder.onBind(position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SingleImageBgViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.viewholder_single_image_bg, parent, false)
        return SingleImageBgViewHolder(itemView)
    }

    inner class SingleImageBgViewHolder internal constructor(view: View) : RecyclerView.ViewHolder(view) {

        private var ivIcon: ImageView = view.findViewById(R.id.iv_icon)
        private var ivDownload: ImageView = view.findViewById(R.id.iv_download)
        private var tvTitle: TextView = view.findViewById(R.id.tv_title)

        fun clear() {
            tvTitle.text = ""
            itemView.setOnClickListener(null)
        }

        fun onBind(position: Int) {
            val request = data[position]
            val title = Utility.fullDate(request.timestamp).toString()
            // The date string is built first but shown only for a positive timestamp, so a
            // timestamp of 0 shows "Processing".
            tvTitle.text = if(request.timestamp <= 0L) "Processing" else title
            itemView.setOnClickListener {
                listener.onPackSelected(request)
            }
        }

    }

    interface SingleImageItemListener {
        fun onPackSelected(pack: RequestPacks.SingleImageBgRequest)
    }

}
