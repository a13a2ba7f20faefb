/*
 * Shows another user's public page: a profile header, a horizontal row of their public albums and
 * a paginated grid of their public models, all fed by Firebase Realtime Database listeners. The
 * page is opened through start with the user id as an extra, and the profile listener drives the
 * rest. Its first snapshot goes to onUserProfileLoad, which fetches the first page of models,
 * builds the header and attaches the album and follow-state listeners, and later snapshots go to
 * onUserProfileChanged. getModels fetches pages of models, using the last seen sort timestamp in
 * lastModel as a cursor and isLoading to keep only one request in flight. Pull-to-refresh resets
 * the cursor and the first-load flag and re-attaches the profile listener, and onDestroy detaches
 * the listeners that stay attached.
 */
package com.selvefen.glo3d.activity.other;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.selvefen.glo3d.ErrorReporter;
import com.selvefen.glo3d.R;
import com.selvefen.glo3d.SubscriptionWarningHlp;
import com.selvefen.glo3d.activity.ConnectionActivity;
import com.selvefen.glo3d.activity.ProfileOtherUserActivity;
import com.selvefen.glo3d.activity.follow.FollowActivity;
import com.selvefen.glo3d.activity.follow.FollowType;
import com.selvefen.glo3d.adapter.AlbumCircleAdapter;
import com.selvefen.glo3d.adapter.ImplModelClickListener;
import com.selvefen.glo3d.adapter.ModelAdapter;
import com.selvefen.glo3d.datapack.AlbumModelPack;
import com.selvefen.glo3d.datapack.AlbumPack;
import com.selvefen.glo3d.datapack.DataPack;
import com.selvefen.glo3d.datapack.ModelPack;
import com.selvefen.glo3d.datapack.ProfilePack;
import com.selvefen.glo3d.dialog.DialogHelper;
import com.selvefen.glo3d.dialog.ListDialog;
import com.selvefen.glo3d.dialog.UserPageMoreDialog;
import com.selvefen.glo3d.dialog.UserPageShareDialog;
import com.selvefen.glo3d.export.ExportType;
import com.selvefen.glo3d.export.model.ExportModelDialog;
import com.selvefen.glo3d.firebase.StorageRef;
import com.selvefen.glo3d.firebase.UploadListener;
import com.selvefen.glo3d.firebase.db.DbInteractor;
import com.selvefen.glo3d.firebase.db.DbRef;
import com.selvefen.glo3d.utils.Utility;
import com.selvefen.glo3d.view.EndlessNestedScroll;
import com.selvefen.glo3d.view.recycle.RecyclerViewEmpSupport;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class OtherMainActivity extends ConnectionActivity {

    /**
     * The id travels under the "user_id" extra, which is the key onCreateConnectionActivity reads
     * back; an empty or missing id makes the new screen finish at once.
     */
    public static void start(Context context, String userId) {
        Intent starter = new Intent(context, OtherMainActivity.class);
        starter.putExtra("user_id", userId);
        context.startActivity(starter);
    }

    // ui
    private CircleImageView ivAvatar;
    private Button btnAction;
    private ImageButton btnPhone;
    private ImageButton btnShare;
    private ImageButton btnComposeEmail;
    private ImageButton btnMoreUserPage;

    private TextView tvDisplayName;
    private TextView tvUsername;
    private TextView tvDescription;
    private TextView tvWebPage;
    private TextView tvPosts;
    private TextView tvFollowers;
    private TextView tvFollowing;

    private SwipeRefreshLayout mSwipeRefreshLayout;

    private RecyclerView mRecyclerAlbums;
    private AlbumCircleAdapter mAlbumAdapter;

    private RecyclerViewEmpSupport mRecyclerModel;
    private ModelAdapter mModelAdapter;

    /**
     * Page size for each model query; it also sets the recycler's view cache size so a full page
     * of cells can stay cached.
     */
    private static final int PAGINATION_STEP = 20;
    private boolean isLoading = false;
    private String lastModelId = null;

    private List<AlbumModelPack> mPublicModelsList = null;
    private long postCount = 0;

    /**
     * False until the first profile snapshot has gone through onUserProfileLoad. The profile
     * listener reads it to choose between a full load and a header-only update, and a refresh sets
     * it back to false to force a full load again.
     */
    private boolean isUiInitialize = false;

    private String userId;

    private ProfilePack mUserProfilePack;
    /**
     * Queries that keep listeners attached; each one stays null until its listener is first
     * registered, so onDestroy checks each for null before detaching.
     */
    private Query mUserProfileRef, mMyFollowingRef, mAlbumsRef;
    private ErrorReporter mErrorReport;

    /**
     * Setup order matters: the swipe handler and both recyclers must exist before the profile
     * listener fires, because its first callback uses mModelAdapter and mSwipeRefreshLayout.
     */
    @Override
    protected void onCreateConnectionActivity(Bundle savedInstanceState) {
        setContentView(R.layout.activity_other_main);

        mErrorReport = new ErrorReporter();
        userId = this.getIntent().getStringExtra("user_id");

        setupToolbar();

        setupSwipeRefresh(userId);

        // Without a user id there is nothing to query, so the screen closes; the rest of this
        // method still runs before the finish takes effect.
        if (!TextUtils.isEmpty(userId)) {
            mUserProfileRef = DbRef.getInstance().getProfileRef(userId);
            mUserProfileRef.addValueEventListener(mUserProfileListener);
        } else {
            this.finish();
        }

        // Placeholder title until onUserProfileChanged sets the real one from the profile.
        this.setTitle("Loading...");

        setupRecyclerModels();
        setupRecyclerAlbums();
        // The header stays hidden until the first profile snapshot makes it visible, so empty
        // header views are never shown.
        findViewById(R.id.org_header).setVisibility(View.GONE);

    }

    /**
     * Pull-to-refresh handler: it clears the models and detaches the profile and follow-state
     * listeners, then re-attaches the profile listener after a 1200 ms delay. Because
     * isUiInitialize is false again, that listener's next snapshot runs the full onUserProfileLoad
     * path.
     */
    private void setupSwipeRefresh(String userId) {
        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);

        mSwipeRefreshLayout.setOnRefreshListener(() -> {
            isUiInitialize = false;
            // The full load starts again from the first page.
            lastModel = -123;
            mModelAdapter.clear();
            // Both references can still be null here, for example when the refresh happens before
            // the first profile snapshot has created mMyFollowingRef.
            if (mUserProfileRef != null) {
                mUserProfileRef.removeEventListener(mUserProfileListener);
            }
            if (mMyFollowingRef != null) {
                mMyFollowingRef.removeEventListener(mMyFollowingListener);
            }

            // The spinner is turned off when the delay ends rather than when the data arrives;
            // getModels also turns it off once its page comes back.
            mSwipeRefreshLayout.postDelayed(() -> {
                mSwipeRefreshLayout.setRefreshing(false);

                // Recreates the profile query if it was never built, so re-attaching the listener
                // cannot throw on a null reference.
                if (mUserProfileRef == null) {
                    mUserProfileRef = DbRef.getInstance().getProfileRef(userId);
                }
                mUserProfileRef.addValueEventListener(mUserProfileListener);

            }, 1200);
        });
    }

    /**
     * Full load for the first snapshot, or the first one after a refresh. It marks the UI as
     * initialised so later snapshots only refresh the header.
     */
    private void onUserProfileLoad(ProfilePack pack) {
        isUiInitialize = true;
        mUserProfilePack = pack;
        // Points at the follow record for this profile; setupHeader attaches mMyFollowingListener
        // to it when the page isn't the current user's own.
        mMyFollowingRef = DbRef.getInstance().getMyFollowingRef(mUserProfilePack.id);

        // Requests the first page, since lastModel holds the -123 sentinel at this point.
        getModels();

        // A zero or negative public count switches the empty view from its "Loading" state to
        // "Nothings to show" without waiting for the model query.
        if (mUserProfilePack.publicModelCount <= 0) {
            findViewById(R.id.iv_empty_list).setVisibility(View.VISIBLE);
            findViewById(R.id.tv_title_empty_list).setVisibility(View.VISIBLE);
            findViewById(R.id.tv_sub_title_empty_list).setVisibility(View.GONE);
            ((TextView) findViewById(R.id.tv_title_empty_list)).setText("Nothings to show");
        }

        // setupHeader reads mUserProfilePack and mMyFollowingRef, so both must be set above before
        // it runs.
        setupHeader();

        mAlbumsRef = DbRef.getInstance().getAlbumsRef(mUserProfilePack.id);
        mAlbumsRef.addValueEventListener(mAlbumsListener);
    }

    /**
     * Rebuilds the album row on every change to the user's albums. Only valid, non-reserved,
     * public albums are kept, and the row with its divider is made visible once there is at least
     * one.
     */
    final ValueEventListener mAlbumsListener = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            List<AlbumPack> lstPacks = new ArrayList<>();
            for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                AlbumPack pack = new AlbumPack();
                pack.fillFromDataSnapshot(snapshot);
                // Albums that fail any one of the three checks are dropped, so reserved or
                // non-public albums never show on another user's page.
                if (pack.isValid() && !pack.isReservedAlbum() && pack.isPublic()) {
                    lstPacks.add(pack);
                }
            }

            // The adapter is cleared before the empty check, so a snapshot with no qualifying
            // albums leaves the row empty instead of showing stale albums.
            mAlbumAdapter.clear();
            if (!lstPacks.isEmpty()) {
                // Sorts ascending by order; for example, albums with order 3, 1, 2 end up as 1, 2,
                // 3.
                Collections.sort(lstPacks, (o1, o2) -> o1.order - o2.order);
                findViewById(R.id.divider_recycler_album).setVisibility(View.VISIBLE);
                mRecyclerAlbums.setVisibility(View.VISIBLE);
                mAlbumAdapter.updateItems(lstPacks);
            }
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {
        }
    };

    boolean allModelsRetrieved = false;
    /**
     * Pagination cursor: -123 is the sentinel for "first page", and after each page it holds the
     * sortAscendingTimestamp of the last child returned, which the next query starts from.
     */
    long lastModel = -123;

    /**
     * Loads one page of up to PAGINATION_STEP public models after the cursor and appends the new
     * ones to the grid. Calls made while a request is in flight return at once, so the scroll
     * listener can call this repeatedly without duplicating requests.
     */
    private void getModels() {
        if(isLoading || allModelsRetrieved)
            return;

        isLoading = true;

        // The "loading more" spinner is shown only for later pages; the first page relies on the
        // empty view's "Loading" state instead.
        if (lastModel != -123) {
            findViewById(R.id.prg_loading_more).setVisibility(View.VISIBLE);
        }

        // A single-value read, so each page is fetched once and is not updated live.
        DbRef.getInstance().getPublicModelsRef(userId, lastModel, PAGINATION_STEP).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Also ends any refresh animation still showing when the page arrives.
                mSwipeRefreshLayout.setRefreshing(false);

                List<ModelPack> modelPacks = new ArrayList<>();
                boolean newModels = false;
                for (DataSnapshot modelPackSnap : dataSnapshot.getChildren()) {
                    ModelPack pack = new ModelPack();
                    pack.fillFromDataSnapshot(modelPackSnap);
                    // Models already in the adapter are skipped, so a page that returns a model
                    // already on screen does not add it twice.
                    if(pack.isValid() && !mModelAdapter.contain(pack.id)) {
                        newModels = true;
                        modelPacks.add(pack);
                    }

                    // The cursor advances for every child, kept or skipped, so after the loop it
                    // holds the last child's timestamp. If the value is missing or doesn't parse,
                    // the exception is swallowed and the cursor keeps its previous value.
                    try {
                        lastModel = Long.parseLong(modelPackSnap.child("sortAscendingTimestamp").getValue().toString());
                    }catch (Exception e){}
                }

                findViewById(R.id.prg_loading_more).setVisibility(View.GONE);

                // Clearing the flag before the adapter update lets a scroll triggered by the new
                // items request the next page.
                isLoading = false;
                // A page with nothing new sets the empty view's text to "Nothings to show" and
                // makes its title visible.
                if (!newModels) {
                    findViewById(R.id.iv_empty_list).setVisibility(View.VISIBLE);
                    findViewById(R.id.tv_title_empty_list).setVisibility(View.VISIBLE);
                    findViewById(R.id.tv_sub_title_empty_list).setVisibility(View.GONE);
                    ((TextView)findViewById(R.id.tv_title_empty_list)).setText("Nothings to show");
                }

                // Appends only the new valid models; an empty list is still passed here when
                // nothing new arrived.
                mModelAdapter.addItemsNormally(modelPacks);
            }

            // On a failed read the spinner is hidden and the flag cleared, so a later scroll can
            // retry the same cursor.
            @Override
            public void onCancelled(DatabaseError databaseError) {
                findViewById(R.id.prg_loading_more).setVisibility(View.GONE);
                isLoading = false;
            }
        });
    }

    /**
     * Persistent listener on the profile node. Each snapshot rebuilds mUserProfilePack from
     * scratch and routes to the full load or the header update depending on isUiInitialize.
     */
    private ValueEventListener mUserProfileListener = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            findViewById(R.id.org_header).setVisibility(View.VISIBLE);

            mUserProfilePack = new ProfilePack();
            mUserProfilePack.fillFromDataSnapshot(dataSnapshot);

            // Every snapshot, first or later, is passed to the error reporter along with its key.
            mErrorReport.checkForError(dataSnapshot.getKey(), mUserProfilePack);

            if (!isUiInitialize) {
                onUserProfileLoad(mUserProfilePack);
            } else {
                onUserProfileChanged(mUserProfilePack);
            }
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {
            OtherMainActivity.this.finish();
        }
    };

    /**
     * Copies the profile into the title and header views. It depends on setupHeader having looked
     * up those views first, which the call order in onUserProfileLoad and setupHeader ensures.
     */
    private void onUserProfileChanged(ProfilePack pack) {
        mUserProfilePack = pack;

        // The title prefers the my_page string for the current user and the display name
        // otherwise; when that is empty it falls back to the handle, so an empty display name with
        // username "ann" gives "@ann".
        String nameToShow = mUserProfilePack.isMe() ?
                getString(R.string.my_page) :
                mUserProfilePack.displayName;

        this.setTitle(TextUtils.isEmpty(nameToShow) ?
                "@" + mUserProfilePack.username :
                nameToShow);

        ConnectionActivity.loadUserAvatar(this, ivAvatar, mUserProfilePack);

        tvDisplayName.setText(mUserProfilePack.displayName);
        tvUsername.setText("@" + mUserProfilePack.username);
        tvDescription.setText(mUserProfilePack.description);
        tvWebPage.setText(mUserProfilePack.webpage);

        tvFollowers.setText(Utility.getCounter(mUserProfilePack.followersCount, "followers"));
        tvFollowing.setText(Utility.getCounter(mUserProfilePack.followingsCount, "following"));
        tvPosts.setText(Utility.getCounter(mUserProfilePack.publicModelCount, "models"));

        // The email and phone buttons are shown only when the profile has a non-empty public email
        // or phone.
        btnComposeEmail.setVisibility(TextUtils.isEmpty(pack.publicEmail) ? View.GONE : View.VISIBLE);
        btnPhone.setVisibility(TextUtils.isEmpty(pack.publicPhone) ? View.GONE : View.VISIBLE);

        ivAvatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ProfileOtherUserActivity.start(OtherMainActivity.this, mUserProfilePack.id);
            }
        });

    }

    /**
     * Assumes the layout's theme supplies an action bar, since the result is used without a null
     * check.
     */
    private void setupToolbar() {
        ActionBar ab = getSupportActionBar();
        ab.setHomeButtonEnabled(true);
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setHomeAsUpIndicator(R.drawable.ic_arrow_left_white_24dp);
    }

    /**
     * Builds the model grid inside a NestedScrollView. The empty view starts in a "Loading" state,
     * and paging is driven by scrolling the outer scroll view rather than the recycler itself.
     */
    private void setupRecyclerModels() {

        NestedScrollView scrollView = findViewById(R.id.nested_scrollview);

        mRecyclerModel = (RecyclerViewEmpSupport) findViewById(R.id.recycler_model);
        // The empty view shares its icon and text views with the empty-state messages set here and
        // in getModels.
        mRecyclerModel.setEmptyView(findViewById(R.id.v_empty_list));

        mModelAdapter = new ModelAdapter(this, true, false, mOnModelClickListener);

        mRecyclerModel.setItemViewCacheSize(PAGINATION_STEP);
        mRecyclerModel.setDrawingCacheEnabled(true);
        mRecyclerModel.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);

        mModelAdapter.manageDummyMargin = false;

        // The column count comes from resources, so it can differ by screen configuration.
        int numberOfColumns = getResources().getInteger(R.integer.column_count);
        StaggeredGridLayoutManager layoutManager = new StaggeredGridLayoutManager(numberOfColumns, StaggeredGridLayoutManager.VERTICAL);

        mRecyclerModel.setAdapter(mModelAdapter);

        mRecyclerModel.setLayoutManager(layoutManager);
        mRecyclerModel.setScrollDelay(0.1F);

        // Initial empty-state text shown until the first page or the profile's model count
        // replaces it.
        findViewById(R.id.iv_empty_list).setVisibility(View.GONE);
        findViewById(R.id.tv_title_empty_list).setVisibility(View.VISIBLE);
        findViewById(R.id.tv_sub_title_empty_list).setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.tv_title_empty_list)).setText("Loading");
        ((TextView) findViewById(R.id.tv_sub_title_empty_list)).setText("Please wait...");

        // The outer scroll view owns the scrolling, so the load-more trigger listens there;
        // getModels's isLoading guard absorbs repeated triggers.
        scrollView.setOnScrollChangeListener(new EndlessNestedScroll(layoutManager) {
            @Override
            public void onLoadMore() {
                getModels();
            }
        });
    }

    /**
     * Builds the horizontal album row, which starts empty and stays hidden until mAlbumsListener
     * finds albums to show.
     */
    private void setupRecyclerAlbums() {
        mRecyclerAlbums = (RecyclerView) findViewById(R.id.recycler_album);
        // Turning off nested scrolling keeps the horizontal row from taking part in the outer
        // NestedScrollView's vertical scrolling.
        mRecyclerAlbums.setNestedScrollingEnabled(false);

        mAlbumAdapter = new AlbumCircleAdapter(this, new ArrayList<>(), false);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);

        mRecyclerAlbums.setHasFixedSize(true);
        mRecyclerAlbums.setAdapter(mAlbumAdapter);
        mRecyclerAlbums.setLayoutManager(mLayoutManager);
    }

    /**
     * Looks up the header views, picks the action button's mode and wires every header click. It
     * runs again on each full load after a refresh, which replaces the click listeners and
     * re-attaches the follow-state listener.
     */
    private void setupHeader() {
        ivAvatar = (CircleImageView) findViewById(R.id.iv_avatar);
        ivAvatar.setImageResource(R.drawable.ic_account_fill_gray_24dp);

        btnAction = (Button) findViewById(R.id.btn_action);
        tvPosts = (TextView) findViewById(R.id.tv_post_count);
        tvFollowers = (TextView) findViewById(R.id.tv_followers_count);
        tvFollowing = (TextView) findViewById(R.id.tv_following_count);
        btnPhone = (ImageButton) findViewById(R.id.img_btn_phone);
        btnShare = (ImageButton) findViewById(R.id.img_btn_share);
        btnComposeEmail = (ImageButton) findViewById(R.id.img_btn_compose_email);
        btnMoreUserPage = (ImageButton) findViewById(R.id.img_btn_more);

        tvDisplayName = (TextView) findViewById(R.id.tv_display_name);
        tvUsername = (TextView) findViewById(R.id.tv_username);
        tvDescription = (TextView) findViewById(R.id.tv_description);
        tvWebPage = (TextView) findViewById(R.id.tv_web_page);

        btnAction.setBackgroundResource(R.drawable.bg_btn_bordered_ripple);

        // On the user's own page the button edits the profile. Otherwise it starts with blank text
        // until mMyFollowingListener sets it to follow or following, and a click while it is blank
        // does nothing.
        if (mUserProfilePack.isMe()) {
            btnAction.setText(R.string.edit_profile);
        } else {
            btnAction.setText("");
            mMyFollowingRef.addValueEventListener(mMyFollowingListener);
        }
        // Fills in the views found above; this must come after the lookups, or the header update
        // would dereference null views.
        onUserProfileChanged(mUserProfilePack);

        // init listener
        btnAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click action is chosen by the button's current text, so the edit, follow and
                // following labels double as its state.
                if (btnAction.getText().equals(getString(R.string.edit_profile))) {
                    openProfile();
                } else if (btnAction.getText().equals(getString(R.string.follow))) {
                    // The button switches to the following style before the follow call is made,
                    // and the style matches the one mMyFollowingListener applies.
                    btnAction.setText(R.string.following);
                    btnAction.setTextColor(0xFF434345);
                    btnAction.setBackgroundResource(R.drawable.bg_btn_bordered_ripple);
                    DbInteractor.getInstance().follow(mUserProfilePack.id);
                } else if (btnAction.getText().equals(getString(R.string.following))) {
                    // The dialog callback only restores the follow style; the button changes only
                    // when the dialog reports a choice.
                    DialogHelper.showUnfollowDialog(OtherMainActivity.this, mUserProfilePack, new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            btnAction.setText(R.string.follow);
                            btnAction.setBackgroundResource(R.drawable.bg_btn_primary_ripple);
                            btnAction.setTextColor(Color.WHITE);
                        }
                    });
                }
            }
        });
        // Both counters open the follow list for this profile, each with its own list type.
        tvFollowing.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FollowActivity.start(OtherMainActivity.this, mUserProfilePack, FollowType.Following);
            }
        });
        tvFollowers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FollowActivity.start(OtherMainActivity.this, mUserProfilePack, FollowType.Followers);
            }
        });

        btnShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UserPageShareDialog dialog = new UserPageShareDialog(OtherMainActivity.this, mUserProfilePack);
                dialog.show();
            }
        });

        btnComposeEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The address is passed as a one-element array because EXTRA_EMAIL takes a string
                // array of recipients.
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{mUserProfilePack.publicEmail});
                // The message/rfc822 type narrows the choice to mail apps.
                intent.setType("message/rfc822");
                try {
                    // Started without a chooser, so a device with no mail app throws here.
                    startActivity(intent);
                } catch (ActivityNotFoundException ex) {
                    // Fallback when no app handles the send intent: the address goes to the
                    // clipboard and a toast says so.
                    ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("user_public_email", mUserProfilePack.publicEmail);
                    clipboard.setPrimaryClip(clip);
                    Toast.makeText(OtherMainActivity.this, "Email address copied in clipboard.", Toast.LENGTH_SHORT).show();
                }
            }
        });

        btnMoreUserPage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UserPageMoreDialog dialog = new UserPageMoreDialog(OtherMainActivity.this, mUserProfilePack);
                dialog.show();
            }
        });

        btnPhone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_DIAL only opens the dialer with the number filled in and places no call,
                // so it needs no call permission.
                Intent callIntent = new Intent(Intent.ACTION_DIAL);
                callIntent.setData(Uri.parse("tel:" + mUserProfilePack.publicPhone));
                try {
                    startActivity(callIntent);
                } catch (ActivityNotFoundException ex) {
                    // With no dialer available, the number is shown in a toast instead.
                    Toast.makeText(OtherMainActivity.this, mUserProfilePack.publicPhone, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Reads the follow state once: it detaches itself on its first callback, whether data or
     * error, so later changes to the follow record don't overwrite what the button clicks set.
     */
    private ValueEventListener mMyFollowingListener = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            mMyFollowingRef.removeEventListener(mMyFollowingListener);

            // The follow record's existence alone decides the state; its contents are not read.
            boolean following = dataSnapshot.exists();
            if (following) {
                btnAction.setText(R.string.following);
                btnAction.setBackgroundResource(R.drawable.bg_btn_bordered_ripple);
                btnAction.setTextColor(0xFF434345);
            } else {
                btnAction.setText(R.string.follow);
                btnAction.setBackgroundResource(R.drawable.bg_btn_primary_ripple);
                btnAction.setTextColor(Color.WHITE);
            }
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {
            mMyFollowingRef.removeEventListener(mMyFollowingListener);
        }
    };

    /**
     * Click handling for the model grid: a tap opens the model, and the privacy action shows a
     * three-choice dialog.
     */
    private ModelAdapter.OnModelClickListener mOnModelClickListener = new ImplModelClickListener() {

        @Override
        public void onModelClick(ModelPack modelPack) {
            openGloPLayer(modelPack);
        }

        @Override
        public void onChangePrivacyClick(ModelPack modelPack) {
            // Dialog positions map to privacy values: 0 is "public", 1 "unlisted" and 2 "private";
            // any other position does nothing.
            DialogHelper.showChangeModelPrivacyDialog(OtherMainActivity.this, modelPack, new ListDialog.OnListDialogItemListener() {
                @Override
                public void onListDialogItemSelected(MaterialDialog dialog, DataPack dataPack, int position, String itemText) {
                    dialog.dismiss();
                    switch (position) {
                        case 0:// PUBLIC
                            SubscriptionWarningHlp warning = new SubscriptionWarningHlp(OtherMainActivity.this);
                            // Making a model public first goes through the subscription check,
                            // which is told whether the model is not public yet; the change is
                            // made only if the check passes.
                            if (warning.isValidToMakePublic(!modelPack.isPublic()))
                                DbInteractor.getInstance().changeModelPrivacy(modelPack, "public");
                            break;
                        case 1:// UNLISTED
                            DbInteractor.getInstance().changeModelPrivacy(modelPack, "unlisted");
                            break;
                        case 2:// PRIVATE
                            DbInteractor.getInstance().changeModelPrivacy(modelPack, "private");
                            break;
                        default:
                            break;
                    }
                }
            });
        }

        @Override
        public void onModelMoreClick(ModelPack modelPack) {
        }
    };

    /**
     * Home closes the screen and the share item opens the user-page share dialog; both return
     * false, and any other item returns true.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                this.finish();
                return false;

            case R.id.action_share:
                UserPageShareDialog dialog = new UserPageShareDialog(this, mUserProfilePack);
                dialog.show();
                return false;
            default:
                break;
        }
        return true;
    }

    /**
     * Export and share requests store the model in mRequestedShareModel before opening the dialog,
     * so onActivityResult can find it when a watermark image comes back.
     */
    private ExportModelDialog.OnExportDialogRequested mOnExportDialogRequested = new ExportModelDialog.OnExportDialogRequested() {
        @Override
        public void onExportDialogRequested(ModelPack pack) {
            mRequestedShareModel = pack;
            ExportModelDialog dialog = new ExportModelDialog(OtherMainActivity.this, true);
            dialog.showExportDialog(pack);
        }

        @Override
        public void onShareDialogRequested(ModelPack pack) {
            mRequestedShareModel = pack;
            ExportModelDialog dialog = new ExportModelDialog(OtherMainActivity.this, true);
            dialog.showShareDialog(pack);
        }
    };
    /**
     * Model behind the latest export or share request; the watermark result path reads it, so it
     * must be set before an image pick returns.
     */
    public ModelPack mRequestedShareModel = null;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 801: gif export, 802: mp4 export
        if ((requestCode == ExportModelDialog.REQUEST_PICK_IMAGE_WATERMARK_GIF || requestCode == ExportModelDialog.REQUEST_PICK_IMAGE_WATERMARK_MP4) && resultCode == Activity.RESULT_OK) {
            // The picked image is uploaded as a watermark, and once the upload ends the export
            // size dialog opens for the stored model.
            StorageRef.getInstance().uploadImageWatermark(this, data.getData(), true, new UploadListener() {
                @Override
                public void onFinish(boolean isSuccess) {
                    // The export type follows the request code: the MP4 watermark request gives
                    // Mp4, and the other accepted code gives Gif. The dialog opens whether or not
                    // the upload succeeded.
                    ExportType type = requestCode == ExportModelDialog.REQUEST_PICK_IMAGE_WATERMARK_MP4 ?
                            ExportType.Mp4 : ExportType.Gif;
                    ExportModelDialog exportDialog = new ExportModelDialog(OtherMainActivity.this, true);
                    exportDialog.showExportSize(mRequestedShareModel, type);

                }
            });
        }
    }

    /**
     * Detaches the three persistent listeners so they no longer update this screen's views after
     * it is destroyed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Each reference is checked because it stays null when its setup step never ran, for
        // example when the screen closed for lack of a user id.
        if (mUserProfileRef != null) {
            mUserProfileRef.removeEventListener(mUserProfileListener);
        }
        if (mMyFollowingRef != null)
            mMyFollowingRef.removeEventListener(mMyFollowingListener);
        if (mAlbumsRef != null)
            mAlbumsRef.removeEventListener(mAlbumsListener);
    }

}
