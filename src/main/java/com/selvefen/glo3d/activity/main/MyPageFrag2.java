/*
 * Shows the user's models from the database models reference in a paged RecyclerView, with search,
 * source filter, sort order and upload-progress display. getAllModels reads the whole reference
 * once, CreateAndSortAllModelsTask builds and sorts mAllModels off the main thread, reloadModels
 * runs FilterModelsTask, and its callback fills mFilteredModels, which loadMore feeds to the
 * adapter 25 at a time as the user scrolls. After that first load, a child listener keeps the
 * adapter and mAllModels in step with live database changes. A local broadcast receiver pushes
 * upload progress into the rows, and the click listeners route taps to capture, viewer, privacy,
 * share and delete dialogs.
 */
package com.selvefen.glo3d.activity.main;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.afollestad.materialdialogs.MaterialDialog;
import com.selvefen.glo3d.R;
import com.selvefen.glo3d.SubscriptionWarningHlp;
import com.selvefen.glo3d.activity.ConnectionActivity;
import com.selvefen.glo3d.adapter.ModelAdapterMyPage;
import com.selvefen.glo3d.automotive.pack.AutomotivePack;
import com.selvefen.glo3d.automotive.specs.AutomotiveSpecsActivity;
import com.selvefen.glo3d.automotive.vin.RecaptureManager;
import com.selvefen.glo3d.automotive.workflow.WorkFlowUtils;
import com.selvefen.glo3d.datapack.ModelPack;
import com.selvefen.glo3d.dialog.DialogHelper;
import com.selvefen.glo3d.dialog.ListDialog;
import com.selvefen.glo3d.export.model.ExportModelDialog;
import com.selvefen.glo3d.firebase.db.DbInteractor;
import com.selvefen.glo3d.firebase.db.DbRef;
import com.selvefen.glo3d.service.UploadManager;
import com.selvefen.glo3d.utils.PrefManager;
import com.selvefen.glo3d.utils.SaveManager;
import com.selvefen.glo3d.utils.Utility;
import com.selvefen.glo3d.utils.concurrent.TaskRunner;
import com.selvefen.glo3d.view.recycle.EndlessRecyclerViewScrollListener;
import com.selvefen.glo3d.view.recycle.RecyclerViewEmpSupport;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Callable;

public class MyPageFrag2 extends Fragment {

    /**
     * Called by reloadModels with the number of models that passed the current filter, each time
     * filtering finishes.
     */
    interface IListListener {
        void onListChanged(int size);
    }

    /**
     * Most items one loadMore call moves into the adapter; 60 filtered models arrive as pages of
     * 25, 25 and 10.
     */
    public static final int PAGINATION_STEP = 25;
    /**
     * May stay null; reloadModels checks it before calling.
     */
    IListListener mIListListener;
    private View vRoot;
    private RecyclerViewEmpSupport mRecyclerModels;
    private ModelAdapterMyPage mModelAdapter;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Replaced from preferences in onCreateView; CreateAndSortAllModelsTask sorts by create or
     * update time for "create" or "update", and by capture for any other value.
     */
    private String mSortBy = "create";
    /**
     * "all" applies no source filter; isInFilter acts only on "not_glo3d" and "glo3d".
     */
    private String mFilterBy = "all";
    /**
     * Search text; an empty value matches every model, because any string contains the empty
     * string.
     */
    private CharSequence mFilterConstraintValue = "";
    private PrefManager mPrefMgr;
    /**
     * Every valid model from the last full read, sorted; CreateAndSortAllModelsTask replaces the
     * list object and mModelListener inserts, replaces and removes entries in it.
     */
    private ArrayList<ModelPack> mAllModels = new ArrayList<>();
    /**
     * Filled from FilterModelsTask's result on the main thread and drained by loadMore. It holds
     * only the models not yet shown.
     */
    private final ArrayList<ModelPack> mFilteredModels = new ArrayList<>();
    /**
     * Reset by getAllModels and set again once loading finishes, so mModelListener ignores child
     * events until then and the snapshot read stays the source of the list.
     */
    private boolean mIsAnyModelLoaded = false;
    private MaterialDialog mWaitingDialog;
    private final TaskRunner mTaskRunner = new TaskRunner();

    public static MyPageFrag2 newInstance() {
        return new MyPageFrag2();
    }

    /**
     * A model passes when both tests hold: under "not_glo3d" it must be an inbound capture, under
     * "glo3d" it must not be, and a model still in the upload queue passes either. The text test
     * joins name, pin and every custom field value with "_"; for name "Blue Car" and pin "A12",
     * the constraint "CAR_a1" matches "blue car_a12". A null model never passes.
     */
    public boolean isInFilter(ModelPack model) {
        if (model == null) return false;
        boolean inFilter = true;

        if (mFilterBy.equals("not_glo3d")) {
            inFilter = model.isInboundCapture() || UploadManager.INSTANCE.inQueue(getActivity(), model.id);
        } else if (mFilterBy.equals("glo3d")) {
            inFilter = !model.isInboundCapture() || UploadManager.INSTANCE.inQueue(getActivity(), model.id);
        }

        // Both sides are lowercased, so the search ignores case.
        String constraint = mFilterConstraintValue.toString().toLowerCase();
        String filterStr = model.name + "_" + model.pin;

        // Values are appended in keySet order, so a constraint that spans two custom fields only
        // matches in that order.
        for (String attr : model.customFields.keySet()) {
            filterStr = (filterStr + "_" + model.getAttr(attr));
        }
        return filterStr.toLowerCase().contains(constraint) && inFilter;
    }

    /**
     * The recycler and swipe layout must exist before getAllModels, because its callbacks use
     * mModelAdapter and mSwipeRefreshLayout.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupModelsRecycler();
        setupSwipeRefresh();
        // Attached before the full read starts; the mIsAnyModelLoaded gate makes it drop events
        // until that read is done.
        DbRef.getInstance().getModelsRef().addChildEventListener(mModelListener);
        getAllModels();
    }

    /**
     * Starts a full reload: shows the waiting dialog and both spinners, clears the list and reads
     * the models reference once. loadMore, showEmptyList or onCancelled later dismisses the
     * dialog.
     */
    private void getAllModels() {
        mWaitingDialog = DialogHelper.showWaitingDialog(requireActivity(), null, "Loading Data");
        mIsAnyModelLoaded = false;
        vRoot.findViewById(R.id.prg_loading_more).setVisibility(View.VISIBLE);
        vRoot.findViewById(R.id.prg_loading_more2).setVisibility(View.VISIBLE);
        mAllModels.clear();
        DbRef.getInstance().getModelsRef().addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot d) {
                // The task returns the same list it stores in mAllModels, so the callback ignores
                // its argument and reloadModels reads the field.
                mTaskRunner.executeAsync(new CreateAndSortAllModelsTask(d), allModels -> {
                    mIsAnyModelLoaded = true;
                    reloadModels();
                });
            }

            // Hides the spinners, refresh indicator and dialog; the adapter keeps whatever rows it
            // already had.
            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                vRoot.findViewById(R.id.prg_loading_more).setVisibility(View.GONE);
                vRoot.findViewById(R.id.prg_loading_more2).setVisibility(View.GONE);
                mSwipeRefreshLayout.setRefreshing(false);
                DialogHelper.dismissDialog(mWaitingDialog);
            }
        });
    }

    /**
     * Filters mAllModels again without touching the database. The adapter is cleared before the
     * new results go in, so the first page starts at the top. An empty result goes to
     * showEmptyList, which also dismisses the waiting dialog.
     */
    private void reloadModels() {
        mTaskRunner.executeAsync(new FilterModelsTask(mAllModels), newFilteredModels -> {
            mSwipeRefreshLayout.setRefreshing(false);
            mModelAdapter.clear();
            mFilteredModels.clear();
            mFilteredModels.addAll(newFilteredModels);

            if (mIListListener != null) mIListListener.onListChanged(newFilteredModels.size());
            if (newFilteredModels.isEmpty()) {
                showEmptyList();
            } else {
                loadMore();
            }
        });
    }

    /**
     * Removes models from the head of mFilteredModels, so the sorted order is kept, and stops
     * after 25 or when the list is empty. When it is already empty the call only hides the
     * spinners and dialog. Each shown model also has its pending upload resumed.
     */
    private void loadMore() {
        vRoot.findViewById(R.id.prg_loading_more).setVisibility(View.VISIBLE);
        int counter = 0;
        while (counter < PAGINATION_STEP && !mFilteredModels.isEmpty()) {
            ModelPack model = mFilteredModels.get(0);
            mFilteredModels.remove(0);
            // The second argument is computed again under the current filter state, which may have
            // changed since FilterModelsTask ran.
            mModelAdapter.addItemNormally(model, isInFilter(model));
            counter++;
            UploadManager.INSTANCE.resume(getActivity(), model);
        }
        mIsAnyModelLoaded = true;
        vRoot.findViewById(R.id.prg_loading_more2).setVisibility(View.GONE);
        vRoot.findViewById(R.id.prg_loading_more).setVisibility(View.GONE);
        // A failure while dismissing the dialog is logged instead of thrown.
        try {
            DialogHelper.dismissDialog(mWaitingDialog);
        } catch (Exception e) {
            Log.e("MyPageFrag2", e.getMessage() + ":::");
        }
    }

    /**
     * Creates mPrefMgr and reads the saved sort and filter; onViewCreated runs later and needs
     * both.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        vRoot = inflater.inflate(R.layout.frag_my_page, container, false);
        mPrefMgr = new PrefManager(requireActivity());
        mSortBy = mPrefMgr.getDashSortBy();
        mFilterBy = mPrefMgr.getDashFilterBy();

        return vRoot;
    }

    private void setupSwipeRefresh() {
        mSwipeRefreshLayout = vRoot.findViewById(R.id.swipe_container);
        // Waits 1200 ms before reloading; the refresh spinner keeps turning until reloadModels or
        // onCancelled stops it.
        mSwipeRefreshLayout.setOnRefreshListener(() -> mSwipeRefreshLayout.postDelayed(() -> getAllModels(), 1200));
    }

    /**
     * The adapter receives mOnModelClickListener here, and its row layout and the layout manager
     * both follow the saved view type.
     */
    private void setupModelsRecycler() {
        mRecyclerModels = vRoot.findViewById(R.id.recycler_model);
        mRecyclerModels.setEmptyView(vRoot.findViewById(R.id.v_empty_list));
        mModelAdapter = new ModelAdapterMyPage((ConnectionActivity) getActivity(), true, true, mOnModelClickListener);
        mModelAdapter.viewType = mPrefMgr.getMyPageViewType();
        mRecyclerModels.setItemViewCacheSize(20);
        mRecyclerModels.setDrawingCacheEnabled(true);
        mRecyclerModels.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        mRecyclerModels.setAdapter(mModelAdapter);
        mRecyclerModels.setScrollDelay(0.1f);
        mRecyclerModels.setNestedScrollingEnabled(true);
        ((SimpleItemAnimator) mRecyclerModels.getItemAnimator()).setSupportsChangeAnimations(false);
        mModelAdapter.manageDummyMargin = false;
        setupRecycler(mPrefMgr.getMyPageViewType());
    }

    /**
     * Type 1 gets a vertical staggered grid with column_count spans; any other value gets a
     * vertical linear list. Each branch attaches an endless-scroll listener that calls loadMore to
     * show the next page.
     */
    private void setupRecycler(int viewTtpe) {
        // view type 1 is the grid layout
        if (viewTtpe == 1) {
            int spanCount = getResources().getInteger(R.integer.column_count);
            StaggeredGridLayoutManager stagg = new StaggeredGridLayoutManager(spanCount, StaggeredGridLayoutManager.VERTICAL);
            mRecyclerModels.setLayoutManager(stagg);
            mRecyclerModels.addOnScrollListener(new EndlessRecyclerViewScrollListener(stagg) {
                @Override
                public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                    loadMore();
                }
            });
        } else {
            LinearLayoutManager linear = new LinearLayoutManager(requireContext(), LinearLayoutManager.VERTICAL, false);
            mRecyclerModels.setLayoutManager(linear);
            mRecyclerModels.addOnScrollListener(new EndlessRecyclerViewScrollListener(linear) {
                @Override
                public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                    loadMore();
                }
            });
        }
    }

    /**
     * The adapter toggles its own type; the new type is saved to preferences, the layout manager
     * is rebuilt, and the new type is returned to the caller.
     */
    public int switchViewMode() {
        int viewType = mModelAdapter.switchViewType();
        mPrefMgr.setMyPageViewType(viewType);
        setupRecycler(viewType);
        return viewType;
    }

    /**
     * Stops all loading indicators. The capture button and the first-model prompt are hidden under
     * the "not_glo3d" filter and shown for any other filter.
     */
    private void showEmptyList() {
        vRoot.findViewById(R.id.prg_loading_more).setVisibility(View.GONE);
        vRoot.findViewById(R.id.prg_loading_more2).setVisibility(View.GONE);
        mSwipeRefreshLayout.setRefreshing(false);
        int mode = mFilterBy.equals("not_glo3d") ? View.INVISIBLE : View.VISIBLE;
        vRoot.findViewById(R.id.btn_capture).setVisibility(mode);
        vRoot.findViewById(R.id.your_first_model).setVisibility(mode);
        DialogHelper.dismissDialog(mWaitingDialog);
    }

    /**
     * Refreshes the rows whenever the fragment becomes visible; the null check covers calls made
     * before onViewCreated has built the adapter.
     */
    @Override
    public void setMenuVisibility(final boolean visible) {
        super.setMenuVisibility(visible);
        if (visible) {
            if (mModelAdapter != null) mModelAdapter.refresh();
        }
    }

    public void scrollTop() {
        if (mRecyclerModels != null) mRecyclerModels.scrollToPosition(0);
    }

    /**
     * Only filters again; the database is not read.
     */
    public void populateSearch(String value) {
        mFilterConstraintValue = value;
        reloadModels();
    }

    /**
     * Saves the filter to preferences before filtering again, so it survives a restart.
     */
    public void populateFilter(@NonNull String filter) {
        mPrefMgr.setDashFilterBy(filter);
        mFilterBy = filter;
        reloadModels();
    }

    /**
     * Sorting happens only in CreateAndSortAllModelsTask, so a new sort order needs a full
     * database read.
     */
    public void populateSort(@NonNull String sort) {
        mPrefMgr.setDashSortBy(sort);
        mSortBy = sort;
        getAllModels();
    }

    /**
     * Registered only while resumed and removed in onPause, so progress broadcasts sent while
     * paused are not shown.
     */
    @Override
    public void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mUploadReceiver,
                new IntentFilter("action_upload"));
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mUploadReceiver);
    }

    /**
     * Removes the child listener added in onViewCreated, so no database events reach this fragment
     * afterwards.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        DbRef.getInstance().getModelsRef().removeEventListener(mModelListener);
    }

    /**
     * Reads the model id, step (default 1001) and progress (default -1) and applies them to the
     * matching row on the UI thread. It returns early when the fragment has no activity.
     */
    private final BroadcastReceiver mUploadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent i) {
            Activity activity = getActivity();
            if (activity == null) return;
            activity.runOnUiThread(() -> {
                        if (i.getAction().equals("action_upload")) {
                            String id = i.getStringExtra("model_address");
                            int uploadStep = i.getIntExtra("upload_step", 1001);
                            float uploadProgress = i.getFloatExtra("upload_progress", -1.0f);
                            // Rounds to two decimals: 0.4567 becomes round(45.67) = 46, then 0.46.
                            // A missing progress stays -1.0 and fails the check below, so nothing
                            // is updated.
                            uploadProgress = (float) Math.round(uploadProgress * 100) / 100;
                            if (mModelAdapter != null && uploadProgress > -1)
                                mModelAdapter.updateItemStatus(id, uploadStep, uploadProgress);
                        }
                    }
            );
        }
    };

    /**
     * Mirrors live database changes into both the adapter and mAllModels. Each snapshot is parsed
     * into a new ModelPack.
     */
    private final ChildEventListener mModelListener = new ChildEventListener() {

        private ModelPack getPack(DataSnapshot dataSnapshot) {
            ModelPack pack = new ModelPack();
            pack.fillFromDataSnapshot(dataSnapshot);
            return pack;
        }

        // A valid model updates its existing row or is inserted at the top, is added or replaced
        // in mAllModels (matched by ModelPack equality), and the list scrolls to the top. An
        // invalid model is only marked done in the upload manager.
        @Override
        public void onChildAdded(DataSnapshot dataSnapshot, String s) {
            if (!mIsAnyModelLoaded) return;
            ModelPack model = getPack(dataSnapshot);

            if (model.isValid()) {
                if (mModelAdapter.updateItem(model) < 0) {
                    mModelAdapter.addItemTop(model, isInFilter(model));
                }

                int extIdx = mAllModels.indexOf(model);
                if (extIdx >= 0) {
                    mAllModels.set(extIdx, model);
                } else {
                    mAllModels.add(model);
                }
                mRecyclerModels.smoothScrollToPosition(0);

                UploadManager.INSTANCE.resume(getActivity(), model);
            } else {
                UploadManager.INSTANCE.done(getActivity(), model.id);
            }
        }

        // An unknown valid model is inserted at the top. For a known model that is processing, has
        // a background error or is queued for upload, only the row is updated and the method
        // returns, so mAllModels keeps its earlier copy until a later change. Otherwise a changed
        // editVersion deletes the local files of the current copy before the row is updated. An
        // invalid model loses its row.
        @Override
        public void onChildChanged(DataSnapshot dataSnapshot, String s) {
            if (!mIsAnyModelLoaded) return;
            ModelPack updatedModel = getPack(dataSnapshot);

            if (updatedModel.isValid()) {
                ModelPack currentModel = mModelAdapter.getItem(updatedModel);
                if (currentModel == null) {
                    mModelAdapter.addItemTop(updatedModel, isInFilter(updatedModel));
                } else {
                    if (updatedModel.isProcessing() || updatedModel.bgRequestHasError() || UploadManager.INSTANCE.inQueue(getActivity(), updatedModel.id)) {
                        mModelAdapter.updateItem(updatedModel);
                        return;
                    }
                    if (currentModel != null && currentModel.editVersion != updatedModel.editVersion) {
                        new SaveManager(getActivity()).deleteAllRelatedModelFile(currentModel);
                    }
                    mModelAdapter.updateItem(updatedModel);
                }

                int extIdx = mAllModels.indexOf(updatedModel);
                if (extIdx >= 0) {
                    mAllModels.set(extIdx, updatedModel);
                } else {
                    mAllModels.add(updatedModel);
                }
            } else {
                mModelAdapter.removeItem(updatedModel);
                UploadManager.INSTANCE.done(getActivity(), updatedModel.id);
            }

        }

        // Removes the row, ends any upload, drops the entry from mAllModels and deletes the
        // model's local files.
        @Override
        public void onChildRemoved(DataSnapshot dataSnapshot) {
            if (!mIsAnyModelLoaded) return;
            ModelPack removedModel = getPack(dataSnapshot);
            mModelAdapter.removeItem(removedModel);
            UploadManager.INSTANCE.done(getActivity(), removedModel.id);
            int extIdx = mAllModels.indexOf(removedModel);
            if (extIdx >= 0) {
                mAllModels.remove(extIdx);
            }
            new SaveManager(getActivity()).deleteAllRelatedModelFile(removedModel);
        }

        @Override
        public void onChildMoved(DataSnapshot dataSnapshot, String s) {
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {
        }
    };

    /**
     * Share requests are stored on the hosting MainActivity first. A public or unlisted model goes
     * straight to the share dialog; a private one goes through a dialog that offers to make it
     * public.
     */
    private final ExportModelDialog.OnExportDialogRequested mOnExportDialogRequested = new ExportModelDialog.OnExportDialogRequested() {
        @Override
        public void onExportDialogRequested(ModelPack model) {
            new ExportModelDialog(getActivity(), true).showExportDialog(model);
        }

        @Override
        public void onShareDialogRequested(ModelPack model) {
            ((MainActivity) getActivity()).mRequestedShareModel = model;
            if (model.isPublic() || model.isUnlisted()) {
                export(model);
            } else {
                DialogHelper.showChangeModelPrivacyForShareDialog(getActivity(), model, (dialog, which) -> {
                    dialog.dismiss();
                    // Goes ahead when the subscription check allows it or the model is already
                    // public. permissionState is also set locally so the share dialog sees
                    // "public" without waiting for the database.
                    if (new SubscriptionWarningHlp(getActivity()).isValidToMakePublic(!model.isPublic()) || model.isPublic()) {
                        DbInteractor.getInstance().changeModelPrivacy(model, "public");
                        model.permissionState = "public";
                        export(model);
                    }
                });
            }
        }

        private void export(ModelPack model) {
            new ExportModelDialog(getActivity(), true).showShareDialog(model);
        }

    };

    /**
     * Maps list positions to privacy values: 0 is public, and only when the subscription check
     * allows it, 1 is unlisted and 2 is private. Any other position only dismisses the dialog.
     */
    private ListDialog.OnListDialogItemListener getChangeModelPrivacyListener(@NonNull ModelPack model) {
        return (listDialog, subject, which, name) -> {
            listDialog.dismiss();
            switch (which) {
                case 0:
                    if (new SubscriptionWarningHlp(getActivity()).isValidToMakePublic(!model.isPublic())) {
                        DbInteractor.getInstance().changeModelPrivacy(model, "public");
                    }
                    break;
                case 1:
                    DbInteractor.getInstance().changeModelPrivacy(model, "unlisted");
                    break;
                case 2:
                    DbInteractor.getInstance().changeModelPrivacy(model, "private");
                    break;
            }
        };
    }

    private final ModelAdapterMyPage.OnModelClickListener mOnModelClickListener = new ModelAdapterMyPage.OnModelClickListener() {
        // Branches are checked in order: a queued upload shows a wait alert; a model not yet
        // captured opens the specs screen through the workflow, unless DialogHelper reports it as
        // still processing; a low-frame or inbound model offers capture or view; anything else
        // opens the player.
        @Override
        public void onModelClick(ModelPack model) {

            if (UploadManager.INSTANCE.inQueue(getActivity(), model.id)) {
                DialogHelper.showAlertDialog(getActivity(), "Uploading", "Please wait", "ok");
            } else if (model.isNotCaptured) {
                if (DialogHelper.isModelProcessing(getContext(), model)) return;
                WorkFlowUtils workFlowUtils = new WorkFlowUtils((ConnectionActivity) requireActivity(), model.verticalType);
                workFlowUtils.init(cars -> {
                    AutomotivePack pack = workFlowUtils.instance(model);
                    AutomotiveSpecsActivity.Companion.start(((ConnectionActivity) getActivity()), pack, false);
                    return null;
                });
            } else if ((model.frameRate <= 1) && (model.mainFrames.size() <= 1) || model.isInboundCapture()) {
                ListDialog listDialog = new ListDialog(requireActivity(), "Capture Model", "View Model");
                listDialog.setListener((dialog, subject, which, name) -> {
                    switch (which) {
                        case 0:
                            new RecaptureManager(
                                    (ConnectionActivity) requireActivity(),
                                    null,
                                    RecaptureManager.RequestSource.RecaptureDetectBySystem
                            ).recaptureRequest(model);
                            break;
                        case 1:
                            ((ConnectionActivity) getActivity()).openGloPLayer(model);
                            break;
                    }
                });
                listDialog.show("Choose your action");
            } else {
                ((ConnectionActivity) getActivity()).openGloPLayer(model);
            }
        }

        @Override
        public void onModelLongClick(ModelPack model) {
            onModelMoreClick(model);
        }

        @Override
        public void onModelSelectedChange(ModelPack model, boolean selected) {
        }

        @Override
        public void onChangePrivacyClick(ModelPack model) {
            if (UploadManager.INSTANCE.inQueue(getActivity(), model.id)) {
                DialogHelper.showAlertDialog(getActivity(), "Uploading", "Please wait", "ok");
            } else {
                DialogHelper.showChangeModelPrivacyDialog(getActivity(), model, getChangeModelPrivacyListener(model));
            }
        }

        // For a queued upload, and only if deleting from the app is allowed, offers a single
        // Delete item whose confirmation stops the upload. Otherwise it shows the settings dialog;
        // row clicks are detached while that dialog is open and restored when it is dismissed.
        @Override
        public void onModelMoreClick(final ModelPack model) {
            if (UploadManager.INSTANCE.inQueue(getActivity(), model.id)) {
                if (!mPrefMgr.getGeneralUserSettings().isMobileAppDelDisabled) {
                    SpannableString ss1 = new SpannableString("Delete");
                    // The color span covers the whole label.
                    ss1.setSpan(new ForegroundColorSpan(-1428701), 0, ss1.length(), 0);
                    ListDialog listDialog = new ListDialog(getActivity(), ss1);
                    listDialog.setListener((dialog, subject, which, name) -> {
                        switch (which) {
                            case 0:
                                DialogHelper.showAlertDialog(getActivity(),
                                        "Delete",
                                        getActivity().getString(R.string.delete_permanently_question),
                                        getActivity().getString(R.string.delete),
                                        getActivity().getString(R.string.cancel), (dialog4, which4) -> {
                                            UploadManager.INSTANCE.stop(getActivity(), model.id);
                                            dialog4.dismiss();
                                            Toast.makeText(getActivity(), getActivity().getString(R.string.one_item_deleted), Toast.LENGTH_SHORT).show();
                                        });
                                break;
                        }
                    });
                    listDialog.show(null);
                }
            } else {
                mModelAdapter.setModelClickListener(null);
                    DialogInterface.OnDismissListener dismissListener3 = dialog3 -> {
                        mModelAdapter.setModelClickListener(mOnModelClickListener);
                    };
                    DialogHelper.showModelSettingDialog((AppCompatActivity) getActivity(),
                            model,
                            getChangeModelPrivacyListener(model),
                            mOnExportDialogRequested)
                            .setOnDismissListener(dismissListener3);
            }

        }

        // The keyboard is hidden 250 ms after the rename dialog closes.
        @Override
        public void onModelEditName(ModelPack model) {
            DialogHelper.showModelRenameDialog(getActivity(), model)
                    .setOnDismissListener(dialog1 -> Utility.hideKeyboard(
                            getActivity(), 250));
        }
    };

    /**
     * Copies its input at construction, so later edits to mAllModels do not disturb the loop. The
     * result is a new list; the callback copies it into mFilteredModels on the main thread, where
     * loadMore drains it.
     */
    class FilterModelsTask implements Callable<List<ModelPack>> {

        private final List<ModelPack> originals = new ArrayList<>();

        FilterModelsTask(List<ModelPack> originals) {
            this.originals.addAll(originals);
        }

        /**
         * Keeps the input order, except that queued models go to the front in reverse order: A,
         * B(queued), C, D(queued) gives D, B, A, C.
         */
        @Override
        public List<ModelPack> call() {
            List<ModelPack> filteredModels = new ArrayList<>();
            for (ModelPack model : originals) {
                if (isInFilter(model)) {
                    if (UploadManager.INSTANCE.inQueue(getActivity(), model.id)) {
                        filteredModels.add(0, model);
                    } else {
                        filteredModels.add(model);
                    }
                }
            }
            return filteredModels;
        }
    }

    /**
     * Builds ModelPacks from every child of the snapshot and keeps only the valid ones. It writes
     * the list straight into mAllModels and returns that same list.
     */
    private class CreateAndSortAllModelsTask implements Callable<List<ModelPack>> {
        private final DataSnapshot dataSnapshot;

        CreateAndSortAllModelsTask(DataSnapshot dataSnapshot) {
            this.dataSnapshot = dataSnapshot;
        }

        /**
         * If sorting throws, the error is logged and the list keeps the snapshot's child order.
         */
        @Override
        public List<ModelPack> call() {
            mAllModels = new ArrayList<>();
            for (DataSnapshot ds : dataSnapshot.getChildren()) {
                ModelPack model = new ModelPack();
                model.fillFromDataSnapshot(ds);
                if (model.isValid()) {
                    mAllModels.add(model);
                }
            }

            try {
                // "create" and "update" pick their own comparators; any other value compares by
                // capture.
                Comparator<ModelPack> comparator = "create".equals(mSortBy) ? (lhs, rhs) -> lhs.compareByCreate(rhs) : "update".equals(mSortBy) ? (lhs, rhs) -> lhs.compareByUpdate(rhs) : (lhs, rhs) -> lhs.compareByCapture(rhs);
                Collections.sort(mAllModels, comparator);
            } catch (Exception e) {
                Log.e("sorting", e.getMessage() + "::");
            }
            return mAllModels;
        }
    }
}
