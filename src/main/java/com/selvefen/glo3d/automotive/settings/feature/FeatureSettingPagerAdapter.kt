/*
 * Pager adapter that gives one FragFeatureSetting page per feature category, built on demand from
 * the shared category list. It also remembers the page position once that page's fragment has a
 * view.
 */
package com.selvefen.glo3d.automotive.settings.feature

import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

import com.selvefen.glo3d.automotive.pack.FeatureCategoryPack

import java.util.ArrayList

class FeatureSettingPagerAdapter(val fm: FragmentManager, val featureCategoryPacks: ArrayList<FeatureCategoryPack>) : FragmentStatePagerAdapter(fm) {

    private val mFragments: ArrayList<Fragment> = arrayListOf()

    override fun getCount(): Int {
        return featureCategoryPacks.size
    }

    /**
     * Makes a new fragment for the category at that index.
     */
    override fun getItem(index: Int): FragFeatureSetting {
        return FragFeatureSetting.newInstance(featureCategoryPacks[index])
    }

    private var _currentPosition = -1

    override fun setPrimaryItem(container: ViewGroup, position: Int, `object`: Any) {
        super.setPrimaryItem(container, position, `object`)
        // The position is kept only once the fragment has a view; until then each later call
        // checks again.
        if (position != _currentPosition) {
            val fragment = `object` as Fragment
            if (fragment.view != null) {
                _currentPosition = position
            }
        }
    }
}
