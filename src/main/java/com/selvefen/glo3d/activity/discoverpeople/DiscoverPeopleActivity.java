/*
 * Lists user profiles the signed-in user can browse and follow, with a search box that narrows the
 * list as text is typed. Setup builds the toolbar and RecyclerView, then reads the user's
 * following list once, and only after that reads the profiles once. This order lets each profile
 * be marked as followed before it goes to PeopleAdapter. Profiles are sorted by public model
 * count, highest first, and invalid ones are dropped. Tapping a row opens that user's page, and
 * query text goes straight to the adapter's filter.
 */
package com.selvefen.glo3d.activity.discoverpeople;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selvefen.glo3d.ErrorReporter;
import com.selvefen.glo3d.R;
import com.selvefen.glo3d.activity.ConnectionActivity;
import com.selvefen.glo3d.activity.other.OtherMainActivity;
import com.selvefen.glo3d.datapack.ProfilePack;
import com.selvefen.glo3d.firebase.AuthRef;
import com.selvefen.glo3d.firebase.db.DbRef;
import com.selvefen.glo3d.view.GloSearchView;
import com.selvefen.glo3d.view.recycle.RecyclerViewEmpSupport;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class DiscoverPeopleActivity extends ConnectionActivity
		implements PeopleAdapter.PeopleClickListener
		, SearchView.OnQueryTextListener {

	private RecyclerViewEmpSupport mRecycler;
	private PeopleAdapter mAdapter;
	/**
	 * Holds one batch of freshly read profiles while they are sorted; it is cleared once they are
	 * handed to the adapter.
	 */
	private List<ProfilePack> tmpProfiles = new ArrayList<>();
	/**
	 * Ids the user follows; only the presence of a key matters, and every stored value is true.
	 */
	private HashMap<String, Boolean> followingUserIds = new HashMap<>();

	public static void start(@NonNull Context context) {
		Intent intent = new Intent(context, DiscoverPeopleActivity.class);
		context.startActivity(intent);
	}

	@Override
	protected void onCreateConnectionActivity(Bundle savedInstanceState) {
		setContentView(R.layout.activity_recycler_view);
		setupToolbar();
		setupUi();
	}

	private void setupToolbar() {
		ActionBar actionBar = getSupportActionBar();
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_left_white_24dp);
		setTitle(R.string.discover_people);
	}

	/**
	 * The shared layout's floating button is hidden, and the empty view shows while the adapter
	 * has no rows.
	 */
	private void setupUi() {
		findViewById(R.id.fab).setVisibility(View.GONE);
		mRecycler = findViewById(R.id.recycler);
		mRecycler.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
		mRecycler.setEmptyView(findViewById(R.id.v_empty_list));

		mAdapter = new PeopleAdapter(this, this);
		mRecycler.setAdapter(mAdapter);

		loadFollowings();
	}
	
	/**
	 * Reads the following list once; loadUsers runs only from the success callback, so a database
	 * error shows just a toast and no profiles load. A missing node leaves the map empty, and
	 * every profile then shows as not followed.
	 */
	private void loadFollowings() {
		DbRef.getInstance().getFollowingRef(AuthRef.getInstance().getUserId()).addListenerForSingleValueEvent(new ValueEventListener() {
			@Override
			public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
				if (dataSnapshot.exists()) {
					for (DataSnapshot dataSnapshotItem : dataSnapshot.getChildren()) {
						followingUserIds.put(dataSnapshotItem.getKey(), true);
					}
				}
				loadUsers();
			}
			
			@Override
			public void onCancelled(@NonNull DatabaseError databaseError) {
				Toast.makeText(DiscoverPeopleActivity.this, databaseError.getMessage(), Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	private void loadUsers() {
		// Reads profiles once; each child becomes a ProfilePack and is passed with its key to
		// ErrorReporter before it is collected.
		DbRef.getInstance().getProfilesRef(0, 1000).addListenerForSingleValueEvent(new ValueEventListener() {
			@Override
			public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
				for (DataSnapshot dataSnapshotItem : dataSnapshot.getChildren()) {
					ProfilePack pack = new ProfilePack();
					pack.fillFromDataSnapshot(dataSnapshotItem);
					new ErrorReporter().checkForError(dataSnapshotItem.getKey(), pack);
					tmpProfiles.add(pack);
				}
				// Sorts by publicModelCount in descending order: comparing counts 3 and 7 gives 7
				// - 3 = 4, so the profile with 7 sorts first.
				Collections.sort(tmpProfiles
						, ((o1, o2) -> (o2.publicModelCount
								- o1.publicModelCount)));
				
				for (ProfilePack profilePack : tmpProfiles) {
					// Only valid packs reach the adapter; initFollowStatus lets the row show its
					// follow button, and isFollowed is true when the id is a key in
					// followingUserIds.
					if(profilePack.isValid()) {
						profilePack.initFollowStatus = true;
						profilePack.isFollowed = followingUserIds.get(profilePack.id) != null;
						mAdapter.add(profilePack);
					}
				}
				tmpProfiles.clear();
			}
			@Override
			public void onCancelled(@NonNull DatabaseError databaseError) {
				Toast.makeText(DiscoverPeopleActivity.this, databaseError.getMessage(), Toast.LENGTH_SHORT).show();
			}
		});

	}
	
	@Override
	public void onClickPeople(ProfilePack profilePack) {
		OtherMainActivity.start(this, profilePack.id);
	}
	
	@Override
	public boolean onQueryTextSubmit(String query) {
		return false;
	}
	
	@Override
	public boolean onQueryTextChange(String newText) {
		// Each keystroke reruns the adapter filter; returning false leaves the default handling in
		// place.
		mAdapter.getFilter().filter(newText);
		return false;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.search, menu);
		MenuItem item = menu.findItem(R.id.action_search);
		
		SearchManager search_manager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
		// The action view is cast to GloSearchView, so the menu item must supply that type.
		GloSearchView search_view = item != null ?
				(GloSearchView) item.getActionView() : null;
		
		if (search_view != null) {
			search_view.setQueryHint("Search people...");
			search_view.setOnQueryTextListener(this);
			// Opens the field already expanded rather than as an icon.
			search_view.setIconified(false);
		}
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// The toolbar up arrow closes this screen.
			case android.R.id.home:
				finish();
				return false;
		}
		return true;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}
