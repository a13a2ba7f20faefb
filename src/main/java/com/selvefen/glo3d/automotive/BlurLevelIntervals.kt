/*
 * Holds the six blur-level labels, L1 to L6, in order.
 */
package com.selvefen.glo3d.automotive

class BlurLevelIntervals : ArrayList<String>() {
    init {
        add("L1")
        add("L2")
        add("L3")
        add("L4")
        add("L5")
        add("L6")
    }
}
