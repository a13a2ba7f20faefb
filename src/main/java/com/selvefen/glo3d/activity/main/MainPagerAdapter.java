/*
 * Supplies the main screen's pager with its fragments, a single "My Page" tab built once in the
 * constructor. It also routes search, filter, close-search, view-mode and tab-reselect calls to
 * whichever fragment the pager has live at a tab position. Fragments and titles are kept in
 * parallel lists indexed by position. instantiateItem and destroyItem keep a weak map of live
 * fragments, and each forwarded call looks the fragment up there and acts only when it is a
 * BaseFrag.
 */
package com.selvefen.glo3d.activity.main;

import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class MainPagerAdapter extends FragmentPagerAdapter {

    /**
     * Position of the only tab that addFragments adds.
     */
    public final static int FRAG_MY_PAGE = 0;

    /**
     * Weak references to the fragments the pager actually created or restored, keyed by position.
     * After the FragmentManager restores state, these can differ from the instances in
     * mFragmentList, so forwarded calls use this map.
     */
    private final SparseArray<WeakReference<Fragment>> instantiatedFragments = new SparseArray<>();

    private final List<Fragment> mFragmentList = new ArrayList<>();
    private final List<String> mFragmentTitleList = new ArrayList<>();

    /**
     * Starts at -1, so the first selection of any tab only records it and never scrolls.
     */
    int previousSelectedPos = -1;

    MainPagerAdapter(FragmentManager fm) {
        super(fm);
        addFragments();
    }

    @Override
    public Fragment getItem(int position) {
        return mFragmentList.get(position);
    }

    @Override
    public int getCount() {
        return mFragmentList.size();
    }

    /**
     * Each added fragment must be paired with a title so that getPageTitle's index matches
     * getItem's.
     */
    private void addFragments() {
        MyPageFrag2 myPageFrag = MyPageFrag2.newInstance();
        mFragmentList.add(myPageFrag);
        mFragmentTitleList.add("My Page");
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        instantiatedFragments.put(position, new WeakReference<>(fragment));
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        instantiatedFragments.remove(position);
        super.destroyItem(container, position, object);
    }

    /**
     * Returns null when the position was never instantiated, has been destroyed, or its fragment
     * has been garbage-collected.
     */
    Fragment getFragment(int position) {
        Fragment fragment = null;
        WeakReference<Fragment> wr = instantiatedFragments.get(position);
        if (wr != null) {
            return wr.get();
        }
        return fragment;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return mFragmentTitleList.get(position);
    }

    public void onQueryTextSubmit(String query, int tabPosition) {
        Fragment fragment = getFragment(tabPosition);
        if ((fragment != null)
                && (fragment instanceof BaseFrag))
            ((BaseFrag) fragment).populateSearch(query);
    }

    public void onQueryTextChange(String newText, int tabPosition) {
        Fragment fragment = getFragment(tabPosition);
        if ((fragment != null)
                && (fragment instanceof BaseFrag))
            ((BaseFrag) fragment).populateFilter(newText);
    }

    public void closeSearch(int tabPosition) {
        Fragment fragment = getFragment(tabPosition);
        if ((fragment != null)
                && (fragment instanceof BaseFrag))
            ((BaseFrag) fragment).closeSearch();
    }

    /**
     * Returns 0 when no BaseFrag is live at that position, the same value as BaseFrag's default.
     */
    public int switchViewMode(int tabPosition) {
        Fragment fragment = getFragment(tabPosition);
        if ((fragment != null)
                && (fragment instanceof BaseFrag))
            return ((BaseFrag) fragment).switchViewMode();
        else
            return 0;
    }

    /**
     * Selecting a new tab only records it; selecting the same tab again asks its fragment to
     * scroll to the top.
     */
    public void onTabSelected(int tabPosition) {
        if (previousSelectedPos != tabPosition) {
            previousSelectedPos = tabPosition;
        } else {
            previousSelectedPos = tabPosition;

            Fragment fragment = getFragment(tabPosition);
            if ((fragment != null)
                    && (fragment instanceof BaseFrag))
                ((BaseFrag) fragment).scrollTop();
        }
    }
}
