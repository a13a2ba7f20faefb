/*
 * Callbacks fired by a FlatHotspotPoint: a hotspot tap with its mode and last orientation, a tap
 * on its more icon, and a drag's end.
 */
package com.selvefen.glo3d.view.hotspot.damage

import com.selvefen.glo3d.datapack.FlatHotspotPack

interface IFlatHotspotPointListener {
    fun onPointClick(isInEditMode: Boolean, flatHotspotPack: FlatHotspotPack, previousOrientation: Float, flatHotspotPoint: FlatHotspotPoint)
    fun onMoreClick(flatHotspotPoint: FlatHotspotPoint, flatHotspotPack: FlatHotspotPack)
    fun onPointMoveFinished(flatHotspotPack: FlatHotspotPack)
}
