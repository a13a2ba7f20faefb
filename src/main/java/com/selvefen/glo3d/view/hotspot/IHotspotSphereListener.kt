/*
 * A tap callback for a sphere hotspot that reports whether edit mode is on.
 */
package com.selvefen.glo3d.view.hotspot

import com.selvefen.glo3d.datapack.HotspotPack

interface IHotspotSphereListener {
    fun onPointClick(
        isInEditMode: Boolean,
        hotspotPack: HotspotPack,
    )
}
