/*
 * Draws one comment row. The author's name is bold and clickable, followed by the comment text
 * and, in the full layout, the avatar and a relative time. A click on the name or avatar opens the
 * author's profile unless the row is selected. A long press toggles selection only for the user's
 * own comments or comments on the user's own model, and reports each change to the adapter's
 * listener.
 */
package com.selvefen.glo3d.activity.comment;

import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.selvefen.glo3d.R;
import com.selvefen.glo3d.activity.ConnectionActivity;
import com.selvefen.glo3d.activity.other.OtherMainActivity;
import com.selvefen.glo3d.datapack.CommentPack;
import com.selvefen.glo3d.utils.Utility;

import de.hdodenhof.circleimageview.CircleImageView;

public class CommentViewHolder extends RecyclerView.ViewHolder implements View.OnLongClickListener, View.OnClickListener {
    private TextView tvDisplayNameContent;
    private CircleImageView ivAvatar;
    private TextView tvTime;
    private CommentPack mCommentPack;
    private boolean isMinimal;
    private View vRoot;
    private View vDivider;
    private View vTopMargin;
    private CommentAdapter.CommentActionListener mCommentActionListener;

    public CommentViewHolder(View itemView, CommentAdapter.CommentActionListener commentActionListener) {
        // Always builds the full layout and then keeps the listener that receives selection
        // changes.
        this(itemView, false);
        mCommentActionListener = commentActionListener;
    }

    public CommentViewHolder(View itemView, boolean isMinimal) {
        super(itemView);
        this.isMinimal = isMinimal;
        vRoot = itemView.findViewById(R.id.root);
        tvDisplayNameContent = (TextView) itemView.findViewById(R.id.tv_display_name_content);
        ivAvatar = (CircleImageView) itemView.findViewById(R.id.iv_avatar);
        tvTime = (TextView) itemView.findViewById(R.id.tv_time);
        vDivider = itemView.findViewById(R.id.divider);
        vTopMargin = itemView.findViewById(R.id.margin_top);

        // Minimal rows hide the avatar, time, divider and top margin. bind then skips setting the
        // time, loading the avatar and adding the avatar click listener.
        if (isMinimal) {
            ivAvatar.setVisibility(View.GONE);
            tvTime.setVisibility(View.GONE);
            vDivider.setVisibility(View.GONE);
            vTopMargin.setVisibility(View.GONE);
        }
    }

    public void bind(CommentPack commentPack) {
        mCommentPack = commentPack;
        // Tags the row view with the comment id.
        itemView.setTag(mCommentPack.id);

        SpannableStringBuilder commentText = getComment(mCommentPack.mOwnerProfile.displayName, mCommentPack.content);

        tvDisplayNameContent.setText(commentText, TextView.BufferType.SPANNABLE);
        // LinkMovementMethod is needed for the ClickableSpan on the name to receive taps.
        tvDisplayNameContent.setMovementMethod(LinkMovementMethod.getInstance());

        if (!isMinimal) {
            tvTime.setText(Utility.getCommentTimeDiff(mCommentPack.timestamp));
            ConnectionActivity.loadUserAvatar(itemView.getContext(), ivAvatar, mCommentPack.mOwnerProfile);

            ivAvatar.setOnClickListener(this);
        }
        vRoot.setOnLongClickListener(this);
        tvDisplayNameContent.setOnLongClickListener(this);
        // The long-press listener is set even when the avatar is hidden, which has no effect on a
        // view that is gone.
        ivAvatar.setOnLongClickListener(this);
        setupSelected();
    }

    private void setupSelected() {
        // Selected and unselected rows use different background colors. This is called again after
        // every toggle.
        vRoot.setBackgroundColor(mCommentPack.isSelected?0x25796EFF:0xFFF8F8F8);
    }

    private SpannableStringBuilder getComment(String displayName, String content) {
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        ssb.append(displayName);
        ssb.append(" "+content);
        // The bold range covers only the name. For "Ann" and "hi", the text is "Ann hi" and
        // characters 0 to 2 are bold.
        ssb.setSpan(new StyleSpan(Typeface.BOLD), 0, displayName.length(), 0);

        // display name acts as a link to the owner's profile
        ClickableSpan fake = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                CommentViewHolder.this.onClick(view);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                // Draws the link in a fixed dark color with no underline, so the name does not
                // look like a standard link.
                ds.setColor(0xFF434345);
                ds.setUnderlineText(false);
            }
        };
        ssb.setSpan(fake, 0, displayName.length(), 0);

        return ssb;
    }

    @Override
    public void onClick(View v) {
        // While a row is selected, taps do not open the profile.
        if (!mCommentPack.isSelected) OtherMainActivity.start(itemView.getContext(), mCommentPack.mOwnerProfile.id);
    }

    @Override
    public boolean onLongClick(View v) {
        // Other comments cannot be selected. The press is still consumed and a toast explains why.
        if (!mCommentPack.isOnMyModel() && !mCommentPack.isMine()) {
            Toast.makeText(itemView.getContext(), "You can only select your own comments.", Toast.LENGTH_SHORT).show();
            return true;
        }
        mCommentPack.isSelected = !mCommentPack.isSelected;

        // The listener is null for holders built with the minimal constructor, so selection then
        // changes only the row's background.
        if (mCommentActionListener != null) mCommentActionListener.onCommentSelectedChange(mCommentPack, mCommentPack.isSelected);

        // Redraws the background directly instead of through the adapter.
        setupSelected();

        // Returns true in both cases, so the long press is consumed.
        return true;
    }
}
