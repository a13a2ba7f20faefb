/*
 * Holds the tag string shared by the base photography module.
 */
package com.selvefen.glo3d.photography

object FragConst {
    const val TAG = "base-photography-module"
}
