/*
 * A callback for the result of saving or cancelling hotspot content, with a success flag, the
 * model and the hotspot.
 */
package com.selvefen.glo3d.view.hotspot

import com.selvefen.glo3d.datapack.HotspotPack
import com.selvefen.glo3d.datapack.ModelPack

interface IHotspotContentChange {
    fun onHotspotContentSaved(isSuccess: Boolean, modelPack: ModelPack, hotspotPack: HotspotPack)
    fun onHotspotContentCanceled(isSuccess: Boolean, modelPack: ModelPack, hotspotPack: HotspotPack)
}
