/*
 * Feeds the feature categories to a ViewPager, one FragFeature page per category, taken from the
 * list passed in. The page count follows that list's size. setPrimaryItem records the shown
 * position only once that page's fragment has a view, and -1 means no position has been recorded
 * yet.
 */
package com.selvefen.glo3d.automotive.featurerep

import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import com.selvefen.glo3d.automotive.pack.FeatureCategoryPack
import java.util.ArrayList

class FeaturePagerAdapter(val fm: FragmentManager, val featureCategoryPacks: ArrayList<FeatureCategoryPack>) : FragmentStatePagerAdapter(fm) {
    private val mFragments: ArrayList<Fragment> = ArrayList()
    private var _currentPosition = -1

    override fun getCount(): Int {
        return featureCategoryPacks.size
    }

    override fun getItem(position: Int): FragFeature {
        return FragFeature.newInstance(featureCategoryPacks[position])
    }

    override fun setPrimaryItem(container: ViewGroup, position: Int, `object`: Any) {
        super.setPrimaryItem(container, position, `object`)
        if (position != _currentPosition) {
            val fragmentToShow = `object` as Fragment
            if (fragmentToShow.view != null) {
                _currentPosition = position
            }
        }

    }
}
