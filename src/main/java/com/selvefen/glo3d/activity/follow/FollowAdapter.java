/*
 * Lists profiles in a RecyclerView, with a follow toggle on each row. Rows are appended one at a
 * time through add as each profile arrives. bind fills a row from its pack, hides the button on
 * the viewer's own profile, and styles the button as Follow or Following from isFollowed. Tapping
 * Follow updates the button and the pack at once and calls DbInteractor.follow. Tapping Following
 * opens a confirmation dialog first, and a tap elsewhere on the row passes its pack to the
 * listener.
 */
package com.selvefen.glo3d.activity.follow;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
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

public class FollowAdapter extends RecyclerView.Adapter<FollowAdapter.ViewHolder> {

	private final ConnectionActivity mContext;
	/**
	 * The caller's list is used directly and grows through add.
	 */
	private ArrayList<ProfilePack> data;

	public FollowAdapter(final ConnectionActivity context, final ArrayList<ProfilePack> data, final OnFollowClickListener mFollowClickListener) {
		this.mContext = context;
		this.data = data;
		this.mFollowClickListener = mFollowClickListener;
	}

	private OnFollowClickListener mFollowClickListener;

	/**
	 * Only the new last position is announced, so rows already on screen are not rebound.
	 */
	public void add(final ProfilePack pack) {
		data.add(pack);
		notifyItemInserted(data.size() - 1);
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.viewholder_follow, parent, false);
		return new ViewHolder(v);
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		holder.bind(position);
	}

	@Override
	public int getItemCount() {
		return data.size();
	}

	@Override
	public long getItemId(int position) {
		// The position serves as the id; the shown code only ever appends rows and never removes
		// or reorders them.
		return position;
	}

	public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

		private CircleImageView ivAvatar;
		private TextView tvTitle;
		private TextView tvSubTitle;
		private Button btnAction;

		/**
		 * The pack of the row's current binding. Both click handlers read this field, so after a
		 * rebind they act on the new profile.
		 */
		private ProfilePack mProfilePack;

		public ViewHolder(View itemView) {
			super(itemView);
			ivAvatar = (CircleImageView) itemView.findViewById(R.id.iv_avatar);
			tvTitle = (TextView) itemView.findViewById(R.id.tv_title);
			tvSubTitle = (TextView) itemView.findViewById(R.id.tv_sub_title);
			btnAction = (Button) itemView.findViewById(R.id.btn_action);
		}

		private void bind(final int position) {
			mProfilePack = data.get(position);
			tvTitle.setText(mProfilePack.displayName);
			tvSubTitle.setText(mProfilePack.username);
			ConnectionActivity.loadUserAvatar(mContext, ivAvatar, mProfilePack);

			btnAction.setVisibility(mProfilePack.isMe() ? View.GONE : View.VISIBLE);

			// Following is shown as a bordered button with dark text, and Follow as a primary
			// button with white text; the click handler below repeats the same two styles.
			if (mProfilePack.isFollowed) {
				btnAction.setText(R.string.following);
				btnAction.setBackgroundResource(R.drawable.bg_btn_bordered_ripple);
				btnAction.setTextColor(0xFF434345);
			} else {
				btnAction.setText(R.string.follow);
				btnAction.setBackgroundResource(R.drawable.bg_btn_primary_ripple);
				btnAction.setTextColor(Color.WHITE);
			}

			btnAction.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					// The current state comes from the button's label, compared with the localized
					// strings, rather than from mProfilePack.isFollowed.
					if (btnAction.getText().equals(itemView.getContext().getString(R.string.follow))) {
						btnAction.setText(R.string.following);
						btnAction.setTextColor(0xFF434345);
						btnAction.setBackgroundResource(R.drawable.bg_btn_bordered_ripple);
						mProfilePack.isFollowed = true;
						// The button and pack change before this call, without waiting for any
						// result from it.
						DbInteractor.getInstance().follow(mProfilePack.id);
					} else if (btnAction.getText().equals(itemView.getContext().getString(R.string.following))) {
						DialogHelper.showUnfollowDialog(mContext, mProfilePack, new MaterialDialog.SingleButtonCallback() {
							@Override
							public void onClick(MaterialDialog dialog, DialogAction which) {
								// This callback only resets the button and the pack's flag.
								btnAction.setText(R.string.follow);
								btnAction.setBackgroundResource(R.drawable.bg_btn_primary_ripple);
								btnAction.setTextColor(Color.WHITE);
								mProfilePack.isFollowed = false;
							}
						});
					}
				}
			});
			itemView.setOnClickListener(this);
		}

		@Override
		public void onClick(final View v) {
			// The listener may be null, and then a row tap does nothing.
			if (mFollowClickListener != null) {
				mFollowClickListener.onFollowSelected(mProfilePack);
			}
		}
	}

	public interface OnFollowClickListener {
		void onFollowSelected(final ProfilePack pack);
	}
}
