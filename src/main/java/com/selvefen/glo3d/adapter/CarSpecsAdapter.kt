/*
 * Shows each string of data as a row of text in an IconTextView. Tapping the row's drawable passes
 * the string to deleteListener, records the row's position in deletedPos and redraws the list, so
 * marked rows turn red while the others stay black.
 */
package com.selvefen.glo3d.adapter

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import com.selvefen.glo3d.R
import com.selvefen.glo3d.view.IconTextView

@Suppress("unused")
/**
 * Used to show list of car specifications
 */
class CarSpecsAdapter(context: Context, val data: ArrayList<String>) : ArrayAdapter<String>(context, R.layout.simple_list_item_0, data) {
    private var inflater: LayoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    var deleteListener: CarSpecListener? = null
    /**
     * Holds list positions, not the items themselves. A repeated tap adds the same position again,
     * which does not change the display because only contains is checked.
     */
    val deletedPos = ArrayList<Int>()

    override fun getView(position: Int, v: View?, parent: ViewGroup): View {
        val convertView: View = v ?: inflater.inflate(R.layout.simple_list_item_0, null)

        val item = getItem(position)
        convertView.findViewById<IconTextView>(R.id.text_view).apply {
            text = item
            setTextColor(if (deletedPos.contains(position)) Color.RED else Color.BLACK)
            setDrawableClickListener {
                deleteListener?.onItemDelete(item)
                deletedPos.add(position)
                notifyDataSetChanged()
            }
        }

        return convertView
    }

    interface CarSpecListener {
        fun onItemDelete(item: String?)
    }
}
