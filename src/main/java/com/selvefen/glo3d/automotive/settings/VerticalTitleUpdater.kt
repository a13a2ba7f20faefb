/*
 * Handles a looked-up vertical. Without one, it closes the activity; otherwise it records the id,
 * starts a one-time read of that vertical's settings and titles the screen from the id.
 */
package com.selvefen.glo3d.automotive.settings

import com.selvefen.glo3d.datapack.UserSettingPack
import com.selvefen.glo3d.firebase.db.DbVerticals
import java.util.Locale

class VerticalTitleUpdater(private val activity: AutomotiveSettingsActivity) : (UserSettingPack.VerticalInfo?) -> Unit {
    override fun invoke(info: UserSettingPack.VerticalInfo?) {
        if (info == null) {
            activity.finish()
            return
        }
        activity.mVerticalTypeId = info.id
        DbVerticals(activity.mVerticalTypeId).getVerticalSettings().addListenerForSingleValueEvent(activity.mVerticalSettingsListener)

        // For example, an id of "CARS" or "cars" becomes "Cars", so the title reads "Cars
        // Settings".
        val s = activity.mVerticalTypeId
            .lowercase(Locale.ROOT)
            .replaceFirstChar { it.uppercase(Locale.ROOT) }
        activity.title = "$s Settings"
    }
}
