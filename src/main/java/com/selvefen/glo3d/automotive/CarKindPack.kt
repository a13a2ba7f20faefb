/*
 * Builds a car kind from a Firebase snapshot and maps its id to silhouette and icon resources. The
 * base overload reads only the scalar fields. The overload that takes a capture type also rebuilds
 * the exterior, interior and panorama hotspot lists from that capture type's subtree and sorts
 * each list by order. Equality compares only the id.
 */
package com.selvefen.glo3d.automotive

import com.selvefen.glo3d.automotive.common.Resources
import com.selvefen.glo3d.datapack.DataPack
import com.selvefen.glo3d.datapack.HotspotPack
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.Exclude

class CarKindPack : DataPack() {

    var id: String? = ""

    var isActive: Boolean = true

    var updateTimestamp: Int = 0

    var order: Int = 0

    var title: String? = null

    var exteriors = arrayListOf<HotspotPack>()

    var interiors = arrayListOf<HotspotPack>()

    var panoramas = arrayListOf<HotspotPack>()

    @Exclude
    fun getExteriorSilhouette(degree: Int, isUsaCar: Boolean): Int {
        val sils = Resources.getExSilhouettes(id!!)
        // Returns 0 when no silhouettes exist for this id or when fewer than four exist, so the
        // indexing below stays in range.
        if (sils == null || sils.size < 4) return 0

        // Degrees between the bands, such as 50 or 200, fall through to 0. USA cars use the
        // opposite order from other cars: degree 350 gives sils[0] for USA and sils[2] otherwise,
        // and degree 70 gives sils[1] versus sils[3].
        if ((300..330).contains(degree) || (0..40).contains(degree)) {
            return if (isUsaCar) sils[0] else sils[2]
        } else if ((60..90).contains(degree)) {
            return if (isUsaCar) sils[1] else sils[3]
        } else if ((120..160).contains(degree)) {
            return if (isUsaCar) sils[2] else sils[0]
        } else if ((240..270).contains(degree)) {
            return if (isUsaCar) sils[3] else sils[1]
        }

        return 0
    }

    @Exclude
    fun getInteriorSilhouette() = Resources.getInteriorSilhouettes(id!!)

    @Exclude
    fun getFillIcon() = Resources.getFillIcon(id!!)

    @Exclude
    fun getConditionSilhouettes() = Resources.getConditionSilhouettes(id!!)

    override fun fillFromDataSnapshot(snapshot: DataSnapshot) {
        snapshot.child("id").run {
            id = tryParsString(this.value)
        }
        snapshot.child("isActive").run {
            // Passes false as the second argument, although the field itself starts as true.
            isActive = tryParsBool(this.value, false)
        }
        snapshot.child("updateTimestamp").run {
            updateTimestamp = tryParsInt(this.value)
        }
        snapshot.child("order").run {
            order = tryParsInt(this.value)
        }
        snapshot.child("title").run {
            title = tryParsString(this.value)
        }
    }

    fun fillFromDataSnapshot(snapshot: DataSnapshot, captureType: String) {
        fillFromDataSnapshot(snapshot)

        // Each list is replaced rather than cleared, so a repeated load starts empty instead of
        // appending to earlier hotspots.
        exteriors = arrayListOf()
        snapshot.child(captureType).child("exteriors").run {
            for (sp in this.children) {
                val hp = HotspotPack()
                hp.fillFromDataSnapshot(sp!!)
                exteriors.add(hp)
            }
        }

        interiors = arrayListOf()
        snapshot.child(captureType).child("interiors").run {
            for (sp in this.children) {
                val hp = HotspotPack()
                hp.fillFromDataSnapshot(sp!!)
                interiors.add(hp)
            }
        }

        panoramas = arrayListOf()
        snapshot.child(captureType).child("panoramas").run {
            for (sp in this.children) {
                val hp = HotspotPack()
                hp.fillFromDataSnapshot(sp!!)
                panoramas.add(hp)
            }
        }

        // Lists are sorted ascending by order; lists with zero or one hotspot are left as they
        // are.
        if (exteriors.size > 1) {
            exteriors.sortBy { it.order }
        }
        if (interiors.size > 1) {
            interiors.sortBy { it.order }
        }
        if (panoramas.size > 1) {
            panoramas.sortBy { it.order }
        }
    }

    @Exclude
    override fun isValid(): Boolean {
        return true
    }

    @Exclude
    override fun equals(other: Any?): Boolean {
        val ca = other as? CarKindPack ?: return false
        return this.id == ca.id
    }

    companion object {
        val ORIGIN_USA = "usa"
        val ORIGIN_UK = "uk"
    }

}
