/*
 * Stores the colour picked for new hotspots as an "r,g,b" string in the new vertical setting, then
 * repaints the hotspot colour swatch from that same string, so the swatch shows what was stored.
 */
package com.selvefen.glo3d.automotive.settings

import com.selvefen.glo3d.datapack.HotspotPack
import com.selvefen.glo3d.dialog.ColorPickerDialog

class HotspotColorPickerListener(private val activity: AutomotiveSettingsActivity) : ColorPickerDialog.IColorPickerListener {
    override fun onColorSelected(hotspotPack: HotspotPack, color: Int, argb: IntArray) {
        // Only elements 1 to 3 are kept, so [255,10,20,30] becomes "10,20,30".
        activity.mNewVerticalSetting.defaultHotspotColor = "${argb[1]},${argb[2]},${argb[3]}"
        activity.setColor(activity.mNewVerticalSetting.defaultHotspotColor, activity.cv_hotspot_default_color)
    }
}
