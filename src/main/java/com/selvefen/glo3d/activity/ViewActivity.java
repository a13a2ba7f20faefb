/*
 * Shows one stored 360-degree model and the actions its viewer can take on it. The model record is
 * read once from the Firebase Realtime Database by owner and model id. A valid record flows from
 * loadModel to onModelLoad and then onModelChanged, which fill the screen. It then flows either to
 * a frame download through startDownloadModel, or straight to downloadDone when the frames are
 * already on disk or the model is queued for upload. After each valid load, two chained single
 * reads fetch the vertical's unit settings and then its spec template, and these fill the custom
 * field list. mModelPack is the state shared by every handler, and it stays null until the first
 * valid load, so handlers that may fire earlier check it first.
 */
package com.selvefen.glo3d.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bumptech.glide.signature.ObjectKey;
import com.selvefen.glo3d.ErrorReporter;
import com.selvefen.glo3d.R;
import com.selvefen.glo3d.SubscriptionWarningHlp;
import com.selvefen.glo3d.activity.attachments.conditoinrep.ConditionRep2DActivity;
import com.selvefen.glo3d.activity.attachments.gallery.GalleryActivity;
import com.selvefen.glo3d.activity.modeldoc.ModelDocActivity;
import com.selvefen.glo3d.automotive.RequestAutomotiveBgEffectActivity;
import com.selvefen.glo3d.automotive.common.FullScreenImageDialog2;
import com.selvefen.glo3d.automotive.pack.FeaturePack;
import com.selvefen.glo3d.automotive.settings.vtt.ImageOverlay;
import com.selvefen.glo3d.datapack.DataPack;
import com.selvefen.glo3d.datapack.HotspotPack;
import com.selvefen.glo3d.datapack.ModelCustomFieldPack;
import com.selvefen.glo3d.datapack.ModelPack;
import com.selvefen.glo3d.datapack.ModelTemplatePack;
import com.selvefen.glo3d.datapack.UserSettingPack;
import com.selvefen.glo3d.dialog.DialogHelper;
import com.selvefen.glo3d.dialog.ListDialog;
import com.selvefen.glo3d.export.ExportType;
import com.selvefen.glo3d.export.model.ExportModelDialog;
import com.selvefen.glo3d.firebase.DownloadModelListener;
import com.selvefen.glo3d.firebase.StorageRef;
import com.selvefen.glo3d.firebase.UploadListener;
import com.selvefen.glo3d.firebase.db.DbInteractor;
import com.selvefen.glo3d.firebase.db.DbRef;
import com.selvefen.glo3d.firebase.db.DbVerticals;
import com.selvefen.glo3d.service.UploadManager;
import com.selvefen.glo3d.service.UploadModelJobService1;
import com.selvefen.glo3d.utils.DrawableHelper;
import com.selvefen.glo3d.utils.PrefManager;
import com.selvefen.glo3d.utils.SaveManager;
import com.selvefen.glo3d.utils.TopBarBg;
import com.selvefen.glo3d.utils.Utility;
import com.selvefen.glo3d.view.CircularProgressBar;
import com.selvefen.glo3d.view.ExpandableTextView;
import com.selvefen.glo3d.view.GTextView;
import com.selvefen.glo3d.view.hotspot.HotspotContentManager;
import com.selvefen.glo3d.view.imageview.Image360ActionListener;
import com.selvefen.glo3d.view.imageview.ImageView360;
import com.selvefen.glo3d.view.taggroupview.Tag;
import com.selvefen.glo3d.view.taggroupview.TagGroupView;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.util.ArrayList;

/**
 * Builds on ConnectionActivity, which calls onCreateConnectionActivity for setup and
 * onNetworkConnectionChange when connectivity changes; both are overridden below.
 */
public class ViewActivity extends ConnectionActivity {

    private final boolean isShownAlert = false;
    /**
     * The frame size asked for when the viewer is initialized in onModelLoad; the thumbnail shown
     * during download comes from the 700-size URL getter, so the two match.
     */
    private final int MODEL_FRAME_SIZE = 700;
    /**
     * Reacts to local upload broadcasts only while the screen is resumed, because onResume
     * registers it and onPause unregisters it. It updates the progress text for the shown model
     * and toggles the uploading banner.
     */
    private final BroadcastReceiver mUploadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The filter registered in onResume only lets "action_upload" through, so this check
            // repeats that filter.
            if (intent.getAction().equals("action_upload")) {
                String model_addr = intent.getStringExtra("model_address");
                // When the sender leaves out the step, 1001 is used, which is not below 104, so
                // the viewer is not re-initialized.
                int uploadStep = intent.getIntExtra("upload_step", 1001);
                intent.getIntExtra("upload_progress", 0);

                // The text is only changed when the broadcast names the model on screen;
                // broadcasts about other queued models are skipped here.
                if (mModelPack != null && mModelPack.id.equals(model_addr) && tvUplodingProccess != null) {
                    String uProcess = UploadModelJobService1.levelToString(uploadStep);
                    String info;
                    // The fixed prefix is joined directly to the label that UploadModelJobService1
                    // makes from the step.
                    info = "Waiting for final result" + uProcess;
                    tvUplodingProccess.setText(info);
                }

                // This block does not compare the broadcast's model address, so a broadcast about
                // any model can re-initialize this viewer from the smallest clip name when the
                // step is below 104, and can refresh the banner.
                if (img360ModelViewer != null && mModelPack != null) {
                    if (uploadStep < 104) {
                        img360ModelViewer.initialize(mModelPack.getSmallestFileName(), mModelPack);
                    }

                    // Uses INVISIBLE rather than GONE so the layout does not jump when the banner
                    // toggles during an upload.
                    if (isInUploadQueue(false)) {
                        findViewById(R.id.ll_uploading).setVisibility(View.VISIBLE);
                    } else {
                        findViewById(R.id.ll_uploading).setVisibility(View.INVISIBLE);
                    }
                }
            }
        }
    };
    /**
     * A circular percentage shown over the viewer while frames download; downloadDone hides it.
     */
    private CircularProgressBar cprgBarDownloading;
    private ImageView360 img360ModelViewer;
    private ScrollView mMainScrollView;
    private View containerActionIcons;
    private LinearLayout llTopBar;
    private View containerProps;
    private TextView tvTitle;
    private TextView tvSubTitle;
    private ImageButton btnYoutubeVideo;
    private ImageButton btnPdf;
    private ImageButton btnPrivacy;
    private TextView btnSphere;
    private TextView btnGallery;
    private TextView btnCondition;
    /**
     * The model id and owner id come from the launch intent; the error report after a failed
     * download uses them.
     */
    private String modelId;
    private String modelOwnerId;
    private TextView tvModelProcessing;
    private PrefManager mPref;
    private LinearLayout llCustomFields;
    private ExpandableTextView tvModelDescription;
    private TextView tvFixModelDes;
    /**
     * Null until the first valid database read; onResume, the receiver, isInUploadQueue and
     * onNetworkConnectionChange all test for null before using it.
     */
    private ModelPack mModelPack;
    private CircleImageView ivAvatar;
    private ImageView ivOpenModelWebPage;
    private boolean isMine;
    private ImageView ivEdit;
    private ImageView ivMore;
    private TagGroupView tagFeatureLuxury;
    private TagGroupView tagFeatureEntertainment;
    private TagGroupView tagFeatureSafety;
    private TextView tvFeatureLuxury;
    private TextView tvFeatureEntertainment;
    private TextView tvFeatureSafety;
    private ImageView ivDoc;

    private ImageView ivShare;
    private GTextView tvUplodingProccess;
    /**
     * Created in onModelLoad, so any code that uses it runs only after a model has loaded; it
     * resolves local frame paths and is passed to the download and recycle-bin calls.
     */
    private SaveManager mSaveMgr;
    /**
     * Counts the frames that failed in the latest download. startDownloadModel resets it, the
     * download's onFinish reports it, and a value above zero blocks editing in mClickListener.
     */
    private int failedFrameCount = 0;
    /**
     * Makes sure the load-error dialog appears at most once, even when onResume reloads the model
     * and the reload also fails.
     */
    private boolean errorDialogShown = false;
    /**
     * Starts as an empty pack so that addCustomFields and setupBanners can read units and settings
     * before the vertical settings arrive; mVerticalUserSettingsListener replaces it.
     */
    private UserSettingPack mVerticalSetting = new UserSettingPack();
    private SubscriptionWarningHlp mSubsWarning;
    /**
     * Stays null until mModelTemplateListener fills it, and addCustomFields returns early while it
     * is null.
     */
    private ModelTemplatePack mModelTemplate;

    /**
     * Starts this screen for one model and passes the ids as "owner_id" and "model_id", which
     * onCreateConnectionActivity reads back. The screen is not launched when either id is missing
     * or when storage is short.
     */
    public static void start(final Context context, String ownerId, String modelId) {

        Log.d("model_id", modelId + " :: " + ownerId);
        // A null or empty id shows a toast and opens nothing; the log line above has already run
        // and prints "null" for a missing id.
        if (TextUtils.isEmpty(ownerId) || TextUtils.isEmpty(modelId)) {
            Toast.makeText(context, "User or Model not found!", Toast.LENGTH_SHORT).show();
            return;
        }

        // Frames are saved to local storage, so a low-space device gets a dialog instead of the
        // screen.
        if (!Utility.isStorageAvailable()) {
            DialogHelper.showLowSpaceDialog(context);
            return;
        }

        Intent i = new Intent(context, ViewActivity.class);
        i.putExtra("owner_id", ownerId);
        i.putExtra("model_id", modelId);
        Log.d("owner_id", ownerId);
        Log.d("model_id", modelId);
        context.startActivity(i);
    }

    /**
     * Registers the upload receiver for the foreground period. Once a valid model has been loaded,
     * each resume reads it again from the database, so changes made in screens opened from here
     * show on return. Each reload runs onModelLoad again and repeats the cache check and setup.
     */
    @Override
    public void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(this).registerReceiver(mUploadReceiver,
                new IntentFilter("action_upload")
        );

        if (mModelPack != null && mModelPack.isValid()) {
            loadModel(mModelPack.ownerId, mModelPack.id);
        }

    }

    /**
     * Unregisters the receiver that onResume registered, so upload broadcasts do not touch views
     * while the screen is in the background.
     */
    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mUploadReceiver);
    }

    /**
     * Downloads the smallest version of every frame into local storage through SaveManager.
     * Progress callbacks move the circular bar on success and count failures otherwise; on finish
     * the viewer is revealed through downloadDone. For example, with 36 frames of which 2 fail,
     * failedFrameCount ends at 2, the error reporter gets 2, and editing is then blocked.
     */
    private void startDownloadModel() {
        // Resets the bar to "0%" and clears the failure count, because onResume can start a new
        // download after an earlier one.
        updateProgress(0);

        failedFrameCount = 0;
        StorageRef.getInstance().downloadSmallestModel(
                mSaveMgr,
                mModelPack,
                new DownloadModelListener() {
                    @Override
                    public void onFinish(int result) {
                        downloadDone();

                        if (failedFrameCount > 0) {
                            new ErrorReporter().checkForError(modelId, modelOwnerId, failedFrameCount,
                                    mModelPack);
                        }
                    }

                    @Override
                    public void onProgress(int totalDownloaded, int totalFiles, double downloadedPercentage,
                                           boolean isFileDownloaded) {
                        if (isFileDownloaded) {
                            // The cast cuts off the fraction, so 47.9 percent shows as 47%.
                            updateProgress((int) downloadedPercentage);
                        } else {
                            failedFrameCount++;
                        }
                    }
                }
        );
    }

    /**
     * Called once when the screen is created. It reads the ids, inflates the layout, sets up the
     * toolbar and views, hides the controls that depend on the model, and starts the first load.
     * The click listeners used here are field initializers, and they are already assigned because
     * fields are set while the object is built, before this runs.
     */
    @Override
    protected void onCreateConnectionActivity(final Bundle savedInstanceState) {

        modelId = getIntent().getStringExtra("model_id");
        modelOwnerId = getIntent().getStringExtra("owner_id");
        mPref = new PrefManager(this);
        // The theme is set before setContentView so the inflated layout uses the theme without an
        // action bar, which lets the Toolbar below act as the action bar.
        setTheme(R.style.AppThemeNoActionBar);

        mSubsWarning = new SubscriptionWarningHlp(this);
        setContentView(R.layout.activity_view);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Not null here, because setSupportActionBar has just installed the toolbar.
        ActionBar ab = getSupportActionBar();
        ab.setHomeButtonEnabled(true);
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setHomeAsUpIndicator(R.drawable.ic_arrow_left_white_24dp);

        ivAvatar = findViewById(R.id.iv_avatar);

        tvTitle = findViewById(R.id.tv_title);
        tvSubTitle = findViewById(R.id.tv_sub_title);
        containerActionIcons = findViewById(R.id.ll_action_icons);
        img360ModelViewer = findViewById(R.id.img360_model_viewer);

        // The bar shows its percentage as white text with no starting label; updateProgress writes
        // the number.
        cprgBarDownloading = findViewById(R.id.cprg_downloading);
        cprgBarDownloading.setStrokeWidth(8);
        cprgBarDownloading.setRoundedCorner(false);
        cprgBarDownloading.showProgressText(true);
        cprgBarDownloading.setText("");
        cprgBarDownloading.setTextColor(Color.WHITE);

        containerProps = findViewById(R.id.ll_props);

        /*
         * Edit|More Buttons
         **/
        ivEdit = findViewById(R.id.iv_edit);
        ivMore = findViewById(R.id.iv_more);

        /*
         * Top Buttons
         **/
        btnPrivacy = findViewById(R.id.btn_privacy);
        llTopBar = findViewById(R.id.ll_top_buttons);
        btnPdf = findViewById(R.id.btn_attachment_pdf);
        btnSphere = findViewById(R.id.btn_attachment_sphere);
        btnGallery = findViewById(R.id.btn_attachment_gallery);
        btnYoutubeVideo = findViewById(R.id.btn_attachment_video);
        btnCondition = findViewById(R.id.btn_attachment_condition);

        // === set listeners
        btnPrivacy.setOnClickListener(mClickListener);
        btnPdf.setOnClickListener(mAttachmentClickListener);
        btnGallery.setOnClickListener(mAttachmentClickListener);
        btnSphere.setOnClickListener(mAttachmentClickListener);
        btnYoutubeVideo.setOnClickListener(mAttachmentClickListener);
        btnCondition.setOnClickListener(mAttachmentClickListener);

        // === showing
        ivEdit.setVisibility(View.GONE);
        btnPrivacy.setVisibility(View.GONE);
        ivMore.setVisibility(View.GONE);

        // The attachment buttons stay hidden until onModelChanged decides which of them the model
        // supports.
        btnPdf.setVisibility(View.GONE);
        btnSphere.setVisibility(View.GONE);
        btnYoutubeVideo.setVisibility(View.GONE);
        btnCondition.setVisibility(View.GONE);

        ivShare = findViewById(R.id.iv_share);
        ivDoc = findViewById(R.id.iv_doc);
        ivOpenModelWebPage = findViewById(R.id.iv_open_model_web_page);
        tvFixModelDes = findViewById(R.id.tv_model_name);
        tvModelDescription = findViewById(R.id.tv_model_description);
        llCustomFields = findViewById(R.id.ll_custom_fields);
        tagFeatureLuxury = findViewById(R.id.tag_feature_luxury);
        tagFeatureEntertainment = findViewById(R.id.tag_feature_entertainment);
        tagFeatureSafety = findViewById(R.id.tag_feature_safety);

        tvFeatureLuxury = findViewById(R.id.tv_feature_luxury);
        tvFeatureEntertainment = findViewById(R.id.tv_feature_entertainment);
        tvFeatureSafety = findViewById(R.id.tv_feature_safety);

        tvUplodingProccess = findViewById(R.id.tv_uploading);
        mMainScrollView = findViewById(R.id.scroll_view);
        tvModelProcessing = findViewById(R.id.tv_model_processing);

        img360ModelViewer.setVisibility(View.VISIBLE);
        cprgBarDownloading.setVisibility(View.VISIBLE);
        containerProps.setVisibility(View.VISIBLE);

        tvUplodingProccess.setVisibility(View.INVISIBLE);
        tvModelProcessing.setVisibility(View.GONE);
        // Hides the same top-button container held in llTopBar; onModelChanged makes it visible.
        findViewById(R.id.ll_top_buttons).setVisibility(View.GONE);

        loadModel(modelOwnerId, modelId);
    }

    /**
     * Reads the model once. keepSynced(true) keeps a local synced copy of the node, so the single
     * read can be answered from that copy on later visits. A valid record fills the screen and
     * starts the settings-then-template chain. An invalid record or a cancelled read ends in the
     * error dialog, which closes the screen.
     */
    private void loadModel(String ownerId, String modelId) {
        final DatabaseReference modelRef = DbRef.getInstance().getModelRef(ownerId, modelId);
        modelRef.keepSynced(true);
        modelRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                ModelPack model = new ModelPack();
                model.fillFromDataSnapshot(snapshot);
                if (model.isValid()) {
                    onModelLoad(model);
                    // Started after onModelLoad, so the basic details show first and the custom
                    // fields appear only after two more reads finish.
                    new DbVerticals(model.verticalType).getVerticalSettings().addListenerForSingleValueEvent(mVerticalUserSettingsListener);
                } else {
                    showErrorOnLoadModel();
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                showErrorOnLoadModel();
            }
        });
    }

    /**
     * Shows the load-error dialog once and closes the screen when it is dismissed. It skips this
     * when the activity is already finishing, because a dialog cannot attach to a window that is
     * going away. Any exception from showing the dialog is only logged.
     */
    private void showErrorOnLoadModel() {
        if (!errorDialogShown && !this.isFinishing()) {
            errorDialogShown = true;
            try {
                DialogHelper
                        .showAlertDialog(this, "Error", "The model may be broken, or the page may have " +
                                "been removed.", "Ok")
                        .setOnDismissListener(dialogInterface -> finish());
            } catch (Exception e) {
                Log.e("loading_model", ":::" + e.getMessage());
            }
        }
    }

    /**
     * Fills the screen for a newly read model. It wires the header clicks, sizes the viewer, calls
     * onModelChanged for the details, and then picks the frame source. Cached frames reveal the
     * viewer at once; otherwise a thumbnail is shown while a download runs, unless the model is
     * queued for upload.
     */
    private void onModelLoad(ModelPack model) {
        mModelPack = model;
        ivAvatar.setOnClickListener(mClickListener);

        tvTitle.setOnClickListener(mClickListener);
        ivShare.setOnClickListener(mClickListener);
        ivDoc.setOnClickListener(mClickListener);
        ivOpenModelWebPage.setOnClickListener(mClickListener);

        tvSubTitle.setText(Utility.getTimeDiffPost(mModelPack.createTimestamp));
        ivEdit.setVisibility(mModelPack.isMine() ? View.VISIBLE : View.GONE);
        ivDoc.setVisibility(View.VISIBLE);
        ivMore.setVisibility(View.VISIBLE);

        // The vertical space used above the viewer: action bar plus the action-icon row plus the
        // status bar, all taken from their current sizes.
        int actionBarHeight = getSupportActionBar().getHeight() + containerActionIcons.getHeight() +
                Utility.getStatusBarHeight(this);

        Display d = getWindowManager().getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        d.getRealMetrics(dm);
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // sh is the width and sv is the usable height. For a 1080x2340 screen with 168, 120 and 72
        // pixels above the viewer, setupBounds receives 1980 and 1080, height first.
        int sh = size.x;
        int sv = size.y - actionBarHeight;
        img360ModelViewer.setupBounds(sv, sh);

        cprgBarDownloading.setVisibility(View.VISIBLE);
        img360ModelViewer.setVisibility(View.VISIBLE);
        containerProps.setVisibility(View.VISIBLE);

        // Runs before SaveManager is created; the code on that path does not use mSaveMgr.
        onModelChanged(mModelPack);

        mSaveMgr = new SaveManager(this);

        img360ModelViewer.initialize(mModelPack.getSpecificSizeFileName(MODEL_FRAME_SIZE), mModelPack);

        String clipName = mModelPack.getSmallestFileName();

        // frameRate is used as the frame count. Every index from 0 to frameRate-1 of the smallest
        // clip must exist on disk. With frameRate 36 and frame 20 missing, allExists becomes false
        // and the later checks still run. With frameRate 0 the loop does not run and the model
        // counts as cached.
        boolean allExists = true;
        for (int i = 0; i < mModelPack.frameRate; i++) {
            File f = new File(mSaveMgr.getFile(clipName, i, mModelPack.getExt()));
            allExists = allExists && f.exists();
        }

        if (allExists) {
            downloadDone();
        } else if (!this.isInUploadQueue(false)) {
            String url = StorageRef.getInstance().getModelRez700AsThumbUrl(mModelPack);
            ObjectKey signature = new ObjectKey(mModelPack.size + "-" + mModelPack.thumbFrameNumber);
            loadImage(this, img360ModelViewer.getImageView(), url, signature);

            startDownloadModel();
        }

        // A model queued for upload starts no download and goes straight to downloadDone, with the
        // uploading banner shown; the receiver later toggles this banner as the upload moves on.
        if (isInUploadQueue(false)) {
            downloadDone();
            findViewById(R.id.ll_uploading).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.ll_uploading).setVisibility(View.INVISIBLE);
        }

        img360ModelViewer.setZoomActive(this);
        findViewById(R.id.btn_zoom_in).setVisibility(View.GONE);

        img360ModelViewer.setEnableRotation(true);
        // The first touch hides the drag hint. Orientation changes rotate the hint and the
        // progress bar to the same angle, and the banners show only at angle 0.
        img360ModelViewer.setActionListener(new Image360ActionListener() {
            @Override
            public void onFingerDown() {
                findViewById(R.id.iv_drag_to_rotate).setVisibility(View.GONE);
            }

            @Override
            public void onFingerUp() {
            }

            @Override
            public void onOrientationChange(int angle) {
                View v = findViewById(R.id.iv_drag_to_rotate);
                v.setRotation(angle);
                findViewById(R.id.cprg_downloading).setRotation(angle);
                if (angle == 0) {
                    findViewById(R.id.iv_top_banner).setVisibility(View.VISIBLE);
                    findViewById(R.id.iv_bottom_banner).setVisibility(View.VISIBLE);
                } else {
                    findViewById(R.id.iv_top_banner).setVisibility(View.INVISIBLE);
                    findViewById(R.id.iv_bottom_banner).setVisibility(View.INVISIBLE);
                }
            }
        });

        setupPrivacyIcon();
    }

    /**
     * Sends two-finger gestures to the viewer's zoom first. If the viewer does not use the event,
     * it passes to normal dispatch. Gestures with any other finger count skip zoom.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {

        // Handle touch events to zoom-in view
        if (event.getPointerCount() == 2)
            return img360ModelViewer.performZoomView(event, false) || super.dispatchTouchEvent(event);

        return super.dispatchTouchEvent(event);
    }

    /**
     * Applies the model's details to the views that depend on it: processing label, web-link icon,
     * description, privacy icon, feature tags, custom fields and the attachment bar. On the first
     * load mModelTemplate is still null, so addCustomFields returns at once and
     * mModelTemplateListener draws the fields later.
     */
    private void onModelChanged(ModelPack model) {
        this.mModelPack = model;

        if (mModelPack.isProcessing()) {
            tvModelProcessing.setVisibility(View.VISIBLE);
        } else {
            tvModelProcessing.setVisibility(View.GONE);
        }

        ivOpenModelWebPage.setVisibility(mModelPack.hasAction() ? View.VISIBLE : View.GONE);

        // Empty or null description hides the text, its fixed label and its divider together.
        int descriptionVisibility = TextUtils.isEmpty(mModelPack.description) ? View.GONE : View
                .VISIBLE;
        tvModelDescription.setVisibility(descriptionVisibility);
        tvFixModelDes.setVisibility(descriptionVisibility);
        tvModelDescription.setText(mModelPack.description);
        findViewById(R.id.divider_description).setVisibility(descriptionVisibility);

        setupPrivacyIcon();

        addFeatureData(model);
        addCustomFields(mModelTemplate);

        //=====================================================

        llTopBar.setVisibility(View.VISIBLE);

        // The sphere button depends on the model having a default hotspot of kind "sphere", and
        // the condition button on it having at least one condition report.
        boolean hasSphere = mModelPack.getDefaultHotspot("sphere") != null;
        boolean hasVideo = false;
        boolean hasGallery = mModelPack.hasGallery();
        boolean hasPdf = false;
        boolean hasCondition = !mModelPack.conditionReports.isEmpty();

        btnPdf.setVisibility(hasPdf ? View.VISIBLE : View.GONE);
        btnGallery.setVisibility(hasGallery ? View.VISIBLE : View.GONE);
        btnSphere.setVisibility(hasSphere ? View.VISIBLE : View.GONE);
        btnYoutubeVideo.setVisibility(hasVideo ? View.VISIBLE : View.GONE);
        btnCondition.setVisibility(hasCondition ? View.VISIBLE : View.GONE);

        findViewById(R.id.d_pdf_others).setVisibility(hasPdf ? View.VISIBLE : View.GONE);
        // Dividers appear only between buttons that are both shown. For example, gallery plus
        // condition shows the gallery divider and hides the interior one, while sphere plus
        // condition shows the interior divider. The condition divider is always hidden.
        if (hasGallery && (hasSphere || hasCondition))
            findViewById(R.id.d_gallery_others).setVisibility(View.VISIBLE);
        else
            findViewById(R.id.d_gallery_others).setVisibility(View.GONE);

        if (hasSphere && hasCondition)
            findViewById(R.id.d_interior_others).setVisibility(View.VISIBLE);
        else
            findViewById(R.id.d_interior_others).setVisibility(View.GONE);
        findViewById(R.id.d_condition_others).setVisibility(View.GONE);

        // Every top-bar button, icon and divider gets the same gray, and the bar's rounded
        // background is built from that gray too.
        int color = ContextCompat.getColor(this, R.color.gray_primary);
        DrawableHelper.withContext(this).withColor(R.color.gray_primary).withDrawable
                (R.drawable.ic_pdf_white_24dp).tint().applyTo(btnPdf);
        btnGallery.setTextColor(color);
        btnSphere.setTextColor(color);
        btnCondition.setTextColor(color);
        DrawableHelper.withContext(this).withColor(R.color.gray_primary).withDrawable
                (R.drawable.ic_youtube_video_white_24dp).tint().applyTo(btnYoutubeVideo);

        llTopBar.setBackground(new TopBarBg(this).getRoundedBG("192,192,192", color));
        findViewById(R.id.d_pdf_others).setBackgroundColor(color);
        findViewById(R.id.d_gallery_others).setBackgroundColor(color);
        findViewById(R.id.d_interior_others).setBackgroundColor(color);
        findViewById(R.id.d_condition_others).setBackgroundColor(color);
    }

    /**
     * Rebuilds the three feature tag groups from the model's feature reports. It first clears and
     * hides everything, so a reload never keeps stale tags or shows an empty group.
     */
    private void addFeatureData(final ModelPack pack) {
        tagFeatureLuxury.removeAll();
        tagFeatureEntertainment.removeAll();
        tagFeatureSafety.removeAll();

        tagFeatureLuxury.setVisibility(View.GONE);
        tagFeatureEntertainment.setVisibility(View.GONE);
        tagFeatureSafety.setVisibility(View.GONE);
        tvFeatureLuxury.setVisibility(View.GONE);
        tvFeatureEntertainment.setVisibility(View.GONE);
        tvFeatureSafety.setVisibility(View.GONE);

        // Features are sorted by a lower-case substring test on their type, in the order luxury,
        // safety, entertainment, and the first match wins. A type "Safety and Luxury" goes to
        // luxury, and a type matching none of the three is not shown. Each group's heading ends up
        // as the type of the last feature added to it.
        for (FeaturePack f : pack.featureReports) {
            Tag t = Tag.getInstanceSmall(this, f);
            if (f.getFeatureType().toLowerCase().contains("luxury")) {
                tagFeatureLuxury.addTag(t);
                tvFeatureLuxury.setText(f.getFeatureType());
                tagFeatureLuxury.setVisibility(View.VISIBLE);
                tvFeatureLuxury.setVisibility(View.VISIBLE);
            } else if (f.getFeatureType().toLowerCase().contains("safety")) {
                tagFeatureSafety.addTag(t);
                tvFeatureSafety.setText(f.getFeatureType());
                tagFeatureSafety.setVisibility(View.VISIBLE);
                tvFeatureSafety.setVisibility(View.VISIBLE);
            } else if (f.getFeatureType().toLowerCase().contains("entertainment")) {
                tagFeatureEntertainment.addTag(t);
                tvFeatureEntertainment.setText(f.getFeatureType());
                tagFeatureEntertainment.setVisibility(View.VISIBLE);
                tvFeatureEntertainment.setVisibility(View.VISIBLE);
            }
        }

        // One shared tag listener finds the clicked feature by matching its id to the tag's sid.
        // If nothing matches it falls back to an empty FeaturePack. It then opens the feature's
        // attachment image full screen from the model's storage URL.
        TagGroupView.OnTagClickListener tagClick = (tag, position) -> {
            FeaturePack featurePack = new FeaturePack();
            for (FeaturePack fp : pack.featureReports) {
                if (fp.getId() == tag.sid) {
                    featurePack = fp;
                    break;
                }
            }

            String url = StorageRef.getInstance().getModelAttachmentUrl(mModelPack.ownerId,
                                                                        mModelPack.id,
                                                                        featurePack.getFilename()
            );

            FullScreenImageDialog2 f = new FullScreenImageDialog2(
                    featurePack.getFilename(),
                    featurePack.getFeatureType(),
                    featurePack.getTextContent(),
                    this,
                    ".jpg"
            );
            f.showFromUrl(url);
        };

        tagFeatureLuxury.setOnTagClickListener(tagClick);
        tagFeatureSafety.setOnTagClickListener(tagClick);
        tagFeatureEntertainment.setOnTagClickListener(tagClick);
    }

    /**
     * Rebuilds the custom field list. The list starts with the PIN line when the model has a PIN,
     * followed by one labelled line for each template field that is not deleted and has a value on
     * the model. Nothing changes until both the template and the views exist, so an early call
     * leaves the list as it was.
     */
    private void addCustomFields(final ModelTemplatePack modelTemplate) {
        if (llCustomFields == null || modelTemplate == null || modelTemplate.fields == null)
            return;

        llCustomFields.removeAllViews();

        if (!TextUtils.isEmpty(mModelPack.pin)) {
            SpannableString textLabeled = Utility.getTextLabeled(mModelPack.pinTitle, mModelPack.pin);
            TextView tv = new TextView(this);
            tv.setText(textLabeled);
            llCustomFields.addView(tv);
            // addView gave the TextView LinearLayout params, so this cast holds. Setting margins
            // on that same object takes effect in the layout pass that addView has already
            // requested.
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) tv.getLayoutParams();
            params.leftMargin = Utility.dpToPx(this, 16);
            params.rightMargin = Utility.dpToPx(this, 16);
            params.topMargin = Utility.dpToPx(this, 8);

        }

        for (ModelCustomFieldPack cf : modelTemplate.fields) {
            String v = mModelPack.getAttr(cf.id);
            String uCode = "";
            // The unit symbol comes from the vertical settings. Before those arrive the settings
            // pack is empty and fields show with no unit.
            if (mVerticalSetting.getUnit(cf.id) != null)
                uCode = mVerticalSetting.getUnit(cf.id).getSymbol();

            // Deleted template fields and fields with no value on this model are skipped, so only
            // filled fields appear.
            if (cf.isDeleted)
                continue;
            if (TextUtils.isEmpty(v))
                continue;

            if (TextUtils.isEmpty(v))
                v = "-";

            // The model's value is written into the template field. The template object is reused
            // on later calls, which overwrite it again.
            cf.defaultValue = v;

            // The unit follows the value after a space. For example, value "42000" with unit "km"
            // becomes "42000 km", and with no unit it becomes "42000 ".
            SpannableString textLabeled = Utility.getTextLabeled(
                    cf.title,
                    cf.defaultValue + " " + uCode
            );
            TextView tv = new TextView(this);
            tv.setText(textLabeled);
            llCustomFields.addView(tv);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) tv.getLayoutParams();
            params.leftMargin = Utility.dpToPx(this, 16);
            params.rightMargin = Utility.dpToPx(this, 16);
            params.topMargin = Utility.dpToPx(this, 8);
        }
    }

    /**
     * Moves the arc and the "N%" label together, where N is 0 to 100 as cut off by
     * startDownloadModel.
     */
    private void updateProgress(int progress) {
        cprgBarDownloading.setText(progress + "%");
        cprgBarDownloading.setProgress(progress);
    }

    /**
     * Reveals the model once frames are available. It shows the thumbnail frame, hides the
     * progress bar, and only now enables edit and more, so those actions cannot run before the
     * frames are ready. Hotspots are set up 300 ms later through a Handler on the calling thread.
     * The banners are then loaded.
     */
    private void downloadDone() {

        img360ModelViewer.showFrame(mModelPack.thumbFrameNumber);
        cprgBarDownloading.setVisibility(View.GONE);
        containerProps.setVisibility(View.VISIBLE);

        ivEdit.setOnClickListener(mClickListener);
        ivMore.setOnClickListener(mClickListener);

        // The drag hint and a single play run only for the first ten views, counted in
        // preferences. A stored count of 9 shows the hint and raises the count to 10, and from
        // then on the hint stays hidden.
        if (new PrefManager(this).getCountOfDrag2RotateViews() < 10) {
            findViewById(R.id.iv_drag_to_rotate).setVisibility(View.VISIBLE);
            img360ModelViewer.play(1);
            new PrefManager(this).addCountOfDrag2Rotate();
        } else
            findViewById(R.id.iv_drag_to_rotate).setVisibility(View.GONE);

        new Handler().postDelayed(() -> {
            img360ModelViewer.setupHotspots(this);
        }, 300);
        setupBanners();
    }

    /**
     * Shows the user's top and bottom banners over the viewer only when the profile has that
     * banner and the model has banners turned on. ImageOverlay delivers each bitmap to its
     * callback. A hidden banner uses INVISIBLE, the same state onOrientationChange uses, so the
     * layout keeps its space.
     */
    private void setupBanners() {
        ImageView iv_top_banner = findViewById(R.id.iv_top_banner);
        ImageView iv_bottom_banner = findViewById(R.id.iv_bottom_banner);
        ImageOverlay imageOvl = new ImageOverlay(this, mVerticalSetting,
                                                 mPref.getGeneralUserSettings().getDefaultFixedAspectRatio()
        );
        if (mPref.getUserProfile().hasTopBanner() && mModelPack.isBanner) {

            iv_top_banner.setVisibility(View.VISIBLE);
            imageOvl.getBanner(
                    mPref.getUserProfile().topBannerFilename,
                    bitmap -> iv_top_banner.setImageBitmap(bitmap)
            );
        } else
            iv_top_banner.setVisibility(View.INVISIBLE);

        if (mPref.getUserProfile().hasBottomBanner() && mModelPack.isBanner) {
            iv_bottom_banner.setVisibility(View.VISIBLE);
            imageOvl.getBanner(
                    mPref.getUserProfile().bottomBannerFilename,
                    bitmap -> iv_bottom_banner.setImageBitmap(bitmap)
            );
        } else
            iv_bottom_banner.setVisibility(View.INVISIBLE);
    }

    /**
     * Reports whether UploadManager still queues the shown model, and is false before any model
     * loads. With showMessage set it also shows a "please wait" dialog; callers pass true for user
     * actions and stop when the result is true.
     */
    private boolean isInUploadQueue(boolean showMessage) {
        if (mModelPack == null)
            return false;

        if (UploadManager.INSTANCE.inQueue(this, mModelPack.id)) {
            if (showMessage)
                DialogHelper.showAlertDialog(
                        this,
                        R.string.uploading,
                        R.string.msg_uploading_please_wait,
                        R.string.got_it
                                            );
            return true;
        }

        return false;
    }

    /**
     * Builds the refusal shown when a non-owner picks an owner-only action. For example,
     * "Download" gives the title "Unable to Download" and the message "You can't Download other
     * users model's.".
     */
    private void itsNotYourz(String s) {
        DialogHelper.showAlertDialog(this, "Unable to " + s, "You can't " + s + " other users model's.",
                                     getString(R.string.got_it)
        );
    }

    /**
     * Export is only offered to the owner; everyone else sees the refusal dialog.
     */
    private void showDownloadDialog() {
        if (!mModelPack.isMine()) {
            itsNotYourz("Download");
            return;
        }

        new ExportModelDialog(this, true).showExportDialog(mModelPack);
    }

    /**
     * Builds the overflow menu from the model's ownership. An owner gets the full list, with "Back
     * to original" only after at least one edit. Anyone else gets only frame deletion. The
     * listener dispatches on the option text, so each added label must match a case label exactly.
     */
    private void showMorePopup() {
        ArrayList<String> list = new ArrayList<>();
        boolean isMine = mModelPack.isMine();

        if (isMine) {
            if (mModelPack.editVersion > 0)
                list.add("Back to original");

            list.add("Download");
            list.add("Set view as start position");
            list.add("Duplicate");
            list.add("Background");
            list.add("Delete current frame");
        } else
            list.add("Delete current frame");

        ListDialog d = new ListDialog((Context) this, list);
        d.setListener((dialog, data, position, option) -> {
            switch (option) {
                case "Back to original": {
                    if (!mModelPack.isMine()) {
                        itsNotYourz("Back to original");
                        return;
                    }

                    // Closes this screen once the back-to-original flow's dialog is dismissed.
                    DialogHelper.backToOriginal(this, mModelPack, dialog12 -> finish());
                    break;
                }
                case "Download": {
                    showDownloadDialog();
                    break;
                }
                case "Delete": {
                    deleteModel();
                    break;
                }
                case "Delete current frame": {
                    deleteCurrentFrame();
                    break;
                }
                case "Duplicate": {
                    duplicateModel();
                    break;
                }
                case "Blur Plate": {
                    DialogHelper.blurPlate(this, mModelPack);
                    break;
                }
                case "Set view as start position": {
                    setViewAsThumbnail();
                    break;
                }
                case "Background": {
                    // Changing the background is refused while the model is still processing.
                    if (DialogHelper.isModelProcessing(this, mModelPack))
                        return;

                    RequestAutomotiveBgEffectActivity.Companion.start(this, mModelPack);
                    break;
                }
                default:
                    break;
            }
        });
        d.show(null);
    }

    /**
     * Lets the owner move the model to the recycle bin after a confirmation. A waiting dialog
     * covers the screen, and the screen closes 700 ms after the request is sent; this code does
     * not wait for a result.
     */
    private void deleteModel() {
        if (!mModelPack.isMine()) {
            itsNotYourz("Delete");
            return;
        }

        DialogHelper.showAlertDialog(
                this,
                getString(R.string.delete),
                getString(R.string.delete_permanently_question),
                getString(R.string.yes),
                getString(R.string.cancel),
                (dialog, action) -> {
                    dialog.dismiss();

                    DialogHelper.showWaitingDialog(
                            this,
                            "Delete",
                            getString(R.string.please_wait_dots)
                                                  );

                    DbInteractor.getInstance().moveToRecycleBinModel(mSaveMgr, mModelPack);

                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            finish();
                        }
                    }, 700);
                }
                                     );
    }

    /**
     * Deletes the frame currently shown. It needs a valid frame index and a loaded model, and it
     * is refused while the model is processing. The thumbnail frame is protected because
     * downloadDone shows it as the start view.
     */
    private void deleteCurrentFrame() {
        if (
                (img360ModelViewer != null) &&
                        (img360ModelViewer.getCurrentFrameNo() >= 0) &&
                        (mModelPack != null)
        ) {

            if (DialogHelper.isModelProcessing(this, mModelPack))
                return;

            int frameNumber = img360ModelViewer.getCurrentFrameNo();

            if (frameNumber == mModelPack.thumbFrameNumber) {
                DialogHelper
                        .showAlertDialog(this, null, "You can not delete thumbnail frame!",
                                         "Got It"
                        );
                return;
            }

            DialogHelper.deleteFrame(this, mModelPack, frameNumber);
        }
    }

    /**
     * Only the owner may duplicate; DialogHelper runs the duplicate flow.
     */
    private void duplicateModel() {
        if (!mModelPack.isMine()) {
            itsNotYourz("Duplicate");
            return;
        }

        if (mModelPack != null) {
            DialogHelper.duplicate(this, mModelPack);
        }
    }

    /**
     * Makes the frame currently shown the model's start view. The new frame number is set on the
     * model before the upload and put back if the upload fails. For example, thumbnail 0 with
     * frame 12 shown sets 12, and a failed upload restores 0. A waiting dialog stays up until the
     * result arrives.
     */
    private void setViewAsThumbnail() {
        if (!mModelPack.isMine()) {
            itsNotYourz("change thumbnail");
            return;
        }

        if (
                (img360ModelViewer != null) &&
                        (img360ModelViewer.getCurrentFrameNo() > -1) &&
                        (mModelPack != null)
        ) {

            final int previousThumbFrame = mModelPack.thumbFrameNumber;
            mModelPack.thumbFrameNumber = img360ModelViewer.getCurrentFrameNo();

            final MaterialDialog waitingDialog = DialogHelper.showWaitingDialog(
                    this,
                    getString(R.string.please_wait_dots),
                    getString(R.string.uploading_thumbnail)
                                                                               );

            StorageRef.getInstance().uploadNewThumb(
                    this,
                    mModelPack,
                    isSuccess -> {
                        if (isSuccess) {
                            DialogHelper.dismissDialog(waitingDialog);
                            Toast.makeText(this, "View has been saved as start position.", Toast
                                    .LENGTH_SHORT).show();
                        } else {
                            DialogHelper.dismissDialog(waitingDialog);
                            mModelPack.thumbFrameNumber = previousThumbFrame;
                            Toast.makeText(this, "Error saving start position!", Toast
                                    .LENGTH_SHORT).show();
                        }
                    }
            );

        }
    }

    /**
     * Picks the privacy icon from the model's state: green unlock for public, the unlisted icon
     * for unlisted, and the red lock for anything else. Nothing changes before a model loads.
     */
    private void setupPrivacyIcon() {

        if (mModelPack == null)
            return;

        int resID = R.drawable.ic_lock_red_24dp;

        if (mModelPack.isPublic())
            resID = R.drawable.ic_unlock_green_24dp;
        else if (mModelPack.isUnlisted())
            resID = R.drawable.ic_unlisted_white_24dp;

        btnPrivacy.setImageResource(resID);
    }

    /**
     * Handles the attachment buttons. PDF, sphere and video look up the model's default hotspot of
     * that kind and show it through HotspotContentManager, and nothing opens when the model has
     * none. Gallery and condition reports open their own screens and leave the hotspot null.
     */
    final private View.OnClickListener mAttachmentClickListener = view -> {

        HotspotPack h = null;

        if (view.getId() == R.id.btn_attachment_pdf) {
            h = mModelPack.getDefaultHotspot("pdf");
        } else if (view.getId() == R.id.btn_attachment_sphere) {
            h = mModelPack.getDefaultHotspot("sphere");
        } else if (view.getId() == R.id.btn_attachment_video) {
            h = mModelPack.getDefaultHotspot("youtubeVideo");
        } else if (view.getId() == R.id.btn_attachment_gallery) {
            GalleryActivity.Companion.start(this, mModelPack.ownerId, mModelPack.id);
        } else if (view.getId() == R.id.btn_attachment_condition) {
            ConditionRep2DActivity.Companion.startEx(this, mModelPack, false);
        }

        if (h != null)
            new HotspotContentManager(this, mModelPack, h).showContent(false);
    };

    /**
     * Handles every other clickable view by its id. Actions that change or publish the model first
     * check the upload queue, because the model is not final while it uploads.
     */
    private final View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            if (view.getId() == R.id.iv_avatar || view.getId() == R.id.tv_title) {
                // avatar and title clicks have no action
            } else if (view.getId() == R.id.iv_open_model_web_page) {
                if (isInUploadQueue(true)) {
                    return;
                }
                Utility.openUrl(ViewActivity.this, mModelPack.actionContent);
            } else if (view.getId() == R.id.iv_doc) {
                ModelDocActivity.Companion.start(ViewActivity.this, mModelPack);
            } else if (view.getId() == R.id.iv_share) {
                if (isInUploadQueue(true)) {
                    return;
                }
                // if model is not public, make it public then share it
                if (mModelPack.isPublic() || mModelPack.isUnlisted()) {

                    ExportModelDialog exportModelDialog = new ExportModelDialog(ViewActivity.this,
                                                                                true
                    );
                    exportModelDialog.showShareDialog(mModelPack);
                    return;
                }

                DialogHelper.showChangeModelPrivacyForShareDialog(
                        ViewActivity.this,
                        mModelPack,
                        (dialog, which) -> {
                            dialog.dismiss();

                            // The model here is neither public nor unlisted, so the subscription
                            // check is what decides; when it refuses, the dialog just closes.
                            if (mSubsWarning.isValidToMakePublic(!mModelPack.isPublic()) || mModelPack.isPublic()) {
                                DbInteractor.getInstance().changeModelPrivacy(
                                        mModelPack,
                                        "public"
                                );
                                mModelPack.permissionState =
                                        "public";

                                ExportModelDialog exportModelDialog = new ExportModelDialog(
                                        ViewActivity.this,
                                        true
                                );
                                exportModelDialog.showShareDialog(mModelPack);

                                setupPrivacyIcon();
                            }
                        }
                                                                 );
            } else if (view.getId() == R.id.iv_edit) {
                // Editing is blocked when the last download lost any frames, because the model is
                // then incomplete on this device.
                if (failedFrameCount > 0) {
                    DialogHelper.showAlertDialog(
                            ViewActivity.this,
                            getString(R.string.unable_edit),
                            "You deleted some of your 360Model's frames.",
                            getString(R.string.got_it)
                                                );
                    return;
                }
                DialogHelper.showEditModelOptions(ViewActivity.this, mModelPack);
            } else if (view.getId() == R.id.iv_more) {
                showMorePopup();
            } else if (view.getId() == R.id.btn_privacy) {
                if (isInUploadQueue(true)) {
                    return;
                }
                DialogHelper.showChangeModelPrivacyDialog(
                        ViewActivity.this,
                        mModelPack,
                        new ListDialog.OnListDialogItemListener() {
                            @Override
                            public void onListDialogItemSelected(
                                    com.afollestad.materialdialogs.MaterialDialog dialog,
                                    DataPack data,
                                    int position,
                                    String option
                            ) {
                                dialog.dismiss();

                                // The chosen position maps in order: 0 to public, allowed only
                                // when the subscription check passes; 1 to unlisted; 2 to private.
                                switch (position) {
                                    case 0:
                                        SubscriptionWarningHlp subWarn =
                                                new SubscriptionWarningHlp(ViewActivity.this);
                                        if (subWarn.isValidToMakePublic(!mModelPack.isPublic())) {
                                            DbInteractor.getInstance().changeModelPrivacy(
                                                    mModelPack,

                                                    "public"
                                            );
                                        }
                                        break;

                                    case 1:
                                        DbInteractor.getInstance().changeModelPrivacy(
                                                mModelPack,

                                                "unlisted"
                                        );
                                        break;

                                    case 2:
                                        DbInteractor.getInstance().changeModelPrivacy(
                                                mModelPack,

                                                "private"
                                        );
                                        break;
                                }
                            }
                        }
                                                         );
            }
        }
    };

    /**
     * Asks the user to sign up; confirming sets RESULT_OK and closes the screen, which hands the
     * result to whatever started it.
     */
    private void showRegisterDialog() {
        DialogHelper
                .showAlertDialog(
                        this,
                        "Glo3D",
                        "You need membership to use the features of the Glo3D.",
                        getString(R.string.sign_up),
                        getString(R.string.cancel),
                        (dialog, action) -> {
                            setResult(RESULT_OK);
                            finish();
                        }
                                );
    }

    /**
     * Handles a watermark image picked for a GIF or MP4 export. The picked image is uploaded, and
     * when the upload finishes the export size dialog reopens for the matching type, for example
     * MP4 for the MP4 request code. The success flag is not checked, so the dialog reopens either
     * way. Other request codes and cancelled picks are ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && (
                requestCode == ExportModelDialog.REQUEST_PICK_IMAGE_WATERMARK_GIF || requestCode == ExportModelDialog.REQUEST_PICK_IMAGE_WATERMARK_MP4
        )) {
            StorageRef.getInstance().uploadImageWatermark(
                    this,
                    data.getData(),
                    true,
                    new UploadListener() {
                        @Override
                        public void onFinish(boolean isSuccess) {
                            ExportType type = requestCode == ExportModelDialog.REQUEST_PICK_IMAGE_WATERMARK_MP4 ? ExportType.Mp4 : ExportType.Gif;
                            ExportModelDialog export = new ExportModelDialog(ViewActivity.this,
                                                                             true
                            );
                            export.showExportSize(mModelPack, type);
                        }
                    }
            );
        }
    }

    /**
     * Connectivity changes are ignored until a model has loaded, so the base handling only applies
     * to a screen that shows a model.
     */
    @Override
    protected void onNetworkConnectionChange(final boolean isNetworkAvailable) {
        if (mModelPack == null)
            return;

        super.onNetworkConnectionChange(isNetworkAvailable);
    }

    /**
     * The first link of the chain started by loadModel. It replaces the unit settings with the
     * vertical's values and then asks for the vertical's spec template. When the read is cancelled
     * the settings stay empty and the template is never requested, so no custom fields appear.
     */
    private final ValueEventListener mVerticalUserSettingsListener = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot snapshot) {
            mVerticalSetting = new UserSettingPack();
            mVerticalSetting.fillFromDataSnapshot(snapshot);

            new DbVerticals(mModelPack.verticalType).getVerticalSpecsTemplate().addListenerForSingleValueEvent(mModelTemplateListener);
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {
        }
    };

    /**
     * The second link of the chain. It stores the vertical's spec template and draws the custom
     * fields with it. A cancelled read leaves the template unset, so the field list stays as it
     * was.
     */
    private final ValueEventListener mModelTemplateListener = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot snapshot) {

            mModelTemplate = new ModelTemplatePack();
            mModelTemplate.fillFromDataSnapshot(snapshot);

            addCustomFields(mModelTemplate);
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {
        }
    };

    /**
     * The Up arrow closes the screen. Returning true marks every menu item as handled, so nothing
     * is passed on to default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {     // Home (Up) button in the Action Bar
            finish();
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
