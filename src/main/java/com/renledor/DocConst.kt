/*
 * Groups compile-time limits; MAX_SIZE evaluates to 102400.
 */
package com.renledor

object DocConst {
    const val MAX_DOC_PAGES = 25
    const val MAX_DOCS = 16
    const val MAX_SIZE = 100 * 1024
}
