/*
 * Firebase data pack that holds three hotspot lists read from the "exteriors", "interiors" and
 * "panoramas" children of a snapshot. fillFromDataSnapshot rebuilds each list, fills every entry
 * through HotspotPack.fillFromDataSnapshot, then sorts each list by its order value. isValid
 * always returns true.
 */
package com.selvefen.glo3d.automotive.pack

import com.selvefen.glo3d.datapack.DataPack
import com.selvefen.glo3d.datapack.HotspotPack
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.Exclude

class HotspotTemplate : DataPack() {

    var exteriors = ArrayList<HotspotPack>()
    var interiors = ArrayList<HotspotPack>()
    var panoramas = ArrayList<HotspotPack>()

    override fun fillFromDataSnapshot(snapshot: DataSnapshot) {
        // A fresh list means a second fill replaces the old entries instead of appending to them;
        // a missing child leaves the list empty.
        exteriors = ArrayList()
        snapshot.child("exteriors").children.forEach {
            val pack = HotspotPack()
            pack.fillFromDataSnapshot(it)
            exteriors.add(pack)
        }
        interiors = ArrayList()
        snapshot.child("interiors").children.forEach {
            val pack = HotspotPack()
            pack.fillFromDataSnapshot(it)
            interiors.add(pack)
        }
        panoramas = ArrayList()
        snapshot.child("panoramas").children.forEach {
            val pack = HotspotPack()
            pack.fillFromDataSnapshot(it)
            panoramas.add(pack)
        }

        // sortBy is stable, so hotspots with equal order keep their snapshot order; lists with 0
        // or 1 items are left as they are.
        if(exteriors.size > 1) {
            exteriors.sortBy {
                it.order
            }
        }

        if(interiors.size > 1) {
            interiors.sortBy {
                it.order
            }
        }

        if(panoramas.size > 1) {
            panoramas.sortBy {
                it.order
            }
        }

    }

    @Exclude
    override fun isValid(): Boolean {
        return true
    }

}
