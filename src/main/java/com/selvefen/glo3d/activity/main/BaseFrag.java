/*
 * Empty default hooks for the search, filter, scroll-to-top and view-mode calls that
 * MainPagerAdapter forwards; switchViewMode returns 0.
 */
package com.selvefen.glo3d.activity.main;

import androidx.fragment.app.Fragment;

public class BaseFrag extends Fragment {

    public void populateSearch(String searchPhrase) {
    }

    public void populateFilter(String filterPhrase) {
    }

    public void closeSearch() {
    }

    public void scrollTop() {
    }

    public int switchViewMode() {
        return 0;
    }
}
