/*
 * Pager adapter that makes one FragSocialVidList page for each SocialType in tabs, in array order.
 * setPrimaryItem records the shown page's position, but only once that page's fragment has a view.
 */
package com.selvefen.glo3d.socialvid.history

import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import com.selvefen.glo3d.datapack.SocialType

class SocialVidPagerAdapter(val fm: FragmentManager, val tabs: Array<SocialType>) : FragmentStatePagerAdapter(fm) {

    private val mFragments = ArrayList<Fragment>()
    private var _currentPosition: Int = -1

    override fun getCount(): Int {
        return tabs.count()
    }

    /**
     * Returns a new fragment on each call, since FragmentStatePagerAdapter may destroy and later
     * re-create pages.
     */
    override fun getItem(position: Int): FragSocialVidList {
        return FragSocialVidList.newInstance(tabs[position])
    }

    /**
     * If the fragment's view is still null, the position is not recorded, so a later call for the
     * same page tries again.
     */
    override fun setPrimaryItem(container: ViewGroup, position: Int, `object`: Any) {
        super.setPrimaryItem(container, position, `object`)
        if (position != _currentPosition) {
            val fragment = `object` as Fragment
            if (fragment.view != null) {
                _currentPosition = position
            }
        }
    }
}
