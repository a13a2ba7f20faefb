/*
 * Supplies the two follow pages, Followers at index 0 and Following at 1, each a FragFollow for
 * the same profile. Fragments are created on first request and cached in mFragments, so later
 * getItem calls for a position return the same instance. setPrimaryItem records the shown page's
 * position once its fragment has a view.
 */
package com.selvefen.glo3d.activity.follow;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.selvefen.glo3d.datapack.ProfilePack;

public class FollowPagerAdapter extends FragmentStatePagerAdapter {

	private Fragment[] mFragments;

	private final int TAB_COUNT = 2;
	private int _currentPosition;

	private ProfilePack mProfilePack;

	public FollowPagerAdapter(final FragmentManager fm, final ProfilePack mProfilePack) {
		super(fm);
		// -1 means no page has been recorded yet, so the first primary page with a view is always
		// stored.
		_currentPosition = -1;

		mFragments = new Fragment[TAB_COUNT];

		this.mProfilePack = mProfilePack;
	}

	@Override
	public void setPrimaryItem(final ViewGroup container, final int position, final Object object) {
		super.setPrimaryItem(container, position, object);

		if (position == _currentPosition) {
			return;
		}

		Fragment fragment = (Fragment) object;
		if (fragment == null || fragment.getView() == null) {
			return;
		}
		_currentPosition = position;
	}

	@Override
	public Fragment getItem(final int position) {
		// getCount returns TAB_COUNT, so the pager only asks for positions 0 and 1, both covered
		// by the switch.
		if (mFragments[position] == null) {
			switch (position) {
				case 0:
					mFragments[position] = FragFollow.newInstance(mProfilePack, FollowType.Followers);
					break;
				case 1:
					mFragments[position] = FragFollow.newInstance(mProfilePack, FollowType.Following);
					break;
			}
		}
		return mFragments[position];
	}

	@Override
	public int getCount() {
		return TAB_COUNT;
	}
}
