/*
 * Shows a titled dialog holding a vertical list of styled text rows and reports taps on a row's
 * text or icon through ListDialogListener. show() builds a fresh MaterialDialog around the one
 * shared ListAdapter, replaces the adapter's rows with the given items and keeps the dialog in a
 * field so row clicks can hand it to the listener. getItem builds the two-part rows the list
 * shows. No row tap closes the dialog here; the listener receives the dialog so it can.
 */
package com.selvefen.glo3d.dialog

import android.content.Context
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.MaterialDialog
import com.selvefen.glo3d.R
import com.mikepenz.itemanimators.SlideDownAlphaAnimator

class ListDialogV2(val context: Context, val listener: ListDialogListener? = null) {

    private var dialog: MaterialDialog? = null

    interface ListDialogListener {
        fun onDelete(dlg: MaterialDialog?, post: Int, title : SpannableString)
        fun onSelect(dlg: MaterialDialog?, post: Int, title : SpannableString)
    }

    private val adapter: ListAdapter = ListAdapter()

    companion object {
        // Builds "title\n\tsubTitle" with the title dark and all after it lighter at 0.8 size; for
        // title "Scene" and subTitle "3 items" the text is 14 chars, the title span covers 0..5
        // and the other two cover 5..14, newline and tab included.
        fun getItem(title : String, subTitle : String): SpannableString {
            val spannableString = SpannableString(title + "\n\t" + subTitle)
            spannableString.setSpan(ForegroundColorSpan(0xFF434345.toInt()), 0, title.length, 0)
            spannableString.setSpan(ForegroundColorSpan(0xFF787778.toInt()), title.length, spannableString.length, 0)
            spannableString.setSpan(RelativeSizeSpan(0.8f), title.length, spannableString.length, 0)
            return spannableString
        }
    }


    fun show(title: String, items: List<SpannableString>): MaterialDialog {
        // Each call builds a new dialog and overwrites the field, so row clicks, which read the
        // field when tapped, pass the most recently shown dialog.
        dialog = MaterialDialog.Builder(context)
            .title(title)
            .customView(R.layout.viewholder_recycler, false)
            .autoDismiss(true)
            .build()
        dialog!!.customView!!.let {
            val recyclerView: RecyclerView = it.findViewById<RecyclerView>(R.id.recycler_album)
            adapter.addItems(items)
            val linearLayoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
            recyclerView.itemAnimator = SlideDownAlphaAnimator()
            recyclerView.adapter = adapter
            recyclerView.layoutManager = linearLayoutManager
        }


        dialog!!.show()
        return dialog!!
    }

    inner class ListAdapter : RecyclerView.Adapter<ListAdapter.ListViewHolder>() {

        val data = ArrayList<SpannableString>()

        inner class ListViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            private val tvTitle = view.findViewById<TextView>(R.id.tv_caption)
            private val ivIcon = view.findViewById<ImageView>(R.id.iv_icon)

            // position is captured at bind time; addItems rebinds all rows through
            // notifyDataSetChanged, so it matches data as long as data changes only through
            // addItems.
            fun onBind(position: Int) {
                val spannableString: SpannableString = data[position]
                tvTitle.text = spannableString

                ivIcon.setOnClickListener {
                    listener?.onDelete(dialog, position, spannableString)
                }

                tvTitle.setOnClickListener {
                    listener?.onSelect(dialog, position, spannableString)
                }
            }
        }

        override fun getItemCount(): Int {
            return data.size
        }

        override fun onBindViewHolder(holder: ListViewHolder, position: Int) {
            holder.onBind(position)
        }


        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ListViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(
                R.layout.viewholder_list, parent, false
            )

            return ListViewHolder(view)
        }

        /**
         * Replaces rather than appends, so calling show() again on the same object drops the
         * earlier rows.
         */
        fun addItems(items: List<SpannableString>) {
            data.clear()
            data.addAll(items)
            notifyDataSetChanged()

        }

    }
}
