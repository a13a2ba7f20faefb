// Stand-in for TedPermission's TedPermissionProvider: gives the running application's context.
package com.gun0912.tedpermission.provider

import android.content.Context

object TedPermissionProvider {
    /** The app never sets it, so it is always the running application. */
    @JvmStatic
    val context: Context
        get() = Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null) as Context
}
