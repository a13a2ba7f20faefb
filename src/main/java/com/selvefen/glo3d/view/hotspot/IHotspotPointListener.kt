/*
 * Callbacks from a hotspot point for a "more" tap, a plain tap with the edit mode and previous
 * orientation, and the end of a move. Each callback carries the hotspot data and a frame number.
 */
package com.selvefen.glo3d.view.hotspot

import com.selvefen.glo3d.datapack.HotspotPack
import com.selvefen.glo3d.datapack.HotspotPosPack

interface IHotspotPointListener {
    fun onMoreClick(hotspotPoint2: HotspotPoint2, hotspotPack: HotspotPack, hotspotPosPack: HotspotPosPack, frameNo: Int)
    fun onPointClick(
        isInEditMode: Boolean,
        hotspotPack: HotspotPack,
        frameNo: Int,
        previousOrientation: Float,
        hotspotPoint2: HotspotPoint2,
    )
    fun onPointMoveFinished(hotspotPack: HotspotPack, hotspotPosPack: HotspotPosPack, frameNo: Int)
}
