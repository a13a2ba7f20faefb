/*
 * Loads one follow list of a profile from Firebase Realtime Database and feeds it to a
 * FollowAdapter. onCreateView shows a loading state and reads the followers or following node
 * once. Each child key found is then looked up as a profile, and each valid profile, other than
 * the viewer's own, gets one more lookup of whether the viewer follows it before it is appended.
 * Pending lookups are kept in a map keyed by query and dropped as each one fires, so onDestroy can
 * detach those still waiting. Rows appear in the order the lookups complete.
 */
package com.selvefen.glo3d.activity.follow;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.selvefen.glo3d.R;
import com.selvefen.glo3d.activity.ConnectionActivity;
import com.selvefen.glo3d.activity.discoverpeople.DiscoverPeopleActivity;
import com.selvefen.glo3d.activity.other.OtherMainActivity;
import com.selvefen.glo3d.datapack.ProfilePack;
import com.selvefen.glo3d.firebase.db.DbInteractor;
import com.selvefen.glo3d.firebase.db.DbRef;
import com.selvefen.glo3d.utils.JsonUtil;
import com.selvefen.glo3d.view.recycle.RecyclerViewEmpSupport;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.HashMap;

public class FragFollow extends Fragment implements FollowAdapter.OnFollowClickListener {

	private View vRoot;
	private ProfilePack mProfilePack;
	private FollowAdapter mAdapter;

	private DatabaseReference dbRef;
	private FollowType followType;
	/**
	 * Pending query to its listener. An entry leaves the map when its listener fires or is
	 * cancelled.
	 */
	private HashMap<Query, ValueEventListener> mQueryListenerCollection = new HashMap<>();

	public static Fragment newInstance(final ProfilePack profilePack, final FollowType followType) {
		FragFollow fragFollow = new FragFollow();
		fragFollow.mProfilePack = profilePack;
		if (followType == FollowType.Followers) {
			fragFollow.dbRef = DbRef.getInstance().getFollowersRef(profilePack.id);
		} else if (followType == FollowType.Following) {
			fragFollow.dbRef = DbRef.getInstance().getFollowingRef(profilePack.id);
		}

		fragFollow.followType = followType;
		// The arguments survive recreation; onCreateView reads them back when the fields are gone.
		Bundle args = new Bundle();
		args.putString("profile", JsonUtil.Companion.toJson(profilePack));
		args.putInt("follow_type", followType.ordinal());
		fragFollow.setArguments(args);
		return fragFollow;
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		// A page rebuilt by the system through the no-argument constructor has only its arguments.
		if (mProfilePack == null) {
			mProfilePack = JsonUtil.Companion.getPack(getArguments().getString("profile"), ProfilePack.class);
			followType = FollowType.values()[getArguments().getInt("follow_type")];
			// Unlike newInstance, any type other than Followers gets the following reference here.
			dbRef = followType == FollowType.Followers ? DbRef.getInstance().getFollowersRef(mProfilePack.id) : DbRef.getInstance().getFollowingRef(mProfilePack.id);
		}
		vRoot = inflater.inflate(R.layout.frag_social_video_content, container, false);

		RecyclerViewEmpSupport recyclerView = (RecyclerViewEmpSupport) vRoot.findViewById(R.id.recycler);
		recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
		recyclerView.setEmptyView(vRoot.findViewById(R.id.v_empty_list));
		// The adapter starts empty; rows arrive through loadFollowingState.
		mAdapter = new FollowAdapter((ConnectionActivity) getActivity(), new ArrayList<>(), this);

		recyclerView.setAdapter(mAdapter);

		// The empty view first shows a loading message. The "nothing to show" text depends on the
		// counts stored in the profile pack, and on the query result once it arrives.
		vRoot.findViewById(R.id.iv_empty_list).setVisibility(View.GONE);
		vRoot.findViewById(R.id.btn_empty_list).setVisibility(View.GONE);
		vRoot.findViewById(R.id.tv_title_empty_list).setVisibility(View.VISIBLE);
		vRoot.findViewById(R.id.tv_sub_title_empty_list).setVisibility(View.VISIBLE);
		((TextView) vRoot.findViewById(R.id.tv_title_empty_list)).setText("Loading...");
		((TextView) vRoot.findViewById(R.id.tv_sub_title_empty_list)).setText("Please wait");

		// A stored count of zero or less shows the empty text right away, but the query below
		// still runs and can add rows if the node has children.
		if (followType == FollowType.Followers && mProfilePack.followersCount <= 0) {
			showNothingToShow();
		}

		if (followType == FollowType.Following && mProfilePack.followingsCount <= 0) {
			showNothingToShow();

			// Only the viewer's own empty following list offers the button to discover people.
			if (mProfilePack.isMe()) {
				vRoot.findViewById(R.id.iv_empty_list).setVisibility(View.VISIBLE);
				vRoot.findViewById(R.id.btn_empty_list).setVisibility(View.VISIBLE);
				vRoot.findViewById(R.id.btn_empty_list).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(final View v) {
						DiscoverPeopleActivity.start(getActivity());
					}
				});
			}
		}

		// The listener detaches itself on its first callback, so this works as a single read.
		dbRef.addValueEventListener(mFollowListener);
		return vRoot;
	}

	private ValueEventListener mFollowListener = new ValueEventListener() {
		@Override
		public void onDataChange(DataSnapshot dataSnapshot) {
			// Detaching first makes this a one-time load; later changes to the node do not reach
			// the list.
			dbRef.removeEventListener(mFollowListener);
			// With no children, the empty view says there is nothing to show.
			if (!dataSnapshot.exists()) {
				showNothingToShow();
				return;
			}

			// Only the keys are used. Each key is an account id whose profile is fetched
			// separately, so three children lead to three profile queries and up to three rows.
			for (DataSnapshot objSnapshot : dataSnapshot.getChildren()) {
				loadProfile(objSnapshot.getKey());
			}
		}

		@Override
		public void onCancelled(DatabaseError databaseError) {
			dbRef.removeEventListener(mFollowListener);
		}
	};

	private void loadProfile(String accountId) {
		Query query = DbRef.getInstance().getProfileRef(accountId);
		ValueEventListener queryListener = new ValueEventListener() {
			@Override
			public void onDataChange(DataSnapshot dataSnapshot) {
				// Detaching and dropping the map entry make this a one-time read that onDestroy no
				// longer has to clean up.
				query.removeEventListener(this);
				mQueryListenerCollection.remove(query);

				ProfilePack profilePack = new ProfilePack();
				profilePack.fillFromDataSnapshot(dataSnapshot);
				if (profilePack.isValid()) {
					loadFollowingState(profilePack);
				} else {
					// An invalid profile only rewrites the empty-view texts; rows already added
					// stay.
					showNothingToShow();
				}
			}

			@Override
			public void onCancelled(DatabaseError databaseError) {
				query.removeEventListener(this);
				mQueryListenerCollection.remove(query);
			}
		};
		mQueryListenerCollection.put(query, queryListener);
		query.addValueEventListener(queryListener);
	}

	private void loadFollowingState(final ProfilePack profilePack) {
		// The viewer cannot follow themself, so their pack is added at once with isFollowed false,
		// matching the hidden button.
		if (profilePack.isMe()) {
			profilePack.isFollowed = false;
			mAdapter.add(profilePack);
		} else {
			Query query = DbRef.getInstance().getMyFollowingRef(profilePack.id);
			ValueEventListener queryListener = new ValueEventListener() {
				@Override
				public void onDataChange(DataSnapshot dataSnapshot) {
					query.removeEventListener(this);
					mQueryListenerCollection.remove(query);

					// A node under the viewer's following entry for this profile means the viewer
					// follows it.
					profilePack.isFollowed = dataSnapshot.exists();
					mAdapter.add(profilePack);
				}

				@Override
				public void onCancelled(DatabaseError databaseError) {
					query.removeEventListener(this);
					mQueryListenerCollection.remove(query);
				}
			};
			mQueryListenerCollection.put(query, queryListener);
			query.addValueEventListener(queryListener);
		}
	}

	/**
	 * Replaces the loading texts with a title naming the tab and a note that the list is empty.
	 */
	private void showNothingToShow() {
		((TextView) vRoot.findViewById(R.id.tv_title_empty_list)).setText(followType == FollowType.Followers ? "Followers" : "Followings");
		((TextView) vRoot.findViewById(R.id.tv_sub_title_empty_list)).setText("Nothings to show");
	}

	@Override
	public void onFollowSelected(final ProfilePack pack) {
		OtherMainActivity.start(getActivity(), pack.id);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Detaches the list listener in case it has not fired yet, then every profile and
		// follow-state query still pending in the map.
		dbRef.removeEventListener(mFollowListener);
		DbInteractor.removeListeners(mQueryListenerCollection);
	}
}
