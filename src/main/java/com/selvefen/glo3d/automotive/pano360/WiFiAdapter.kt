/*
 * Lists scanned Wi-Fi networks in a RecyclerView and reports a tapped row to the listener. The
 * list is filled through clear, addItems (which replaces everything) or addItem (which appends one
 * row). Each row reads the saved password for its SSID from PrefManager, and the delete label
 * shows only when that password is non-empty. Tapping the delete label writes an empty password
 * and rebinds every row.
 */
package com.selvefen.glo3d.automotive.pano360

import android.graphics.Color
import android.net.wifi.ScanResult
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.selvefen.glo3d.R
import com.selvefen.glo3d.utils.PrefManager

class WiFiAdapter(
    val prefManager: PrefManager,
    val listener: IWiFiListener
) : RecyclerView.Adapter<WiFiAdapter.WiFiViewHolder>() {

    //region Actions
    interface IWiFiListener {
        fun onWiFiSelected(net: ScanResult)
    }
    //endregion

    private val data = mutableListOf<ScanResult>()

    override fun getItemCount()=data.size

    override fun onBindViewHolder(holder: WiFiViewHolder, position: Int) {
        // Blanks the name before binding, so a recycled holder never shows the previous network
        // while the row is being set up.
        holder.clear()
        holder.initViews(position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int)=
        WiFiViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.viewholder_wifi,parent,false))

    internal fun clear(){
        data.clear()
        notifyDataSetChanged()
    }
    internal fun addItems(items: List<ScanResult>){
        // The old entries are dropped first, so addItems replaces the list rather than extending
        // it.
        data.clear()
        data.addAll(items)
        notifyDataSetChanged()
    }
    internal fun addItem(item: ScanResult){
        data.add(item)
        // The new item is always appended at the end, so its position is size minus one, for
        // example position 3 when the list grows to 4.
        notifyItemInserted(data.size-1)
    }

    //region WiFiViewHolder
    inner class WiFiViewHolder(view: View): RecyclerView.ViewHolder(view){
        //region Properties
        private val tvName: TextView       = itemView.findViewById(R.id.tv_name)
        private val root: LinearLayout     = itemView.findViewById(R.id.root)
        private val tvDelPass: TextView    = itemView.findViewById(R.id.tv_del_pass)
        //endregion

        //region Utils
        fun clear(){
            tvName.text=""
        }

        fun initViews(position: Int){
            val result    = data[position]
            // Even positions get the grey shade and odd positions get white, which gives the rows
            // alternating stripes.
            val bgColor   = if(position%2==0)"#f8f8f8" else "#ffffff"
            root.setBackgroundColor(Color.parseColor(bgColor))
            tvName.text=result.SSID.toString()
            val password  = prefManager.getNetworkPassword(result.SSID)
            tvDelPass.visibility = if(password.isEmpty()) View.GONE else View.VISIBLE
            // All rows are rebound after the password is cleared, so this row rereads it and hides
            // its delete label.
            tvDelPass.setOnClickListener {
                prefManager.setNetworkPassword(result.SSID,"")
                notifyDataSetChanged()
            }
            itemView.setOnClickListener { listener.onWiFiSelected(result) }
        }
        //endregion
    }
    //endregion
}
