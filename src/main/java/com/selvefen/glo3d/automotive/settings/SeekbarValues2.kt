package com.selvefen.glo3d.automotive.settings

/**
 * Same seven labels as SeekbarValues1, "0" to "6", in order.
 */
class SeekbarValues2 : ArrayList<String>() {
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
