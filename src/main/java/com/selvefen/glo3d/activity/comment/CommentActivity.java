/*
 * Shows the comments on one model, page by page, and lets the user post new comments and select
 * and delete comments. getComments fetches a page of comments, then loadProfile fetches each
 * author's profile, and a comment reaches the adapter only once its profile arrives. Deleted
 * comment ids build up in one string, which is handed back as the activity result when the user
 * leaves by back or up. Pending profile listeners are kept in a map so that onDestroy can detach
 * any that have not fired yet.
 */
package com.selvefen.glo3d.activity.comment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.selvefen.glo3d.R;
import com.selvefen.glo3d.activity.ConnectionActivity;
import com.selvefen.glo3d.datapack.CommentPack;
import com.selvefen.glo3d.datapack.ProfilePack;
import com.selvefen.glo3d.dialog.DialogHelper;
import com.selvefen.glo3d.firebase.db.DbInteractor;
import com.selvefen.glo3d.firebase.db.DbRef;
import com.selvefen.glo3d.utils.PrefManager;
import com.selvefen.glo3d.utils.Utility;
import com.selvefen.glo3d.view.recycle.EndlessRecyclerViewScrollListener;
import com.selvefen.glo3d.view.recycle.RecyclerViewEmpSupport;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class CommentActivity extends ConnectionActivity implements CommentAdapter.CommentActionListener {
    private EditText etAddComment;
    private CircleImageView ivMyAvatar;
    private TextView tvPostComment;
    private ActionMode mActionMode;
    /**
     * Maps each pending profile query to its listener. An entry is removed when its listener
     * fires, so the map holds only lookups that have not answered yet.
     */
    private HashMap<Query, ValueEventListener> mProfileQueryListenerCollection = new HashMap<>();
    private ProfilePack mMyProfilePack;
    private CommentAdapter mAdapter;
    private String ownerId;
    private String modelId;
    /**
     * Page size passed to getCommentRef for every page request.
     */
    private int      mCommentsPerPage   = 15;
    /**
     * Paging cursor. Null means the first page. After each page it holds the id of the first child
     * in that snapshot.
     */
    private String mLastCommentId = null;
    /**
     * Blocks overlapping page loads. It is cleared in both the success and the cancel callback, so
     * a failed load does not stop later scrolling from loading more.
     */
    boolean isLoading = false;
    /**
     * Semicolon-terminated ids of comments deleted in this session. For example, deleting "a" and
     * then "b" gives "a;b;".
     */
    private String deletedCommentIds = "";

    /**
     * Does not open the screen if either id is empty and shows a toast instead. The caller gets
     * "deleted_comment_ids" back only when something was deleted.
     */
    public static void startForResult(AppCompatActivity context, String modelId, String ownerId, int REQUEST) {
        if (TextUtils.isEmpty(modelId) || TextUtils.isEmpty(ownerId)) {
            Toast.makeText(context, "User or Model not found!", Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent = new Intent(context, CommentActivity.class);
        intent.putExtra("model_id", modelId);
        intent.putExtra("owner_id", ownerId);
        context.startActivityForResult(intent, REQUEST);
    }

    public static void start(Context context, String modelId, String ownerId) {
        if (TextUtils.isEmpty(modelId) || TextUtils.isEmpty(ownerId)) {
            Toast.makeText(context, "User or Model not found!", Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent = new Intent(context, CommentActivity.class);
        intent.putExtra("model_id", modelId);
        intent.putExtra("owner_id", ownerId);
        context.startActivity(intent);
    }

    @Override
    protected void onCreateConnectionActivity(Bundle savedInstanceState) {
        setContentView(R.layout.activity_comments);
        setupToolbar();

        modelId = getIntent().getStringExtra("model_id");
        ownerId = getIntent().getStringExtra("owner_id");

        mMyProfilePack =  new PrefManager(this).getUserProfile();

        ivMyAvatar = (CircleImageView) findViewById(R.id.iv_my_avatar);
        etAddComment = (EditText) findViewById(R.id.et_add_comment);
        tvPostComment = (TextView) findViewById(R.id.tv_post_comment);
        loadUserAvatar(this, ivMyAvatar, mMyProfilePack);
        // The hint uses the locally stored profile, which is also attached to each comment this
        // user posts.
        etAddComment.setHint("Comment as "+mMyProfilePack.displayName);

        tvPostComment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String content = etAddComment.getEditableText().toString();
                if (!TextUtils.isEmpty(content)) {
                    // The pack returned by postComment is shown at the top straight away, without
                    // waiting for the database to send it back.
                    CommentPack pack = DbInteractor.getInstance().postComment(ownerId, modelId, content);
                    pack.mOwnerProfile = mMyProfilePack;
                    etAddComment.getEditableText().clear();
                    // add(int, ...) skips a pack that is already in the list, so the same local
                    // pack is never inserted twice.
                    mAdapter.add(0, pack);
                    Utility.hideKeyboard(etAddComment);
                }
            }
        });

        RecyclerViewEmpSupport mRecyclerView = (RecyclerViewEmpSupport) findViewById(R.id.recycler);

        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mAdapter = new CommentAdapter(this, new ArrayList<CommentPack>());
        mAdapter.setDeleteCommentListener(this);
        mRecyclerView.setAdapter(mAdapter);
        // May fire again while a page is still loading. The isLoading check in getComments drops
        // those extra calls.
        mRecyclerView.addOnScrollListener(new EndlessRecyclerViewScrollListener(mLayoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                getComments();
            }
        });

        getComments();
    }

    private void getComments() {
        if (isLoading) return;
        isLoading = true;
        // The "loading more" spinner appears only for later pages, not for the first load.
        if (mLastCommentId !=null)
            findViewById(R.id.prg_loading_more).setVisibility(View.VISIBLE);

        DbRef.getInstance().getCommentRef(ownerId, modelId, mLastCommentId, mCommentsPerPage).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {

                List<CommentPack> packs = new ArrayList<>();
                for (DataSnapshot dataSnapshot : snapshot.getChildren()) {
                    CommentPack pack = new CommentPack();
                    pack.fillFromDataSnapshot(dataSnapshot);
                    // Drops invalid comments and replies. It also drops the comment equal to the
                    // previous cursor, so the boundary comment is not added twice when the next
                    // query returns it again.
                    if (pack.isValid() && !pack.isReplied && !pack.id.equals(mLastCommentId)) packs.add(pack);
                }

                // The cursor is read here, after the filter above has used the old value. The
                // order matters: updating first would drop a comment from the new page.
                if (snapshot.getChildren().iterator().hasNext())
                    mLastCommentId = snapshot.getChildren().iterator().next().child("id").getValue().toString();

                // Reverses the page from snapshot order. For example, a page c1..c15 is queued as
                // c15..c1, and c1 becomes the next cursor.
                Collections.reverse(packs);

                for (CommentPack pack:packs) {
                    // Each profile lookup runs on its own, and its comment is appended to the
                    // adapter when that lookup completes.
                    loadProfile(pack);
                }

                // Runs as soon as the page arrives, before the profile lookups finish, so the next
                // page can start while comments are still being added.
                findViewById(R.id.prg_loading_more).setVisibility(View.GONE);
                isLoading = false;
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

                findViewById(R.id.prg_loading_more).setVisibility(View.GONE);
                isLoading = false;
            }
        });
    }

    private void setupToolbar() {
        Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_left_white_24dp);

        mToolbar.setTitleTextColor(Color.WHITE);
        mToolbar.setSubtitleTextColor(Color.WHITE);

        setTitle(R.string.comments);
    }

    /**
     * Uses a persistent listener and removes it on its first callback. This makes it act as a
     * single read that can still be detached in onDestroy. If the profile is not valid, the
     * comment is never shown.
     */
    private void loadProfile(final CommentPack commentPack) {
        final Query commentProfileRef = DbRef.getInstance().getProfileRef(commentPack.ownerId);

        ValueEventListener valueListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                commentProfileRef.removeEventListener(this);
                mProfileQueryListenerCollection.remove(commentProfileRef);
                ProfilePack profile = new ProfilePack();
                profile.fillFromDataSnapshot(dataSnapshot);

                if (profile.isValid()) {
                    commentPack.mOwnerProfile = profile;
                    // Copies the model and owner ids onto the pack before it is bound, so the row
                    // has them when it decides what may be selected.
                    commentPack.modelId = modelId;
                    commentPack.modelOwnerId = ownerId;
                    mAdapter.add(commentPack);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

                commentProfileRef.removeEventListener(this);
                mProfileQueryListenerCollection.remove(commentProfileRef);
            }
        };

        mProfileQueryListenerCollection.put(commentProfileRef, valueListener);
        commentProfileRef.addValueEventListener(valueListener);
    }

    @Override
    public void onCommentDelete(CommentPack commentPack) {
        // Only removes the row and records the id. This method does not call
        // DbInteractor.deleteComment.
        mAdapter.deleteItem(commentPack);
        deletedCommentIds += (commentPack.id + ";");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Sets the result before finish(), so the caller receives the deleted ids.
                checkDeletedComments();
                finish();
                break;
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        checkDeletedComments();
        super.onBackPressed();
    }

    private void checkDeletedComments() {
        // Sets the result only when something was deleted. Otherwise the activity's default result
        // is left unchanged.
        if (!TextUtils.isEmpty(deletedCommentIds)) {
            Intent intent = new Intent();
            intent.putExtra("deleted_comment_ids", deletedCommentIds);
            setResult(RESULT_OK, intent);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaches profile listeners that never fired, so their callbacks cannot reach the adapter
        // after the activity is gone.
        DbInteractor.removeListeners(mProfileQueryListenerCollection);
    }

    @Override
    public void onCommentSelectedChange(CommentPack commentPack, boolean isSelected) {

        // Starts the action mode on the first selection and finishes it when the count drops to
        // zero. mActionMode goes back to null only through setNullToActionMode.
        boolean hasCheckedPicture = mAdapter.getSelectedCount() > 0;
        if (hasCheckedPicture && mActionMode == null) {
            mActionMode = startSupportActionMode(new CommentActionModeCallback(this, mAdapter));
        } else if (!hasCheckedPicture && mActionMode != null) {
            mActionMode.finish();
        }
        if (mActionMode != null) {
            // With three comments selected, the title reads "3 selected".
            mActionMode.setTitle(String.valueOf(mAdapter.getSelectedCount()) + " selected");
        }
    }
    void deleteSelectionComments() {
        // process delete
        final MaterialDialog dlgWaiting = DialogHelper.showWaitingDialog(this, "Deleting", getString(R.string.please_wait_dots));
        // getSelection returns a new list, so removing items from the adapter inside the loop does
        // not disturb this iterator.
        final List selection = mAdapter.getSelection();
        // The deletions run 700 ms later, while the waiting dialog is showing. Each selected
        // comment is removed from the database and the list, and its id is recorded for the
        // result.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                for (Iterator it = selection.iterator(); it.hasNext();) {
                    CommentPack pack = (CommentPack) it.next();
                    DbInteractor.getInstance().deleteComment(pack);
                    mAdapter.deleteItem(pack);
                    deletedCommentIds += (pack.id + ";");
                }
                mActionMode.finish();
                DialogHelper.dismissDialog(dlgWaiting);
            }
        }, 700);
    }

    public void setNullToActionMode() {

        if (mActionMode != null) mActionMode = null;
    }
}
