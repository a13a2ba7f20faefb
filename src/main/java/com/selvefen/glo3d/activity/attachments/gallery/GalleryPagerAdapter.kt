/*
 * Supplies one FragGallery page per category string and keeps track of the page the pager
 * currently shows. Each time setPrimaryItem runs, the shown fragment refreshes its items, and a
 * switch to a new position updates the stored fragment reference.
 */
package com.selvefen.glo3d.activity.attachments.gallery

import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

class GalleryPagerAdapter(val fm: FragmentManager, val categories: ArrayList<String>) :
    FragmentStatePagerAdapter(fm) {

    private var _currentPosition: Int = -1
    var _currentFragGallery: FragGallery? = null

    override fun getCount(): Int {
        return this.categories.size
    }

    override fun getItem(position: Int): FragGallery {
        return FragGallery.newInstance(this.categories[position])
    }

    override fun setPrimaryItem(container: ViewGroup, position: Int, obj: Any) {
        super.setPrimaryItem(container, position, obj)

        (obj as FragGallery).updateItems()
        // The position is stored only once the fragment has a view, so this branch runs again for
        // the same position until then and keeps replacing the stored fragment.
        if (position != _currentPosition) {
            // Only remember the position once the fragment's view exists
            if ((obj as Fragment).view != null) {
                _currentPosition = position
            }

            _currentFragGallery = obj
        }
    }
}
