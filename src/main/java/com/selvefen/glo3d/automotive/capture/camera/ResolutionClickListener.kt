/*
 * Lists the fragment's available camcorder profiles by name and applies the one the user picks.
 */
package com.selvefen.glo3d.automotive.capture.camera

import android.view.View

import com.afollestad.materialdialogs.MaterialDialog
import com.selvefen.glo3d.datapack.DataPack
import com.selvefen.glo3d.dialog.ListDialog

private class ResolutionClickListener(private val frag: AutomotiveVideoFrag): View.OnClickListener {

    override fun onClick(view: View) {
        val arr: ArrayList<String> = arrayListOf()
        // Captions are the map keys in the map's iteration order, so the chosen caption looks its
        // profile back up directly.
        frag.mAvailableCamcorderProfiles.forEach {
            arr.add(it.key)
        }
        // Requires the fragment to be attached to an activity.
        val dialog = ListDialog(frag.activity!!, arr)

        dialog.setListener(object : ListDialog.OnListDialogItemListener {
            override fun onListDialogItemSelected(dialog: MaterialDialog, pack: DataPack, index: Int, itemCaption: String) {
                frag.changeVideoRez(frag.mAvailableCamcorderProfiles[itemCaption]!!)
            }
        })
        dialog.show("Video Resolution")

    }

}
