/*
 * Builds a list of seven string labels, "0" to "6", in insertion order.
 */
package com.selvefen.glo3d.automotive.settings

class AutomotiveSettingsActivityExIntervals : ArrayList<String>() {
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
