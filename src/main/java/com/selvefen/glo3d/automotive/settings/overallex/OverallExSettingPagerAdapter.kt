/*
 * Supplies one OverallExPhotoFrag per tab label, built from that label, with the page count equal
 * to the label list's size. setPrimaryItem records a page as current only once its fragment has a
 * view.
 */
package com.selvefen.glo3d.automotive.settings.overallex

import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

class OverallExSettingPagerAdapter(
        val fm: FragmentManager,
        val items: ArrayList<String>
) : FragmentStatePagerAdapter(fm) {

    private val mFragments: ArrayList<Fragment> = ArrayList()
    /**
     * -1 means no page has been recorded yet.
     */
    private var _currentPosition: Int = -1

    override fun getCount(): Int {
        return items.size
    }

    override fun getItem(position: Int): OverallExPhotoFrag {
        return OverallExPhotoFrag.newInstance(items[position])
    }

    override fun setPrimaryItem(container: ViewGroup, position: Int, obj: Any) {
        super.setPrimaryItem(container, position, obj)
        if (position != _currentPosition) {
            // If the view is still null, the position stays unrecorded, so a later call for the
            // same page tries again.
            if ((obj as Fragment).view != null) {
                _currentPosition = position
            }
        }
    }
}
