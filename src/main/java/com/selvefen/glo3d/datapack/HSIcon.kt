/*
 * Pairs a drawable resource id with a text label as one immutable value.
 */
package com.selvefen.glo3d.datapack

import androidx.annotation.DrawableRes

data class HSIcon(@DrawableRes val iconResId: Int, val iconText: String)
