/*
 * Lets the user pick a video from the camera or the gallery, trims it, samples it into a sequence
 * of still frames and shows them as a 360 preview that can then be cropped and saved. Control
 * passes through activity results. The source dialog starts the camera or a chooser, either result
 * goes to the trimmer, and the trim result starts a background task that writes frames to storage.
 * When the task ends, the frame count and first-frame size go into the shared ModelPack, the
 * viewer is set up and Next is unlocked. That pack, with id "preview", is the state shared by the
 * viewer, the task, the crop helper and the frame file names.
 */
package com.selvefen.glo3d.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Display;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import com.afollestad.materialdialogs.MaterialDialog;
import com.selvefen.glo3d.R;
import com.selvefen.glo3d.activity.trim.VideoTrimmerActivity2;
import com.selvefen.glo3d.activity.videoscan.VideoCameraActivity;
import com.selvefen.glo3d.cropper.CropEntity;
import com.selvefen.glo3d.cropper.CropImage;
import com.selvefen.glo3d.cropper.CropModelHelper;
import com.selvefen.glo3d.datapack.ModelPack;
import com.selvefen.glo3d.dialog.DialogHelper;
import com.selvefen.glo3d.dialog.ListDialog;
import com.selvefen.glo3d.photography.cam.AspectRatioUtilsKt;
import com.selvefen.glo3d.utils.FileUtilsJ;
import com.selvefen.glo3d.utils.ImageProcessing;
import com.selvefen.glo3d.utils.PrefManager;
import com.selvefen.glo3d.utils.SaveManager;
import com.selvefen.glo3d.utils.Utility;
import com.selvefen.glo3d.view.imageview.ImageView360;

import wseemann.media.FFmpegMediaMetadataRetriever;

public class PreviewGalleryVideoActivity extends ConnectionActivity implements View.OnClickListener {

    public static final String PREFIX = "lc";
    /**
     * These request codes must stay distinct from each other and from
     * CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE, because onActivityResult routes every result by
     * comparing its code in one chain.
     */
    private final int REQUEST_TAKE_GALLERY_VIDEO = 100;
    private final int REQUEST_CAPTURE_VIDEO = 101;
    private final int REQUEST_SAVE = 102;
    private final int REQUEST_TRIM_VIDEO = 103;
    private LinearLayout containerControls;
    private ImageView360 img360ModelViewer;
    /**
     * The single model description for this screen: the frame range, size, aspect ratio, direction
     * and loop angle are written here and read by the viewer and the crop helper.
     */
    private ModelPack mModelPack;
    private MaterialDialog mWaitingDialog;
    /**
     * Becomes true only after frames were extracted and frame 0 was loaded; until then the Next
     * button does nothing.
     */
    private boolean isReady = false;

    public static void start(Context context) {
        Intent intent = new Intent(context, PreviewGalleryVideoActivity.class);
        context.startActivity(intent);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btn_cancel) {
            onBackPressed();
        } else if (view.getId() == R.id.btn_next) {
            // Leaves without cropping when DialogHelper.isLimitedToUpload returns true.
            if (DialogHelper.isLimitedToUpload(this)) {
                return;
            }
            openCropActivity();
        } else if (view.getId() == R.id.fl_change_rotation) {
            // Flips the playback direction in the pack and passes it to the viewer, so both hold
            // the same value.
            mModelPack.isReversed = !mModelPack.isReversed;
            img360ModelViewer.setReverse(mModelPack.isReversed);
            Toast.makeText(this, R.string.switched_direction, Toast.LENGTH_SHORT).show();
        } else if (view.getId() == R.id.btn_import_video || view.getId() == R.id.btn_import_video_2) {
            choiceVideo();
        }
    }

    @Override
    protected void onCreateConnectionActivity(Bundle savedInstanceState) {
        setContentView(R.layout.activity_preview_gallery_video);
        setupToolbar();

        containerControls = findViewById(R.id.ll_controls);

        img360ModelViewer = findViewById(R.id.img360_model_viewer);
        // Clears the viewer so no image shows before any frames exist.
        img360ModelViewer.setImageBitmap(null);

        findViewById(R.id.ll_tools).setVisibility(View.GONE);
        containerControls.setVisibility(View.VISIBLE);
        containerControls.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_up));

        findViewById(R.id.container_message).setVisibility(View.VISIBLE);

        // Each visit starts with a new pack. Its id "preview" prefixes every extracted frame file,
        // as in preview_0.jpg, and degree 180 matches the loop switch when it is off.
        mModelPack = new ModelPack();
        mModelPack.id = "preview";
        mModelPack.editVersion = 0;
        mModelPack.degree = 180;
        mModelPack.type = "videoTo360Photo";

        // The source chooser opens at once, so the screen starts by asking for a video.
        choiceVideo();
        Button button = findViewById(R.id.btn_cancel);
        button.setText("Cancel");
    }

    private void setupToolbar() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_left_white_24dp);
        setTitle("Video to 360 photo");
    }

    private void choiceVideo() {
        // Position 0 is the first label, "Camera", and position 1 is "Video gallery"; any other
        // position does nothing.
        ListDialog listDg = new ListDialog(this, "Camera", "Video gallery");
        listDg.setListener((dg, pack, position, text) -> {
            switch (position){
                case 0:
                    // The camera screen returns under REQUEST_CAPTURE_VIDEO with a
                    // "video_file_name" extra, which onActivityResult reads.
                    VideoCameraActivity.Companion.start(PreviewGalleryVideoActivity.this,REQUEST_CAPTURE_VIDEO);
                    break;
                case 1:
                    Intent intent = new Intent();
                    intent.setType("video/*");
                    intent.setAction(Intent.ACTION_GET_CONTENT);
                    startActivityForResult(Intent.createChooser(intent, "Select Video"), REQUEST_TAKE_GALLERY_VIDEO);
                    break;
            }
        });
        listDg.show("Choose video source");
    }

    private void runPreparingThreads(Uri videoSource, int startPosInMs, int endPosInMs, int frameRate) {
        // These values are provisional: the requested frame count is stored here, and
        // onFramesReady overwrites it with the number of frames actually saved.
        mModelPack.frameRate = frameRate;
        mModelPack.firstFrame = 0;
        mModelPack.lastFrame = mModelPack.frameRate - 1;

        // Constructing the task builds and shows the progress dialog, so this call must run on the
        // main thread.
        PreparePreviewThread preparePreviewThread = new PreparePreviewThread(
                videoSource,
                startPosInMs,
                endPosInMs,
                frameRate
        );
        preparePreviewThread.execute();
    }

    private void setupViews() {
        findViewById(R.id.ll_tools).setVisibility(View.VISIBLE);
        findViewById(R.id.container_message).setVisibility(View.GONE);

        img360ModelViewer.setVisibility(View.VISIBLE);

        // top adds the heights of the action bar, the controls and the status bar. left is the
        // screen height minus top, and right is the screen width. With a 1080x2340 screen and a
        // top of 400, setupBounds receives 1940 and 1080.
        int top = getSupportActionBar().getHeight() + findViewById(R.id.ll_controls).getHeight() + Utility.getStatusBarHeight(this);
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int right = size.x;
        int left = size.y - top;
        img360ModelViewer.setupBounds(left, right);

        String modelId = mModelPack.id;
        img360ModelViewer.initialize(modelId, mModelPack);
        img360ModelViewer.setEnableRotation(false);
        final Switch switchLoop = (Switch) findViewById(R.id.switch_loop);
        // The loop switch sets how many degrees the frames cover: 360 when it is checked and 180
        // otherwise.
        switchLoop.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mModelPack.degree = isChecked ? 360 : 180;
            }
        });
        // Tapping anywhere in the row toggles the switch, which then fires the listener above.
        findViewById(R.id.ll_switch_loop).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switchLoop.setChecked(!switchLoop.isChecked());
            }
        });
    }

    private void onFramesReady(int framesCount) {
        // The count of saved frames, not the count requested, sets the range, so lastFrame is
        // framesCount minus one. For example, 18 saved frames give a range of 0 to 17.
        mModelPack.frameRate = framesCount;
        mModelPack.firstFrame = 0;
        mModelPack.lastFrame = mModelPack.frameRate - 1;

        // Frames are saved under gap-free indices starting at 0, so this file exists whenever at
        // least one frame was saved.
        Bitmap firstFrame = new SaveManager(this).getBitmapFromInt(mModelPack.id + "_0" + ".jpg");
        if (firstFrame == null) {
            // With no frames, the method returns here and isReady stays false, so Next keeps doing
            // nothing.
            Toast.makeText(this, "No frames could be extracted from this video", Toast.LENGTH_SHORT).show();
            return;
        }
        // For example, a 1920x1080 first frame gives about 1.78, which later chooses the crop box
        // shape.
        mModelPack.aspectRatio = (double) firstFrame.getWidth() / (double) firstFrame.getHeight();
        mModelPack.width = firstFrame.getWidth();
        mModelPack.height = firstFrame.getHeight();

        // setupViews already initializes the viewer with this pack; the second call comes after
        // isReady is set.
        setupViews();
        isReady = true;
        img360ModelViewer.initialize(mModelPack.id, mModelPack);
    }


    public void openCropActivity() {
        if (!isReady) {
            return;
        }
        // The same overlay Uri is both the crop input and its output, so saving the crop
        // overwrites that image in place.
        Uri currentModelUri = new CropModelHelper(this, mModelPack).getOverlay();
        CropEntity.AspectRatio aspectRatio = AspectRatioUtilsKt.getAspectRatioForCrop(mModelPack.aspectRatio);
        CropImage.activity(currentModelUri)
                .setCropMenuCropButtonTitle("SAVE")
                .setOutputUri(currentModelUri)
                .setAspectRatio(aspectRatio.getAspectRatioX(), aspectRatio.getAspectRatioY())
                .setOutputCompressQuality(78)
                .setRequestedSize(1024, 1024)
                .start(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow behaves like Back, and every item is reported as handled because the method
        // always returns true.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are ignored, which leaves the screen in its current state.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_TAKE_GALLERY_VIDEO) {
                // The gallery's content Uri is turned into a file path before it is passed to the
                // trimmer.
                String path = FileUtilsJ.getPath(this, data.getData());
                VideoTrimmerActivity2.Companion.start(this, path, false, REQUEST_TRIM_VIDEO);
            } else if (requestCode == REQUEST_CAPTURE_VIDEO) {
                String videoFileName = data.getStringExtra("video_file_name");
                VideoTrimmerActivity2.Companion.start(
                        this,
                        videoFileName,
                        false,
                        REQUEST_TRIM_VIDEO
                );
            } else if (requestCode == REQUEST_TRIM_VIDEO) {
                // If the extras are missing, the defaults 0 and 1000 give a span of exactly 1000
                // ms, and doInBackground then samples the whole video instead. The frame count
                // comes from saved preferences.
                runPreparingThreads(
                        Uri.parse(data.getStringExtra("video_path")),
                        data.getIntExtra("start_time_in_ms", 0),
                        data.getIntExtra("end_time_in_ms", 1000),
                        new PrefManager(this).getFrameRate()
                );
            } else if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
                // result of the crop activity
                new CropModelHelper(this, mModelPack).saveCropped(data);
            }
        }
    }

    /**
     * Samples evenly spaced frames off the main thread, reports progress once per slot, and passes
     * the number of saved frames to onFramesReady.
     */
    private class PreparePreviewThread extends AsyncTask<Void, PreparePreviewThread.KeyValue, Integer> {

        private final int frameCount;
        private final Uri videoSource;
        private final SaveManager mSaveMgr;
        private final int startPosInMs;
        private final int endPosInMs;
        private final ImageProcessing mImgPrc;

        public PreparePreviewThread(Uri videoSource,
                                    int startPosInMs,
                                    int endPosInMs,
                                    int frameCount) {
            // The dialog is stored in the activity field so onPostExecute can dismiss it. The user
            // cannot cancel it, and its progress runs from 0 to 100.
            mWaitingDialog = new MaterialDialog.Builder(PreviewGalleryVideoActivity.this)
                    .title("Converting")
                    .content("Please wait...")
                    .progress(false, 100, false)
                    .autoDismiss(false)
                    .cancelable(false)
                    .canceledOnTouchOutside(false)
                    .build();
            mWaitingDialog.show();
            this.frameCount = frameCount;
            this.videoSource = videoSource;
            this.mSaveMgr = new SaveManager(PreviewGalleryVideoActivity.this);
            this.startPosInMs = startPosInMs;
            this.endPosInMs = endPosInMs;
            this.mImgPrc = new ImageProcessing(PreviewGalleryVideoActivity.this);
        }

        @Override
        protected Integer doInBackground(final Void... voids) {
            // Each frame slot gets up to three sample times, and a sharpness score at or above 70
            // ends the search for that slot early.
            final int DEFAULT_TRIES = 3;
            final float PROPER_SHARPNESS_THRESHOLD = 70.0f;
            final String tmpFrameName = "tmp_extract_fame.jpg";
            // This counts the saved frames and is also the index in the next file name, so files
            // stay numbered without gaps even when a slot yields nothing.
            int frameWithGoodImage = 0;

            String id = mModelPack.id;
            FFmpegMediaMetadataRetriever retriever = new FFmpegMediaMetadataRetriever();
            retriever.setDataSource(PreviewGalleryVideoActivity.this, videoSource);
            String strDuration = retriever.extractMetadata("duration");
            String rotate = retriever.extractMetadata("rotate");
            // The duration metadata must parse as a number, or the task throws before any frame
            // is written. A missing rotate tag means no rotation.
            int videoRotation = rotate != null ? Integer.parseInt(rotate) : 0;
            int videoDurationInMs = (int) Long.parseLong(strDuration);
            // A span of 1000 ms or less is replaced by the whole video. For example, a trim from
            // 2000 to 2800 gives 800, so sampling covers the full duration starting at 0.
            int trimmedVideoDuration = endPosInMs - startPosInMs;
            int startOffsetMs = startPosInMs;
            if (trimmedVideoDuration <= 1000) {
                trimmedVideoDuration = videoDurationInMs;
                startOffsetMs = 0;
            }
            // The span is capped at the video length. For example, 10000 ms over 20 frames gives
            // slots of 500 ms and a quarter of 125 ms. frameCount must be nonzero because it
            // divides the span.
            int maxVideoDurationMs = Math.min(videoDurationInMs, trimmedVideoDuration);
            int fragment = maxVideoDurationMs / frameCount;
            int quarterOfFragment = fragment / 4;

            for (int i = 0; i < frameCount; i++) {
                // The name is built from frameWithGoodImage, not i, so a skipped slot's name is
                // reused by the next slot.
                String nameJpg = id + "_" + frameWithGoodImage + ".jpg";
                // The start offset is dropped after the full-length fallback, so the whole video
                // is sampled.
                int defaultTime = fragment * i + startOffsetMs;
                int shift = 0;
                float bestSharpness = 0f;

                // try the frame at the default time, then a quarter fragment before and after it
                for (int k = 0; k < DEFAULT_TRIES; k++) {
                    // For slot time 1500 with a quarter of 125, the three tries trace as follows:
                    // k=0 gives shift 0 and time 1500, k=1 gives shift 1 and time 1375, and k=2
                    // gives shift 1 and time 1625.
                    int sign = k % 2;
                    shift += sign;
                    int j = (sign == 0) ? quarterOfFragment * shift : quarterOfFragment * shift * -1;
                    j += defaultTime;


                    // Tries that fall before 0 or after the end of the video are skipped, and so
                    // are times at which no frame could be decoded.
                    if (j < 0 || j > videoDurationInMs || !extractAndSave(retriever, j, tmpFrameName, videoRotation)) {
                        continue;
                    }
                    float currentSharpness = mImgPrc.detectImageSharpness_(tmpFrameName);

                    if (currentSharpness > bestSharpness) {
                        // A try replaces the kept file only if it is sharper, so nameJpg always
                        // holds the best try so far for this slot.
                        mSaveMgr.getFileFromInt(tmpFrameName).renameTo(mSaveMgr.getFileFromInt(nameJpg));
                        bestSharpness = currentSharpness;
                    }

                    // This removes the temporary file when it was not renamed above.
                    mSaveMgr.getFileFromInt(tmpFrameName).delete();
                    if (currentSharpness >= PROPER_SHARPNESS_THRESHOLD) {
                        break;
                    }
                }
                // A slot whose tries all failed or all scored zero does not advance the count, so
                // no file is left under its name.
                if (bestSharpness > 0.0f) {
                    ++frameWithGoodImage;
                }
                // Progress follows the slot index i, whether or not this slot saved a frame.
                publishProgress(new KeyValue(null, i));
            }
            retriever.release();
            return frameWithGoodImage;
        }

        private boolean extractAndSave(FFmpegMediaMetadataRetriever retriever, int frameTime, String nameJpg, int rotate) {
            // option 3: closest frame to the given time
            Bitmap bmp = retriever.getFrameAtTime(frameTime * 1000L, 3);
            if (bmp == null) {
                return false;
            }
            // The container's rotate tag is applied so the saved frame is upright, and the filter
            // flag smooths the rotated pixels.
            if (rotate != 0) {
                Matrix matrix = new Matrix();
                matrix.postRotate(rotate);
                bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
            }
            // The frame is written as a JPEG at quality 100 under the name the caller passes,
            // which is the temporary name in doInBackground.
            mSaveMgr.setFileToInt(bmp, nameJpg, 100, ".jpg");
            return true;
        }

        @Override
        protected void onPostExecute(Integer framesCount) {
            DialogHelper.dismissDialog(mWaitingDialog);
            // This runs on the main thread after the dialog closes, passing the number of saved
            // frames, which may be zero.
            onFramesReady(framesCount);
        }

        @Override
        protected void onProgressUpdate(PreparePreviewThread.KeyValue... data) {
            if (mWaitingDialog != null && mWaitingDialog.isShowing()) {
                // For example, with 24 frames, slot 12 shows 50 and the last slot, 23, shows 95,
                // so the bar never reaches 100 before the dialog closes.
                int progress = data[0].frameNumber * 100 / frameCount;
                mWaitingDialog.setProgress(progress);
            }
        }

        class KeyValue {

            /**
             * This is always null here; only frameNumber is read, by onProgressUpdate.
             */
            Bitmap frame;
            int frameNumber;

            public KeyValue(Bitmap key, int value) {
                this.frame = key;
                this.frameNumber = value;
            }
        }
    }

}
