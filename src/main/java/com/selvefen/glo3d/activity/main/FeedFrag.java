/*
 * Shows a paged feed of public models in a staggered grid, loaded from the Firebase database in
 * two steps. getModels reads one page of feed entries, and loadModel then fetches each entry's
 * full model and adds it to the adapter when its answer arrives. The isLoading flag keeps page
 * requests from overlapping, and loadedModelsCount and lastModelId carry paging state between
 * pages. Pending per-model listeners are kept in a map so onDestroy can detach them. Search,
 * filtering, export and share are handed to the adapter, the web API and MainActivity.
 */
package com.selvefen.glo3d.activity.main;

import android.content.DialogInterface;
import android.os.Bundle;
import android.transition.AutoTransition;
import android.transition.TransitionManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.afollestad.materialdialogs.MaterialDialog;
import com.selvefen.glo3d.ErrorReporter;
import com.selvefen.glo3d.R;
import com.selvefen.glo3d.activity.ConnectionActivity;
import com.selvefen.glo3d.activity.discoverpeople.DiscoverPeopleActivity;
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

public class FeedFrag extends BaseFrag implements ModelAdapter2.OnModelClickListener {
    /**
     * Page size: it is passed to the feed query, caps how many snapshot children one page reads,
     * and sets the item view cache size.
     */
    private final static int PAGINATION_STEP = 20;
    /**
     * Modes for setupListViewFace; only the loading and empty modes change any views there.
     */
    private final static int LIST_LOADING_UI = 0;
    private final static int LIST_EMPTY_UI = 1;
    private final static int LIST_SHOW_UI = 2;
    private View vRoot;
    private ModelAdapter2 mModelAdapter;
    private RecyclerViewEmpSupport mRecycler;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Set while a feed page request is in flight; getModels returns at once when it is true, so
     * scroll and refresh triggers cannot start a second page request.
     */
    private boolean isLoading = false;
    /**
     * Offset passed to getFeedsRef; it grows by PAGINATION_STEP per page answered, whatever number
     * of entries was valid.
     */
    private int loadedModelsCount = 0;
    /**
     * Key of the first child of the last feed snapshot, and null before the first page or after a
     * refresh.
     */
    private String lastModelId = null;
    private PrefManager mPref;
    /**
     * Per-model queries still waiting for an answer, each mapped to its listener; entries are
     * removed when their callback fires.
     */
    private HashMap<Query, ValueEventListener> mQueryListenerCollection = new HashMap<>();

    private ErrorReporter mErrorReporter = new ErrorReporter();

    public static Fragment newInstance() {
        return new FeedFrag();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        vRoot = inflater.inflate(R.layout.activity_explore_feed, container, false);
        bindUi();
        setupSwipeRefresh();

        // Starts the first page once the views and the refresh listener exist, because getModels
        // touches vRoot and mSwipeRefreshLayout.
        getModels();
        return vRoot;
    }

    private void bindUi() {
        mPref = new PrefManager(getActivity());
        // The column count comes from resources here; switchColumnNumber uses the preference value
        // instead.
        int columnCount = getResources().getInteger(R.integer.column_count);
        WrapContentStaggeredGridLayoutManager mLayoutManager = new WrapContentStaggeredGridLayoutManager(columnCount, StaggeredGridLayoutManager.VERTICAL);

        mModelAdapter = new ModelAdapter2((ConnectionActivity) getActivity(), true, false, this);
        mModelAdapter.manageDummyMargin = false;
        mRecycler = (RecyclerViewEmpSupport) vRoot.findViewById(R.id.recycler);
        // The cache holds one page's worth of item views.
        mRecycler.setItemViewCacheSize(PAGINATION_STEP);
        mRecycler.setDrawingCacheEnabled(true);
        mRecycler.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);

        mRecycler.setEmptyView(vRoot.findViewById(R.id.v_empty_list));
        mRecycler.setAdapter(mModelAdapter);
        mRecycler.setLayoutManager(mLayoutManager);
        // Scrolling near the end triggers another page; repeated triggers while a page loads are
        // dropped by the isLoading check in getModels.
        mRecycler.addOnScrollListener(new EndlessStaggeredListener(mLayoutManager) {
            @Override
            public void onLoadMore(RecyclerView recyclerView) {
                getModels();
            }
        });

        // The recycler starts empty, so the empty view shows the loading text until data arrives.
        setupListViewFace(LIST_LOADING_UI);

    }

    private void setupSwipeRefresh() {
        mSwipeRefreshLayout = (SwipeRefreshLayout) vRoot.findViewById(R.id.swipe_container);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // After 1200 ms the adapter is cleared, paging state is reset and the first page
                // is requested again.
                loadedModelsCount = 0;
                mSwipeRefreshLayout.postDelayed(new Runnable() {
                    @Override public void run() {
                        mModelAdapter.clear();
                        lastModelId = null;
                        loadedModelsCount = 0;
                        getModels();
                    }
                }, 1200);
            }
        });
    }

    private void getModels() {
        if (isLoading)
            return;
        isLoading = true;
        // The "loading more" spinner only appears for pages after the first; the first page uses
        // the empty-view loading face instead.
        if (loadedModelsCount > 0)
            vRoot.findViewById(R.id.prg_loading_more).setVisibility(View.VISIBLE);
        DbRef.getInstance().getFeedsRef(loadedModelsCount, PAGINATION_STEP).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // Stops the pull-to-refresh indicator whether this page came from a refresh or
                // from scrolling.
                mSwipeRefreshLayout.setRefreshing(false);
                List<BasicModelPack> modelPacks = new ArrayList<>();
                int i = 0;
                for (DataSnapshot s : dataSnapshot.getChildren()) {
                    BasicModelPack modelPack = new BasicModelPack();
                    modelPack.fillFromDataSnapshot(s);
                    // stop at the first entry of the previously loaded page
                    if (s.getKey().equals(lastModelId))
                        break;
                    // Invalid entries still count toward the PAGINATION_STEP cap through i but are
                    // not queued for loading.
                    if (modelPack.isValid())
                        modelPacks.add(modelPack);
                    i++;
                    if (i == PAGINATION_STEP)
                        break;
                }

                // Records the first child's key, for example k1 from children k1..k20, so the next
                // page's loop stops when it reaches k1.
                if (dataSnapshot.getChildren().iterator().hasNext())
                    lastModelId = dataSnapshot.getChildren().iterator().next().getKey();
                loadedModelsCount += PAGINATION_STEP;
                // Model requests are issued in reverse snapshot order; items are added to the
                // adapter in the order their answers arrive.
                Collections.reverse(modelPacks);
                for (BasicModelPack modelPack : modelPacks) {
                    loadModel(modelPack.ownerId, modelPack.id);
                }
                // Models arrive later through loadModel, so a non-empty page keeps the
                // "Loading..." face; LIST_SHOW_UI is set only when a valid public model is
                // actually added. If none qualifies, loadModel shows the empty face.
                setupListViewFace(mModelAdapter.getItemCount() + modelPacks.size() != 0 ? LIST_LOADING_UI : LIST_EMPTY_UI);
                vRoot.findViewById(R.id.prg_loading_more).setVisibility(View.GONE);
                // Cleared only after the face is set, so a loadModel callback sees isLoading false
                // only once the page's bookkeeping is done.
                isLoading = false;
            }

            @Override public void onCancelled(@NonNull DatabaseError databaseError) {
                mSwipeRefreshLayout.setRefreshing(false);
                vRoot.findViewById(R.id.prg_loading_more).setVisibility(View.GONE);
                isLoading = false;
            }
        });
    }

    private void loadModel(String ownerId, String modelId) {
        // Each model is read once; the listener detaches itself and leaves the pending map in both
        // callbacks.
        final Query query = DbRef.getInstance().getModelRef(ownerId, modelId);
        ValueEventListener valueEventListener = new ValueEventListener() {
            @Override public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                query.removeEventListener(this);
                // Removal comes before the empty check below, which needs the map to be empty.
                // With three private models pending, only the third answer finds the map empty and
                // can show the empty face.
                mQueryListenerCollection.remove(query);
                ModelPack modelPack = new ModelPack();
                modelPack.fillFromDataSnapshot(dataSnapshot);
                // Receives the requested ids together with the filled pack.
                mErrorReporter.checkForError(modelId, ownerId, modelPack);
                // Private or invalid models are skipped; the empty face is shown once no
                // request is pending and nothing was added.
                if (modelPack.isValid() && modelPack.isPublic()) {
                    mModelAdapter.addItemNormally(modelPack);
                    setupListViewFace(LIST_SHOW_UI);
                } else if (mModelAdapter.getItemCount() == 0 && mQueryListenerCollection.isEmpty() && !isLoading) {
                    setupListViewFace(LIST_EMPTY_UI);
                }
            }

            @Override public void onCancelled(@NonNull DatabaseError databaseError) {
                query.removeEventListener(this);
                mQueryListenerCollection.remove(query);
            }
        };
        // Registered before the request so onDestroy can hand it to DbInteractor.removeListeners
        // if the fragment goes away first.
        mQueryListenerCollection.put(query, valueEventListener);
        query.addListenerForSingleValueEvent(valueEventListener);
    }

    /**
     * Only the loading and empty modes change views; any other mode, LIST_SHOW_UI included, leaves
     * them as they are, and the recycler's empty view handling decides visibility.
     */
    private void setupListViewFace(int mode) {
        //list loading face
        if (mode == LIST_LOADING_UI) {
            vRoot.findViewById(R.id.iv_empty_list).setVisibility(View.GONE);
            vRoot.findViewById(R.id.btn_empty_list).setVisibility(View.GONE);

            vRoot.findViewById(R.id.tv_title_empty_list).setVisibility(View.VISIBLE);
            vRoot.findViewById(R.id.tv_sub_title_empty_list).setVisibility(View.VISIBLE);
            ((TextView) vRoot.findViewById(R.id.tv_title_empty_list)).setText("Loading...");
            ((TextView) vRoot.findViewById(R.id.tv_sub_title_empty_list)).setText("Please wait");
        } else if (mode == LIST_EMPTY_UI) {
            ((TextView) vRoot.findViewById(R.id.tv_title_empty_list)).setText("Nothings to show!");
            ((TextView) vRoot.findViewById(R.id.tv_sub_title_empty_list)).setText("You have not followed anyone.");

            vRoot.findViewById(R.id.iv_empty_list).setVisibility(View.VISIBLE);
            vRoot.findViewById(R.id.btn_empty_list).setVisibility(View.VISIBLE);
            // The empty face offers a button that opens DiscoverPeopleActivity.
            vRoot.findViewById(R.id.btn_empty_list).setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    DiscoverPeopleActivity.start(getActivity());
                }
            });
        }
    }

    @Override
    public void closeSearch() {
        // Leaving search hands back to the adapter's non-search data.
        mModelAdapter.showOriginalData();
    }

    @Override
    public void populateFilter(String query) {

        // Filtering runs through the adapter's Filter and does not contact the server.
        mModelAdapter.getFilter().filter(query);

    }

    @Override
    public void populateSearch(final String query) {
        // The waiting dialog is dismissed in both the success and the failure callback.
        final MaterialDialog dlg = DialogHelper.showWaitingDialog(getActivity(), "Search", "Searching " + query);
        WebApiInteractor.getInstance().search(query, new IWebApiCallback<List<ModelPack>>() {
            @Override
            public void onSuccess(List<ModelPack> result) {
                DialogHelper.dismissDialog(dlg);
                mModelAdapter.showSearchResult(result);
                // An empty result swaps the empty-view texts to a not-found message that names the
                // query.
                if(result.isEmpty()){
                    ((TextView) vRoot.findViewById(R.id.tv_title_empty_list)).setText("Nothings to show!");
                    ((TextView) vRoot.findViewById(R.id.tv_sub_title_empty_list)).setText(query + " not found.");
                }
                Utility.hideKeyboard(getActivity(), 250);
            }

            @Override
            public void onFailure(String error) {
                DialogHelper.dismissDialog(dlg);
                // On failure the adapter keeps its current data and only a toast is shown.
                Toast.makeText(getActivity(), "Searching failed! \nPlease try again.", Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void scrollTop() {
        if (mRecycler != null) {
            mRecycler.scrollToPosition(0);
        }

    }

    @Override
    public void onModelClick(ModelPack model) {
        ((ConnectionActivity) getActivity()).openGloPLayer(model);
    }

    @Override
    public void onModelSelectedChange(ModelPack model, boolean isSelected) {
        //empty
    }

    @Override
    public void onModelMoreClick(final ModelPack model) {
        // Item clicks are disabled while the more dialog is open and restored by the dismiss
        // listener, so taps on the grid cannot act during the dialog.
        mModelAdapter.setModelClickListener(null);
        final DialogInterface.OnDismissListener dismissListener = dialog -> mModelAdapter.setModelClickListener(FeedFrag.this);
        DialogHelper.showModelMoreDialog(getActivity(), model, false, mOnExportDialogRequested)
                .setOnDismissListener(dismissListener);
    }

    /**
     * Both callbacks store the chosen model on MainActivity before asking for write permission
     * with request code 1030, and open the dialog right away only when requestWritePermission
     * returns true.
     */
    private ExportModelDialog.OnExportDialogRequested mOnExportDialogRequested = new ExportModelDialog.OnExportDialogRequested() {
        @Override
        public void onExportDialogRequested(ModelPack shareModel) {
            ((MainActivity) getActivity()).mRequestedShareModel = shareModel;
            if (((MainActivity) getActivity()).requestWritePermission(1030)) {
                ExportModelDialog exportModelDialog = new ExportModelDialog(getActivity(), true);
                exportModelDialog.showExportDialog(shareModel);
            }
        }

        @Override
        public void onShareDialogRequested(ModelPack shareModel) {
            ((MainActivity) getActivity()).mRequestedShareModel = shareModel;
            if (((MainActivity) getActivity()).requestWritePermission(1030)) {
                ExportModelDialog exportModelDialog = new ExportModelDialog(getActivity(), true);
                exportModelDialog.showShareDialog(shareModel);
            }
        }
    };

    @Override
    public void onChangePrivacyClick(ModelPack model) {

    }

    @Override
    public void onModelLongClick(ModelPack model) {

    }


    /**
     * Toggles the stored column count: 3 becomes 2, and any other value becomes 3. The transition
     * is begun before the layout manager swap so the change animates over 120 ms.
     */
    private void switchColumnNumber() {
        AutoTransition autoTransition = new AutoTransition();
        autoTransition.setDuration(120);
        TransitionManager.beginDelayedTransition(mRecycler, autoTransition);

        int updateCount = mPref.getGustUserRecycleViewColumnCount() == 3 ? 2 : 3;
        mPref.setGustUserRecycleViewColumnCount(updateCount);
        mRecycler.setLayoutManager(new WrapContentStaggeredGridLayoutManager(mPref.getGustUserRecycleViewColumnCount(), StaggeredGridLayoutManager.VERTICAL));
        mRecycler.setItemAnimator(new SlideDownAlphaAnimator());
        mModelAdapter.notifyDataSetChanged();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Detaches every per-model listener still waiting so no callback touches the adapter or
        // views after destruction.
        DbInteractor.removeListeners(mQueryListenerCollection);
    }
}
