/*
 * Saves a picked color's last three channels as the user's theme background color, persists it via
 * mDBRef, repaints the theme color view, then signals the theme change.
 */
package com.selvefen.glo3d.automotive.settings

import com.selvefen.glo3d.datapack.HotspotPack
import com.selvefen.glo3d.dialog.ColorPickerDialog

class ThemeColorListener(private val activity: AutomotiveBasicSettingsActivity) :
    ColorPickerDialog.IColorPickerListener {
    override fun onColorSelected(hotspotPack: HotspotPack, color: Int, argb: IntArray) {
        with(activity) {
            with(mPMgr) {
                // Index 0 is dropped, so argb {255,10,20,30} is stored as "10,20,30".
                userProfile.let { it.themeBgColor = argb[1].toString() + "," + argb[2].toString() + "," + argb[3].toString()
                    mPMgr.userProfile = it
                }
                mDBRef.updateThemeBgColor(mPMgr.userProfile.themeBgColor)
                setColor(mPMgr.userProfile.themeBgColor!!, cv_theme_color)
                onThemeChanged()
            }
        }
    }
}
