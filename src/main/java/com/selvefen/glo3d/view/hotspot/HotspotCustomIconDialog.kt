/*
 * Lets the user pick a hotspot icon from a grid and reports the choice to a listener. The grid has
 * 10 columns in landscape and 5 in portrait. Picking an icon or pressing the auto button calls the
 * listener and then dismisses, while cancel dismisses without calling it.
 */
package com.selvefen.glo3d.view.hotspot

import android.app.Dialog
import android.content.Context
import android.content.res.Configuration
import android.widget.Button

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.selvefen.glo3d.R
import com.selvefen.glo3d.adapter.HotspotCustomIconAdapter
import com.selvefen.glo3d.datapack.HSIcon
import com.selvefen.glo3d.datapack.HotspotPack

class HotspotCustomIconDialog(
    context: Context,
    val selectedIcon: String?,
    listener: IHotspotCustomIconListener,
    val isLandscape: Boolean
) : Dialog(context, R.style.InOutAnimationTheme) {

    /**
     * Derives isLandscape from the orientation in the current configuration.
     */
    constructor(context: Context, selectedIcon: String?, listener: IHotspotCustomIconListener) : this(
        context,
        selectedIcon,
        listener,
        context.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
    )


    private val recyclerView: RecyclerView
    private val btnCancel: Button
    init {
        setContentView(R.layout.dialog_custom_icon)
        window?.setBackgroundDrawableResource(R.color.black_transF)
        recyclerView = findViewById(R.id.recycler_view)
        recyclerView.setNestedScrollingEnabled(false)

        // The adapter gets the full icon list from HotspotPack and selectedIcon, so it can mark
        // the current choice.
        val adapter = HotspotCustomIconAdapter(context, HotspotPack.getIcons(), selectedIcon) { icon ->
            listener.onCustomIconSelected(icon)
            dismiss()
        }

        val layoutManager = GridLayoutManager(context, if (isLandscape) 10 else 5)

        recyclerView.setHasFixedSize(true)
        recyclerView.setAdapter(adapter)
        recyclerView.setLayoutManager(layoutManager)

        btnCancel = findViewById(R.id.btn_cancel)
        val btnAuto: Button = findViewById(R.id.btn_auto)
        btnCancel.setOnClickListener { dismiss() }
        btnAuto.setOnClickListener {
            // Auto reports HSIcon(0, "") rather than an icon from the list.
            listener.onCustomIconSelected(HSIcon(0, ""))
            dismiss()
        }
    }
}
