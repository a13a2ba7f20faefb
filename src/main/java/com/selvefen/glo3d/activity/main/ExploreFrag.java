/*
 * Shows a paged, publicly visible model feed in a staggered grid, loading more as the user
 * scrolls. getModels reads one page of index entries (owner and model ids) from the explore
 * reference, starting at loadedModelsCount. For each entry, loadModel issues a one-shot query for
 * the full model and adds valid public ones to the adapter as answers arrive. isLoading keeps
 * scroll events from starting overlapping page reads. Unanswered per-model queries are tracked in
 * mQueryListenerCollection so onDestroy can detach them. Filtering and web search replace the
 * adapter's data. The export and share menu actions go through MainActivity's write-permission
 * request.
 */
package com.selvefen.glo3d.activity.main;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.transition.AutoTransition;
import android.transition.TransitionManager;
import android.transition.TransitionSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.OrientationHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.afollestad.materialdialogs.MaterialDialog;
import com.selvefen.glo3d.ErrorReporter;
import com.selvefen.glo3d.R;
import com.selvefen.glo3d.activity.ConnectionActivity;
import com.selvefen.glo3d.adapter.ModelAdapter2;
import com.selvefen.glo3d.datapack.BasicModelPack;
import com.selvefen.glo3d.datapack.ModelPack;
import com.selvefen.glo3d.dialog.DialogHelper;
import com.selvefen.glo3d.export.model.ExportModelDialog;
import com.selvefen.glo3d.firebase.db.DbInteractor;
import com.selvefen.glo3d.firebase.db.DbRef;
import com.selvefen.glo3d.utils.PrefManager;
import com.selvefen.glo3d.utils.Utility;
import com.selvefen.glo3d.view.EndlessStaggeredListener;
import com.selvefen.glo3d.view.recycle.RecyclerViewEmpSupport;
import com.selvefen.glo3d.view.recycle.WrapContentStaggeredGridLayoutManager;
import com.selvefen.glo3d.webapi.IWebApiCallback;
import com.selvefen.glo3d.webapi.WebApiInteractor;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.mikepenz.itemanimators.SlideDownAlphaAnimator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class ExploreFrag extends BaseFrag implements ModelAdapter2.OnModelClickListener{

    /**
     * Page size for each explore read; also used as the recycler's item view cache size.
     */
    private static final int PAGINATION_STEP = 20;

    private RecyclerViewEmpSupport mRecycler;
    private ModelAdapter2 mModelAdapter;
    private PrefManager mPref;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Set by getModels and cleared in both of its callbacks, so a failed read does not block later
     * pages.
     */
    private boolean isLoading = false;
    /**
     * Offset passed to getExploreRef. It grows by a full PAGINATION_STEP per page even when some
     * entries are invalid or fewer come back.
     */
    private int loadedModelsCount = 0;

    /**
     * One-shot model queries that have not answered yet, mapped to their listeners. Entries are
     * removed when a query answers or is cancelled.
     */
    private HashMap<Query, ValueEventListener> mQueryListenerCollection = new HashMap<>();

    private ErrorReporter mErrorReporter = new ErrorReporter();

    private View vRoot;

    public ExploreFrag(){}

    public static Fragment newInstance() {
        return new ExploreFrag();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        vRoot = inflater.inflate(R.layout.activity_explore_feed, container, false);

        // bindUi must come before getModels, because the page callbacks add items to mModelAdapter
        // and update views under vRoot.
        bindUi();
        setupSwipeRefresh();
        getModels();

        return vRoot;
    }

    private void bindUi() {
        mPref = new PrefManager(getActivity());
        // The initial column count comes from a resource integer, so it can differ by device
        // configuration.
        int columnCount = getResources().getInteger(R.integer.column_count);
        WrapContentStaggeredGridLayoutManager gridLayoutManager = new WrapContentStaggeredGridLayoutManager(columnCount, OrientationHelper.VERTICAL);

        mModelAdapter = new ModelAdapter2((ConnectionActivity)getActivity(), true, false, this);
        mModelAdapter.albumOwnerId = "6uHazoj9qDf9VOlG42KfH9tTaI32";
        mModelAdapter.manageDummyMargin = false;

        mRecycler = vRoot.findViewById(R.id.recycler);
        mRecycler.setItemViewCacheSize(PAGINATION_STEP);
        mRecycler.setDrawingCacheEnabled(true);
        mRecycler.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);

        mRecycler.setEmptyView(vRoot.findViewById(R.id.v_empty_list));
        mRecycler.setItemAnimator(new SlideDownAlphaAnimator());

        SimpleItemAnimator itemAnimator = (SimpleItemAnimator) mRecycler.getItemAnimator();
        // disable change animation
        if (itemAnimator != null) {
            itemAnimator.setSupportsChangeAnimations(false);
        }
        mRecycler.setItemAnimator(null);

        mRecycler.setAdapter(mModelAdapter);
        mRecycler.setLayoutManager(gridLayoutManager);
        // The scroll listener may fire repeatedly near the end of the list, and getModels returns
        // early while a page is still loading.
        mRecycler.addOnScrollListener(new EndlessStaggeredListener(gridLayoutManager){
            @Override
            public void onLoadMore(RecyclerView view) {
                getModels();
            }
        });
        // Mode 0 shows the "Loading..." text in the empty view until the first model arrives.
        setupListViewFace(0);
    }


    /**
     * Pulling down only shows the refresh spinner for 1200 ms and does not reload any data.
     */
    private void setupSwipeRefresh() {
        mSwipeRefreshLayout = vRoot.findViewById(R.id.swipe_container);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                mSwipeRefreshLayout.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mSwipeRefreshLayout.setRefreshing(false);
                    }
                }, 1200);
            }
        });
    }

    private void getModels() {
        if(isLoading) {
            return;
        }
        isLoading = true;
        // The bottom progress view is shown only for later pages; the first page relies on the
        // empty-view loading text.
        if(loadedModelsCount > 0 ) {
            vRoot.findViewById(R.id.prg_loading_more).setVisibility(View.VISIBLE);
        }
        DbRef.getInstance().getExploreRef(loadedModelsCount, PAGINATION_STEP)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot map) {
                        List<BasicModelPack> dataPackSet = new ArrayList<>();
                        int count = 0;
                        for ( DataSnapshot entry : map.getChildren()) {
                            BasicModelPack dataPack = new BasicModelPack();
                            dataPack.fillFromDataSnapshot(entry);
                            if(dataPack.isValid()) {
                                dataPackSet.add(dataPack);
                            }
                            count++;
                            // Stops after PAGINATION_STEP children even if the snapshot holds
                            // more, counting invalid entries as well.
                            if(count >= PAGINATION_STEP)
                                break;
                        }
                        // For example, the first page reads from offset 0 and moves it to 20, so
                        // the next scroll requests entries from 20 onward.
                        loadedModelsCount += PAGINATION_STEP;

                        // Reversal sets the order in which the model queries are issued. The
                        // adapter order still follows the order the answers arrive.
                        Collections.reverse(dataPackSet);
                        for(BasicModelPack modelPack: dataPackSet) {
                            loadModel(modelPack.ownerId, modelPack.id);
                        }
                        // A page with no valid entries sets the "nothing to show" text, while any
                        // other page keeps the loading text.
                        setupListViewFace(dataPackSet.isEmpty() ? 1 : 0);

                        vRoot.findViewById(R.id.prg_loading_more).setVisibility(View.GONE);
                        isLoading = false;
                    }
                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        vRoot.findViewById(R.id.prg_loading_more).setVisibility(View.GONE);
                        isLoading = false;
                    }
                });
    }

    /**
     * Each listener detaches itself and drops its map entry on either outcome, so onDestroy only
     * removes queries still waiting.
     */
    private void loadModel(final String ownerId, final String modelId) {
        final Query query = DbRef.getInstance().getModelRef(ownerId, modelId);
        final ValueEventListener valueEventListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                query.removeEventListener(this);
                mQueryListenerCollection.remove(query);
                ModelPack dataPack = new ModelPack();
                dataPack.fillFromDataSnapshot(dataSnapshot);
                // Every fetched pack goes to the error reporter, including ones that are then
                // skipped as invalid or private.
                mErrorReporter.checkForError(modelId, ownerId, dataPack);
                if(dataPack.isValid() && dataPack.isPublic()) {
                    mModelAdapter.addItemNormally(dataPack);
                    setupListViewFace(2);
                }
            }
            @Override
            public void onCancelled(DatabaseError databaseError) {
                query.removeEventListener(this);
                mQueryListenerCollection.remove(query);
            }
        };
        // Recorded in the map so onDestroy can detach it if the fragment goes away before the
        // answer comes.
        mQueryListenerCollection.put(query, valueEventListener);
        query.addListenerForSingleValueEvent(valueEventListener);
    }

    /**
     * Mode 0 hides the empty-view image and button and shows the loading texts. Mode 1 replaces
     * the texts with the empty-feed message. Any other mode leaves the views unchanged.
     */
    private void setupListViewFace(int mode) {
        if(mode == 0) {
            vRoot.findViewById(R.id.iv_empty_list).setVisibility(View.GONE);
            vRoot.findViewById(R.id.btn_empty_list).setVisibility(View.GONE);
            vRoot.findViewById(R.id.tv_title_empty_list).setVisibility(View.VISIBLE);
            vRoot.findViewById(R.id.tv_sub_title_empty_list).setVisibility(View.VISIBLE);
            ((TextView)vRoot.findViewById(R.id.tv_title_empty_list)).setText("Loading...");
            ((TextView)vRoot.findViewById(R.id.tv_sub_title_empty_list)).setText("Please wait");
        }else if(mode == 1) {
            ((TextView)vRoot.findViewById(R.id.tv_title_empty_list)).setText("Explore");
            ((TextView)vRoot.findViewById(R.id.tv_sub_title_empty_list)).setText("We have nothings to show for now.");
        }
    }

    @Override
    public void closeSearch() {
        // Restores the feed data the adapter held before a search replaced it.
        mModelAdapter.showOriginalData();
    }

    @Override
    public void populateFilter(String newText) {
        // Filters the items already in the adapter locally, without a server call.
        mModelAdapter.getFilter().filter(newText);
    }

    @Override
    public void populateSearch(final String text) {
        // The waiting dialog is dismissed on both success and failure. A successful search
        // replaces the adapter's contents with the results.
        final MaterialDialog dlg = DialogHelper.showWaitingDialog(getActivity(),"Search", "Searching "+text);
        WebApiInteractor.getInstance().search(text, new IWebApiCallback<List<ModelPack>>() {
            @Override
            public void onSuccess(List<ModelPack> modelPackList) {
                DialogHelper.dismissDialog(dlg);
                mModelAdapter.showSearchResult(modelPackList);
                // When the search finds nothing, the empty view names the query that failed.
                if(modelPackList.isEmpty()) {
                    ((TextView)vRoot.findViewById(R.id.tv_title_empty_list)).setText("Nothings to show!");
                    ((TextView)vRoot.findViewById(R.id.tv_sub_title_empty_list)).setText(text + " not found.");
                }
                Utility.hideKeyboard(getActivity(), 250);
            }

            @Override
            public void onFailure(String error) {
                DialogHelper.dismissDialog(dlg);
                Toast.makeText(getActivity(), "Searching failed! \nPlease try again.", Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void scrollTop() {
        if(mRecycler != null) {
            mRecycler.scrollToPosition(0);
        }
    }

    @Override
    public void onModelClick(ModelPack model) {
        ((ConnectionActivity)getActivity()).openGloPLayer(model);
    }

    @Override
    public void onModelMoreClick(ModelPack model) {
        // Item clicks are disabled while the more-options dialog is open and restored when it is
        // dismissed, so grid taps cannot open anything behind it.
        mModelAdapter.setModelClickListener(null);
        DialogInterface.OnDismissListener onDismissListener = new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                mModelAdapter.setModelClickListener(ExploreFrag.this);
            }
        };
        DialogHelper.showModelMoreDialog(getActivity(), model, false, mOnExportDialogRequested)
                .setOnDismissListener(onDismissListener);
    }

    /**
     * Toggles the stored column count between 3 and 2, with any stored value other than 3 becoming
     * 3. It then installs a new layout manager with a 120 ms auto transition and rebinds all
     * items.
     */
    private void switchColumnNumber() {
        TransitionSet transitionSet = new AutoTransition();
        transitionSet.setDuration(120);
        TransitionManager.beginDelayedTransition(mRecycler, transitionSet);

        int newColCount = 3;
        if(mPref.getGustUserRecycleViewColumnCount() == 3) {
            newColCount = 2;
        }
        mPref.setGustUserRecycleViewColumnCount(newColCount);
        RecyclerView.LayoutManager linearLayoutManager
                = new WrapContentStaggeredGridLayoutManager(mPref.getGustUserRecycleViewColumnCount(), OrientationHelper.VERTICAL);
        mRecycler.setLayoutManager(linearLayoutManager);
        mRecycler.setItemAnimator(new SlideDownAlphaAnimator());
        mModelAdapter.notifyDataSetChanged();
    }

    /**
     * Both actions first store the model on MainActivity, then open the dialog immediately only
     * when requestWritePermission returns true.
     */
    private ExportModelDialog.OnExportDialogRequested mOnExportDialogRequested = new ExportModelDialog.OnExportDialogRequested() {
        @Override
        public void onExportDialogRequested(ModelPack model) {
            ((MainActivity)getActivity()).mRequestedShareModel = model;
            if(((MainActivity)getActivity()).requestWritePermission(1030)) {
                new ExportModelDialog(getActivity(), true).showExportDialog(model);
            }
        }
        @Override
        public void onShareDialogRequested(ModelPack model) {
            ((MainActivity)getActivity()).mRequestedShareModel = model;
            if(((MainActivity)getActivity()).requestWritePermission(1030)) {
                new ExportModelDialog(getActivity(), true).showShareDialog(model);
            }
        }
    };


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.e("onActivityResult",""+requestCode);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Detaches only the model queries that never answered, since answered ones have already
        // removed themselves from the map.
        DbInteractor.removeListeners(mQueryListenerCollection);
    }

    /**
     * These click callbacks take no action in this feed.
     */
    @Override
    public void onChangePrivacyClick(ModelPack model) {

    }

    @Override
    public void onModelLongClick(ModelPack model) {

    }

    @Override
    public void onModelSelectedChange(ModelPack model, boolean isSelected) {

    }
}
