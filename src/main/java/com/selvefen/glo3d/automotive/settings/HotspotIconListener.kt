/*
 * Stores the text of the picked hotspot icon as the activity's new default and refreshes the
 * default icon view.
 */
package com.selvefen.glo3d.automotive.settings

import com.selvefen.glo3d.datapack.HSIcon
import com.selvefen.glo3d.view.hotspot.IHotspotCustomIconListener

class HotspotIconListener(private val activity: AutomotiveSettingsActivity) : IHotspotCustomIconListener {
    override fun onCustomIconSelected(icon: HSIcon?) {
        // A null icon clears the default to an empty string.
        activity.mNewVerticalSetting.defaultHotspotIcon = icon?.iconText ?: ""
        activity.setIcon(activity.mNewVerticalSetting.defaultHotspotIcon, activity.tv_hotspot_default_icon)
    }
}
