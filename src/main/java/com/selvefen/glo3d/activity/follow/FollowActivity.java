/*
 * Shows a profile's followers and followings as two swipeable tabs. start puts the profile into
 * the intent as JSON and the tab choice as its FollowType ordinal. onCreateConnectionActivity
 * decodes both and closes the screen if the profile does not decode. It then builds the toolbar
 * and a pager whose tab titles carry the stored counts, opening on the requested tab. The ordinal
 * doubles as the page index, so the enum order has to match the pager's page order.
 */
package com.selvefen.glo3d.activity.follow;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.selvefen.glo3d.R;
import com.selvefen.glo3d.activity.ConnectionActivity;
import com.selvefen.glo3d.datapack.ProfilePack;
import com.selvefen.glo3d.utils.JsonUtil;
import com.selvefen.glo3d.utils.Utility;
import com.google.android.material.tabs.TabLayout;

public class FollowActivity extends ConnectionActivity {

	private ViewPager viewPager;
	private TabLayout tabLayout;
	private FollowPagerAdapter adapter;

	private ProfilePack mProfilePack;
	private FollowType followType;

	public static void start(final Context context, final ProfilePack pack, final FollowType type) {
		Intent starter = new Intent(context, FollowActivity.class);
		starter.putExtra("profile", JsonUtil.Companion.toJson(pack));
		starter.putExtra("follow_type", type.ordinal());
		context.startActivity(starter);
	}

	@Override
	protected void onCreateConnectionActivity(final Bundle savedInstanceState) {
		setContentView(R.layout.follow_activity);

		mProfilePack = JsonUtil.Companion.getPack(getIntent().getStringExtra("profile"), ProfilePack.class);
		// Falls back to the Followers tab when no type was passed.
		int tmpType = getIntent().getIntExtra("follow_type", FollowType.Followers.ordinal());
		followType = FollowType.values()[tmpType];

		// setupToolbar and setupTabView both read mProfilePack, so they run only once it has
		// decoded.
		if (mProfilePack == null) {
			finish();
			return;
		}

		setupToolbar();
		setupTabView();
	}

	private void setupToolbar() {
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_left_white_24dp);

		toolbar.setTitleTextColor(Color.WHITE);
		toolbar.setSubtitleTextColor(Color.WHITE);

		// The viewer's own profile gets the generic my-page title instead of its display name.
		setTitle(mProfilePack.isMe() ? getString(R.string.my_page) : mProfilePack.displayName);
	}

	private void setupTabView() {
		viewPager = (ViewPager) findViewById(R.id.viewpager);
		tabLayout = (TabLayout) findViewById(R.id.tab_filter);

		FragmentManager fragmentManager = getSupportFragmentManager();

		adapter = new FollowPagerAdapter(fragmentManager, mProfilePack);
		// There are only two pages, so a limit of 2 keeps both fragments alive and switching tabs
		// does not recreate them.
		viewPager.setOffscreenPageLimit(2);

		viewPager.setAdapter(adapter);
		tabLayout.setupWithViewPager(viewPager);

		// getTabAt returns tabs only after setupWithViewPager has created one per page. Index 0 is
		// Followers and 1 is Following, matching FollowPagerAdapter.getItem.
		SpannableString tabCaption = Utility.getTabCaption(mProfilePack.followersCount, FollowType.Followers.getCaption().toLowerCase());
		tabLayout.getTabAt(0).setText(tabCaption);

		tabCaption = Utility.getTabCaption(mProfilePack.followingsCount, FollowType.Following.getCaption().toLowerCase());
		tabLayout.getTabAt(1).setText(tabCaption);

		// The page index equals the enum ordinal: Followers opens page 0, Following opens page 1.
		viewPager.setCurrentItem(followType.ordinal());
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// Home closes the screen; every other item falls through and returns true.
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				return false;
		}
		return true;
	}
}
