/*
 * Stores a chosen custom hotspot icon's text as the activity's default condition icon, then
 * redraws the default damage icon view from that stored value.
 */
package com.selvefen.glo3d.automotive.settings

import com.selvefen.glo3d.datapack.HSIcon
import com.selvefen.glo3d.view.hotspot.IHotspotCustomIconListener

class IconDialogListener(private val activity: AutomotiveBasicSettingsActivity) : IHotspotCustomIconListener {
    override fun onCustomIconSelected(icon: HSIcon?) {
        // A null icon stores an empty string.
        activity.mNewVerticalSetting.defaultConditionIcon = icon?.iconText ?: ""
        activity.setIcon(
            activity.mNewVerticalSetting.defaultConditionIcon,
            activity.tv_default_damage_icon
        )
    }
}
