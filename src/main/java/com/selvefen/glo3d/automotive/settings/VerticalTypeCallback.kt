/*
 * Receives the chosen vertical; with none the activity closes, otherwise the id is stored, that
 * vertical's settings are read once into the activity's listener, and the screen is titled.
 */
package com.selvefen.glo3d.automotive.settings

import com.selvefen.glo3d.datapack.UserSettingPack
import com.selvefen.glo3d.firebase.db.DbVerticals

class VerticalTypeCallback (private val activity: AutomotiveBasicSettingsActivity) :  (UserSettingPack.VerticalInfo?) -> Unit {
    /**
     * Vertical settings
     */

    override fun invoke(info: UserSettingPack.VerticalInfo?) {
        if (info == null) {
            activity.finish()
            return
        }

        activity.mVerticalTypeId = info.id

        DbVerticals(activity.mVerticalTypeId).verticalSettings.addListenerForSingleValueEvent(
            activity.mVerticalSettingsListener
        )

        // For example the id "AUTOMOTIVE" becomes "Automotive Settings".
        activity.title = activity.mVerticalTypeId.lowercase().replaceFirstChar { it.uppercase() } + " Settings"
    }

}
