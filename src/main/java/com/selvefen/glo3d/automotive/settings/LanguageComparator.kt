/*
 * Orders language packs by their order field, smallest first, for sorting lists.
 */
package com.selvefen.glo3d.automotive.settings

import com.selvefen.glo3d.datapack.LanguagePack

class LanguageComparator : Comparator<LanguagePack> {
    override fun compare(o1: LanguagePack, o2: LanguagePack): Int {
        return o1.order.compareTo(o2.order)
    }
}
