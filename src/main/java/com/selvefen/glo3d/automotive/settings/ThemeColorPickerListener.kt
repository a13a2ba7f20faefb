/*
 * Turns a picked colour into the profile's theme background, saves it to the profile and the
 * database, then redraws the colour swatch and the theme.
 */
package com.selvefen.glo3d.automotive.settings

import com.selvefen.glo3d.datapack.HotspotPack
import com.selvefen.glo3d.dialog.ColorPickerDialog

class ThemeColorPickerListener(private val activity: AutomotiveSettingsActivity) : ColorPickerDialog.IColorPickerListener{
    override fun onColorSelected(hotspotPack: HotspotPack, color: Int, argb: IntArray) {
        activity.mPMgr.userProfile = activity.mPMgr.userProfile.apply {
            // Index 0 of argb is skipped, so [255,16,32,64] is stored as "16,32,64".
            themeBgColor = "${argb[1]},${argb[2]},${argb[3]}"
        }
        activity.mDBRef.updateThemeBgColor(activity.mPMgr.userProfile.themeBgColor)

        activity.setColor(activity.mPMgr.userProfile.themeBgColor!!, activity.cv_theme_color)
        activity.onThemeChanged()
    }
}
