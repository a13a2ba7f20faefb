/*
 * Backs the people list with two lists: originalData keeps every added profile, and data holds the
 * rows that match the current search text. The activity appends profiles through add, which shows
 * a row at once if it matches. PeopleFilter rebuilds data from a copy of originalData off the main
 * thread and then swaps it in. Each row shows a name, a username, an avatar and a follow button
 * that updates its own look and the pack's isFollowed flag. update replaces a shown pack by id
 * after a background search.
 */
package com.selvefen.glo3d.activity.discoverpeople;

import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.selvefen.glo3d.R;
import com.selvefen.glo3d.activity.ConnectionActivity;
import com.selvefen.glo3d.datapack.ProfilePack;
import com.selvefen.glo3d.dialog.DialogHelper;
import com.selvefen.glo3d.firebase.db.DbInteractor;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

public class PeopleAdapter extends RecyclerView.Adapter<PeopleAdapter.ViewHolder> implements Filterable {
	private final ConnectionActivity mContext;
	/**
	 * Rows currently shown; publishResults replaces the whole list, so don't keep a reference to
	 * it across a filter run.
	 */
	private ArrayList<ProfilePack> data;
	/**
	 * Every added profile in arrival order; it is guarded by its own lock because filtering copies
	 * it on a worker thread.
	 */
	private ArrayList<ProfilePack> originalData;
	private PeopleFilter mFilter = new PeopleFilter();

	private PeopleClickListener mPeopleClickListener;

	public PeopleAdapter(ConnectionActivity context, PeopleClickListener peopleClickListener) {
		mContext = context;
		data = new ArrayList<>();
		originalData = new ArrayList<>();
		mPeopleClickListener = peopleClickListener;
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View v = LayoutInflater.from(parent.getContext())
				.inflate(R.layout.viewholder_follow, parent, false);
		return new ViewHolder(v);
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		holder.bind(data.get(position));
	}

	@Override
	public int getItemCount() {
		return data.size();
	}
	
	@Override
	public long getItemId(int i) {
		return i;
	}

	public void add(ProfilePack pack) {
		synchronized (originalData) {
			originalData.add(pack);
		}
		// Uses the last search text, so a profile that arrives while a search is active appears
		// only if it matches.
		if (mFilter.isInFilter(pack)) {
			data.add(pack);
			notifyItemInserted(data.size() - 1);
		}
	}

	public void update(final ProfilePack pack) {
		// Searches a copy so the background loop does not race with main-thread changes to data.
		final ArrayList<ProfilePack> snapshot = new ArrayList<>(data);
		new AsyncTask<Void, Void, Integer>() {
			@Override
			protected Integer doInBackground(Void... voids) {
				int index = -1;
				for (int i = 0; i < snapshot.size(); i++) {
					if (snapshot.get(i).id.equals(pack.id)) {
						return i;
					}
				}
				return index;
			}

			@Override
			protected void onPostExecute(Integer integer) {
				// data may change between the search and this main-thread callback, so a hit is
				// checked again. If index 4 was found but data now has 3 rows, or a different id
				// sits there, data is scanned again; -1 means the pack is not shown and nothing
				// changes.
				if (integer > -1 && (integer >= data.size() || !data.get(integer).id.equals(pack.id))) {
					integer = -1;
					for (int i = 0; i < data.size(); i++) {
						if (data.get(i).id.equals(pack.id)) {
							integer = i;
							break;
						}
					}
				}
				if (integer > -1) {
					data.set(integer, pack);
					notifyItemChanged(integer);
				}
			}
		}.execute();
	}

	@Override
	public Filter getFilter() {
		return mFilter;
	}

	public interface PeopleClickListener {
		void onClickPeople(ProfilePack profilePack);
	}

	public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
		private ProfilePack mProfilePack;

		private CircleImageView ivAvatar;
		private TextView tvTitle;
		private TextView tvSubTitle;
		private TextView tvPublicModelCount;
		private Button btnAction;

		public ViewHolder(View itemView) {
			super(itemView);
			ivAvatar = itemView.findViewById(R.id.iv_avatar);
			tvTitle = itemView.findViewById(R.id.tv_title);
			tvSubTitle = itemView.findViewById(R.id.tv_sub_title);
			tvPublicModelCount = itemView.findViewById(R.id.tv_public_model_count);
			btnAction = itemView.findViewById(R.id.btn_action);
		}

		private void bind(ProfilePack profilePack) {
			mProfilePack = profilePack;

			tvTitle.setText(mProfilePack.displayName);
			tvSubTitle.setText("@" + mProfilePack.username);
			tvPublicModelCount.setVisibility(View.GONE);
			ConnectionActivity.loadUserAvatar(mContext
					, ivAvatar
					, mProfilePack);

			// The button shows only once follow state is known, and never on the user's own row.
			btnAction.setVisibility(mProfilePack.initFollowStatus && !mProfilePack.isMe() ? View.VISIBLE : View.GONE);
			
			if (mProfilePack.isFollowed) {
				btnAction.setText(R.string.following);
				btnAction.setBackgroundResource(R.drawable.bg_btn_bordered_ripple);
				btnAction.setTextColor(0xff434345);
			} else {
				btnAction.setText(R.string.follow);
				btnAction.setBackgroundResource(R.drawable.bg_btn_primary_ripple);
				btnAction.setTextColor(0xffffffff);
			}
			btnAction.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The current label picks the action. On Follow, the button changes look at
					// once, isFollowed is set and DbInteractor.follow is called. On Following, a
					// confirmation dialog opens, and only its callback switches the button back
					// and clears isFollowed.
					if (btnAction.getText().equals(itemView.getContext().getString(R.string.follow))) {
						// Following user
						btnAction.setText(R.string.following);
						btnAction.setTextColor(0xff434345);
						btnAction.setBackgroundResource(R.drawable.bg_btn_bordered_ripple);
						mProfilePack.isFollowed = true;
						DbInteractor.getInstance().follow(mProfilePack.id);
					} else if (btnAction.getText().equals(itemView.getContext().getString(R.string.following))) {
						// Unfollow user
						DialogHelper.showUnfollowDialog(mContext, mProfilePack, new MaterialDialog.SingleButtonCallback() {
							@Override
							public void onClick(MaterialDialog dialog, DialogAction which) {
								btnAction.setText(R.string.follow);
								btnAction.setBackgroundResource(R.drawable.bg_btn_primary_ripple);
								btnAction.setTextColor(0xffffffff);
								mProfilePack.isFollowed = false;
							}
						});
					}
				}
			});

			// Row taps go to ViewHolder.onClick, which passes the pack bound last.
			itemView.setOnClickListener(this);
		}

		@Override
		public void onClick(View view) {
			if (mPeopleClickListener != null) {
				mPeopleClickListener.onClickPeople(mProfilePack);
			}
		}
	}

	private class PeopleFilter extends Filter {
		/**
		 * Empty text matches every profile, since any string contains "".
		 */
		private String constraint = "";

		@Override
		protected FilterResults performFiltering(CharSequence charSequence) {
			// Runs on Filter's worker thread; the lowercased text is stored for later isInFilter
			// calls, including those from add.
			constraint = charSequence.toString().toLowerCase();
			FilterResults filterResults = new FilterResults();
			List<ProfilePack> list;
			synchronized (originalData) {
				list = new ArrayList<>(originalData);
			}
			int count = list.size();
			final ArrayList<ProfilePack> resultList = new ArrayList<ProfilePack>(count);
			for (int i = 0; i < count; i++) {
				ProfilePack pack = list.get(i);
				if (isInFilter(pack)) {
					resultList.add(pack);
				}
			}
			filterResults.values = resultList;
			// count is the size of the copied list, not the number of matches; publishResults uses
			// it as the point where later additions begin.
			filterResults.count = count;
			return filterResults;
		}

		@Override
		protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
			data = (ArrayList<ProfilePack>) filterResults.values;
			// Profiles added to originalData while filtering ran sit at index count and beyond, so
			// they are tested here and appended; with 10 copied and 12 now, indices 10 and 11 are
			// checked.
			for (int i = filterResults.count; i < originalData.size(); i++) {
				if (isInFilter(originalData.get(i))) {
					data.add(originalData.get(i));
				}
			}
			notifyDataSetChanged();
		}

		public String getConstraint() {
			return constraint;
		}

		/**
		 * Case-insensitive substring match on the username or the display name.
		 */
		public boolean isInFilter(ProfilePack pack) {
			return pack.username.toLowerCase().contains(constraint)
					|| pack.displayName.toLowerCase().contains(constraint);
		}
	}
}
