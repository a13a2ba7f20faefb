/*
 * Builds the share and download dialogs for a model and drives each export from frame download to
 * finished file. A chosen option becomes an ExportImage task. downloadSourceFile, downloadWebpFile
 * or downloadGalleryImagesFile list the file names it needs, and startDownloading fetches them
 * through StorageRef and then runs the task. One progress dialog, held in mProgressDialog, is
 * reused across the download and generate steps, and the isRequestCanceled flag set by its cancel
 * button stops both steps from going on. The owner profile loaded from the database and the
 * current ModelPack are kept in fields that getWatermark reads later, so a show method must run
 * before a watermark is built.
 */
package com.selvefen.glo3d.export.model;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.selvefen.glo3d.LinkHlp;
import com.selvefen.glo3d.R;
import com.selvefen.glo3d.SubscriptionWarningHlp;
import com.selvefen.glo3d.datapack.HotspotPack;
import com.selvefen.glo3d.datapack.MembershipPack;
import com.selvefen.glo3d.datapack.ModelPack;
import com.selvefen.glo3d.datapack.ProfilePack;
import com.selvefen.glo3d.dialog.DialogHelper;
import com.selvefen.glo3d.dialog.ListDialog;
import com.selvefen.glo3d.export.ExportType;
import com.selvefen.glo3d.export.WatermarkData;
import com.selvefen.glo3d.firebase.DownloadBitmapListener;
import com.selvefen.glo3d.firebase.DownloadModelListener;
import com.selvefen.glo3d.firebase.StorageRef;
import com.selvefen.glo3d.firebase.db.DbInteractor;
import com.selvefen.glo3d.firebase.db.DbRef;
import com.selvefen.glo3d.utils.PrefManager;
import com.selvefen.glo3d.utils.SaveManager;
import com.selvefen.glo3d.utils.Utility;
import com.selvefen.glo3d.view.HScrollView;
import com.selvefen.glo3d.view.ImageTextViewholder;
import com.selvefen.glo3d.view.SeekbarWithIntervals;
import com.selvefen.glo3d.view.indicator.IndicatorController;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * Instance methods need the Activity passed to the constructor, because picking a watermark image
 * calls startActivityForResult on it.
 */
public class ExportModelDialog {

    /**
     * Request codes for the watermark image picker, so the result that reaches the Activity can be
     * told apart by export type: GIF uses 801 and every other type uses 802.
     */
    public static final int REQUEST_PICK_IMAGE_WATERMARK_GIF = 801;
    public static final int REQUEST_PICK_IMAGE_WATERMARK_MP4 = 802;
    final private Activity mContext;
    final private SaveManager mSaveMgr;
    final private PrefManager mPrefMgr;
    final private SubscriptionWarningHlp mSubsWarning;
    private MaterialDialog mProgressDialog;
    /**
     * Set by the progress dialog's cancel button and cleared at the start of each download. The
     * download callbacks and sendIntentData check it before going on.
     */
    private Boolean isRequestCanceled;
    /**
     * Model of the last dialog shown. getWatermark, saveWatermark and downloadWebpFile read it, so
     * a show method must set it before any of them runs.
     */
    private ModelPack mModelPack;
    /**
     * Owner profile from the database. It stays null until the query returns or when the snapshot
     * is not valid, and getWatermark then uses its other sources.
     */
    private ProfilePack mModelOwnerProfilePack;
    /**
     * One label per speed interval. The listener strips "x" and spaces from the chosen label
     * before parsing, so "0.75x" gives 0.75f and "2x  " gives 2.0f.
     */
    private final List<String> mSpeedLabels = new ArrayList<String>() {{
        add("0.5x");
        add("0.75x");
        add("1x  ");
        add("2x  ");
        add("3x  ");
    }};
    /**
     * Step codes passed to setupProgressDialog and updateProgress to choose which row of the
     * progress dialog looks active.
     */
    private static final int STEP_DOWNLOADING = 1;
    private static final int STEP_GENERATING = 2;
    private static final int STEP_CANCELLING = 3;
    /**
     * App matched in launchApplicationWithData's loop. Its export callback reads this later to
     * choose the extra text and its key.
     */
    private KnownApps targetApp;

    /**
     * The watermark image comes from the signed-in user's stored profile for their own models and
     * from the owner profile otherwise. The owner profile may still be null if its query has not
     * returned.
     */
    private ProfilePack getProfilePack(ModelPack modelPack) {
        if (modelPack.isMine())
            return new PrefManager(mContext).getUserProfile();
        else
            return mModelOwnerProfilePack;
    }

    /**
     * Default callback for exports started from these dialogs. When the export is ready it closes
     * the progress dialog and shows where the output was saved.
     */
    IExportCallBack mExportCallBackSendIntent = new IExportCallBack() {
        @Override
        public void onExportReady(Uri uri, String savedPath, ExportType exportType) {
            dismiss(mProgressDialog);

            MaterialDialog.Builder builder = new MaterialDialog.Builder(mContext)
                    .autoDismiss(false)
                    .title(exportType.getLabel())
                    .positiveText("OK")
                    .onPositive((dialog, which) -> dialog.dismiss());

            // GIF and MP4 are single files, so only they get a share button. Image sets only
            // report the folder path.
            if (exportType == ExportType.Gif || exportType == ExportType.Mp4)
                builder.content(exportType.getLabel() + " was saved in this path.\n\n" + savedPath)
                        .neutralText("share")
                        .onNeutral((dialog, which) -> sendIntentData(uri, exportType.getMimeType()));
            else
                builder.content(exportType.getLabel() + " were saved in this path.\n" + savedPath);

            builder.show();
        }

        @Override
        public void onExportProgress(ExportType exportType, float progress) {
            // By the time the task reports progress, startDownloading has already switched the
            // progress dialog to the generating step.
            updateProgress(STEP_GENERATING, exportType, progress);
        }

        @Override
        public void onExportCancel() {
            dismiss(mProgressDialog);
        }
    };
    /**
     * Passed to every export task. Only the constructor sets it.
     */
    private boolean mSaveExport = true;

    public ExportModelDialog(Activity context, boolean saveExport) {
        mContext = context;
        mSaveMgr = new SaveManager(context);
        mPrefMgr = new PrefManager(context);
        mSubsWarning = new SubscriptionWarningHlp(context);

        mProgressDialog = null;
        isRequestCanceled = false;
        mSaveExport = saveExport;
    }

    private int getPickImageWatermarkRequestCode(ExportType exportType) {
        if (exportType == ExportType.Gif)
            return REQUEST_PICK_IMAGE_WATERMARK_GIF;
        else
            return REQUEST_PICK_IMAGE_WATERMARK_MP4;
    }

    /**
     * Shows the share sheet at once. It then loads the owner profile, and when that read returns
     * or fails it fills the row of installed apps.
     */
    public MaterialDialog showShareDialog(ModelPack modelPack) {
        this.mModelPack = modelPack;

        final MaterialDialog dialog = new MaterialDialog.Builder(mContext)
                .customView(R.layout.dialog_model_share, false)
                .autoDismiss(false)
                .build();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();

        // Each option opens its next dialog and then closes this sheet. A click on any other view
        // that uses this listener only closes the sheet.
        View.OnClickListener onClickListener = item -> {
            if (item.getId() == R.id.ll_link)
                showShareLinkUrl(mContext, modelPack);
            else if (item.getId() == R.id.ll_i_frame)
                showShareEmbed(mContext, modelPack);
            else if (item.getId() == R.id.ll_gif)
                showExportSize(modelPack, ExportType.Gif);
            else if (item.getId() == R.id.ll_mp4)
                showExportSize(modelPack, ExportType.Mp4);
            dismiss(dialog);

        };

        dialog.getCustomView().findViewById(R.id.ll_link).setOnClickListener(onClickListener);
        dialog.getCustomView().findViewById(R.id.ll_i_frame).setOnClickListener(onClickListener);
        dialog.getCustomView().findViewById(R.id.ll_gif).setOnClickListener(onClickListener);
        dialog.getCustomView().findViewById(R.id.ll_mp4).setOnClickListener(onClickListener);

        final View prgLoading = dialog.getCustomView().findViewById(R.id.prg_main_loading);
        final View tvGenerate = dialog.getCustomView().findViewById(R.id.tv_generate);
        final View llHeader = dialog.getCustomView().findViewById(R.id.ll_header);
        final View llFooter = dialog.getCustomView().findViewById(R.id.ll_footer);
        prgLoading.setVisibility(View.GONE);
        tvGenerate.setVisibility(View.VISIBLE);
        llHeader.setVisibility(View.VISIBLE);
        llFooter.setVisibility(View.VISIBLE);

        // The listener removes itself after the first reply, so the app row is filled only once.
        // Dismissing the sheet first also removes the listener, and fetchLocalApps then never
        // runs.
        final Query mUserProfileRef = DbRef.getInstance().getProfileRef(modelPack.ownerId);
        ValueEventListener mUserInfoCallback = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                // Removed first so a later change to the profile cannot fill the app row a second
                // time.
                mUserProfileRef.removeEventListener(this);

                ProfilePack profilePack = new ProfilePack();
                profilePack.fillFromDataSnapshot(snapshot);
                // An invalid snapshot leaves any owner profile already loaded in place instead of
                // clearing it.
                if (profilePack.isValid())
                    mModelOwnerProfilePack = profilePack;
                fetchLocalApps(dialog, modelPack);
            }

            @Override
            public void onCancelled(DatabaseError error) {
                // On a read error the app row still loads, just without an owner profile.
                fetchLocalApps(dialog, modelPack);
            }
        };
        mUserProfileRef.addValueEventListener(mUserInfoCallback);
        dialog.setOnDismissListener(dialog1 -> mUserProfileRef.removeEventListener(mUserInfoCallback));

        return dialog;
    }

    /**
     * Lists the download formats and maps the tapped position to an export. Positions follow the
     * order the options are added, so WebP is always position 5 and appears only when
     * isWebpAvailable is set. The owner profile is cleared first so one from an earlier model is
     * not reused.
     */
    public ListDialog showExportDialog(ModelPack modelPack) {
        this.mModelPack = modelPack;
        mModelOwnerProfilePack = null;

        final ArrayList<String> options = new ArrayList<>();

        // Size of the largest stored image. The two full-frame image sets use it as their source
        // size.
        int size = modelPack.getLargestImageInfo().getSize();
        options.add("MP4");
        options.add("GIF");
        options.add("12 image set");
        options.add("All Frames");
        options.add("Gallery images");
        if (modelPack.isWebpAvailable)
            options.add("WebP set");

        ListDialog listDialog = new ListDialog(mContext, options);
        listDialog.setListener((dialog1, view, position, data) -> {
            // Built at tap time from whatever owner profile has loaded by then.
            final WatermarkData watermark = getWatermark();
            switch (position) {
                case 0: {
                    showExportSize(modelPack, ExportType.Mp4);
                    break;
                }
                case 1: {
                    // user choose gif export
                    showExportSize(modelPack, ExportType.Gif);
                    break;
                }
                case 2: {
                    // Each image-set option goes ahead only when the multi-frame subscription
                    // check passes.
                    if (mSubsWarning.isValidToSaveMultiFrame(true)) {
                        // Twelve frames are taken at a step of frameRate / 12 using integer
                        // division. A model with fewer than 12 frames would give a step of 0.
                        if (modelPack.frameRate < 12) {
                            DialogHelper.showAlertDialog(mContext, "Download", "Your model frames is less than 12", "ok");
                            return;
                        }

                        ExportImage exportTask = new Export12ImageSet(mContext, mSaveExport, watermark, mSaveMgr, modelPack, size, mExportCallBackSendIntent);
                        // Passing true makes downloadSourceFile pick 12 evenly spaced frames
                        // instead of all of them.
                        downloadSourceFile(modelPack, size, ExportType.Jpeg, exportTask, true);
                    }
                    break;
                }
                case 3: {
                    if (mSubsWarning.isValidToSaveMultiFrame(true)) {
                        ExportImage exportTask = new ExportAllFrames(mContext, mSaveExport, watermark, mSaveMgr, modelPack, size, mExportCallBackSendIntent);
                        downloadSourceFile(modelPack, size, ExportType.Jpeg, exportTask, false);
                    }
                    break;
                }
                case 4: {
                    if (mSubsWarning.isValidToSaveMultiFrame(true)) {

                        // Gallery images ignore the size, because their file list comes from the
                        // model's gallery items.
                        ExportImage exportTask = new ExportGalleryImages(mContext, mSaveExport, watermark, mSaveMgr, modelPack, mExportCallBackSendIntent);
                        downloadGalleryImagesFile(modelPack, ExportType.Jpeg, exportTask);
                    }
                    break;
                }
                case 5: {
                    if (mSubsWarning.isValidToSaveMultiFrame(true)) {
                        ExportImage exportTask = new ExportWebpFrames(mContext, mSaveExport, watermark, mSaveMgr, modelPack, mExportCallBackSendIntent);
                        downloadWebpFile(modelPack, ExportType.WebP, exportTask);
                    }
                    break;
                }
            }
        });

        listDialog.show("Download");


        // Loads the owner profile in the background and updates no UI. Until it arrives,
        // getWatermark works without it.
        final Query mUserProfileRef = DbRef.getInstance().getProfileRef(modelPack.ownerId);
        mUserProfileRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                mUserProfileRef.removeEventListener(this);

                ProfilePack profilePack = new ProfilePack();
                profilePack.fillFromDataSnapshot(snapshot);
                if (profilePack.isValid())
                    mModelOwnerProfilePack = profilePack;
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });

        return listDialog;
    }

    /**
     * Static, so callers without an ExportModelDialog can use it. Each option shows its code text
     * only after the embed-share subscription check passes.
     */
    public static ListDialog showShareEmbed(Context context, ModelPack modelPack) {
        final SubscriptionWarningHlp subsWarning = new SubscriptionWarningHlp(context);
        ListDialog listDialog = new ListDialog(context, "Embed Code", "Embed to eBay");
        listDialog.setListener((dialog1, view, position, data) -> {
            switch (position) {
                case 0: /// embed
                    if (subsWarning.isValidEmbedShare(true))
                        ExportModelDialog.showTextDialogShare(context, "Share Embed Code", LinkHlp.getEmbed(modelPack));
                    break;
                case 1: /// embed to ebay

                    if (subsWarning.isValidEmbedShare(true))
                        ExportModelDialog.showTextDialogShare(context, "Share Embed to eBay", LinkHlp.geteBayEmbed(modelPack));
                    break;
            }
        });

        listDialog.show("Embed");
        return listDialog;
    }

    public static ListDialog showShareLinkUrl(Context context, ModelPack modelPack) {
        ListDialog listDialog = new ListDialog(context, "Link", "Fullscreen Link");

        // Each position shows the matching link in showTextDialogShare, where the user can copy or
        // share it.
        listDialog.setListener((dialog1, view, position, data) -> {
            switch (position) {
                case 0: /// link
                    ExportModelDialog.showTextDialogShare(context, "Share URL", LinkHlp.getUrl(modelPack));
                    break;
                case 1: /// fullscreen link
                    ExportModelDialog.showTextDialogShare(context, "Share Fullscreen URL", LinkHlp.getFullscreenUrl(modelPack));
                    break;
                case 2: /// white label
                    ExportModelDialog.showTextDialogShare(context, "Share Whitelabel URL", LinkHlp.getWhiteLabelUrl(modelPack));
                    break;
            }
        });

        listDialog.show("Share link");
        return listDialog;
    }

    /**
     * Builds one tile for each installed KnownApps entry off the main thread, then adds the tiles
     * and a page indicator to the share sheet. Each tile's tag holds its package name, and the
     * click handler passes that name to launchApplicationWithData.
     */
    private void fetchLocalApps(final MaterialDialog dialog, ModelPack modelPack) {
        new AsyncTask<Void, Void, List<View>>() {

            @Override
            protected void onPreExecute() {
                dialog.getCustomView().findViewById(R.id.pb_loading).setVisibility(View.VISIBLE);
            }

            @Override
            protected List<View> doInBackground(Void... params) {
                List<View> list = new ArrayList<>();
                for (final KnownApps knownApp : KnownApps.values()) {
                    // Apps that are not installed are skipped. If an app's icon lookup fails, the
                    // error is printed and that app is left out.
                    if (Utility.isAppInstalled(mContext, knownApp.getPackageName())) {
                        try {
                            Drawable drawable = mContext.getPackageManager().getApplicationIcon(knownApp.getPackageName());
                            String name = knownApp.toString();

                            ImageTextViewholder viewholder = new ImageTextViewholder(mContext);
                            viewholder.setTag(knownApp.getPackageName());
                            viewholder.bind(name, drawable, onAppSelected);

                            list.add(viewholder);
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                }

                /// add last
                ImageTextViewholder viewholder = new ImageTextViewholder(mContext);
                // The empty tag marks the "more" tile. launchApplicationWithData treats an empty
                // package name as a plain link share.
                viewholder.setTag("");
                viewholder.bind(R.string.more, R.drawable.ic_more_vert_gray_24dp, onAppSelected);
                // The vertical-dots icon is turned 90 degrees so the dots run across.
                viewholder.getImageView().setRotation(90);
                list.add(viewholder);

                return list;
            }

            // This field initializer runs when the task object is created, before doInBackground
            // passes the listener to bind.
            final View.OnClickListener onAppSelected = new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // Posting moves the launch and the sheet's dismissal to a later pass of the
                    // view's message queue.
                    v.post(() -> {
                        String packageName = v.getTag().toString();
                        launchApplicationWithData(packageName, modelPack);
                        dismiss(dialog);
                    });
                }
            };

            @Override
            protected void onPostExecute(List<View> viewList) {
                dialog.getCustomView().findViewById(R.id.pb_loading).setVisibility(View.GONE);

                LinearLayout container = (LinearLayout) dialog.getCustomView().findViewById(R.id.app_container);
                int size = viewList != null ? viewList.size() : 0;
                for (View view : viewList) {
                    container.addView(view);
                }

                // Three app tiles per indicator page, rounded up. Seven tiles give 3
                // pages. The "more" tile is always appended, so the list is never empty.
                int numOfPages = (size + 2) / 3;
                // A new indicator is made on each call, so its page count matches the tiles just
                // added.
                IndicatorController indicatorController = new IndicatorController();
                ((FrameLayout) dialog.getCustomView().findViewById(R.id.indicator_container)).addView(indicatorController.newInstance(mContext));
                indicatorController.initialize(numOfPages);

                HScrollView appScroll = (HScrollView) dialog.getCustomView().findViewById(R.id.hsv_apps);
                // Scrolling the app row reports a page index, and the dot at that index is
                // selected.
                appScroll.setOnIndicatorChangeListener(numOfPages, new HScrollView.OnIndicatorChangeListener() {
                    @Override
                    public void onIndicatorPosChange(int newIndicatorPos) {
                        indicatorController.selectPosition(newIndicatorPos);
                    }
                });
            }
        }.execute();
    }

    /**
     * Accepts null because mProgressDialog stays null until the first export starts.
     */
    private void dismiss(MaterialDialog dialog) {
        if (dialog != null)
            dialog.dismiss();
    }

    /**
     * Shows text with share, copy and cancel buttons. autoDismiss is off, so each button handler
     * closes the dialog itself.
     */
    public static void showTextDialogShare(final Context context, final String title, final String content) {
        final MaterialDialog textDialog = new MaterialDialog.Builder(context)
                .customView(R.layout.dialog_simple_content, true)
                .title(title)
                .autoDismiss(false)
                .positiveText(R.string.share)
                .neutralText(R.string.cancel)
                .negativeText(R.string.copy)
                .onNeutral((dialog, which) -> dialog.dismiss())
                .onNegative((dialog, which) -> {
                    ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText(title, content);
                    clipboard.setPrimaryClip(clip);
                    Toast.makeText(context,"Copied to Clip Tray", Toast.LENGTH_SHORT).show();
                    dialog.dismiss();
                })
                .onPositive((dialog, which) -> {
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.putExtra(Intent.EXTRA_TEXT, content);
                    sendIntent.setType("text/plain");
                    context.startActivity(sendIntent);
                    dialog.dismiss();
                })
                .build();

        textDialog.show();
        final TextView tvContent = (TextView) textDialog.getCustomView().findViewById(R.id.tv_content);
        tvContent.setText(content);
    }

    /**
     * Public entry for GIF or MP4. The default callback saves the file and shows its path.
     */
    public void showExportSize(ModelPack modelPack, final ExportType exportType) {
        showExportSize(modelPack, exportType, false, mExportCallBackSendIntent);
    }

    /**
     * Shows the size picker for GIF or MP4 with speed, reverse and watermark options. A size tap
     * saves the watermark text, builds the task and downloads frames at the matching source size.
     * With sendIntentData true, only one "Create" button remains, and it exports at 1080.
     */
    private void showExportSize(ModelPack modelPack, final ExportType exportType, boolean sendIntentData, final IExportCallBack exportCallBack) {
        this.mModelPack = modelPack;

        // Stops before any dialog opens when storage is short.
        if(!Utility.isStorageAvailable()){
            DialogHelper.showLowSpaceDialog(mContext);
            return;
        }

        final MaterialDialog exportDialog = new MaterialDialog.Builder(mContext)
                .title(null)
                .customView(R.layout.dialog_select_size_export, false)
                .autoDismiss(false)
                .canceledOnTouchOutside(true)
                .build();
        exportDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        final Switch switchReverse = (Switch) exportDialog.getCustomView().findViewById(R.id.switch_reverse);
        final Switch switchWatermarkText = (Switch) exportDialog.getCustomView().findViewById(R.id.switch_watermark_text);
        final EditText etWatermark = (EditText) exportDialog.getCustomView().findViewById(R.id.et_watermark);
        final Switch switchWatermarkImage = (Switch) exportDialog.getCustomView().findViewById(R.id.switch_watermark_image);
        final CircleImageView ivImageWatermark = (CircleImageView) exportDialog.getCustomView().findViewById(R.id.iv_watermark_image);
        final TextView tvPickImageWatermark = (TextView) exportDialog.getCustomView().findViewById(R.id.tv_pick_image_watermark);

        final TextView tvTitle = (TextView) exportDialog.getCustomView().findViewById(R.id.tv_title);
        final TextView tvVerySmall = (TextView) exportDialog.getCustomView().findViewById(R.id.tv_very_small);
        final TextView tvSmall = (TextView) exportDialog.getCustomView().findViewById(R.id.tv_small);
        final TextView tvMedium = (TextView) exportDialog.getCustomView().findViewById(R.id.tv_medium);
        final TextView tvLarge = (TextView) exportDialog.getCustomView().findViewById(R.id.tv_large);
        final TextView tvXLarge = (TextView) exportDialog.getCustomView().findViewById(R.id.tv_xlarge);
        final SeekbarWithIntervals speedSeekbar = (SeekbarWithIntervals) exportDialog.getCustomView().findViewById(R.id.sbi_speed);


        // Reverse playback starts switched on when the model's degree is 180.
        final boolean isDefault = (modelPack.degree == 180);
        // Single-element arrays let the listeners below change values that the size handler reads
        // later. The 2.0f start matches index 3, which is set below.
        final float[] speed = {2.0f};
        final boolean[] reverse = {isDefault};
        speedSeekbar.setIntervals(mSpeedLabels);
        speedSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progressIndex, boolean fromUser) {
                final String sSpeed = mSpeedLabels.get(progressIndex).replace("x", "").replace(" ", "");
                speed[0] = Float.parseFloat(sSpeed);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        // Index 3 is the "2x  " label, so the default speed is 2.0.
        speedSeekbar.setProgress(3);

        switchReverse.setOnCheckedChangeListener((buttonView, isChecked) -> reverse[0] = isChecked);

        final boolean isMp4 = exportType == ExportType.Mp4;
        // 4K is offered only for MP4, and only when the image map in use has a "jpg2160" entry.
        // editVersion 0 reads the original map and any other value reads the edited map.
        final boolean allow4K = modelPack.editVersion == 0 ? ( isMp4 && modelPack.originalImageInfo.get("jpg2160") != null):(isMp4 && modelPack.editedImageInfo.get("jpg2160")!=null);

        switchReverse.setChecked(isDefault);

        // Watermark options appear only for the user's own models, because getWatermark ignores
        // the user's settings for other models.
        exportDialog.getCustomView().findViewById(R.id.ll_watermark)
                .setVisibility(modelPack.isMine() ? View.VISIBLE : View.GONE);

        tvXLarge.setVisibility((allow4K) ? View.VISIBLE : View.GONE);

        final View.OnClickListener onSizeItemSelectedClick = view -> {
            // smaller outputs are rendered from 700p source frames
            int sourceSize = 700;
            // The three small sizes render from 700 source frames, so Medium exports at 720 from
            // 700 frames.
            int size;

            if (view.getId() == R.id.tv_very_small) {
                size = 200;
            } else if (view.getId() == R.id.tv_small) {
                size = 480;
            } else if (view.getId() == R.id.tv_medium) {
                size = 720;
            } else {
                // The two large sizes download frames at their own size: XLarge uses 2160 and
                // Large uses 1080.
                sourceSize = view.getId() == R.id.tv_xlarge ? 2160 : 1080;
                size = sourceSize;
            }

            // Saved before the task is built, so getWatermark just below reads the new text from
            // preferences.
            saveWatermark(etWatermark.getEditableText().toString());
            dismiss(exportDialog);

            ExportImage task;
            WatermarkData watermark = getWatermark();

            if (exportType == ExportType.Gif) {
                task = new ExportGif(mContext, mSaveExport, watermark, mSaveMgr, modelPack, speed[0], reverse[0], size, exportCallBack);
            } else {
                // Every type other than GIF goes to the video task.
                task = new ExportVideoORG(mContext, mSaveExport, watermark, mSaveMgr, modelPack, speed[0], reverse[0], size, exportCallBack);
            }

            // false keeps all frames. The file names are chosen by sourceSize, not by the output
            // size.
            downloadSourceFile(modelPack, sourceSize, exportType, task, false);
        };


        /// Render View
        final SpannableString ss1 = new SpannableString("Very small (200p)");
        // Shrinks the bracketed part, such as "(200p)", to 70% of the label size, from the bracket
        // to the end.
        ss1.setSpan(new RelativeSizeSpan(0.7f), ss1.toString().indexOf("("), ss1.length(), 0);
        final SpannableString ss2 = new SpannableString("Small (480p)");
        ss2.setSpan(new RelativeSizeSpan(0.7f), ss2.toString().indexOf("("), ss2.length(), 0);
        final SpannableString ss3 = new SpannableString("Medium (720p)");
        ss3.setSpan(new RelativeSizeSpan(0.7f), ss3.toString().indexOf("("), ss3.length(), 0);
        final SpannableString ss4 = new SpannableString("Large (1080p)");
        ss4.setSpan(new RelativeSizeSpan(0.7f), ss4.toString().indexOf("("), ss4.length(), 0);
        final SpannableString ss5 = new SpannableString("XLarge (2160p)");
        ss5.setSpan(new RelativeSizeSpan(0.7f), ss5.toString().indexOf("("), ss5.length(), 0);

        tvVerySmall.setText(ss1);
        tvSmall.setText(ss2);
        tvMedium.setText(ss3);
        tvLarge.setText(ss4);
        tvXLarge.setText(ss5);

        // The image preview fills in whenever the download returns. The rest of the picker works
        // before it arrives.
        StorageRef.getInstance().downloadImageWatermark(mContext, getProfilePack(modelPack), new DownloadBitmapListener() {
            @Override
            public void onBitmapDownload(String uri, Bitmap bitmap) {
                ivImageWatermark.setImageBitmap(bitmap);
            }
        });

        mSubsWarning.setupWatermarkWidget(etWatermark, switchWatermarkText, switchWatermarkImage);
        mSubsWarning.setupWatermarkWidget(etWatermark);

        // Picking an image closes this dialog. The result goes to the Activity under the request
        // code for this export type, and the dialog is not reopened here.
        tvPickImageWatermark.setOnClickListener(view -> {
            Intent getIntent = new Intent();
            getIntent.setType("image/*");
            getIntent.setAction(Intent.ACTION_GET_CONTENT);

            Intent chooserIntent = Intent.createChooser(getIntent, "Pick Image watermark");
            mContext.startActivityForResult(chooserIntent, getPickImageWatermarkRequestCode(exportType));

            exportDialog.dismiss();
        });

        tvVerySmall.setOnClickListener(onSizeItemSelectedClick);
        tvSmall.setOnClickListener(onSizeItemSelectedClick);
        tvMedium.setOnClickListener(onSizeItemSelectedClick);
        tvLarge.setOnClickListener(onSizeItemSelectedClick);
        tvXLarge.setOnClickListener(onSizeItemSelectedClick);

        // Share-to-app mode keeps only the Large button and relabels it, so the export always runs
        // at 1080.
        if (sendIntentData) {
            tvVerySmall.setVisibility(View.GONE);
            tvSmall.setVisibility(View.GONE);
            tvMedium.setVisibility(View.GONE);
            tvXLarge.setVisibility(View.GONE);

            final SpannableString btnText = new SpannableString("Create " + exportType.getLabel());
            btnText.setSpan(new RelativeSizeSpan(1.2f), 0, btnText.length(), 0);

            tvLarge.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
            tvLarge.setText(btnText);
            tvLarge.setVisibility(View.VISIBLE);

            tvTitle.setText("Share " + exportType.getLabel());
        }

        exportDialog.show();
    }

    /**
     * Picks the watermark in this order: the owner's fixed watermark text, then a fixed credit
     * line for other users' models, then the user's own settings. The user's own text is used only
     * when the membership allows editing.
     */
    private WatermarkData getWatermark() {
        if (mModelOwnerProfilePack != null && !TextUtils.isEmpty(mModelOwnerProfilePack.fixedWatermarkContent))
            return new WatermarkData(mModelOwnerProfilePack.fixedWatermarkContent);

        if (!mModelPack.isMine())
            return new WatermarkData("Powered by Glo3d.net");

        MembershipPack sub = mPrefMgr.getMembership();
        ProfilePack profile = mPrefMgr.getUserProfile();
        boolean hasImage = !profile.isWatermarkImageDisable && !TextUtils.isEmpty(profile.watermarkImage);
        // Text is on unless the profile disables it. The image also needs a stored image value.
        boolean hasText = !profile.isWatermarkDisable;
        String watermark = sub.watermarkIsEditable() ? profile.watermarkContent : "Powered by Glo3d.net";

        WatermarkData WatermarkData = new WatermarkData();
        WatermarkData.setHasImage(hasImage);
        WatermarkData.setHasText(hasText);
        WatermarkData.setImageContent(profile.watermarkImage);
        WatermarkData.setTextContent(watermark);

        return WatermarkData;
    }

    /**
     * Stores the text only for the user's own models and only when the membership allows editing.
     * It writes both to preferences and through DbInteractor, and in every other case the old
     * value stays.
     */
    private void saveWatermark(String watermark) {
        if (!mModelPack.isMine())
            return;

        MembershipPack sub = mPrefMgr.getMembership();
        ProfilePack profile = mPrefMgr.getUserProfile();

        if (sub.watermarkIsEditable()) {
            profile.watermarkContent = watermark;
            mPrefMgr.setUserProfile(profile);
            DbInteractor.getInstance().updateWatermarkContent(watermark);
        }
    }

    /**
     * Builds a default task for apps that take a fixed export: 1080 output, speed 1.0 and reverse
     * on. Any type other than Jpeg or Mp4 becomes a GIF.
     */
    private ExportImage getTask(ModelPack modelPack, ExportType exportType, IExportCallBack exportCallBack) {
        switch (exportType) {
            case Jpeg:
                return new ExportImage(mContext, mSaveExport, getWatermark(), mSaveMgr, modelPack, 1080, exportCallBack);
            case Mp4:
                return new ExportVideoORG(mContext, mSaveExport, getWatermark(), mSaveMgr, modelPack, 1.0f, true, 1080, exportCallBack);
            case Gif:
            default:
                return new ExportGif(mContext, mSaveExport, getWatermark(), mSaveMgr, modelPack, 1.0f, true, 1080, exportCallBack);
        }
    }

    /**
     * Lists the frame files: all frameRate frames, or 12 frames taken every frameRate / 12. For
     * frameRate 36 that gives indexes 0, 3 and so on up to 33. Each name joins the size-specific
     * base, "_", the index and the extension.
     */
    private void downloadSourceFile(ModelPack modelPack, int size, ExportType exportType, ExportImage exportTask, boolean is12Image) {
        List<String> fileList = new ArrayList<>();

        int nFrameCount = modelPack.frameRate;
        int nFrameSkip = 1;
        if (is12Image) {
            nFrameCount = 12;
            // Integer division: with 30 frames the step is 2, so indexes 0 to 22 are taken.
            nFrameSkip = modelPack.frameRate / 12;
        }
        for (int i = 0; i < nFrameCount; i++)
            fileList.add(modelPack.getSpecificSizeFileName(size) + "_" + (i * nFrameSkip) + modelPack.getExt());

        startDownloading(fileList, modelPack, exportType, exportTask);
    }

    /**
     * Fetches every WebP frame from firstFrame to lastFrame inclusive. The names come from
     * mModelPack, which showExportDialog set to this same model.
     */
    private void downloadWebpFile(ModelPack webpModelPack, ExportType exportType, ExportImage exportTask) {
        List<String> fileList = new ArrayList<>();

        for (int i = webpModelPack.firstFrame; i <= webpModelPack.lastFrame; i++) {
            fileList.add(mModelPack.getWebpFileName(i));
        }

        startDownloading(fileList, webpModelPack, exportType, exportTask);
    }

    /**
     * Adds one file name for each gallery item returned for these arguments.
     */
    private void downloadGalleryImagesFile(ModelPack modelPack, ExportType exportType, ExportImage exportTask) {
        List<String> fileList = new ArrayList<>();
        List<HotspotPack> galleryItems = modelPack.getGalleryItems(0, true);
        for (HotspotPack item : galleryItems) {
            fileList.add(item.getFilename());
        }

        startDownloading(fileList, modelPack, exportType, exportTask);
    }

    /**
     * Resets the cancel flag, opens the progress dialog at the download step, and then fetches the
     * files. When the download finishes, the same dialog switches to generating and the task runs.
     * If the user has cancelled, either callback closes the dialog instead.
     */
    private void startDownloading(List<String> fileList, ModelPack modelPack, final ExportType exportType, final ExportImage exportTask) {
        isRequestCanceled = false;
        setupProgressDialog(STEP_DOWNLOADING, exportType, exportTask);

        StorageRef.getInstance().downloadFrame(fileList, mSaveMgr, modelPack, new DownloadModelListener() {
            @Override
            public void onProgress(int nTotalDownloaded, int nTotalFrames, double progress, boolean bTotalDataChanged) {
                if (!isRequestCanceled) {
                    if (mProgressDialog != null && mProgressDialog.isShowing()) {
                        // The bar and percentage redraw only when bTotalDataChanged is set.
                        if (bTotalDataChanged)
                            updateProgress(STEP_DOWNLOADING, exportType, (float) progress);
                    }
                } else {
                    dismiss(mProgressDialog);
                }
            }

            @Override
            public void onFinish(int framesOfInterest) {
                if (!isRequestCanceled) {
                    // The dialog is already showing, so this only redraws it for the generating
                    // step. Its cancel handler still holds this task.
                    setupProgressDialog(STEP_GENERATING, exportType, exportTask);
                    exportTask.execute();
                } else {
                    dismiss(mProgressDialog);
                }
            }
        });
    }

    /**
     * Looks up each view of the progress layout on every call and sets which step looks active. A
     * null progress leaves the bar and percentage as they were, which the cancelling step relies
     * on.
     */
    private void updateProgress(int mode, ExportType exportType, Float progress) {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {

            String content = "";
            String title = exportType.getLabel();

            final TextView tvContent = (TextView) mProgressDialog.getCustomView().findViewById(R.id.tv_content);
            final ProgressBar pbProgress = (ProgressBar) mProgressDialog.getCustomView().findViewById(R.id.prg_bar);
            final TextView tvProgress = (TextView) mProgressDialog.getCustomView().findViewById(R.id.tv_progress);

            final TextView tvDownload = (TextView) mProgressDialog.getCustomView().findViewById(R.id.tv_download);
            final ImageView ivDownloadDone = (ImageView) mProgressDialog.getCustomView().findViewById(R.id.iv_download);
            final ProgressBar pbDownloadProgress = (ProgressBar) mProgressDialog.getCustomView().findViewById(R.id.prg_download);

            final TextView tvGenerate = (TextView) mProgressDialog.getCustomView().findViewById(R.id.tv_generate);
            final ProgressBar pbGenerate = (ProgressBar) mProgressDialog.getCustomView().findViewById(R.id.prg_generate);

            if (mode == STEP_DOWNLOADING) {
                tvDownload.setText("1.Downloading ");
                ivDownloadDone.setVisibility(View.GONE);
                pbDownloadProgress.setVisibility(View.VISIBLE);

                tvGenerate.setText("2.Generate " + exportType.getLabel());
                pbGenerate.setVisibility(View.VISIBLE);

                content = "Downloading...";
            } else if (mode == STEP_GENERATING) {
                tvDownload.setText("1.Download");
                ivDownloadDone.setVisibility(View.VISIBLE);
                pbDownloadProgress.setVisibility(View.GONE);

                tvGenerate.setText("2.Generating " + exportType.getLabel());
                pbGenerate.setVisibility(View.VISIBLE);

                content = "Generating " + exportType.getLabel() + "...";
            } else if (mode == STEP_CANCELLING) {
                tvDownload.setText("1.Download");
                ivDownloadDone.setVisibility(View.GONE);
                pbDownloadProgress.setVisibility(View.GONE);

                tvGenerate.setText("2.Generate " + exportType.getLabel());
                pbGenerate.setVisibility(View.GONE);

                content = "Please waite...";
                title = "Cancelling";
            }

            mProgressDialog.setTitle(title);
            tvContent.setText(content);

            if (progress != null) {
                // Splits the percentage into whole and tenths parts. For 45.67, fraction is
                // 0.67, progressInt is 45 and the tenths digit is round(6.7) = 7, so the label
                // reads "45.7%".
                double fraction = progress - Math.floor(progress);
                int progressInt = (int) Math.round(progress - fraction);
                // Capped at 9 because a fraction of .95 or more would round to 10. For example,
                // 12.96 shows as "12.9%".
                int tenths = Math.min((int) (Math.round(fraction * 10)), 9); // Max value of 9

                // %02d pads the whole part, so 5.2 reads "05.2%".
                tvProgress.setText(String.format("%02d.%1d", progressInt, tenths) + "%");
                pbProgress.setProgress(Math.round(progress));
            }
        }
    }

    /**
     * The dialog is built and shown only when none is showing. Later calls just redraw it for
     * the given step. Its cancel handler keeps the task passed to the call that built it.
     */
    private void setupProgressDialog(int mode, final ExportType exportType, final ExportImage exportTask) {
        if (mProgressDialog == null || !mProgressDialog.isShowing()) {
            mProgressDialog = new MaterialDialog.Builder(mContext)
                    .customView(R.layout.dialog_export_wating, true)
                    .title(" " + exportType.getLabel())
                    .autoDismiss(false)
                    .cancelable(false)
                    .canceledOnTouchOutside(false)
                    .negativeText(R.string.cancel)
                    .onNegative((dialog, which) -> {
                        // The flag stops the download callbacks from going on. A running task is
                        // told to cancel, and the dialog shows the cancelling state until a
                        // callback closes it.
                        isRequestCanceled = true;

                        if (exportTask != null) {
                            exportTask.setCancel();
                            updateProgress(STEP_CANCELLING, exportType, null);
                        } else {
                            dismiss(mProgressDialog);
                        }
                    })
                    .build();
            mProgressDialog.show();
        }

        // Each call starts the bar at 0 for the new step.
        updateProgress(mode, exportType, 0.0f);
    }

    /**
     * Shares the exported file with read permission granted on its URI. Nothing is sent if the
     * last export was cancelled.
     */
    private void sendIntentData(Uri uri, String mimeType) {
        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        shareIntent.setType(mimeType);

        shareIntent.putExtra(Intent.EXTRA_TEXT, "Generated by: glo3d.net");
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);

        shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (!isRequestCanceled)
            mContext.startActivity(shareIntent);
    }

    private void sendIntentData(String content) {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, content);
        sendIntent.setType("text/plain");
        mContext.startActivity(sendIntent);
    }

    /**
     * Callback for hosts that open the export or share dialog for a model.
     */
    public interface OnExportDialogRequested {
        void onExportDialogRequested(ModelPack modelPack);

        void onShareDialogRequested(ModelPack modelPack);
    }

    /**
     * Routes a tapped app tile. An empty package name shares the plain link. Otherwise the
     * matching KnownApps entry chooses between a text-only share, the GIF or MP4 size picker, and
     * a direct 1080 export.
     */
    public void launchApplicationWithData(final String packageName, final ModelPack modelPack) {
        if (TextUtils.isEmpty(packageName)) {
            sendIntentData(LinkHlp.getUrl(modelPack));
            return;
        }

        IExportCallBack exportCallBack = new IExportCallBack() {
            @Override
            public void onExportReady(Uri uri, String savedPath, ExportType exportType) {
                dismiss(mProgressDialog);

                Intent sendIntent = new Intent("android.intent.action.SEND");
                sendIntent.setPackage(packageName);
                sendIntent.setType(exportType.getMimeType());
                sendIntent.putExtra(Intent.EXTRA_STREAM, uri);

                // The two mail entries get a body with the model name, link and embed code. Other
                // apps get only the link, under the key their KnownApps entry gives.
                if (targetApp == KnownApps.EMail || targetApp == KnownApps.GMail){
                    String emailBody = modelPack.name + "\n\nImage360 Link:\n" + LinkHlp.getUrl(modelPack)
                            + "\n\nEmbed Code:\n" + LinkHlp.getEmbed(modelPack);
                    sendIntent.putExtra(targetApp.getExtraTextKey(), emailBody);
                }else{
                    sendIntent.putExtra(targetApp.getExtraTextKey(), LinkHlp.getUrl(modelPack));
                }

                // Starting the target app can throw, and a failure shows a toast instead of
                // escaping.
                try {
                    mContext.startActivity(sendIntent);
                } catch (Exception e) {
                    Log.e(packageName, "Unable to start share activity", e);
                    Toast.makeText(mContext, "Unable to share to this app", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onExportProgress(ExportType exportType, float progress) {
                updateProgress(STEP_GENERATING, exportType, progress);
            }

            @Override
            public void onExportCancel() {
                dismiss(mProgressDialog);
            }
        };

        // targetApp changes only when a package name matches, so with no match it keeps its
        // earlier value.
        for (KnownApps app : KnownApps.values()) {
            if (app.getPackageName().equals(packageName)) {
                targetApp = app;

                if (app.getExportType() == ExportType.PlainText) {
                    // PlainText needs no file, so the callback fires at once with a null URI and
                    // path.
                    exportCallBack.onExportReady(null, null, ExportType.PlainText);
                } else if ((app.getExportType() == ExportType.Mp4) || app.getExportType() == ExportType.Gif) {
                    showExportSize(modelPack, app.getExportType(), true, exportCallBack);
                } else {
                    ExportImage exportTask = getTask(modelPack, app.getExportType(), exportCallBack);
                    downloadSourceFile(modelPack, 1080, app.getExportType(), exportTask, false);
                }

                break;
            }
        }

        // A match on the Unknown entry also falls back to sharing the plain link.
        if (targetApp == KnownApps.Unknown) {
            sendIntentData(LinkHlp.getUrl(modelPack));
        }
    }
}
