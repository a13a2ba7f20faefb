/*
 * Supplies one FragDbImage page per category from the list it is given, in that list's order.
 * Pages leaving the retained range are destroyed and keep only their saved state, so a rebuilt
 * page depends on its arguments.
 */
package com.selvefen.glo3d.automotive.settings.dbimage

import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import com.selvefen.glo3d.datapack.DbImageCategoryPack

class DbImagePagerAdapter(val fm: FragmentManager, val dbImageCategories: ArrayList<DbImageCategoryPack>)
    : FragmentStatePagerAdapter(fm) {
    private val mFragments = ArrayList<Fragment>()
    /**
     * -1 means no page recorded yet; it changes only once the primary fragment has a view, so a
     * page whose view is not yet built is checked again on the next call.
     */
    private var _currentPosition = -1

    override fun getCount(): Int {
        return dbImageCategories.size
    }

    override fun getItem(position: Int): FragDbImage {
        // Builds a new fragment on each call; the adapter does not reuse earlier ones.
        return FragDbImage.newInstance(dbImageCategories[position])
    }

    override fun setPrimaryItem(container: ViewGroup, position: Int, obj: Any) {
        super.setPrimaryItem(container, position, obj)

        // on below line we are checking the object and view.
        if (position != _currentPosition) {
            val fragment = obj as Fragment
            val view = fragment.view
            if (view == null) {
            } else {
                // on below line we are updating the current position
                _currentPosition = position
            }
        }
    }

}
