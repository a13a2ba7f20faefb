package com.selvefen.glo3d.automotive.settings

/**
 * Same seven labels as HotspotGloIntervals, "0" to "6", in order.
 */
class ExteriorGloIntervals : ArrayList<String>() {
    init {
        add("0")
        add("1")
        add("2")
        add("3")
        add("4")
        add("5")
        add("6")
    }
}
