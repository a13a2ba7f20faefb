/*
 * Shows an admin list of models from a temporary feed in a staggered grid, loading more pages as
 * the user scrolls, and lets the admin search by username to see that user's models instead.
 * Paging runs in three steps. loadModels reads a page of feed entries, loadModel fetches each
 * model record, and loadUserInfoModel fetches the owner's record before the model is added to
 * mAllModels and the adapter. Submitting a search sets isSearching, which pauses paging and keeps
 * paged arrivals out of the adapter, and the list is replaced with the found user's models.
 * Collapsing the search view clears the flag and restores mAllModels.
 */
package com.selvefen.glo3d.activity.main;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.afollestad.materialdialogs.MaterialDialog;
import com.selvefen.glo3d.R;
import com.selvefen.glo3d.activity.ScreenOnActivity;
import com.selvefen.glo3d.activity.ViewActivity;
import com.selvefen.glo3d.adapter.ModelAdapterMyPage;
import com.selvefen.glo3d.datapack.ExploreModelPack;
import com.selvefen.glo3d.datapack.ModelPack;
import com.selvefen.glo3d.datapack.UserPack;
import com.selvefen.glo3d.dialog.DialogHelper;
import com.selvefen.glo3d.firebase.db.DbRef;
import com.selvefen.glo3d.utils.Utility;
import com.selvefen.glo3d.view.EndlessStaggeredListener;
import com.selvefen.glo3d.view.GloSearchView;
import com.selvefen.glo3d.view.recycle.RecyclerViewEmpSupport;
import com.selvefen.glo3d.view.recycle.WrapContentStaggeredGridLayoutManager;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Acts as its own model click, search collapse and query text listener, so the adapter and search
 * view call back into the methods below.
 */
@SuppressWarnings("FieldCanBeLocal")
public class ExploreActivity extends ScreenOnActivity
        implements ModelAdapterMyPage.OnModelClickListener, GloSearchView.OnSearchViewCollapsedEventListener,
        SearchView.OnQueryTextListener {
    private ModelAdapterMyPage mModelAdapter;
    private RecyclerViewEmpSupport mRecycler;

    private Menu mMenu;
    private MaterialDialog mWaitingDialog;

    /**
     * Id of the first kept child of the last feed page processed; empty until a page has been
     * handled, which is how loadModels tells the first page from later ones.
     */
    private String lastModelId = "";
    /**
     * Set while a feed page request is outstanding so scroll callbacks don't start a second one;
     * cleared once the feed snapshot is handled or cancelled, before the per-model lookups it
     * started have finished.
     */
    private boolean isLoading = false;

    /**
     * True from a search submit until the search view collapses; while set, loadModels returns at
     * once and paged models are kept out of the adapter.
     */
    private boolean isSearching = false;
    /**
     * Every model loaded through paging, in arrival order, whether or not it was shown; used to
     * refill the adapter when search ends.
     */
    private List<ModelPack> mAllModels = new ArrayList<>();

    public static void start(Context context) {
        context.startActivity(new Intent(context, ExploreActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recycler_view);
        setupToolbar();
        bindUi();
        loadModels();
    }

    /**
     * Requires the activity to have a support action bar, since the result is used without a null
     * check.
     */
    private void setupToolbar() {
        //noinspection ConstantConditions
        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_left_white_24dp);
        setTitle("Admin View");
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the up button does anything, but true is returned for every item.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.search, menu);

        MenuItem searchItem = menu.findItem(R.id.action_search);
        GloSearchView searchView = null;
        if (searchItem != null) {
            // The action view is cast to GloSearchView, so the search menu must declare that class
            // for action_search.
            searchView = (GloSearchView) searchItem.getActionView();
        }

        if (searchView != null) {
            searchView.setQueryHint("Search username...");
            searchView.setIconified(false);
            searchView.setOnQueryTextListener(this);
            searchView.setOnSearchViewCollapsedEventListener(this);

            // Clears both the edit field and the query, then collapses, so the view starts closed
            // with no leftover text each time the menu is created.
            EditText searchEditText = searchView.findViewById(R.id.search_src_text);
            searchEditText.getEditableText().clear();
            searchView.setQuery("", false);

            // This will close the searchView after setting query empty
            searchView.onActionViewCollapsed();
        }

        // Kept so onBackPressed can reach the search item.
        mMenu = menu;

        return super.onCreateOptionsMenu(menu);
    }

    private void bindUi() {
        findViewById(R.id.fab).setVisibility(View.GONE);

        // Column count comes from a resource so it can vary with the device configuration.
        int spanCount = this.getResources().getInteger(R.integer.column_count);
        WrapContentStaggeredGridLayoutManager staggeredGridLayoutManager = new WrapContentStaggeredGridLayoutManager(spanCount, StaggeredGridLayoutManager.VERTICAL);

        mModelAdapter = new ModelAdapterMyPage(this, false, true, this);
        mModelAdapter.isAdminMode = true;
        mModelAdapter.viewType = 1;
        mModelAdapter.manageDummyMargin = false;

        mRecycler = findViewById(R.id.recycler);
        mRecycler.setItemViewCacheSize(PAGINATION_STEP);
        mRecycler.setDrawingCacheEnabled(true);
        mRecycler.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        mRecycler.setEmptyView(findViewById(R.id.v_empty_list));
        mRecycler.setAdapter(mModelAdapter);
        mRecycler.setLayoutManager(staggeredGridLayoutManager);
        ((SimpleItemAnimator) mRecycler.getItemAnimator()).setSupportsChangeAnimations(false);
        // Each time the endless listener reaches the end of the grid it asks for the next page;
        // loadModels drops the call if a page is in flight or a search is active.
        mRecycler.addOnScrollListener(new EndlessStaggeredListener(staggeredGridLayoutManager) {
            @Override
            public void onLoadMore(RecyclerView view) {
                loadModels();
            }
        });
    }

    /**
     * Used as the feed page size, the item view cache size and the limit passed for a searched
     * user's models.
     */
    private static final int PAGINATION_STEP = 20;
    private void loadModels() {
        if (isLoading || isSearching) return;
        isLoading = true;

        // The bottom spinner appears only for later pages; the first page loads without it.
        if (lastModelId.length() > 0)
            findViewById(R.id.prg_loading_more).setVisibility(View.VISIBLE);

        ValueEventListener vc = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                List<ExploreModelPack> patchModels = new ArrayList<>();
                for (DataSnapshot data : dataSnapshot.getChildren()) {
                    ExploreModelPack result = new ExploreModelPack();
                    result.fillFromDataSnapshot(data);
                    // Stops at the entry already seen on the previous page, so children after it
                    // in the snapshot are skipped; with lastModelId = A, a snapshot of C, B, A, Z
                    // yields only C and B.
                    if (result.id.equals(lastModelId)) break;

                    if (result.isValid()) {
                        patchModels.add(result);
                    }
                }

                // Reversed so lookups are started from the last kept child back to the first.
                Collections.reverse(patchModels);

                for (ExploreModelPack value : patchModels) {
                    // After the loop lastModelId holds the first kept child of the snapshot; kept
                    // children X, Y, Z are queued as Z, Y, X and leave lastModelId = X.
                    lastModelId = value.id;
                    // Each model then needs two more reads, so it reaches the adapter in the order
                    // those replies arrive.
                    loadModel(value.ownerId, value.id);
                }

                findViewById(R.id.prg_loading_more).setVisibility(View.GONE);
                isLoading = false;
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                findViewById(R.id.prg_loading_more).setVisibility(View.GONE);
                isLoading = false;
            }
        };

        // The request depends on how many items the adapter holds at call time, which does not yet
        // count models still being fetched.
        DbRef.getInstance()
                .getTempFeedsRef(mModelAdapter.getItemCount(), PAGINATION_STEP)
                .addListenerForSingleValueEvent(vc);
    }

    /**
     * Reads one model record and goes on to fetch its owner only if it is valid; a cancelled read
     * leaves the model out.
     */
    private void loadModel(String ownerId, String modelId) {
        ValueEventListener ve = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                ModelPack modelPack = new ModelPack();
                modelPack.fillFromDataSnapshot(dataSnapshot);

                if (modelPack.isValid()) {
                    loadUserInfoModel(modelPack);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        };

        DbRef.getInstance().getModelRef(ownerId, modelId).addListenerForSingleValueEvent(ve);
    }

    /**
     * Search path: reads the user record first so its plan title and email can be stamped on each
     * of that user's models, then reads the owner's model list.
     */
    private void loadModel(final String ownerId) {
        ValueEventListener vc = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                final UserPack userPack = new UserPack();
                userPack.fillFromDataSnapshot(dataSnapshot);

                ValueEventListener changeListener = new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        List<ModelPack> patchModels = new ArrayList<>();
                        for (DataSnapshot data : dataSnapshot.getChildren()) {
                            ModelPack result = new ModelPack();
                            result.fillFromDataSnapshot(data);

                            if (result.isValid()) {
                                result.userPlan = userPack.membership.title;
                                result.userEmail = userPack.email;
                                patchModels.add(result);
                            }

                        }

                        Collections.reverse(patchModels);

                        // Replaces the adapter contents with the search result; mAllModels is left
                        // untouched so collapsing the search can restore it.
                        mModelAdapter.updateItems(patchModels);

                        DialogHelper.dismissDialog(mWaitingDialog);
                        Utility.hideKeyboard(ExploreActivity.this, 250);
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        // Each failure path only dismisses the waiting dialog; isSearching stays
                        // set until the search view collapses.
                        DialogHelper.dismissDialog(mWaitingDialog);
                    }
                };

                DbRef.getInstance().getModelRef(ownerId, PAGINATION_STEP).addListenerForSingleValueEvent(changeListener);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                DialogHelper.dismissDialog(mWaitingDialog);
            }
        };

        DbRef.getInstance().getUserRef(ownerId).addListenerForSingleValueEvent(vc);
    }

    /**
     * Stamps the owner's plan title and email onto a model fetched by paging.
     */
    private void loadUserInfoModel(final ModelPack modelPack) {
        ValueEventListener vc = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                UserPack userPack = new UserPack();
                userPack.fillFromDataSnapshot(dataSnapshot);

                modelPack.userPlan = userPack.membership.title;
                modelPack.userEmail = userPack.email;
                // Always recorded in mAllModels, but shown only when no search is active, so
                // search results are not mixed with paged items.
                mAllModels.add(modelPack);
                if (!isSearching) mModelAdapter.addItemNormally(modelPack, true);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        };
        DbRef.getInstance()
                .getUserRef(modelPack.ownerId)
                .addListenerForSingleValueEvent(vc);
    }

    @Override
    public void onModelClick(ModelPack modelPack) {
        ViewActivity.start(this, modelPack.ownerId, modelPack.id);
    }


    @Override
    public void onModelEditName(ModelPack modelPack) {

    }

    @Override
    public void onModelMoreClick(ModelPack modelPack) {

    }

    @Override
    public void onModelLongClick(ModelPack modelPack) {

    }

    @Override
    public void onModelSelectedChange(ModelPack modelPac, boolean isSelected) {

    }

    @Override
    public void onChangePrivacyClick(ModelPack modelPack) {

    }

    @Override
    public boolean onQueryTextSubmit(final String query) {
        // Set before the lookup so paging pauses and late paged models stay out of the search
        // results.
        isSearching = true;

        mWaitingDialog = DialogHelper.showWaitingDialog(this, null, "Searching...");
        DbRef.getInstance()
                .getUserByUsernameRef(query)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        if (dataSnapshot.exists()) {
                            // The username entry is read for its ownerId child, which keys the
                            // user and model lookups.
                            String ownerId = dataSnapshot.child("ownerId").getValue().toString();
                            loadModel(ownerId);
                        } else {
                            DialogHelper.dismissDialog(mWaitingDialog);
                            // A missing user also leaves isSearching set, so paging stays paused
                            // until the search view collapses.
                            DialogHelper.showAlertDialog(ExploreActivity.this, null, "User " + query + " Not found!", "Ok");
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        DialogHelper.dismissDialog(mWaitingDialog);
                    }
                });
        // Returning false lets the search view apply its own submit handling as well.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Typing does nothing; a search runs only on submit.
        return false;
    }

    @Override
    public void onSearchViewCollapsed() {
        // The flag is cleared so paging and late paged arrivals reach the adapter again, and the
        // list is refilled from every model paged so far.
        isSearching = false;
        mModelAdapter.updateItems(mAllModels);
    }

    @Override
    public void onBackPressed() {
        // Back collapses an open search view instead of leaving, and finishes the activity only
        // when search is closed or the menu has not been created yet.
        if (mMenu != null) {
            MenuItem searchItem = mMenu.findItem(R.id.action_search);
            if (searchItem.isActionViewExpanded()) {
                mMenu.findItem(R.id.action_search).collapseActionView();
                return;
            }
        }

        super.onBackPressed();
    }
}
