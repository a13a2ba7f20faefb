/*
 * Shows one album stored in the Firebase Realtime Database. A listener on the album node builds
 * the header, reads the owner's profile once, sorts the album's model references newest first and
 * queues them. As the nested scroll reaches its end, it fetches the queued models in pages of 20
 * and adds them to the grid. Each model fetch is a one-shot listener kept in a map, so an album
 * change or onDestroy can detach fetches that are still waiting. The share and export dialogs
 * record the requested model so that an image-watermark pick returning through onActivityResult
 * can resume the export for it.
 */
package com.selvefen.glo3d.activity;

import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.transition.AutoTransition;
import android.transition.TransitionManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SearchView;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.selvefen.glo3d.R;
import com.selvefen.glo3d.adapter.ModelAdapter;
import com.selvefen.glo3d.datapack.AlbumModelPack;
import com.selvefen.glo3d.datapack.AlbumPack;
import com.selvefen.glo3d.datapack.ModelPack;
import com.selvefen.glo3d.datapack.ProfilePack;
import com.selvefen.glo3d.dialog.DialogHelper;
import com.selvefen.glo3d.export.ExportType;
import com.selvefen.glo3d.export.model.ExportModelDialog;
import com.selvefen.glo3d.firebase.StorageRef;
import com.selvefen.glo3d.firebase.UploadListener;
import com.selvefen.glo3d.firebase.db.DbInteractor;
import com.selvefen.glo3d.firebase.db.DbRef;
import com.selvefen.glo3d.utils.PrefManager;
import com.selvefen.glo3d.view.EndlessNestedScroll;
import com.selvefen.glo3d.view.GloSearchView;
import com.selvefen.glo3d.view.recycle.RecyclerViewEmpSupport;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.mikepenz.itemanimators.SlideDownAlphaAnimator;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class AlbumActivity extends ConnectionActivity implements ModelAdapter.OnModelClickListener, SearchView.OnQueryTextListener {
    /**
     * Number of queued model references requested per scroll page; it also sizes the recycler's
     * item view cache, so one page of cards stays cached.
     */
    private static final int PAGINATION_STEP = 20;

    /**
     * Shared by getModels, its delayed reset and the album listener, which clears it before
     * loading the first page of a new snapshot.
     */
    private boolean isLoading = false;

    private RecyclerViewEmpSupport mRecycler;
    private ModelAdapter mModelAdapter;

    private CircleImageView ivAlbumThumb;
    private TextView tvTitle;
    private TextView tvSubTitle;
    private ImageButton btnMore;

    private String mOwnerId;
    private String mAlbumId;

    private PrefManager mPref;
    private AlbumPack mAlbumPack;
    private ProfilePack mProfilePack;
    /**
     * Queue of model references not yet fetched, newest first. It is null until the first valid
     * album snapshot, and each later snapshot replaces it with a freshly sorted list.
     */
    private List<AlbumModelPack> mAlbumModelsList = null;

    //----FIREBASE
    private Query mProfileRef;
    private ValueEventListener mProfileListener;
    private Query mAlbumRef;
    /**
     * Holds only fetches still waiting for an answer: each entry removes itself on its first
     * callback, and an album change or onDestroy detaches whatever remains.
     */
    private HashMap<Query, ValueEventListener> mModelQueryListenerCollection = new HashMap<>();

    /**
     * Both ids are required: a null or empty one shows a toast and no activity is started. The
     * extra keys must match the ones read in onCreateConnectionActivity.
     */
    public static void start(Context context, String uid, String albumId) {
        if (TextUtils.isEmpty(uid) || TextUtils.isEmpty(albumId)) {
            Toast.makeText(context, "User or Album not found!", Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent = new Intent(context, AlbumActivity.class);
        intent.putExtra("album_id", albumId);
        intent.putExtra("owner_id", uid);
        context.startActivity(intent);
    }

    private void getModels() {
        // Scroll events can fire many times in a row. While a page is in its 500 ms window,
        // further calls are dropped; an album change resets the flag before it reloads.
        if (isLoading) {
            return;
        }

        isLoading = true;
        findViewById(R.id.prg_loading_more).setVisibility(View.VISIBLE);


        // Takes up to PAGINATION_STEP references from the head of the queue. For example, 45
        // references load over three scroll pages of 20, 20 and 5, and later calls find the queue
        // empty and only flash the progress bar.
        for (int i = 0; i < PAGINATION_STEP; i++) {
            if (mAlbumModelsList.isEmpty()) {
                break;
            }

            // Reading and removing index 0 keeps the newest-first order that the album listener's
            // sort set up.
            AlbumModelPack pack = mAlbumModelsList.get(0);
            loadModel(pack.ownerId, pack.id);
            mAlbumModelsList.remove(0);
        }

        // The guard is cleared by a 500 ms timer rather than by the fetches answering, so the next
        // page can start while models from this page are still arriving.
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                findViewById(R.id.prg_loading_more).setVisibility(View.GONE);
                isLoading = false;
            }
        }, 500);
    }


    /**
     * Issues a one-shot read of a single model. Only models that are valid and public reach the
     * adapter, so a page of 20 references can add fewer than 20 cards.
     */
    private void loadModel(String ownerId, String modelId) {
        Query ref = DbRef.getInstance().getModelRef(ownerId, modelId);
        ValueEventListener listener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Detaching on the first answer turns the value listener into a single read, so
                // later edits to the model don't add the card again. Dropping the map entry keeps
                // the map limited to pending fetches.
                ref.removeEventListener(this);
                mModelQueryListenerCollection.remove(ref);

                ModelPack model = new ModelPack();
                model.fillFromDataSnapshot(dataSnapshot);
                if (model.isValid() && model.isPublic()) {
                    findViewById(R.id.prg_loading_more).setVisibility(View.GONE);
                    mModelAdapter.addItemNormally(model);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                ref.removeEventListener(this);
                mModelQueryListenerCollection.remove(ref);

                // A failed read only hides the spinner, and that model is skipped without any
                // message.
                findViewById(R.id.prg_loading_more).setVisibility(View.GONE);
            }
        };

        mModelQueryListenerCollection.put(ref, listener);
        ref.addValueEventListener(listener);
    }

    /**
     * Reads the owner's profile to fill the subtitle. If the read is cancelled, the whole activity
     * closes.
     */
    private void loadUserProfile(String uid) {
        mProfileRef = DbRef.getInstance().getProfileRef(uid);
        mProfileListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Only the first answer is used, so later profile edits don't update the header.
                mProfileRef.removeEventListener(this);

                ProfilePack profilePack = new ProfilePack();
                profilePack.fillFromDataSnapshot(dataSnapshot);

                if (profilePack.isValid()) {
                    mProfilePack = profilePack;

                    tvSubTitle.setText(mProfilePack.displayName);

                    // Falls back to the handle when no display name is set: an empty display name
                    // with username "user1" shows "@user1".
                    if (TextUtils.isEmpty(mProfilePack.displayName)) {
                        tvSubTitle.setText("@" + mProfilePack.username);
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                finish();
            }
        };
        mProfileRef.addValueEventListener(mProfileListener);
    }

    @Override
    protected void onCreateConnectionActivity(Bundle savedInstanceState) {
        // The layout must be set before setupToolbar and bindUi look up their views.
        setContentView(R.layout.activity_album);

        mAlbumId = getIntent().getStringExtra("album_id");
        mOwnerId = getIntent().getStringExtra("owner_id");

        setupToolbar();
        bindUi();

        // Unlike the model and profile listeners, this one stays attached, so every change to the
        // album node rebuilds the list. It is removed in onDestroy.
        mAlbumRef = DbRef.getInstance().getUserAlbumRef(mOwnerId, mAlbumId);
        mAlbumRef.addValueEventListener(mAlbumListener);
    }

    private void setupToolbar() {
        // The up arrow shown here is handled as android.R.id.home in onOptionsItemSelected.
        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_left_white_24dp);
    }

    private void bindUi() {
        mPref = new PrefManager(this);
        NestedScrollView nestedScroll = (NestedScrollView) findViewById(R.id.nested_scrollview);

        // The starting column count comes from resources, not from the preference that
        // switchColumnNumber toggles.
        int spanCount = getResources().getInteger(R.integer.column_count);
        final StaggeredGridLayoutManager layoutManager = new StaggeredGridLayoutManager(spanCount,
                StaggeredGridLayoutManager.VERTICAL);
        mModelAdapter = new ModelAdapter(this, true, false, this);
        mModelAdapter.manageDummyMargin = false;
        mRecycler = (RecyclerViewEmpSupport) findViewById(R.id.recycler);
        mRecycler.setItemViewCacheSize(PAGINATION_STEP);
        mRecycler.setDrawingCacheEnabled(true);
        mRecycler.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        // The empty view shows while the adapter has no items, and the album listener later fills
        // its title and description.
        mRecycler.setEmptyView(findViewById(R.id.v_empty_list));
        mRecycler.setAdapter(mModelAdapter);
        mRecycler.setLayoutManager(layoutManager);

        ivAlbumThumb = (CircleImageView) findViewById(R.id.iv_album_thumb);
        tvTitle = (TextView) findViewById(R.id.tv_title);
        tvSubTitle = (TextView) findViewById(R.id.tv_sub_title);
        btnMore = (ImageButton) findViewById(R.id.img_btn_more);

        btnMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button does nothing until the first album snapshot has produced mAlbumPack.
                if (mAlbumPack == null) {
                    return;
                }

                DialogHelper.showAlbumMoreDialog(AlbumActivity.this, mAlbumPack);
            }
        });

        // Each load-more request from the scroll helper goes to getModels, which the isLoading
        // guard throttles.
        nestedScroll.setOnScrollChangeListener(new EndlessNestedScroll(layoutManager) {
            @Override
            public void onLoadMore() {
                getModels();
            }
        });

        setTitle("Album");
    }

    @Override
    public void onModelClick(ModelPack model) {
        openGloPLayer(model);
    }

    @Override
    public void onModelMoreClick(ModelPack model) {
        // Card clicks are disabled while the menu dialog is open, and the dismiss listener
        // restores this activity as the click listener.
        mModelAdapter.setModelClickListener(null);

        DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                mModelAdapter.setModelClickListener(AlbumActivity.this);
            }
        };

        // Passing mOnExportDialogRequested routes share and export choices from the menu back to
        // this activity.
        DialogHelper.showModelMoreDialog(this, model, false, mOnExportDialogRequested)
                .setOnDismissListener(dismissListener);
    }

    private ValueEventListener mAlbumListener = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            // A fresh pack is built from every snapshot, so no fields carry over from the previous
            // version of the album.
            mAlbumPack = new AlbumPack();
            mAlbumPack.fillFromDataSnapshot(dataSnapshot);

            if (!mAlbumPack.isValid()) {
                // When the reserved id "bookmarkAlbum" yields no valid album, a pack named
                // "bookmark" is built from the intent ids so the screen can still open.
                if ("bookmarkAlbum".equals(mAlbumId)) {
                    mAlbumPack = new AlbumPack();
                    mAlbumPack.id = mAlbumId;
                    mAlbumPack.ownerId = mOwnerId;
                    mAlbumPack.name = "bookmark";
                    mAlbumPack.isDeleted = false;
                }
            }

            // Any other invalid album closes the activity.
            if (mAlbumPack.isValid()) {
                loadUserProfile(mAlbumPack.ownerId);

                TextView tvEmptyTitle = findViewById(R.id.tv_empty_title);
                tvEmptyTitle.setText(mAlbumPack.name);
                TextView tvEmptyDes = findViewById(R.id.tv_empty_des);
                tvEmptyDes.setText("");

                tvTitle.setText(mAlbumPack.name);
                setTitle(mAlbumPack.name);
                // The more button is offered only on the viewer's own albums that are not
                // reserved.
                if (mAlbumPack.isMine() && !mAlbumPack.isReservedAlbum()) {
                    btnMore.setVisibility(View.VISIBLE);
                } else {
                    btnMore.setVisibility(View.GONE);
                }

                final String downloadUrl = StorageRef.getInstance().getAlbumThumbUrl(mAlbumPack.ownerId, mAlbumPack.isCustomThumb, mAlbumPack.id);
                loadImage(AlbumActivity.this, ivAlbumThumb, downloadUrl, StorageRef.ALBUM_THUMB_SIGNATURE);

                // Waiting fetches from the previous snapshot are detached and the adapter is
                // cleared first, so stale answers cannot land in the rebuilt list.
                DbInteractor.removeListeners(mModelQueryListenerCollection);
                mModelQueryListenerCollection.clear();
                mModelAdapter.clear();
                mAlbumModelsList = new ArrayList<>();
                for (AlbumModelPack model : mAlbumPack.models.values()) {
                    mAlbumModelsList.add(model);
                }

                //Sort by date
                Collections.sort(mAlbumModelsList, new Comparator<AlbumModelPack>() {
                    @Override
                    public int compare(AlbumModelPack model1, AlbumModelPack model2) {
                        // Sorts newest first: timestamps 100, 300 and 200 become 300, 200, 100.
                        // Using Long.compare avoids the overflow that subtracting timestamps could
                        // cause.
                        return Long.compare(model2.timestamp, model1.timestamp); //DESC
                    }
                });

                // Resets the guard so the first page of the new snapshot loads at once, even
                // inside an earlier page's 500 ms window.
                isLoading = false;
                getModels();
            } else {
                finish();
            }
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {

        }
    };

    /**
     * Toggles the stored column count: a stored 3 becomes 2, and any other value becomes 3.
     */
    private void switchColumnNumber() {
        AutoTransition transition = new AutoTransition();
        transition.setDuration(120);
        // The transition must begin before the layout manager is swapped so that the change
        // animates over 120 ms.
        TransitionManager.beginDelayedTransition(mRecycler, transition);
        int newColNumber = 3;
        if (mPref.getGustUserRecycleViewColumnCount() == 3) {
            newColNumber = 2;
        }
        mPref.setGustUserRecycleViewColumnCount(newColNumber);
        mRecycler.setLayoutManager(new StaggeredGridLayoutManager(mPref.getGustUserRecycleViewColumnCount(), StaggeredGridLayoutManager.VERTICAL));
        mRecycler.setItemAnimator(new SlideDownAlphaAnimator());
        mModelAdapter.notifyDataSetChanged();
    }

    /**
     * Long clicks, privacy changes and selection changes have no effect on this screen.
     */
    @Override
    public void onModelLongClick(ModelPack model) {

    }

    @Override
    public void onChangePrivacyClick(ModelPack modelPack) {

    }
    @Override
    public void onModelSelectedChange(ModelPack model, boolean isSelected) {
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false leaves the submit to the SearchView's default handling, since filtering
        // already happens on every change.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // The adapter's filter is re-run on every text change.
        mModelAdapter.getFilter().filter(newText);
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.search_share, menu);

        MenuItem searchViewItem = menu.findItem(R.id.action_search);
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        GloSearchView searchView = null;
        // Guards against a menu without the search item or an item without an action view.
        if (searchViewItem != null) {
            searchView = (GloSearchView) searchViewItem.getActionView();
        }
        if (searchView != null) {
            searchView.setQueryHint("Search tags and name...");
            searchView.setOnQueryTextListener(this);
            // Expands the search field as soon as the menu is created.
            searchView.setIconified(false);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        if (item.getItemId() == R.id.action_share) {
            DialogHelper.showAlbumShareDialog(this, mAlbumPack);
            return true;
        }

        // Any other item is reported as unhandled.
        return false;
    }

    //<editor-fold desc="Share func region">
    public ModelPack mRequestedShareModel = null;
    private ExportModelDialog.OnExportDialogRequested mOnExportDialogRequested = new ExportModelDialog.OnExportDialogRequested() {
        @Override
        public void onShareDialogRequested(final ModelPack modelPack) {
            mRequestedShareModel = modelPack;
            // A new dialog is created for each request.
            ExportModelDialog exportModelDialog = new ExportModelDialog(AlbumActivity.this, true);
            exportModelDialog.showShareDialog(modelPack);
        }

        @Override
        public void onExportDialogRequested(ModelPack modelPack) {
            mRequestedShareModel = modelPack;
            ExportModelDialog exportModelDialog = new ExportModelDialog(AlbumActivity.this, true);
            exportModelDialog.showExportDialog(modelPack);
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 801: image watermark for GIF export, 802: for MP4 export
        if ((requestCode == ExportModelDialog.REQUEST_PICK_IMAGE_WATERMARK_GIF
                || requestCode == ExportModelDialog.REQUEST_PICK_IMAGE_WATERMARK_MP4)
                && resultCode == RESULT_OK) {
            // Uploads the picked image as a watermark. When the upload finishes, the export-size
            // step opens for the model recorded in mRequestedShareModel.
            StorageRef.getInstance().uploadImageWatermark(AlbumActivity.this,
                    data.getData(), true, new UploadListener() {
                @Override
                public void onFinish(boolean isOK) {
                    // Gif is the default, and the two request codes map to Gif and Mp4
                    // respectively.
                    ExportType exportType = ExportType.Gif;
                    if (requestCode == ExportModelDialog.REQUEST_PICK_IMAGE_WATERMARK_GIF) {
                        exportType = ExportType.Gif;
                    } else if (requestCode == ExportModelDialog.REQUEST_PICK_IMAGE_WATERMARK_MP4) {
                        exportType = ExportType.Mp4;
                    }
                    ExportModelDialog exportDuplicatedDialog = new ExportModelDialog(AlbumActivity.this, true);
                    exportDuplicatedDialog.showExportSize(mRequestedShareModel, exportType);
                }
            });
        }
    }
    //</editor-fold>


    @Override
    protected void onDestroy() {
        // Detaches the album listener, any model fetches still waiting, and the profile listener
        // when a profile load was started.
        super.onDestroy();

        mAlbumRef.removeEventListener(mAlbumListener);
        DbInteractor.removeListeners(mModelQueryListenerCollection);
        // mProfileRef stays null when no valid album snapshot ever arrived.
        if (mProfileRef != null) {
            mProfileRef.removeEventListener(mProfileListener);
        }
    }
}
