/*
 * Shows the activity's condition photos full-screen in a five-column grid built with
 * ConImageAdapter. Tapping an item's delete icon opens a confirmation alert through DialogHelper.
 * Confirming forwards the position and pack to ConDeleteListener and then refreshes the whole
 * grid. show() first dismisses any fragment under the same tag before adding this one. The
 * back-arrow button closes the dialog, and onStart stretches its window to fill the screen.
 */
package com.selvefen.glo3d.automotive.conditionrep.nomapping

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.selvefen.glo3d.R
import com.selvefen.glo3d.datapack.GalleryPack
import com.selvefen.glo3d.dialog.DialogHelper
import com.google.android.material.floatingactionbutton.FloatingActionButton

class ConImageListDialog(val conditionActivity: NoMappingConditionActivity) : DialogFragment() {
    /**
     * Set by the caller; while it is null, a confirmed delete only refreshes the grid.
     */
    var listener: ConDeleteListener? = null
    private var recycler: RecyclerView? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The layout is inflated without a parent, so the window size is set later in onStart.
        return inflater.inflate(R.layout.activity_recycler_view, null, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (dialog != null && dialog!!.window != null) {
            // The black background shows behind the grid once the window is stretched to full
            // screen.
            dialog!!.window!!.setBackgroundDrawableResource(R.color.black)
        }
        if (dialog != null) {
            dialog!!.setCancelable(true)
        }
        view.findViewById<View>(R.id.fab).visibility = View.VISIBLE
        val fab: FloatingActionButton = view.findViewById(R.id.fab)
        fab.setImageResource(R.drawable.ic_arrow_left_white_24dp)
        // The floating button is reused as a back arrow that only closes this dialog.
        fab.setOnClickListener { dialog?.dismiss() }
        recycler = view.findViewById(R.id.recycler)
        recycler!!.setNestedScrollingEnabled(false)
        // The adapter keeps this exact list instance, so later refreshes show whatever this list
        // holds at that time.
        val dataList : ArrayList<GalleryPack> = conditionActivity.conditions()
        val adapter = ConImageAdapter(conditionActivity, dataList)
        adapter.listener = object : ConImageAdapter.ConItemListener {
            override fun onItemClick(position: Int, pack: GalleryPack) {
                DialogHelper.showAlertDialog(
                    conditionActivity,
                    "Delete",
                    "Are you sure you want to delete this item?",
                    "Delete",
                    "Cancel"
                ) { _, _ ->
                    if (listener != null) {
                        listener!!.onItemDelete(position, pack)
                    }
                    // This runs in the confirm callback after the listener, so the grid is redrawn
                    // only once the deletion has been passed on. Cancel leaves the grid unchanged.
                    adapter.notifyDataSetChanged()
                }
            }
        }
        // Grid of 5 columns, built with the fragment's context.
        val layoutManager = GridLayoutManager(context, 5)
        // Tells the RecyclerView that changes to its items do not resize the view itself.
        recycler!!.setHasFixedSize(true)
        recycler!!.setAdapter(adapter)
        recycler!!.setLayoutManager(layoutManager)
    }

    fun show(manager: FragmentManager) {
        // Removing any fragment already shown under this tag keeps repeated calls from stacking
        // two copies.
        dismiss(manager)
        super.show(manager, "condition_photo_list")
    }

    fun dismiss(manager: FragmentManager) {
        // The nullable cast yields null when no fragment has this tag, and dismiss is then
        // skipped.
        val dialog = manager.findFragmentByTag("condition_photo_list") as DialogFragment?
        dialog?.dismiss()
    }

    interface ConDeleteListener {
        fun onItemDelete(position: Int, pack: GalleryPack)
    }

    override fun onStart() {
        super.onStart()
        if (getDialog() != null) {
            val dialog: Dialog = getDialog()!!
            val window: Window? = dialog.window
            // The window exists only once the dialog has started. Setting MATCH_PARENT on both
            // sides makes the dialog fill the screen.
            window?.let {
                val width = ViewGroup.LayoutParams.MATCH_PARENT
                val height = ViewGroup.LayoutParams.MATCH_PARENT
                it.setLayout(width, height)
            }
        }
    }
}
