/*
 * Shows another user's public page, built from Firebase Realtime Database reads: a profile header,
 * a horizontal strip of albums and a paginated grid of public models. Setup reads the user id from
 * the intent and attaches a persistent profile listener. The first profile snapshot triggers the
 * full load: follow check, first model page, header and album listener. Later snapshots only
 * refresh the header text. Pull-to-refresh resets the flags isUiInitialize, allModelsRetrieved and
 * lastModel and re-attaches the profile listener, so the same full load runs again, and onDestroy
 * detaches every listener still registered.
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
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/**
 * Setup runs from the overridden onCreateConnectionActivity rather than from onCreate; all
 * listeners and callbacks run on the main thread and share the fields below without locking.
 */
public class AdminOtherMainActivity extends ConnectionActivity {
    /**
     * Page size handed to getModelsRef together with the lastModel cursor on every getModels call;
     * how it limits the query is decided inside DbRef.
     */
    private static final int PAGINATION_STEP = 100;

    private RecyclerViewEmpSupport mRecyclerModel;
    private RecyclerView mRecyclerAlbums;

    private AlbumCircleAdapter mAlbumAdapter;
    private ModelAdapter mModelAdapter;

    /**
     * Guards getModels so scroll events arriving while a page request is in flight do not start a
     * second overlapping query; it is set before the query and cleared in both of its callbacks.
     */
    private boolean isLoading =false;

    private String userId;
    private ProfilePack mUserProfilePack;
    private Query mUserProfileRef;
    private Query mMyFollowingRef;
    private Query mAlbumsRef;

    private List<AlbumModelPack> mPublicModelsList = null;
    /**
     * Per-model queries registered by loadModel, keyed by query; each entry is removed when its
     * listener fires, and whatever is still pending is detached by DbInteractor.removeListeners on
     * refresh and in onDestroy.
     */
    private HashMap<Query, ValueEventListener> mModelQueryListenerCollection = new HashMap<>();

    private long postCount=0; /** For User page */
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private CircleImageView ivAvatar;
    private TextView tvPosts;
    private TextView tvFollowers;
    private TextView tvFollowing;

    private TextView tvDisplayName;
    private TextView tvUsername;
    private TextView tvDescription;
    private TextView tvWebPage;

    private ImageButton btnComposeEmail;
    private ImageButton btnPhone;
    private ImageButton btnShare;
    private ImageButton btnMoreUserPage;
    private Button btnAction;

    /**
     * False until the first profile snapshot has been handled; it decides whether a snapshot runs
     * the full onUserProfileLoad or only onUserProfileChanged, and pull-to-refresh sets it back to
     * false.
     */
    private boolean isUiInitialize = false;

    /**
     * Holds the model whose export or share dialog was last requested, so onActivityResult still
     * knows which model to export after the watermark image has been picked and uploaded.
     */
    public ModelPack mRequestedShareModel = null;
    private ErrorReporter mErrorReport;
    /**
     * The id travels under the "user_id" extra, the same key onCreateConnectionActivity reads
     * back.
     */
    public static void start(Context context, String userId) {
        Intent starter = new Intent(context, AdminOtherMainActivity.class);
        starter.putExtra("user_id", userId);
        context.startActivity(starter);
    }

    @Override
    protected void onCreateConnectionActivity(Bundle savedInstanceState) {
        setContentView(R.layout.activity_other_main);
        mErrorReport = new ErrorReporter();
        // A missing extra gives null, which TextUtils.isEmpty treats like an empty string, so both
        // cases close the activity below.
        userId = getIntent().getStringExtra("user_id");

        setupToolbar();
        setupSwipeRefresh(userId);

        if (!TextUtils.isEmpty(userId)) {

            mUserProfileRef = DbRef.getInstance().getProfileRef(userId);
            mUserProfileRef.addValueEventListener(mUserProfileListener);
        } else
        {
            // finish only schedules the close; the rest of this method still runs, so the
            // recyclers are still created but no profile ref or listener exists.
            finish();
        }
        setTitle("Loading...");

        // Firebase delivers listener callbacks later on the main thread, so the adapters created
        // here exist before mUserProfileListener's first onDataChange needs them.
        setupRecyclerModels();
        setupRecyclerAlbums();

        // The header stays hidden until mUserProfileListener receives the first snapshot and makes
        // it visible.
        findViewById(R.id.org_header).setVisibility(View.GONE);
    }

    /**
     * A pull clears the grid and detaches the profile, follow and pending per-model listeners at
     * once. After a delay it re-attaches the profile listener, whose fresh initial snapshot then
     * runs onUserProfileLoad again because isUiInitialize was reset.
     */
    private void setupSwipeRefresh(final String userId)
    {
        mSwipeRefreshLayout= findViewById(R.id.swipe_container);

        mSwipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener(){

                    @Override
                    public void onRefresh(){

                        isUiInitialize = false;
                        // The full load starts again from the first page.
                        lastModel = -123;
                        // Clearing this re-enables getModels after an earlier page with no new
                        // models had stopped pagination through showEmptyList.
                        allModelsRetrieved = false;
                        mModelAdapter.clear();

                        // Detaching now and re-adding in the delayed Runnable makes Firebase
                        // deliver the profile's current value again, which is what drives the
                        // reload.
                        if (mUserProfileRef != null)
                            mUserProfileRef.removeEventListener(mUserProfileListener);
                        if (mMyFollowingRef != null)
                            mMyFollowingRef.removeEventListener(mMyFollowingListener);

                        DbInteractor.removeListeners(mModelQueryListenerCollection);

                        // The spinner is stopped when the delay ends; getModels also stops it once
                        // the reloaded first page arrives.
                        mSwipeRefreshLayout.postDelayed(new Runnable() {
                            @Override
                            public void run() {

                                mSwipeRefreshLayout.setRefreshing(false);

                                // The ref is only null when the intent carried no user id, so it
                                // is rebuilt from the userId captured by this method.
                                if (mUserProfileRef == null)
                                    mUserProfileRef = DbRef.getInstance().getProfileRef(userId);
                                mUserProfileRef.addValueEventListener(mUserProfileListener);
                            }
                        }, 1200);
                    }
                }
        );



    }
    /**
     * Persistent listener that fires on every change to the profile node. A new ProfilePack
     * replaces mUserProfilePack each time before either the full load or the header refresh runs,
     * and a cancelled read closes the page.
     */
    private ValueEventListener mUserProfileListener = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {

            findViewById(R.id.org_header).setVisibility(View.VISIBLE);

            mUserProfilePack = new ProfilePack();
            mUserProfilePack.fillFromDataSnapshot(dataSnapshot);

            // The snapshot key and the freshly parsed pack go to mErrorReport.checkForError before
            // any UI uses the pack.
            mErrorReport.checkForError(dataSnapshot.getKey(),mUserProfilePack);

            if (!isUiInitialize)
            {
                onUserProfileLoad(mUserProfilePack);}
            else
                onUserProfileChanged(mUserProfilePack);
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {
            // A cancelled read, such as one refused by database rules, leaves nothing to show, so
            // the activity closes.
            finish();
        }
    };
    /**
     * Order matters here: the flag is set first so later snapshots take the header-only path;
     * mMyFollowingRef must exist before setupHeader attaches its listener; and getModels needs
     * mUserProfilePack.id for its query.
     */
    private void onUserProfileLoad(ProfilePack userProfilePack)
    {

        isUiInitialize = true;
        this.mUserProfilePack = userProfilePack;
        mMyFollowingRef = DbRef.getInstance().getMyFollowingRef(mUserProfilePack.id);


        // lastModel is still -123 here, so this request loads the first page without showing the
        // bottom progress bar.
        getModels();


        // A zero or negative public count replaces the "Loading" text with the empty state at
        // once, without waiting for the query.
        if (mUserProfilePack.publicModelCount<=0 ){
            findViewById(R.id.iv_empty_list).setVisibility(View.VISIBLE);
            findViewById(R.id.tv_title_empty_list).setVisibility(View.VISIBLE);
            findViewById(R.id.tv_sub_title_empty_list).setVisibility(View.GONE);
            ((TextView)findViewById(R.id.tv_title_empty_list)).setText("Nothings to show");
        }

        setupHeader();
        // Albums use a persistent listener, so renamed, reordered or new albums refresh the strip
        // while the page is open.
        mAlbumsRef = DbRef.getInstance().getAlbumsRef(mUserProfilePack.id);
        mAlbumsRef.addValueEventListener(mAlbumsListener);
    }
    /**
     * Needs the views that setupHeader looks up, so it is only called after setupHeader has run
     * once. It rewrites every header field from the pack, which lets later profile snapshots reuse
     * it unchanged.
     */
    private void onUserProfileChanged(ProfilePack userProfilePack)
    {
        this.mUserProfilePack = userProfilePack;

        String pageTitle= "";
        // Own page shows the my_page string, otherwise the display name; an empty name falls back
        // to the handle, e.g. displayName "" and username "ann" give the title "@ann".
        pageTitle = mUserProfilePack.isMe() ? getString(R.string.my_page) : mUserProfilePack.displayName;
        if (TextUtils.isEmpty(pageTitle))
            pageTitle = "@"+ mUserProfilePack.username;
        setTitle(pageTitle);


        ConnectionActivity.loadUserAvatar(this, ivAvatar, mUserProfilePack);

        tvDisplayName.setText(mUserProfilePack.displayName);
        tvUsername.setText("@" + mUserProfilePack.username);
        tvDescription.setText(mUserProfilePack.description);
        tvWebPage.setText(mUserProfilePack.webpage);
        // Utility.getCounter combines each count with its label; the three counters come straight
        // from the profile pack, not from counting loaded items.
        tvFollowers.setText(Utility.getCounter(mUserProfilePack.followersCount, "followers"));
        tvFollowing.setText(Utility.getCounter(mUserProfilePack.followingsCount, "following"));
        tvPosts.setText(Utility.getCounter(mUserProfilePack.publicModelCount, "models"));
        // TextUtils.isEmpty also treats null as empty, so a profile without a public email or
        // phone hides that contact button.
        btnComposeEmail.setVisibility(TextUtils.isEmpty(userProfilePack.publicEmail) ? View.GONE: View.VISIBLE);
        btnPhone.setVisibility(TextUtils.isEmpty(userProfilePack.publicPhone) ? View.GONE: View.VISIBLE);

        // The listener reads mUserProfilePack when clicked, so it always opens the most recently
        // received profile even though it is replaced on each call.
        ivAvatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ProfileOtherUserActivity.start(AdminOtherMainActivity.this, mUserProfilePack.id);
            }
        });

    }
    /**
     * The up arrow's click arrives in onOptionsItemSelected as android.R.id.home, where it closes
     * the activity.
     */
    private void setupToolbar(){
        ActionBar actionBar = getSupportActionBar();
        //use arrow as back btn
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_left_white_24dp);

    }
    /**
     * The grid sits inside a NestedScrollView, so paging is driven by that scroll view's scroll
     * listener, not by the RecyclerView's own scrolling.
     */
    private void setupRecyclerModels()
    {

        NestedScrollView nestedScrollView = findViewById(R.id.nested_scrollview);
        mRecyclerModel = findViewById(R.id.recycler_model);
        // v_empty_list is handed to RecyclerViewEmpSupport as its empty view; the icon and texts
        // set below fill that view.
        mRecyclerModel.setEmptyView(findViewById(R.id.v_empty_list));

        mModelAdapter = new ModelAdapter(this, true, false, mOnModelClickListener);
        mRecyclerModel.setItemViewCacheSize(20);
        mRecyclerModel.setDrawingCacheEnabled(true);
        mRecyclerModel.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        mModelAdapter.manageDummyMargin = false;

        // The column count comes from an integer resource, so it can differ by screen
        // configuration without code changes.
        int columnCount = getResources().getInteger(R.integer.column_count);

        StaggeredGridLayoutManager staggeredGridLayoutManager = new StaggeredGridLayoutManager(columnCount, StaggeredGridLayoutManager.VERTICAL);

        mRecyclerModel.setAdapter(mModelAdapter);
        mRecyclerModel.setLayoutManager(staggeredGridLayoutManager);
        mRecyclerModel.setScrollDelay(.1f);


        // Initial empty-view state reads "Loading" / "Please wait..."; showEmptyList or
        // onUserProfileLoad later swaps it for the "Nothings to show" state.
        findViewById(R.id.iv_empty_list).setVisibility(View.GONE);
        findViewById(R.id.tv_title_empty_list).setVisibility(View.VISIBLE);
        findViewById(R.id.tv_sub_title_empty_list).setVisibility(View.VISIBLE);
        ((TextView)findViewById(R.id.tv_title_empty_list)).setText("Loading");
        ((TextView)findViewById(R.id.tv_sub_title_empty_list)).setText("Please wait...");

        // EndlessNestedScroll gets the grid's layout manager and calls onLoadMore; repeated calls
        // are harmless because getModels ignores them while loading or after the last page.
        nestedScrollView.setOnScrollChangeListener(new EndlessNestedScroll(staggeredGridLayoutManager)
        {
            @Override
            public void onLoadMore() {
                getModels();
            }
        });
    }
    /**
     * Disabling nested scrolling keeps the horizontal strip out of the outer NestedScrollView's
     * nested scroll handling.
     */
    private void setupRecyclerAlbums()
    {
        mRecyclerAlbums = findViewById(R.id.recycler_album);
        mRecyclerAlbums.setNestedScrollingEnabled(false);

        mAlbumAdapter = new AlbumCircleAdapter(this, new ArrayList<>(), false);
        LinearLayoutManager linearLayout = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        mRecyclerAlbums.setHasFixedSize(true);
        mRecyclerAlbums.setAdapter(mAlbumAdapter);
        mRecyclerAlbums.setLayoutManager(linearLayout);
    }

    /**
     * On each change it rebuilds the whole album list: it keeps only valid, non-reserved albums,
     * sorts them by order and replaces the adapter contents. With no albums left the adapter is
     * cleared, but the strip and divider visibility is left as it was.
     */
    final ValueEventListener mAlbumsListener = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            List<AlbumPack> mItems = new ArrayList<>();
            for (DataSnapshot firebaseItem : dataSnapshot.getChildren()) {

                AlbumPack pack = new AlbumPack();
                pack.fillFromDataSnapshot(firebaseItem);
                if (pack.isValid() && !pack.isReservedAlbum())
                    mItems.add(pack);
            }


            mAlbumAdapter.clear();
            if (!mItems.isEmpty()) {
                Collections.sort(mItems, new Comparator<AlbumPack>() {
                    @Override
                    public int compare(AlbumPack lhs, AlbumPack rhs) {
                        // Ascending by order: orders 2 and 5 give 2 - 5 = -3, so the album with
                        // order 2 comes first.
                        return lhs.order - rhs.order;
                    }
                });
                findViewById(R.id.divider_recycler_album).setVisibility(View.VISIBLE);
                mRecyclerAlbums.setVisibility(View.VISIBLE);
                mAlbumAdapter.updateItems(mItems);
            }
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {

        }
    };

    //<editor-fold desc="Header">
    private void setupHeader()
    {
        // User profile pictue
        ivAvatar = findViewById(R.id.iv_avatar);
        // Placeholder avatar until ConnectionActivity.loadUserAvatar, called from
        // onUserProfileChanged below, loads the real one.
        ivAvatar.setImageResource(R.drawable.ic_account_fill_gray_24dp);
        btnAction = findViewById(R.id.btn_action);

        // User colume Right
        tvPosts = findViewById(R.id.tv_post_count);
        tvFollowers = findViewById(R.id.tv_followers_count);
        tvFollowing = findViewById(R.id.tv_following_count);

        btnPhone = findViewById(R.id.img_btn_phone);
        btnShare = findViewById(R.id.img_btn_share);
        btnComposeEmail = findViewById(R.id.img_btn_compose_email);
        btnMoreUserPage = findViewById(R.id.img_btn_more);

        tvDisplayName = findViewById(R.id.tv_display_name);
        tvUsername = findViewById(R.id.tv_username);
        tvDescription = findViewById(R.id.tv_description);
        tvWebPage = findViewById(R.id.tv_web_page);



        btnAction.setBackgroundResource(R.drawable.bg_btn_bordered_ripple);
        // The button's label doubles as its state: the click handler below compares the text to
        // decide whether to edit, follow or unfollow. For other users it stays blank until
        // mMyFollowingListener sets it.
        if (mUserProfilePack.isMe())
            btnAction.setText(R.string.edit_profile);
        else
        {
            btnAction.setText("");

            // One-shot check of whether the current user follows this profile; the listener
            // removes itself on its first result.
            mMyFollowingRef.addValueEventListener(mMyFollowingListener);
        }

        // Fills the header now that every view field is set; later profile snapshots call it
        // directly.
        onUserProfileChanged(mUserProfilePack);

        // Branches on the current label: edit_profile opens the profile editor, follow follows,
        // and following asks before unfollowing. A blank label, shown before the follow check
        // returns, matches no branch and does nothing.
        btnAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //check my user
                if (btnAction.getText().equals(getString(R.string.edit_profile))) {
                    openProfile();
                } //Follow button
                else if (btnAction.getText().equals(getString(R.string.follow))) {
                    // The label and style switch to following right away, before
                    // DbInteractor.follow is called.
                    btnAction.setText(R.string.following);
                    btnAction.setTextColor(0xFF434345);
                    btnAction.setBackgroundResource(R.drawable.bg_btn_bordered_ripple);
                    //Follow
                    DbInteractor.getInstance().follow(mUserProfilePack.id);
                } else if (btnAction.getText().equals(getString(R.string.following))) {
                    //Unfollow
                    DialogHelper.showUnfollowDialog(AdminOtherMainActivity.this, mUserProfilePack, new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            // This callback only restyles the button back to follow;
                            // DialogHelper.showUnfollowDialog receives the profile pack and
                            // decides when to invoke it.
                            btnAction.setText(R.string.follow);
                            btnAction.setBackgroundResource(R.drawable.bg_btn_primary_ripple);
                            btnAction.setTextColor(Color.WHITE);
                        }
                    });
                }
            }
        });
        tvFollowing.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FollowActivity.start(AdminOtherMainActivity.this, mUserProfilePack, FollowType.Following);
            }
        });
        tvFollowers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FollowActivity.start(AdminOtherMainActivity.this, mUserProfilePack, FollowType.Followers);
            }
        });

        btnShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new UserPageShareDialog(AdminOtherMainActivity.this, mUserProfilePack).show();

            }
        });
        btnComposeEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // EXTRA_EMAIL expects an array of addresses, and the message/rfc822 type steers
                // the chooser toward mail apps.
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_EMAIL, new String[] {mUserProfilePack.publicEmail});
                intent.setType("message/rfc822");
                try {
                    // the user can choose the email client
                    startActivity(Intent.createChooser(intent, "Send mail"));

                } catch (ActivityNotFoundException ex) {

                    // When no activity can handle the intent, the address is copied to the
                    // clipboard instead, so the user can still reach it.
                    ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("user_public_email", mUserProfilePack.publicEmail);
                    clipboard.setPrimaryClip(clip);
                    Toast.makeText(AdminOtherMainActivity.this,
                            "Email address copied in clipboard.", Toast.LENGTH_SHORT).show();
                }
            }
        });
        btnMoreUserPage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new UserPageMoreDialog(AdminOtherMainActivity.this, mUserProfilePack).show();
            }
        });
        btnPhone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // ACTION_DIAL only opens the dialer with the number filled in and places no call,
                // so no call permission is involved.
                Intent intent = new Intent(Intent.ACTION_DIAL);
                // sets the data of the intent as a phone number using the 'tel' scheme.
                intent.setData(Uri.parse("tel:" + mUserProfilePack.publicPhone));
                startActivity(intent);
            }
        });

    }

    /**
     * Reads the follow relation once: it detaches itself first, then an existing node means the
     * current user already follows and shows the following style, while a missing node shows the
     * primary follow style.
     */
    private ValueEventListener mMyFollowingListener = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            mMyFollowingRef.removeEventListener(mMyFollowingListener);
            // If user already followed
            if (dataSnapshot.exists()) {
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
            // A cancelled read also detaches, leaving the button label blank, so clicks on it do
            // nothing.
            mMyFollowingRef.removeEventListener(mMyFollowingListener);
        }
    };

    //</editor-fold>

    //<editor-fold desc="Listener and clicks">
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home closes the page and action_share opens the same share dialog as the header button;
        // both return false, while any other item returns true.
        int id = item.getItemId();
        switch (id){
            case android.R.id.home:
                finish();
                return false;
            case R.id.action_share:
                new UserPageShareDialog(this, mUserProfilePack).show();
                return false;
        }
        return true;
    }
    //</editor-fold>

    boolean allModelsRetrieved = false;
    /**
     * -123 marks "no page loaded yet". After each page it holds the sortAscendingTimestamp of the
     * last child read and is passed to getModelsRef as the cursor for the next page.
     */
    long lastModel=-123;

    /**
     * Get public posted models (pagination)
     */
    private void getModels() {
        /** A lot of cases:
         *  1) It's firstTime
         *  2) A lots of items
         *  3) there are not data.
         * */
        if (!isLoading && !allModelsRetrieved) {
            // Set before the asynchronous query so further scroll callbacks return at the guard
            // until a callback clears it.
            isLoading = true;

            // The bottom progress bar appears only for later pages; the first page relies on the
            // "Loading" empty view.
            if (lastModel != -123)
                findViewById(R.id.prg_loading_more).setVisibility(View.VISIBLE);

            //On the first call lastModel is still -123
            Query ref = DbRef.getInstance().getModelsRef(mUserProfilePack.id, lastModel, PAGINATION_STEP);
            // A single-value read fetches one page and needs no listener removal, unlike the
            // persistent profile and album listeners.
            ref.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    mSwipeRefreshLayout.setRefreshing(false);
                    boolean atLEastOneItemInPage = false;
                    List<ModelPack> mPostedOBjs = new ArrayList<>();
                    for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                        ModelPack pack = new ModelPack();
                        pack.fillFromDataSnapshot(snapshot);
                        // A model is kept only if it is valid, does not need an upload and is not
                        // already in the adapter, so the same model never appears twice in the
                        // grid.
                        if (pack.isValid() && !pack.needToUpload(AdminOtherMainActivity.this) && !mModelAdapter.contain(pack.id)) {
                            atLEastOneItemInPage = true;
                            mPostedOBjs.add(pack);
                        }

                        // The cursor is taken from every child read, kept or filtered out, so the
                        // next page is built from the last snapshot returned, e.g. timestamps 10,
                        // 20, 30 leave lastModel at 30. A missing or unparsable value leaves the
                        // previous cursor.
                        try {
                            lastModel = Long.parseLong(snapshot.child("sortAscendingTimestamp")
                                    .getValue().toString());
                        } catch (Exception e) {
                        }
                    }
                    findViewById(R.id.prg_loading_more).setVisibility(View.GONE);
                    isLoading = false;
                    // An empty list is also passed here; the check below then decides whether
                    // pagination ends.
                    mModelAdapter.addItemsNormally(mPostedOBjs);

                    // A page that adds no new model ends pagination until pull-to-refresh
                    // resets allModelsRetrieved.
                    if (!atLEastOneItemInPage)
                        showEmptyList();
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    // Only the loading flag is released, so the next scroll retries the same
                    // cursor; allModelsRetrieved stays false.
                    findViewById(R.id.prg_loading_more).setVisibility(View.GONE);
                    isLoading = false;
                }
            });
        }
    }

    /**
     * Setting allModelsRetrieved makes every later getModels call return at its guard until
     * pull-to-refresh clears it.
     */
    private void showEmptyList()
    {
        allModelsRetrieved = true;
        findViewById(R.id.iv_empty_list).setVisibility(View.VISIBLE);
        findViewById(R.id.tv_title_empty_list).setVisibility(View.VISIBLE);
        findViewById(R.id.tv_sub_title_empty_list).setVisibility(View.GONE);
        ((TextView) findViewById(R.id.tv_title_empty_list)).setText("Nothings to show");
    }

    /**
     * A persistent listener used as a one-shot read: it removes itself and its map entry on the
     * first callback, while the map lets refresh and onDestroy detach it if it is still pending.
     * Only valid public models reach the grid, and each parsed result goes to
     * mErrorReport.checkForError along with its ids.
     */
    private void loadModel(String ownerId, String modelId) {
        final Query query = DbRef.getInstance().getModelRef(ownerId, modelId);

        ValueEventListener eventListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                // Removed before the UI work so later changes to this model do not add it again.
                query.removeEventListener(this);
                mModelQueryListenerCollection.remove(query);

                ModelPack objPack = new ModelPack();
                objPack.fillFromDataSnapshot(dataSnapshot);

                mErrorReport.checkForError(modelId,ownerId,objPack);

                /* Only valid public models are added.*/
                if (objPack.isValid() && objPack.isPublic()) {
                    findViewById(R.id.prg_loading_more).setVisibility(View.GONE);
                    mModelAdapter.addItemNormally(objPack);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                query.removeEventListener(this);
                mModelQueryListenerCollection.remove(query);
                findViewById(R.id.prg_loading_more).setVisibility(View.GONE);
            }
        };

        mModelQueryListenerCollection.put(query, eventListener);
        query.addValueEventListener(eventListener);
    }

    //<editor-fold desc="Models listener">
    private ChildEventListener mModelListener = new ChildEventListener() {
        // Each callback parses the snapshot into a new ModelPack, and the adapter matches it to
        // existing items.
        private ModelPack getPack(DataSnapshot dataSnapshot) {
            ModelPack pack = new ModelPack();
            pack.fillFromDataSnapshot(dataSnapshot);
            return pack;
        }

        @Override
        public void onChildAdded(DataSnapshot dataSnapshot, String s) {
            ModelPack pack = getPack(dataSnapshot);
            if (pack.isValid()) {
                // A negative result from updateItem is treated as "not in the grid", so the model
                // is inserted at the top and the grid scrolls there to show it.
                if (mModelAdapter.updateItem(pack) < 0)
                    mModelAdapter.addItemTop(pack);
                mRecyclerModel.smoothScrollToPosition(0);
            }
        }

        @Override
        public void onChildChanged(DataSnapshot dataSnapshot, String s) {
            ModelPack pack = getPack(dataSnapshot);
            mModelAdapter.updateItem(pack);
        }

        @Override
        public void onChildRemoved(DataSnapshot dataSnapshot) {
            ModelPack pack = getPack(dataSnapshot);
            mModelAdapter.removeItem(pack);
        }

        @Override
        public void onChildMoved(DataSnapshot dataSnapshot, String s) {}

        @Override
        public void onCancelled(DatabaseError databaseError) {}
    };
    //</editor-fold>

    private ModelAdapter.OnModelClickListener mOnModelClickListener = new ImplModelClickListener() {

        // A model click opens it through openGloPLayer; the more-button callback is empty, so it
        // does nothing here.
        @Override
        public void onModelClick(ModelPack modelPack) {
            openGloPLayer(modelPack);
        }

        @Override
        public void onModelMoreClick(ModelPack modelPack) {
        }

        @Override
        public void onChangePrivacyClick(final ModelPack modelPack) {
            DialogHelper.showChangeModelPrivacyDialog(AdminOtherMainActivity.this, modelPack, new ListDialog.OnListDialogItemListener() {
                @Override
                public void onListDialogItemSelected(MaterialDialog dialog, DataPack dataPack, int itemIndex, String itemText) {
                    dialog.dismiss();
                    // The item index follows the dialog's order: 0 public, 1 unlisted, 2 private;
                    // any other index changes nothing.
                    switch (itemIndex) {
                        case 0: //public
                            // The helper gets true when the model is not yet public, e.g. a
                            // private model passes isValidToMakePublic(true); the change is only
                            // written when it approves.
                            if(new SubscriptionWarningHlp(AdminOtherMainActivity.this).isValidToMakePublic(!modelPack.isPublic()))
                                DbInteractor.getInstance().changeModelPrivacy(modelPack, "public");
                            break;
                        case 1: //unlisted
                            DbInteractor.getInstance().changeModelPrivacy(modelPack, "unlisted");
                            break;
                        case 2: //private
                            DbInteractor.getInstance().changeModelPrivacy(modelPack, "private");
                            break;
                    }
                }
            });
        }
    };

    // Opens the export and share dialogs for a model
    private ExportModelDialog.OnExportDialogRequested mOnExportDialogRequested = new ExportModelDialog.OnExportDialogRequested() {
        @Override
        public void onExportDialogRequested(ModelPack modelPack) {
            // Stored before the dialog opens because a watermark pick returns through
            // onActivityResult, which needs this model afterwards.
            mRequestedShareModel = modelPack;

            new ExportModelDialog(AdminOtherMainActivity.this,true).showExportDialog(modelPack);
        }

        @Override
        public void onShareDialogRequested(ModelPack modelPack) {
            mRequestedShareModel = modelPack;
            ExportModelDialog dialog = new ExportModelDialog(AdminOtherMainActivity.this,true);
            dialog.showShareDialog(modelPack);
        }
    };


    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent returnIntent) {
        // Only the two watermark-pick request codes are handled; a cancelled pick, or any other
        // result code, does nothing.
        super.onActivityResult(requestCode, resultCode, returnIntent);
        /** When user select file, export size dialog. */
        if(requestCode == ExportModelDialog.REQUEST_PICK_IMAGE_WATERMARK_GIF ||requestCode == ExportModelDialog.REQUEST_PICK_IMAGE_WATERMARK_MP4) {
            /** upload the selected watermark, then show the export size dialog (802 = mp4, 801 = gif)*/
            if (resultCode == Activity.RESULT_OK) {
                // The picked image's Uri is uploaded first, and the export size dialog for the
                // stored model opens in onFinish; that callback opens it whether success is true
                // or false.
                StorageRef.getInstance().uploadImageWatermark(this,returnIntent.getData(), true, new UploadListener() {
                    @Override
                    public void onFinish(boolean success) {
                        // The MP4 pick code selects Mp4 export; the only other code that reaches
                        // here, the GIF one, selects Gif.
                        ExportType t = requestCode == ExportModelDialog.REQUEST_PICK_IMAGE_WATERMARK_MP4 ? ExportType.Mp4: ExportType.Gif;
                        new ExportModelDialog(AdminOtherMainActivity.this, true).showExportSize(mRequestedShareModel, t);
                    }
                });
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Each ref is null-checked because it is only created once its setup step ran; an empty
        // user id, for example, finishes before any of them exists.
        if (mUserProfileRef != null)
            mUserProfileRef.removeEventListener(mUserProfileListener);
        if (mMyFollowingRef != null)
            mMyFollowingRef.removeEventListener(mMyFollowingListener);
        if (mAlbumsRef !=null)
            mAlbumsRef.removeEventListener(mAlbumsListener);

        // Model queries still waiting for their first callback are detached too, so none of them
        // can touch views after the activity is gone.
        DbInteractor.removeListeners(mModelQueryListenerCollection);
    }
}
