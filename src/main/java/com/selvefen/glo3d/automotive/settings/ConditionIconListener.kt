/*
 * Saves a picked custom icon as the default condition icon, then shows it again on screen.
 */
package com.selvefen.glo3d.automotive.settings

import com.selvefen.glo3d.datapack.HSIcon
import com.selvefen.glo3d.view.hotspot.IHotspotCustomIconListener

class ConditionIconListener(private val activity: AutomotiveSettingsActivity) : IHotspotCustomIconListener {
    override fun onCustomIconSelected(icon: HSIcon?) {
        // A null icon stores an empty string, which clears the default.
        activity.mNewVerticalSetting.defaultConditionIcon = icon?.iconText ?: ""
        activity.setIcon(activity.mNewVerticalSetting.defaultConditionIcon, activity.tv_default_damage_icon)
    }
}
