/*
 * Lets the user pick several gallery images, copies each into app storage as a resized frame,
 * shows the frames in a drag-sortable grid and a 360 viewer, then renumbers them and opens a crop
 * screen. choicePhotos opens a picker. onActivityResult sorts the returned URIs and passes them to
 * runPreparingThreads, which checks the membership frame limit and starts a PreparePreviewThread.
 * That task writes the frame files in the background and hands each frame to the adapter on the UI
 * thread. mModelPack is shared state: its frameRate acts as the total frame count and its size
 * fields are set by the first decoded frame, from both threads. A drag handle on btnFullscreen
 * resizes or toggles the controls panel.
 */
package com.selvefen.glo3d.activity;

import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.selvefen.glo3d.R;
import com.selvefen.glo3d.adapter.SortingFrameAdapter;
import com.selvefen.glo3d.cropper.CropEntity;
import com.selvefen.glo3d.cropper.CropImage;
import com.selvefen.glo3d.cropper.CropModelHelper;
import com.selvefen.glo3d.datapack.ModelPack;
import com.selvefen.glo3d.dialog.DialogHelper;
import com.selvefen.glo3d.dto.FrameDTO;
import com.selvefen.glo3d.photography.cam.AspectRatioUtilsKt;
import com.selvefen.glo3d.utils.BitmapUtils;
import com.selvefen.glo3d.utils.FileUtilsJ;
import com.selvefen.glo3d.utils.PrefManager;
import com.selvefen.glo3d.utils.SaveManager;
import com.selvefen.glo3d.utils.Utility;
import com.selvefen.glo3d.view.imageview.Image360OutSourceListener;
import com.selvefen.glo3d.view.imageview.ImageView360;
import com.selvefen.glo3d.view.recycle.OnStartDragListener;
import com.selvefen.glo3d.view.recycle.RecyclerViewEmpSupport;
import com.selvefen.glo3d.view.recycle.SimpleItemTouchHelperCallback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PreviewGalleryPhotoActivity extends ConnectionActivity implements View.OnClickListener {
    /**
     * Prefix of the working model id "lc_tmp_preview" and of every thumbnail ("light") file name
     * written by the background task.
     */
    public static final String PREFIX = "lc";
    /**
     * Request code for the gallery picker, matched in onActivityResult.
     */
    private final int REQUEST_TAKE_GALLERY_PHOTOS = 100;
    private final int REQUEST_SAVE = 101;

    /**
     * Frame sequence description shared with the viewer and crop helper; here frameRate counts the
     * frames imported so far, and width/height stay 0 until the first frame decodes.
     */
    private ModelPack mModelPack;
    private SaveManager mSaveMgr;
    private PrefManager prefMgr;
    private SortingFrameAdapter sortingAdapter;
    private LinearLayout containerControls;
    private ImageView360 img360ModelViewer;
    private MaterialDialog mWaitingDialog;
    private RecyclerViewEmpSupport recycler;
    private ItemTouchHelper mItemTouchHelper;
    private Button btnFullscreen;
    private int mBaseWidth;
    private int mBaseHeight;

    /* ********************************************************
     * static implements
     ******************************************************** */

    public static void start(Context context) {

        Intent intent = new Intent(context, PreviewGalleryPhotoActivity.class);
        context.startActivity(intent);
    }


    @Override
    protected void onCreateConnectionActivity(Bundle savedInstanceState) {
        /* ********************************************************
         * start with toolbar
         ******************************************************** */

        setContentView(R.layout.activity_preview_gallery_photo);
        setupToolbar();

        /* ********************************************************
         * setup waiting dialog
         ******************************************************** */

        mWaitingDialog = new MaterialDialog.Builder(this)
                .title("Converting")
                .content("Please wait...")
                .progress(false, 100, false)
                .autoDismiss(false)
                .cancelable(false)
                .canceledOnTouchOutside(false).build();

        /* ********************************************************
         * managers
         ******************************************************** */
        mSaveMgr = new SaveManager(this);
        prefMgr = new PrefManager(this);

        /* ********************************************************
         * init member views
         ******************************************************** */
        containerControls = findViewById(R.id.ll_controls);

        // The viewer starts empty; onFirstPhotoLoaded gives it its first bitmap.
        img360ModelViewer = findViewById(R.id.img360_model_viewer);
        img360ModelViewer.setImageBitmap(null);

        // Tools stay hidden until the first frame arrives; setupViews makes them visible and hides
        // the message container.
        findViewById(R.id.ll_tools).setVisibility(View.GONE);
        containerControls.setVisibility(View.VISIBLE);

        containerControls.startAnimation(
                AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_up));

        /* ********************************************************
         * view ready waiting for import photo
         ******************************************************** */
        findViewById(R.id.container_message).setVisibility(View.VISIBLE);

        /* ********************************************************
         * init recycler view
         ******************************************************** */
        recycler = findViewById(R.id.recycler);
        // Adds more photos; each new pick is appended after the frames already in the grid,
        // because runPreparingThreads adds to frameRate instead of resetting it.
        findViewById(R.id.fab_add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                choicePhotos();
            }
        });

        GridLayoutManager layoutManager = new GridLayoutManager(this, 4);
        recycler.setLayoutManager(layoutManager);

        sortingAdapter = new SortingFrameAdapter(this);
        recycler.setAdapter(sortingAdapter);

        // The adapter asks for a drag to start; mItemTouchHelper is assigned a few lines below,
        // before any touch can reach this callback.
        sortingAdapter.setOnStartDragListener(new OnStartDragListener() {
            @Override
            public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
                mItemTouchHelper.startDrag(viewHolder);
            }
        });


        // The callback reorders items inside sortingAdapter, so the adapter order is the frame
        // order used later by the viewer and by openCropActivity.
        ItemTouchHelper.Callback callback = new SimpleItemTouchHelperCallback(sortingAdapter);
        mItemTouchHelper = new ItemTouchHelper(callback);
        mItemTouchHelper.attachToRecyclerView(recycler);


        /* ********************************************************
         * setup view model pack
         ******************************************************** */

        mModelPack = new ModelPack();
        // Frame files are named from this id, e.g. "lc_tmp_preview_0.jpg". Degree 180 matches the
        // loop switch being off, and frameRate 0 means no frames yet.
        mModelPack.id = PREFIX + "_tmp_preview";
        mModelPack.editVersion = 0;
        mModelPack.degree = 180;
        mModelPack.frameRate = 0;
        mModelPack.type = "multiImagesTo360Photo";

        /* ********************************************************
         * setup buttons
         ******************************************************** */
        findViewById(R.id.btn_import_photo).setOnClickListener(v -> choicePhotos());

        /* ********************************************************
         * implement interface for sliding control box
         ******************************************************** */
        btnFullscreen = findViewById(R.id.btn_fullscreen);
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getRealMetrics(metrics);

        // Collapsed panel height of 38dp, the same 38dp that setupViews subtracts when sizing the
        // viewer.
        mBottomSheetMinHeight = Utility.dpToPx(this, 38);
        int statusBarHeight = Utility.getStatusBarHeight(this);
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        // Full display height including the status bar, used as the ceiling for dragging the
        // panel.
        final int wHeight = size.y + statusBarHeight;

        // One listener handles both dragging to resize and tapping to toggle. It always returns
        // false, so the button's normal touch handling still runs.
        btnFullscreen.setOnTouchListener(new View.OnTouchListener() {
            float mPointerOffset = 0.0f;
            boolean isClick = false;

            boolean isBottomSheetExpanded = false;

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                final int action = event.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN: {
                        isClick = true;
                        // Raw screen Y is used so the reference point does not shift while the
                        // button itself moves with the panel.
                        mPointerOffset = event.getRawY();
                        return false;
                    }
                    case MotionEvent.ACTION_MOVE: {
                        // Positive when the finger moves up, which grows the panel. Example:
                        // height 400 and down at y 900, then move to y 880: offset 20 and
                        // moveHeight 420.
                        int offset = (int) (mPointerOffset - event.getRawY());
                        if (Math.abs(offset) > 5) { // if move, not call click listener
                            int moveHeight = containerControls.getLayoutParams().height + offset;

                            int maxBottomSheet = wHeight - mBottomSheetMinHeight - getSupportActionBar().getHeight();

                            // Sizes at or beyond either bound are ignored. The reference Y is only
                            // refreshed when a size is applied, so the offset keeps growing from
                            // the last accepted point.
                            if (moveHeight > mBottomSheetMinHeight && moveHeight < maxBottomSheet) {
                                // A gesture stops counting as a tap only once a resize is actually
                                // applied; small jitter of 5px or less still toggles on release.
                                isClick = false;
                                containerControls.getLayoutParams().height = moveHeight;
                                containerControls.requestLayout();
                                mPointerOffset = event.getRawY();
                            }
                        }
                        break;
                    }
                    case MotionEvent.ACTION_UP: {
                        // The expanded flag tracks only taps; a panel resized by dragging keeps
                        // whatever flag the last tap set.
                        if (isClick) {
                            int drawable;
                            if (isBottomSheetExpanded) {
                                collapse(containerControls);
                                drawable = R.drawable.ic_fullscreen_white_24dp;
                            } else {
                                expand(containerControls);
                                drawable = R.drawable.ic_exit_fullscreen_white_24dp;
                            }
                            Drawable dRight = ContextCompat.getDrawable(PreviewGalleryPhotoActivity.this, drawable);
                            Drawable dLeft = ContextCompat.getDrawable(PreviewGalleryPhotoActivity.this, R.drawable.ic_drag_handler_gray_24dp);
                            btnFullscreen.setCompoundDrawablesWithIntrinsicBounds(dLeft, null, dRight, null);
                            isBottomSheetExpanded = !isBottomSheetExpanded;
                        }
                        break;
                    }
                }
                return false;
            }
        });

        // Opens the panel to 138dp and immediately shows the picker, so the screen is never left
        // waiting without a prompt.
        expand(containerControls, Utility.dpToPx(this, 138));
        choicePhotos();
        /* ********************************************************
         * end
         ******************************************************** */

    }


    private void setupToolbar() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_left_white_24dp);

        setTitle("Images to 360 photo");
    }


    /**
     * choice photos
     */
    private void choicePhotos() {
        // On Samsung devices the intent is turned into ACTION_GET_CONTENT with an image type;
        // setDataAndType and setAction replace the data and action given to the constructor.
        if ("Samsung".equalsIgnoreCase(Build.MANUFACTURER)) {
            final Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);

            // The long-press hint is shown only while the stored counter is below 4.
            if (prefMgr.getCountOfLongTap2Select() < 4) {
                // explain long press multi-select first, then open the picker
                DialogHelper.showAlertDialog(this, "Select photos",
                        "Press and hold to select photos", "Got it")
                        .setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                // The picker opens only after the hint is dismissed, so the two
                                // never overlap.
                                startActivityForResult(intent, REQUEST_TAKE_GALLERY_PHOTOS);
                            }
                        });

            } else {
                startActivityForResult(intent, REQUEST_TAKE_GALLERY_PHOTOS);
            }

        } else {
            final Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            startActivityForResult(intent, REQUEST_TAKE_GALLERY_PHOTOS);
        }
    }


    /**
     * Rejects the whole selection if it would pass the membership maximum; nothing changes in that
     * case. Example: 10 frames loaded, 5 picked, maximum 30: frameRate becomes 15 and lastFrame
     * 14, and the task fills indices 10 to 14.
     */
    private void runPreparingThreads(int count, List<Uri> selectedImages) {

        if (mModelPack.frameRate + count > prefMgr.getMembership().numberOfFramesMax) {
            DialogHelper.showAlertDialog(this, null,
                    "you can't select more than " + prefMgr.getMembership().numberOfFramesMax + " photos.", "Got It");

            return;
        }
        mModelPack.frameRate += count;
        mModelPack.firstFrame = 0;
        mModelPack.lastFrame = mModelPack.frameRate - 1;

        // AsyncTask instances run once, so each selection gets a new task.
        PreparePreviewThread mThread = new PreparePreviewThread(selectedImages);
        mThread.execute();
    }


    /**
     * Called from onProgressUpdate only for the frame with order 0, i.e. the first frame of the
     * first import.
     */
    private void onFirstPhotoLoaded(Bitmap bitmap) {
        // setup views

        setupViews();
        img360ModelViewer.setImageBitmap(bitmap);
    }

    private void setupViews() {
        findViewById(R.id.ll_tools).setVisibility(View.VISIBLE);
        findViewById(R.id.container_message).setVisibility(View.GONE);

        img360ModelViewer.setVisibility(View.VISIBLE);

        // Space taken by the action bar, the 38dp collapsed panel and the status bar; the viewer
        // gets the rest of the display height.
        int heightOffset =  getSupportActionBar().getHeight() + Utility.dpToPx(this, 38) + Utility.getStatusBarHeight(this);

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int heightView = size.y - heightOffset;

        // Height is passed before width.
        img360ModelViewer.setupBounds(heightView, width);

        String id = mModelPack.id;
        // The pack is only partly filled at this point; onFramesReady initializes the viewer again
        // once every frame is written.
        img360ModelViewer.initialize(id, mModelPack);
        img360ModelViewer.setEnableRotation(true);

        final Switch loopSwitch = findViewById(R.id.switch_loop);
        loopSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Loop on means a full 360 degree sweep, off means 180.
                mModelPack.degree = isChecked ? 360 : 180;
            }
        });

        // Tapping the row flips the switch, which fires the listener above and updates
        // mModelPack.degree.
        final View.OnClickListener onLoop = view -> {
            loopSwitch.setChecked(!loopSwitch.isChecked());
        };

        findViewById(R.id.ll_switch_loop).setOnClickListener(onLoop);
        findViewById(R.id.fl_change_rotation).setOnClickListener(v -> {
            // The flag is kept in the pack and pushed to the viewer, so the crop helper sees the
            // same direction.
            mModelPack.isReversed = !mModelPack.isReversed;
            Toast.makeText(this, R.string.switched_direction, Toast.LENGTH_SHORT).show();
            img360ModelViewer.setReverse(mModelPack.isReversed);
        });

    }

    /**
     * Runs from onPostExecute, after frameRate and lastFrame have been reduced by the failed
     * images.
     */
    private void onFramesReady() {
        /* ********************************************************
         * initialize image model
         ******************************************************** */

        String id = mModelPack.id;
        img360ModelViewer.initialize(id, mModelPack);
        //noinspection ConstantConditions
        img360ModelViewer.mOutSourceListener = new Image360OutSourceListener() {
            @Override
            public void onRequestBitmap(int index, TextView tvFileName, ImageView ivFrame) {
                Bitmap bmp = mSaveMgr.getBitmapFromInt(
                        sortingAdapter.getItem(index).filename);

                ivFrame.setImageBitmap(bmp);
            }
        };
    }

    /**
     * Moves the viewer to the given frame index.
     */
    public void setCurrentFrame(int frame) {
        img360ModelViewer.showFrameNumber(frame, false);
    }
    public void openCropActivity() {
        // Stops early, without renaming anything, when DialogHelper reports the upload limit.
        if (DialogHelper.isLimitedToUpload(this)) return;

        List<FrameDTO> frameDTOS = sortingAdapter.getItems();
        if (frameDTOS.isEmpty()){
            DialogHelper.showAlertDialog(this, "Error", "Your image list is empty!", "ok");
            return;
        }

        int tempIndex = 0;

        /* ********************************************************
         *  1. prepare temp overlay
         ******************************************************** */
        for (FrameDTO frame : frameDTOS) {
            // Files are renamed in the adapter's current, possibly drag-sorted, order, so that
            // order becomes the preview_<n> numbering. They pass through a "tmp_" name, so after a
            // cancelled crop a frame's preview_<n> file is not overwritten by another frame's.
            String name = "preview_" + tempIndex + ".jpg";
            mSaveMgr.getFileFromInt(frame.filename).renameTo(mSaveMgr.getFileFromInt("tmp_" + name));
            frame.filename = name;

            tempIndex++;
        }
        // Second pass: every file now has a tmp_ name, so each can take its final preview_<n> name
        // without clashing. Example: after a drag, frame A (file _1) is first and B (file _0)
        // second. Pass one gives tmp_preview_0 and tmp_preview_1, and pass two gives preview_0 and
        // preview_1.
        for (FrameDTO frame : frameDTOS) {
            mSaveMgr.getFileFromInt("tmp_" + frame.filename).renameTo(mSaveMgr.getFileFromInt(frame.filename));
        }
        // The crop helper looks up files by this id; later imports also name new frames
        // "preview_<n>.jpg" from it.
        mModelPack.id = "preview";

        CropModelHelper helper = new CropModelHelper(this, mModelPack);
        // The overlay URI is both the crop input and its output, so saving the crop overwrites the
        // overlay file.
        Uri imageUri = helper.getOverlay();

        // Crop ratio follows the first frame's width/height ratio set in doInBackground.
        CropEntity.AspectRatio aspectRatio = AspectRatioUtilsKt.getAspectRatioForCrop(mModelPack.aspectRatio);

        // The crop screen reports back through onActivityResult with
        // CROP_IMAGE_ACTIVITY_REQUEST_CODE.
        CropImage.activity(imageUri)
                .setCropMenuCropButtonTitle("SAVE")
                .setOutputUri(imageUri)
                .setAspectRatio(aspectRatio.getAspectRatioX(), aspectRatio.getAspectRatioY())
                .setOutputCompressQuality(78)
                .setRequestedSize(1024, 1024)
                .start(this);
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Every item is reported as handled, including ids not matched below.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        } else if (id == R.id.action_next) {
            openCropActivity();
        }

        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_next, menu);
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled or failed results are dropped for both the picker and the crop screen.
        if (resultCode != RESULT_OK) return;
        if (requestCode == REQUEST_TAKE_GALLERY_PHOTOS) {
            List<Uri> list = new ArrayList<>();

            // Multi-select pickers return the images as ClipData; a single pick may come only
            // through getData.
            if (data.getClipData() != null) {
                ClipData mClipData = data.getClipData();
                for (int i = 0; i < mClipData.getItemCount(); i++) {
                    ClipData.Item item = mClipData.getItemAt(i);
                    Uri uri = item.getUri();
                    list.add(uri);
                }

            } else if (data.getData() != null) {
                list.add(data.getData());
            }

            if (list.isEmpty()) return;

            try {
                // Images are ordered by the integer Utility.parsInt takes from each display name,
                // ascending, so the frame order follows the numbering in the file names.
                Collections.sort(list, (uri1, uri2) -> {
                    int uri1Int = Utility.parsInt(FileUtilsJ.getFileName(PreviewGalleryPhotoActivity.this, uri1));
                    int uri2Int = Utility.parsInt(FileUtilsJ.getFileName(PreviewGalleryPhotoActivity.this, uri2));

                    return uri1Int - uri2Int;
                });

            } catch (Exception e) {
                // A failure while sorting is only logged; the images are still imported in
                // whatever order the list holds.
                Log.e("sorting", e.getMessage() + "::");
            }

            runPreparingThreads(list.size(), list);


        } else if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            // result of the crop screen
            CropModelHelper helper = new CropModelHelper(this, mModelPack);
            // The crop result is handed to the helper built on the same pack that openCropActivity
            // used.
            helper.saveCropped(data);
        }
    }

    public void expand(final View v) {
        // Expands to the full height of the root layout.
        expand(v, findViewById(R.id.root).getHeight());
    }

    // minimum bottom sheet size
    private int mBottomSheetMinHeight = 0;
    /**
     * Grows v linearly toward targetHeight. Example: 138dp on a density-3 screen is 414px, so the
     * animation lasts 138ms.
     */
    public void expand(final View v, final int targetHeight) {
        Animation a = new Animation()
        {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                int height = (int) (targetHeight * interpolatedTime);
                // The panel never shrinks during expand: target 400, current 150 and interpolated
                // time 0.25 gives 100, so the height stays at 150.
                height = Math.max(height, v.getHeight());

                v.getLayoutParams().height = height;
                v.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };


        // 1dp/ms
        a.setDuration((int) (targetHeight / v.getContext().getResources().getDisplayMetrics().density));
        v.startAnimation(a);
    }

    public void collapse(final View v) {
        // Height at the start of the collapse; each animation step shrinks from this value, not
        // from the current height.
        final int initialHeight = v.getMeasuredHeight();

        Animation a = new Animation()
        {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {

                // Once the panel reaches the minimum height it is pinned there for the rest of the
                // animation.
                if (v.getMeasuredHeight() <= mBottomSheetMinHeight) {
                    v.getLayoutParams().height = mBottomSheetMinHeight;
                    v.requestLayout();

                } else {
                    // Linear shrink. Example: initial 600 and interpolated time 0.5 gives 300.
                    v.getLayoutParams().height = initialHeight - (int) (initialHeight * interpolatedTime);
                    v.requestLayout();
                }
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };


       // 1dp/ms
        a.setDuration((int) (initialHeight / v.getContext().getResources().getDisplayMetrics().density));
        v.startAnimation(a);
    }

    /**
     * copies the selected images into frame files, resizes them and publishes each frame
     */
    private class PreparePreviewThread extends AsyncTask<Void, FrameDTO, Void> {
        /**
         * count is the number of images in this batch, and inx is how many frames have reached the
         * UI thread so far.
         */
        private int count = 0, inx = 0;
        private final List<Uri> imagesSource;

        public PreparePreviewThread(List<Uri> imagesSource) {
            this.imagesSource = imagesSource;
            count = imagesSource.size();
        }

        @Override
        protected void onPreExecute() {
            mWaitingDialog.show();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            int notValidCount = 0;

            // Read once; openCropActivity may change mModelPack.id afterwards, but this batch
            // keeps the value it started with.
            String id = mModelPack.id;

            // i runs over global frame indices starting after the frames already in the grid, and
            // k indexes this batch's URIs. Example: 10 frames, 5 picked: i goes from 10 to 14 and
            // k from 0 to 4.
            for (int i = (sortingAdapter.getItemCount()), k = 0; i < mModelPack.frameRate; i++) {

                FrameDTO frameDTO = new FrameDTO();
                // Example: three images where the second cannot be decoded. The first gets order
                // 0, the second gets an empty filename and notValidCount becomes 1, and the third
                // gets order 1.
                frameDTO.order = i - notValidCount;
                // The file name uses the same index as order, so the next image reuses a failed
                // image's name. In the example above the files end in _0.jpg and _1.jpg.
                frameDTO.filename = id + "_" + (i - notValidCount) + ".jpg";
                frameDTO.lightFilename = PREFIX + "_" + id + "_" + (i - notValidCount) + ".jpg";

                Uri uri = imagesSource.get(k);
                String desPath = mSaveMgr.getIntPath() + "/" + frameDTO.filename;
                // The raw image is copied first and decoded from the copy; a null bitmap marks an
                // unreadable image.
                mSaveMgr.copyFile (PreviewGalleryPhotoActivity.this, uri, desPath);
                Bitmap bitmap = mSaveMgr.getBitmapFromInt(frameDTO.filename);

                if (bitmap != null) {
                    // Once a frame has set the pack's size, every later frame is resized to that
                    // exact width and height, so all frames share the first frame's dimensions.
                    if (mModelPack.width > 0 && mModelPack.height > 0) {
                        Bitmap bmp = BitmapUtils.getResizedBitmap(bitmap, mModelPack.width, mModelPack.height);
                        mSaveMgr.setFileToInt(bmp, frameDTO.filename, 100, ".jpg");
                        bmp.recycle();
                        bitmap.recycle();

                    } else {
                        int width = bitmap.getWidth();
                        int height = bitmap.getHeight();
                        float maxRez = prefMgr.getMembership().getMaxRez();

                        // First frame: it is downscaled only if its pixel count is above the
                        // membership maximum, keeping its aspect ratio. Example: 4000x3000 is 12M,
                        // so with a maximum of 3M the scale is sqrt(0.25) = 0.5, giving 2000x1500.
                        if (width * height > maxRez) {
                            float x = (float) Math.sqrt(maxRez / (bitmap.getWidth() * bitmap.getHeight()));
                            int newWidth = Math.round(width * x);
                            int newHeight = Math.round(height * x);

                            Bitmap scaledBmp = BitmapUtils.getResizedBitmap(bitmap, newWidth, newHeight);
                            mSaveMgr.setFileToInt(scaledBmp, frameDTO.filename, 100, ".jpg");

                            scaledBmp.recycle();
                        }
                        bitmap.recycle();


                        // The stored file is reread, whether scaled or not, so the pack records
                        // the dimensions actually on disk.
                        bitmap = mSaveMgr.getBitmapFromInt(frameDTO.filename);
                        mModelPack.aspectRatio = bitmap.getWidth() / (double) bitmap.getHeight();
                        mModelPack.width = bitmap.getWidth();
                        mModelPack.height = bitmap.getHeight();
                        bitmap.recycle();
                    }

                    // Thumbnail 600px wide with proportional height: 2000x1500 becomes 600x450.
                    bitmap = mSaveMgr.getBitmapFromInt(frameDTO.filename);
                    Bitmap bmp = BitmapUtils.getResizedBitmap(bitmap, 600, (bitmap.getHeight() * 600) / bitmap.getWidth());
                    mSaveMgr.setFileToInt(bmp, frameDTO.lightFilename, 100, ".jpg");
                    bmp.recycle();

                } else {
                    // An empty filename tells onProgressUpdate to skip this frame, and
                    // notValidCount shifts the later indices down.
                    frameDTO.filename = "";
                    notValidCount++;
                }

                try {
                    // Pauses 100ms between images.
                    Thread.sleep(100);
                } catch (Exception ignore) {}

                k++;
                // Published even for failed images so the progress count still advances.
                publishProgress(frameDTO);
            }

            // Failed images are removed from the totals that were raised before the task started.
            mModelPack.frameRate -= notValidCount;
            mModelPack.lastFrame -= notValidCount;
            return null;
        }

        @Override
        protected void onProgressUpdate(FrameDTO... values) {
            if (mWaitingDialog != null && mWaitingDialog.isShowing()) {
                // Uses inx before it is incremented. With count 4 the dialog shows 0, 25, 50 and
                // 75.
                int progress = inx * 100 / count;
                mWaitingDialog.setProgress(progress);
            }

            if (values[0].filename.length() > 0) {
                // Only order 0 sets up the viewer; later batches start at the grid's count, so
                // their first frame has order above 0.
                if (values[0].order == 0) onFirstPhotoLoaded(mSaveMgr.getBitmapFromInt(values[0].filename));

                sortingAdapter.addItem(values[0]);
            }
            inx++;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // The dialog is dismissed before the viewer is initialized with the final frame
            // counts.
            DialogHelper.dismissDialog(mWaitingDialog);
            onFramesReady();
        }
    }
}
