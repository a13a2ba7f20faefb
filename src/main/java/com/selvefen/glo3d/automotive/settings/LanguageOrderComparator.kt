/*
 * Orders LanguagePack items by their order field, smallest first.
 */
package com.selvefen.glo3d.automotive.settings

import com.selvefen.glo3d.datapack.LanguagePack

class LanguageOrderComparator<T> : Comparator<Any?> {

    override fun compare(a: Any?, b: Any?): Int {
        // Arguments that are not LanguagePack instances, null included, make the cast throw.
        val aoj = a as LanguagePack
        val boj = b as LanguagePack
        return compareValues(aoj.order, boj.order)
    }
}
