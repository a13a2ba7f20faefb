/*
 * Shows a captured frame sequence as a rotatable 360 preview, where the user can flip the rotation
 * direction, switch between full-loop and half-turn mode, retake, or go on to cropping an overlay
 * image. The ModelPack arrives as JSON in the "model" extra. If "is_preview_prepared" is false,
 * each frame is first converted to a prefixed preview image on a shared thread pool, and an atomic
 * counter lets the task that finishes last call onPreparedDone. onPreparedDone reads frame 0 to
 * fill in the pack's size and aspect ratio before initViews sizes and starts the viewer, so that
 * step must come before any view setup.
 */
package com.selvefen.glo3d.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Display;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import com.afollestad.materialdialogs.MaterialDialog;
import com.selvefen.glo3d.R;
import com.selvefen.glo3d.activity.scan.rc.ScanActivity2;
import com.selvefen.glo3d.cropper.CropEntity;
import com.selvefen.glo3d.cropper.CropImage;
import com.selvefen.glo3d.cropper.CropModelHelper;
import com.selvefen.glo3d.datapack.ModelPack;
import com.selvefen.glo3d.dialog.DialogHelper;
import com.selvefen.glo3d.photography.cam.AspectRatioUtilsKt;
import com.selvefen.glo3d.utils.ImageProcessing;
import com.selvefen.glo3d.utils.JsonUtil;
import com.selvefen.glo3d.utils.SaveManager;
import com.selvefen.glo3d.utils.Utility;
import com.selvefen.glo3d.view.imageview.ImageView360;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class PreviewCameraImageActivity extends ScreenOnActivity implements View.OnClickListener {
	private static final int CORE_POOL_SIZE;
	private static final int AVAILABLE_CPU_COUNT = Runtime.getRuntime().availableProcessors();
	/**
	 * With 8 CPUs this allows up to 17 threads.
	 */
	private static final int MAXIMUM_POOL_SIZE = 2 * AVAILABLE_CPU_COUNT + 1;
	private static final int KEEP_ALIVE_SECONDS = 30;
	private static final ThreadFactory sThreadFactory;
	private static final BlockingQueue<Runnable> sPoolWorkQueue;
	public static final Executor PREPARE_THREAD_POOL_EXECUTOR;

	public static final String PREFIX = "lc";

	private ModelPack mModelPack;
	private LinearLayout containerControls;
	private ImageView360 img360ModelViewer;
	private ImageProcessing mImgProcessing;
	private MaterialDialog mWaitingDialog;

	private final int REQUEST_SAVE = 101;
	/**
	 * Counts finished preview frames across all tasks of this activity instance; each task gets a
	 * distinct value back.
	 */
	private final AtomicInteger preparedFrameCount = new AtomicInteger(0);

	static {
		// The core size is the CPU count minus one, clamped to between 2 and 10: 8 CPUs give 7, 1
		// or 2 CPUs give 2, and 16 CPUs give 10.
		CORE_POOL_SIZE = Math.max(2, Math.min(AVAILABLE_CPU_COUNT - 1, 10));

		sThreadFactory = new ThreadFactory() {
			private final AtomicInteger mCount = new AtomicInteger(1);

			public Thread newThread(Runnable r) {
				return new Thread(r, "AsyncTask #" + mCount.getAndIncrement());
			}
		};

		// Tasks beyond the core threads wait in this 128-slot queue. Extra threads up to the
		// maximum start only once it is full, and with the default handler any further submission
		// is rejected.
		sPoolWorkQueue = new LinkedBlockingQueue<Runnable>(128);

		ThreadPoolExecutor executor = new ThreadPoolExecutor(
				CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, KEEP_ALIVE_SECONDS, TimeUnit.SECONDS,
				sPoolWorkQueue, sThreadFactory);
		// Core threads also end after 30 idle seconds, so the pool can shrink to zero between
		// preview runs.
		executor.allowCoreThreadTimeOut(true);
		PREPARE_THREAD_POOL_EXECUTOR = executor;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_retake) {
			onBackPressed();
		} else if (v.getId() == R.id.btn_next) {
			openCropActivity();
		} else if (v.getId() == R.id.fl_change_rotation) {
			// The direction is stored on the pack as well as on the viewer, so the pack passed on
			// later carries it.
			mModelPack.isReversed = !mModelPack.isReversed;
			img360ModelViewer.setReverse(mModelPack.isReversed);
			Toast.makeText(this, R.string.switched_direction, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_preview_camera_image);
		setupToolbar();

		mModelPack = JsonUtil.Companion.getPack(getIntent().getStringExtra("model"), ModelPack.class);

		// A missing extra counts as true, so preparation is skipped unless the caller asks for it.
		if (getIntent().getBooleanExtra("is_preview_prepared", true)) {
			// Deferred until after the first layout pass, so initViews reads real view heights.
			findViewById(R.id.ll_controls).post(new Runnable() {
				@Override
				public void run() {
					onPreparedDone();
				}
			});
		} else {
			runPreparingThreads();
		}
	}

	private void setupToolbar() {
		ActionBar actionBar = getSupportActionBar();
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_left_white_24dp);
	}

	private void runPreparingThreads() {
		mWaitingDialog = DialogHelper.showWaitingDialog(PreviewCameraImageActivity.this, "Preparing preview", getString(R.string.please_wait_dots));
		// One ImageProcessing instance is shared by every preparation task.
		mImgProcessing = new ImageProcessing(PreviewCameraImageActivity.this);
		final int imageOrientation = getIntent().getIntExtra("image_orientation", 0);
		final float imageCorrectionFactor = getIntent().getFloatExtra("image_correction_factor", 1f);
		// One task per frame index, from 0 to frameRate - 1. If frameRate is 0, no task runs,
		// onPreparedDone is never called and the waiting dialog stays open.
		for (int i = 0; i < mModelPack.frameRate; i++) {
			new PreparePreviewThread(i, imageOrientation, imageCorrectionFactor).executeOnExecutor(PREPARE_THREAD_POOL_EXECUTOR);
		}
	}

	private class PreparePreviewThread extends AsyncTask<Void, Void, Integer> {
		private final int frameNo;
		private final int previewMaxRes = 1166400;
		private final int imageOrientation;
		private final float imageCorrectionFactor;

		public PreparePreviewThread(int frameNo, int imageOrientation, float imageCorrectionFactor) {
			this.frameNo = frameNo;
			this.imageOrientation = imageOrientation;
			this.imageCorrectionFactor = imageCorrectionFactor;
		}

		@Override
		protected Integer doInBackground(Void... params) {
			// For pack id "abc" and frame 3, the source is "abc_3" and the output is "lcabc_3".
			String srcName = mModelPack.id + "_" + frameNo;
			String destName = PREFIX + srcName;
			mImgProcessing.cameraImageToGloImage_(srcName, destName, ".jpg", 1, imageOrientation, previewMaxRes, imageCorrectionFactor);
			// Returns how many frames are finished, including this one. With frameRate 24, the
			// 24th task to finish gets 24.
			return oneFramePrepared();
		}

		@Override
		protected void onPostExecute(Integer state) {
			// the last finished frame triggers the preview
			if (state >= mModelPack.frameRate) {
				onPreparedDone();
			}
		}

		/**
		 * This lock is on the single task instance, so it is the atomic increment that keeps the
		 * counts unique across tasks.
		 */
		private synchronized int oneFramePrepared() {
			return preparedFrameCount.incrementAndGet();
		}
	}

	private void initViews() {
		containerControls = findViewById(R.id.ll_controls);
		img360ModelViewer = findViewById(R.id.img360_model_viewer);

		// Action bar, control bar and status bar heights are all taken off the screen height to
		// get the space left for the viewer.
		int actionBarAndBottomNavigationHeight = getSupportActionBar().getHeight() + findViewById(R.id.ll_controls).getHeight() + Utility.getStatusBarHeight(this);
		Display display = getWindowManager().getDefaultDisplay();
		Point screenSize = new Point();
		display.getSize(screenSize);
		final int w = screenSize.x;
		// A 1920-pixel screen with 300 pixels of bars leaves h = 1620.
		final int h = screenSize.y - actionBarAndBottomNavigationHeight;

		// Height is passed first, then width.
		img360ModelViewer.setupBounds(h, w);

		// The viewer loads frames under the same "lc" prefix the preparation tasks write.
		String packId = PREFIX + mModelPack.id;
		img360ModelViewer.initialize(packId, mModelPack);
		img360ModelViewer.setEnableRotation(true);

		containerControls.setVisibility(View.VISIBLE);
		Animation bottomUp = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_up);
		containerControls.startAnimation(bottomUp);

		final Switch switchLoop = findViewById(R.id.switch_loop);
		switchLoop.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Checked means a full 360-degree loop; unchecked means 180.
				mModelPack.degree = isChecked ? 360 : 180;
			}
		});

		// Tapping anywhere on the row toggles the switch, and its listener then updates the
		// degree.
		findViewById(R.id.ll_switch_loop).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switchLoop.setChecked(!switchLoop.isChecked());
			}
		});
	}

	private void onPreparedDone() {
		DialogHelper.dismissDialog(mWaitingDialog);

		// Dimensions come from the unprefixed frame 0, not from the preview copy.
		String previewFrameName = mModelPack.id + "_0" + ".jpg";
		Bitmap bitmap = new SaveManager(PreviewCameraImageActivity.this).getBitmapFromInt(previewFrameName);
		// A 1080×1920 frame gives an aspect ratio of 0.5625.
		mModelPack.aspectRatio = (double) bitmap.getWidth() / bitmap.getHeight();
		mModelPack.width = bitmap.getWidth();
		mModelPack.height = bitmap.getHeight();
		// Only the dimensions are needed, so the bitmap memory is freed at once.
		bitmap.recycle();

		initViews();
	}

	public void openCropActivity() {
		CropModelHelper cropModelHelper = new CropModelHelper(this, mModelPack);
		Uri uri = cropModelHelper.getOverlay();
		// This relies on the aspectRatio set in onPreparedDone, so cropping only works once
		// preparation has finished.
		CropEntity.AspectRatio aspectRatio = AspectRatioUtilsKt.getAspectRatioForCrop(mModelPack.aspectRatio);
		// The crop result overwrites the overlay at the same URI, is limited to 1024×1024, and is
		// compressed at quality 78.
		CropImage.activity(uri)
				 .setOutputUri(uri)
				 .setCropMenuCropButtonTitle("SAVE")
				 .setAspectRatio(aspectRatio.getAspectRatioX(), aspectRatio.getAspectRatioY())
				 .setOutputCompressQuality(78)
				 .setRequestedSize(1024, 1024)
				 .start(this);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == android.R.id.home) {
			onBackPressed();
		}
		// Every menu item counts as handled, including ones this method ignores.
		return true;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// After this activity finishes, the scan screen is reopened with RESULT_CANCELED.
		ScanActivity2.start2(this, RESULT_CANCELED);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
			// The parsed result is discarded; saveCropped reads the raw intent itself.
			CropImage.getActivityResult(data);
			if (resultCode == RESULT_OK) {
				// Cancelled or failed crops save nothing.
				CropModelHelper cropModelHelper = new CropModelHelper(this, mModelPack);
				cropModelHelper.saveCropped(data);
			}
		}
	}
}
