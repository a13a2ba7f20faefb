/*
 * Builds one FragFreeCredit per title in items, passing the title as the fragment's type, so the
 * page count always equals items.size.
 */
package com.selvefen.glo3d.activity.freecredits

import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

class FreeCreditPagerAdapter(
    val fm: FragmentManager,
    val items: ArrayList<String>): FragmentStatePagerAdapter(fm) {

    /**
     * -1 means no page has been recorded as primary yet.
     */
    private var _currentPosition = -1

    override fun getCount(): Int {
        return items.size
    }

    override fun getItem(position: Int): FragFreeCredit {
        return FragFreeCredit.newInstance(items[position])
    }

    override fun setPrimaryItem(container: ViewGroup, position: Int, obj: Any) {
        super.setPrimaryItem(container, position, obj)
        if (position != _currentPosition) {
            val fragment = obj as Fragment
            // The position is recorded only once the fragment has a view, so a page made primary
            // before its view exists is checked again on the next call.
            if (fragment.view != null) {
                _currentPosition = position
            }
        }
    }
}
