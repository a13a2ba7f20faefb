/*
 * Callbacks asking the host to edit a hotspot's content or the hotspot itself, given the model,
 * hotspot and HotspotPoint2.
 */
package com.selvefen.glo3d.view.hotspot

import com.selvefen.glo3d.datapack.HotspotPack
import com.selvefen.glo3d.datapack.ModelPack

interface IHotspotContentListener {
    fun onEditContent(modelPack: ModelPack, hotspotPack: HotspotPack, hotspotPoint2: HotspotPoint2)
    fun onEditHotspot(modelPack: ModelPack, hotspotPack: HotspotPack, hotspotPoint2: HotspotPoint2)
}
