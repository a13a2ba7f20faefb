/*
 * A single callback that reports a chosen HSIcon, which may be null.
 */
package com.selvefen.glo3d.view.hotspot

import com.selvefen.glo3d.datapack.HSIcon

interface IHotspotCustomIconListener {
    fun onCustomIconSelected(icon: HSIcon?)
}
