/*
 * Shows model packs as rows with labeled make, model, year, stock number and VIN plus a thumbnail,
 * and passes a tapped row's pack to listener. addItems replaces the whole list, and addItem puts
 * one pack at the top. Each bind first blanks the row and fills in its text. It then tries to load
 * the thumbnail from local storage through SaveManager. If that fails, it asks StorageRef to
 * download the thumbnail and loads it from local storage afterwards, but only if the row still
 * shows the same pack.
 */
package com.selvefen.glo3d.automotive.modelsearch

import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.selvefen.glo3d.R
import com.selvefen.glo3d.datapack.ModelPack
import com.selvefen.glo3d.firebase.DownloadModelListener
import com.selvefen.glo3d.firebase.StorageRef
import com.selvefen.glo3d.utils.SaveManager
import com.selvefen.glo3d.utils.Utility

class ModelSearchAdapter(val activity: AppCompatActivity,
                         val listener: (ModelPack) -> Unit):
        RecyclerView.Adapter<ModelSearchAdapter.UndercarriageViewHolder>() {

    /**
     * The packs currently shown, in display order. Row positions index into this list.
     */
    private val data = arrayListOf<ModelPack>()
    private val mSaveMgr = SaveManager(activity)

    override fun getItemCount(): Int {
        return data.size
    }

    override fun onBindViewHolder(holder: UndercarriageViewHolder, position: Int) {
        // Blanking first means a recycled row does not keep the previous pack's text or thumbnail.
        // This matters while the new thumbnail downloads or when none can be found.
        holder.clear()
        holder.onBind(position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): UndercarriageViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.viewholder_model_search, parent, false)
        return UndercarriageViewHolder(view)
    }

    /**
     * Replaces the contents instead of appending to them. notifyDataSetChanged then redraws every
     * row.
     */
    internal fun addItems(items: List<ModelPack>) {
        data.clear()
        data.addAll(items)
        notifyDataSetChanged()
    }

    internal fun addItem(item: ModelPack) {
        // Inserts at position 0, so every existing row moves down by one.
        data.add(0, item)
        notifyItemInserted(0)
    }

    inner class UndercarriageViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        private val ivThumb: ImageView = itemView.findViewById(R.id.iv_thumbnail)
        private val tvMake: TextView = itemView.findViewById(R.id.tv_make)
        private val tvModel: TextView = itemView.findViewById(R.id.tv_model)
        private val tvYear: TextView = itemView.findViewById(R.id.tv_year)
        private val tvStock: TextView = itemView.findViewById(R.id.tv_stock)
        private val tvVin: TextView = itemView.findViewById(R.id.tv_vin)
        /**
         * The pack this holder last showed. The download callback compares against it so that a
         * recycled row is not given a stale thumbnail.
         */
        private var boundModel: ModelPack? = null

        fun clear() {
            tvMake.text = ""
            tvModel.text = ""
            tvYear.text = ""
            tvStock.text = ""
            tvVin.text = ""
            ivThumb.setImageDrawable(null)
        }

        fun onBind(position: Int) {
            val model = data[position]
            boundModel = model
            // fill info
            tvMake.text = Utility.getTextLabeled("Make", model.getViewAttr("make"))
            tvModel.text = Utility.getTextLabeled("Model", model.getViewAttr("model"))
            tvYear.text = Utility.getTextLabeled("Year", model.getViewAttr("year"))
            tvStock.text = Utility.getTextLabeled("Stock", model.getViewAttr("stock_number"))
            tvVin.text = Utility.getTextLabeled("VIN", model.viewVin)

            if (!loadModelThumbLocal(model)) {
                loadModelThumb(model)
            }

            // The lambda captures this bind's model, so a tap reports the pack shown at the time
            // of the tap.
            itemView.setOnClickListener {
                listener.invoke(model)
            }
        }

        /**
         * Returns true only when the file exists and its bitmap was set without an exception. A
         * false result makes onBind fall back to a download.
         */
        internal fun loadModelThumbLocal(modelPack: ModelPack): Boolean {
            val filePath = modelPack.getThumbFileNameByVersion()
            if (mSaveMgr.isFileExist(filePath)) {
                try {
                    val bitmap = mSaveMgr.getBitmapFromInt(filePath)
                    ivThumb.setImageBitmap(bitmap)
                    return true
                } catch (e: Exception) {
                    Log.e("load_thumb_my_page", e.message, e)
                }
            }
            return false
        }

        private fun loadModelThumb(modelPack: ModelPack) {
            StorageRef.getInstance().downloadModelThumbByVersion(mSaveMgr, modelPack, object: DownloadModelListener {
                override fun onFinish(downloadedFileCount: Int) {
                    // The thumbnail is reloaded only when at least one file was downloaded and
                    // this holder still shows the same pack object. If the row has been rebound in
                    // the meantime, the result is ignored.
                    if (downloadedFileCount > 0 && boundModel === modelPack) {
                        loadModelThumbLocal(modelPack)
                    }
                    // cant download, do nothing
                }

                override fun onProgress(progressId: Int, progressIndex: Int, progressPercent: Double, isSuccess: Boolean) {
                    // do nothing
                }
            })
        }

    }
}
