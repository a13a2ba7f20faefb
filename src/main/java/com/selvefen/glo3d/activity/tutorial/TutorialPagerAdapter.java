/*
 * Supplies a two-page pager with one tutorial page per category: Essential at position 0 and
 * Advanced at position 1. Pages are kept in an array, filled both when getItem creates them and
 * when instantiateItem attaches them. This lets refreshFragments reach every page. setPrimaryItem
 * records which position is currently shown.
 */
package com.selvefen.glo3d.activity.tutorial;

import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

public class TutorialPagerAdapter extends FragmentStatePagerAdapter {
    private final int TAB_COUNT = 2;
    private final FragTutorial[] mFragments = new FragTutorial[TAB_COUNT];
    /**
     * Stays -1 until a primary page that has a view has been recorded.
     */
    private int _currentPosition = -1;

    public TutorialPagerAdapter(@NonNull FragmentManager fm) {
        super(fm);
    }


    @Override
    public void setPrimaryItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        super.setPrimaryItem(container, position, object);
        if (position != _currentPosition) {
            Fragment f = (Fragment) object;
            // A page with no view yet is not recorded, so a later call for the same position tries
            // again.
            if (f != null && f.getView() != null) {
                _currentPosition = position;
            }
        }
    }


    @Override
    public int getCount() {
        return TAB_COUNT;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        // The base class can return a page restored from saved state without calling getItem. The
        // array is therefore updated from whatever this call returns.
        Object item = super.instantiateItem(container, position);
        mFragments[position] = (FragTutorial) item;
        return item;
    }

    @Nullable
    @Override
    public FragTutorial getItem(int position) {
        // Creates a page only for an empty slot, so each position keeps the instance it already
        // has.
        if (mFragments[position] == null) {
            switch (position) {
                case 0:
                    mFragments[position] = FragTutorial.newInstance(TutorialType.Essential);
                    break;
                case 1:
                    mFragments[position] = FragTutorial.newInstance(TutorialType.Advanced);
                    break;
            }
        }
        return mFragments[position];
    }

    public void refreshFragments() {
        // Every slot is dereferenced, so instantiateItem must already have run for both positions.
        for (FragTutorial fragTutorial :
                mFragments) {
            fragTutorial.refresh();
        }
    }
}
