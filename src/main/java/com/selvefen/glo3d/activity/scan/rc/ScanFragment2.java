/*
 * Runs a camera2 still-capture screen for turntable, time-lapse and super-selfie scans. It opens a
 * camera on a background HandlerThread, shows a TextureView preview, and captures the frame count
 * stored in preferences into an ImageReader as JPEG or YUV. A run is driven either by
 * mCaptureTask, which reschedules itself every mFrameDelay ms, or by one tap per frame in
 * time-lapse modes. Each image goes from onImageAvailable to an ImageSaver2 thread and then to a
 * numbered file, while three counters track frames requested, received and saved. Tap focus, pinch
 * or seekbar zoom and exposure compensation all edit the shared mPreviewRequestBuilder and are
 * pushed by applySetting once the capture session is open. onResume must start the background
 * thread before openCamera, onPause closes the camera before stopping that thread, and
 * injectBaseData must run after onViewCreated because it reads views and mPrefMgr.
 */
package com.selvefen.glo3d.activity.scan.rc;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.MeteringRectangle;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Range;
import android.util.Size;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.ObjectKey;
import com.selvefen.glo3d.R;
import com.selvefen.glo3d.SubscriptionWarningHlp;
import com.selvefen.glo3d.activity.PreviewGalleryPhotoActivity;
import com.selvefen.glo3d.activity.PreviewGalleryVideoActivity;
import com.selvefen.glo3d.activity.scan.AutoFitTextureImageView;
import com.selvefen.glo3d.activity.videoscan.AutoFitTextureView;
import com.selvefen.glo3d.activity.scan.AutoFocusCrossHair;
import com.selvefen.glo3d.activity.videoscan.ErrorDialog;
import com.selvefen.glo3d.activity.videoscan.GridLineView;
import com.selvefen.glo3d.activity.scan.OnSeekBarChange;
import com.selvefen.glo3d.activity.scan.SimpleOrientationListener;
import com.selvefen.glo3d.activity.videoscan.VideoCameraActivity;
import com.selvefen.glo3d.datapack.StandPack;
import com.selvefen.glo3d.dialog.DialogHelper;
import com.selvefen.glo3d.dialog.ListDialog;
import com.selvefen.glo3d.photography.cam.MeasureUtilsKt;
import com.selvefen.glo3d.photography.cam.PreviewDimension;
import com.selvefen.glo3d.utils.BitmapUtils;
import com.selvefen.glo3d.utils.ImageProcessing;
import com.selvefen.glo3d.utils.PrefManager;
import com.selvefen.glo3d.utils.SaveManager;
import com.selvefen.glo3d.utils.Utility;
import com.selvefen.glo3d.view.CircularProgressBar;
import com.selvefen.glo3d.view.GTextView;
import com.selvefen.glo3d.view.MorphingButton;
import com.selvefen.glo3d.view.VerticalSeekBar;

import org.jetbrains.annotations.NotNull;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * Fragment that owns the camera device, the capture session, the ImageReader and the capture UI;
 * it also listens to raw touches on the preview so it can handle pinch zoom and tap focus itself.
 */
public class ScanFragment2 extends Fragment implements View.OnTouchListener
{
    private View vRoot;
    private SimpleOrientationListener simpleOrientationListener;

    /**
     * mState holds CAPTURE_STATE_FOCUSING from the start of doFocus until its tagged AF request
     * completes; while it does, the capture button only shows a "please wait" toast.
     */
    private static final int CAPTURE_STATE_FOCUSING = 0;
    private static final int CAPTURE_STATE_FOCUSED = 1;
    private static final int FADE_OUT_BRIGHTNESS_SEEKBAR = 2000;
    /**
     * Passed to changeAutoFocusSate, where it selects the crosshair fail animation; it shares the
     * int space of mState.
     */
    private static final int STATE_WAITING_PRECAPTURE = 2;
    private static final int STATE_WAITING_NON_PRECAPTURE = 3;
    private static final String TAG = "ScanFragment";
    private static final SparseIntArray ORIENTATIONS = new SparseIntArray();
    private static final String FRAGMENT_DIALOG = "dialog";
    /**
     * Passed to ImageReader.newInstance as maxImages, so at most 30 captured images can be held
     * before they are closed by onImageAvailable or ImageSaver2.
     */
    private static final int MAX_NUMBER_OF_PICTURE = 30;
    /**
     * PHOTO_REZ and PHOTO_DISPLAY_REZ are parallel arrays: the index picked in the resolution
     * dialog reads the stored size from the first and the label from the second, so both must keep
     * the same length and order.
     */
    public static Integer[] PHOTO_REZ = new Integer[]{1080, 2160, 4320,8640};
    public static String[] PHOTO_DISPLAY_REZ = new String[]{"Full-HD(1080p)", "2K(2160p)", "4k(4320p)","8k(8640p)"};

    /**
     * Set on every openCamera call; it decides the ImageReader format, the stall check and how
     * ImageSaver2 encodes and orients each frame.
     */
    private int mCaptureImageFormat = ImageFormat.JPEG;
    private GridLineView mGridLineView;
    private View llCaptureMode;
    private View mVFlash;
    private LinearLayout llControlsContainer;
    private RelativeLayout llFeatureInfo;
    private AutoFocusCrossHair autoFocusCrossHair;
    private AutoFitTextureView mTexturePreview;
    private AutoFitTextureImageView mTextureImageView;
    private CircularProgressBar cprgCapture;
    private ProgressBar prgTimeLine;

    private PrefManager mPrefMgr;
    private SaveManager mSaveMgr;
    private SubscriptionWarningHlp mSubsWarning;

    private VerticalSeekBar vsbBrightness;
    private VerticalSeekBar vsbZoom;
    private VerticalSeekBar vsbOpacity;
    private TextView tvCapturedFrame, tvModelResolution, tvSelectedCameraType;
    private ImageButton mImgBtnDualCameraList;
    private StandPack mStand;
    private Button btnTimeLapseDone, btnTimeLapseStartOver, btnTimeLapseRetake;

    private LinearLayout llBrightnessSeekbar, llZoomSeekbar, llOpacitySeekbar;
    private LinearLayout llTimeLapseFrameRate;
    private MaterialDialog mWaitingDialog;

    /**
     * Ratio of usable preview height to TextureView height, set in setUpControlLayout (1 when the
     * preview fits). doFocus uses it to map tap Y to the sensor, and it is passed on to
     * super-selfie processing and the preview activity.
     */
    private float mImageCorrectionFactor;
    /**
     * Used when the TextureView is not ready yet: the camera opens only once the surface exists,
     * with the default camera and JPEG. A size change re-applies the preview transform for the
     * current mPreviewSize.
     */
    private final TextureView.SurfaceTextureListener mSurfaceTextureListener = new TextureView.SurfaceTextureListener()
    {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height)
        {
            setUpControlLayout();
            openCamera(width, height, ImageFormat.JPEG, null);
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height)
        {
            setUpControlLayout();
            if (mTexturePreview != null)
                mTexturePreview.configureTransform(getActivity(), mPreviewSize, width, height);
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture)
        {
            // Returning true lets the TextureView release the SurfaceTexture itself.
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture)
        {
        }

    };
    private MorphingButton mbtnCapture;

    /**
     * Maps display rotation to the base JPEG rotation that getOrientation combines with the sensor
     * orientation.
     */
    static
    {
        ORIENTATIONS.append(Surface.ROTATION_0, 90);
        ORIENTATIONS.append(Surface.ROTATION_90, 0);
        ORIENTATIONS.append(Surface.ROTATION_180, 270);
        ORIENTATIONS.append(Surface.ROTATION_270, 180);
    }

    /**
     * mCaptureSession, mCameraDevice and mImageReader are created by openCamera and
     * createCameraPreviewSession and set to null by closeCamera or the device callbacks, always
     * under mCameraOpenCloseLock on the close path.
     */
    private CameraCaptureSession mCaptureSession;
    private CameraDevice mCameraDevice;
    private Size mPreviewSize, mOutputSize;
    private HandlerThread mBackgroundThread;
    private Handler mBackgroundHandler;
    private ImageReader mImageReader;
    private Rect mSensorActiveRect, mZoomArea;
    private Range<Integer> mCompensationRange;
    /**
     * Single builder shared by the preview stream, tap focus, zoom and exposure. Each change is
     * sent again through applySetting or doFocus, so its state persists across requests, including
     * the AF trigger and the tag.
     */
    private CaptureRequest.Builder mPreviewRequestBuilder;
    private CaptureRequest mPreviewRequest;
    private int mState = CAPTURE_STATE_FOCUSED;
    private int mSensorOrientation, mDeviceOrientation;
    /**
     * fingerSpacing holds the last two-finger distance (0 means the pinch has not started).
     * zoomLevel runs from 0 to getMaxZoom() and is converted to a crop rectangle in applyZoom and
     * onTouch.
     */
    public float fingerSpacing = 0;
    public float zoomLevel = 0;
    /**
     * Seekbar progress is a 0–100 scale of getMaxZoom(). With maxZoom 30 and progress 40,
     * zoomLevel = 40 × 30 / 100 = 12. A progress of 100 is ignored, so the full maximum is never
     * requested from the slider.
     */
    private final OnSeekBarChange mZoomSeekbarListener = new OnSeekBarChange()
    {
        @Override
        public void onProgressChanged(SeekBar sb, int progress, boolean isFromUser)
        {
            if (progress < 100)
            {
                float maxZoom = getMaxZoom();
                zoomLevel = (progress * maxZoom / 100f);
                tvZoomValue.setText(String.valueOf(progress));
                applyZoom(zoomLevel);
            }
        }
    };
    private boolean mIsManualFocusSupported = false;
    private int mCameraBrightness;
    private int[] mNoiseReduction;
    private int mCameraLensFacingDirection = CameraCharacteristics.LENS_FACING_BACK;
    private CameraCharacteristics mCameraCharacteristics;
    private MediaPlayer mMediaPlayer = null;
    private boolean isCapturing = false;
    /**
     * mRequestedFrameNumber counts still requests sent, mCapturedFrameNumber counts images
     * received and also names each file, and mSavedFrameNumber counts files written. They can
     * differ during a run because saving happens on separate threads.
     */
    private int mRequestedFrameNumber = 0, mCapturedFrameNumber = 0, mSavedFrameNumber = 0;
    /**
     * Time between shots in ms, set when a run starts. For example, a 60 s duration with 30 frames
     * gives 2000 ms, while a manual turntable uses the whole duration per shot, so 5 s gives 5000
     * ms.
     */
    private long mFrameDelay;
    /**
     * userFocus means a focus pass has been done for the next run. captureRequest asks the focus
     * callback to start capturing once focus completes.
     */
    public boolean userFocus = false;
    public boolean captureRequest = false;
    private ImageProcessing mImgProcessing;
    /**
     * Minimum stall between still captures for the chosen format and size, in ms. The capture
     * button refuses to start when it is longer than the per-frame delay.
     */
    private long outputStallDuration;

    /**
     * Reads the characteristics again on each call and scales SCALER_AVAILABLE_MAX_DIGITAL_ZOOM by
     * 7.5 to get the top of the zoom scale used here, for example 4 × 7.5 = 30. It returns 0 on
     * any exception, including when no camera has been chosen yet.
     */
    private float getMaxZoom()
    {
        try
        {
            CameraManager camManager = (CameraManager) getActivity().getSystemService(Context.CAMERA_SERVICE);
            CameraCharacteristics characteristics = camManager.getCameraCharacteristics(mCameraInfo.getId());
            return characteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM) * 7.5f;
        }
        catch (Exception e)
        {
            return 0;
        }
    }

    private CameraHelper.CameraInfo mCameraInfo;

    public static ScanFragment2 newInstance()
    {
        return new ScanFragment2();
    }

    @Override
    public View onCreateView(@NotNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        vRoot = inflater.inflate(R.layout.fragment_scan2, container, false);
        return vRoot;
    }

    /**
     * Looks up the label for a stored size. An unknown size falls back to index 1, so 4320 gives
     * "4k(4320p)" and 720 gives "2K(2160p)".
     */
    private String getDisplayPhotoRez(int rez)
    {
        List<Integer> rezs = Arrays.asList(PHOTO_REZ);
        int selPos = rezs.indexOf(rez);
        if (selPos < 0) selPos = 1;
        return PHOTO_DISPLAY_REZ[selPos];
    }

    /**
     * Lets the host trigger the same checks and toggle as a tap on the capture button.
     */
    public void startCapture()
    {
        mbtnCapture.performClick();
    }

    /**
     * Binds every view and listener once per view. Camera opening is left to onResume and
     * injectBaseData, so nothing here touches the camera device.
     */
    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState)
    {
        mSubsWarning = new SubscriptionWarningHlp(getActivity());
        mSaveMgr = new SaveManager(getActivity());
        mPrefMgr = new PrefManager(getActivity());
        mImgProcessing = new ImageProcessing(getActivity());
        mTexturePreview = view.findViewById(R.id.texture);
        mTextureImageView = view.findViewById(R.id.texture_image_view);
        mGridLineView = view.findViewById(R.id.grid_line_view);
        mVFlash = view.findViewById(R.id.v_flash);
        mVFlash.setVisibility(View.GONE);
        autoFocusCrossHair = view.findViewById(R.id.auto_focus_cross_hair);
        llControlsContainer = view.findViewById(R.id.ll_controls);
        llFeatureInfo = view.findViewById(R.id.ll_features_info);
        llCaptureMode = view.findViewById(R.id.ll_capture_mode);
        btnTimeLapseDone = view.findViewById(R.id.btn_timelapse_done);
        btnTimeLapseRetake = view.findViewById(R.id.btn_timelapse_retake);
        btnTimeLapseStartOver = view.findViewById(R.id.btn_timelapse_start_over);
        tvCapturedFrame = vRoot.findViewById(R.id.tv_captured_frame);
        tvModelResolution = vRoot.findViewById(R.id.tv_model_resolution);
        // A stored size of -1 means no choice has been made yet. The default climbs from 1080 to
        // 2160 and then 4320 as far as the plan allows, so a plan valid for 2160 but not 4320
        // stores 2160. 8640 is never picked here.
        if(mPrefMgr.getModelUploadSize()==-1)
        {
            int resolution = 1080;
            boolean is2kEnabled = mSubsWarning.isValidModelResolution(2160, false);
            resolution = is2kEnabled ? 2160 : resolution;
            resolution = mSubsWarning.isValidModelResolution(4320, false)?4320: resolution;
            mPrefMgr.setModelUploadSize(resolution);
        }
        tvModelResolution.setText("Resolution: " + getDisplayPhotoRez(mPrefMgr.getModelUploadSize()));
        // Resolution can't change during a run. A pick is stored only if the plan accepts it, and
        // passing true to isValidModelResolution lets it show its own warning otherwise.
        tvModelResolution.setOnClickListener(selectedResolution ->
        {
            if (isCapturing) return;
            ListDialog listDialog = new ListDialog(getActivity(), PHOTO_DISPLAY_REZ);
            listDialog.setListener((dlg, packName, selectedPosition, btnKey) ->
            {
                int photoSize = PHOTO_REZ[selectedPosition];
                boolean isValidRez = mSubsWarning.isValidModelResolution(photoSize, true);
                if (isValidRez)
                {
                    mPrefMgr.setModelUploadSize(photoSize);
                    String rez = "Resolution: " + PHOTO_DISPLAY_REZ[selectedPosition];
                    tvModelResolution.setText(rez);
                }
            });
            listDialog.show("Photo resolution");
        });
        tvModelResolution.setVisibility(View.VISIBLE);

        llTimeLapseFrameRate = view.findViewById(R.id.ll_time_lapse_frame_rate);
        llBrightnessSeekbar = view.findViewById(R.id.ll_seekbar_brightness);
        llZoomSeekbar = view.findViewById(R.id.ll_seekbar_zoom);
        llOpacitySeekbar = view.findViewById(R.id.ll_seekbar_timelaps_opacity);
        cprgCapture = view.findViewById(R.id.cprg_capture);
        cprgCapture.setStrokeWidth(8);
        cprgCapture.setRoundedCorner(false);
        prgTimeLine = view.findViewById(R.id.prg_bar_time_line);

        vsbZoom = view.findViewById(R.id.vsb_zoom);
        vsbBrightness = view.findViewById(R.id.vsb_brightness);
        vsbOpacity = view.findViewById(R.id.vsb_timelapse_opacity);
        vsbZoom.setProgress(0);
        vsbOpacity.setProgress(0);
        vsbBrightness.setProgress(50);
        tvBrightnessValue = view.findViewById(R.id.tv_value_brightness);
        tvOpacityValue = view.findViewById(R.id.tv_value_timelapse_opacity);
        tvZoomValue = view.findViewById(R.id.tv_value_zoom);
        mbtnCapture = view.findViewById(R.id.mbtn_capture);
        mImgBtnDualCameraList = view.findViewById(R.id.img_btn_dual_camera_list);
        mImgBtnDualCameraList.setVisibility(View.GONE);

        tvSelectedCameraType = vRoot.findViewById(R.id.tv_selected_camera_type);
        tvSelectedCameraType.setVisibility(View.VISIBLE);

        llOpacitySeekbar.setVisibility(View.GONE);
        llZoomSeekbar.setVisibility(View.VISIBLE);

        // The capture button both starts and stops a run. In time-lapse modes, while a run is
        // active, it instead takes one frame per tap. Starting goes through the upload limit, the
        // plan checks, the stall check and the motorized-duration check in that order, and any
        // failure returns before isCapturing changes.
        mbtnCapture.setOnClickListener(view1 ->
        {
            if(DialogHelper.isLimitedToUpload(getActivity())) return;
            boolean isValidToCaptureModel = mSubsWarning.isValidToCaptureNewModel(true);
            if (!isValidToCaptureModel) return;

            // Per-frame delay used only for the stall comparison. setupUiAndLogicImageCapture
            // computes mFrameDelay again the same way when the run starts.
            long frameDelay = (long) ((mPrefMgr.getSelectedStand().durationTime / mPrefMgr.getFrameRate()) * 1000f);
            long turnTableFrameDelay = frameDelay;

            StandPack stand = mPrefMgr.getSelectedStand();
            if (stand.standType == StandPack.StandType.ManualTurnTable)
                turnTableFrameDelay = (long) (mPrefMgr.getSelectedStand().durationTime * 1000f);

            // When one still capture stalls longer than a frame interval, the schedule can't be
            // kept. For example, an 800 ms stall against a 500 ms delay opens the reduce-quality
            // dialog instead of starting.
            if (outputStallDuration > turnTableFrameDelay)
            {
                handleDeviceWeakness();
                return;
            }

            if (mState == CAPTURE_STATE_FOCUSED)
            {
                // A time-lapse run stays active between shots: each further tap hides the done,
                // retake and start-over buttons and requests exactly one frame, and
                // onTimeLapseFrameCaptured shows them again once the file is saved.
                if (mStand.isTimeLapseMode() && isCapturing)
                {
                    transform2StopShape();
                    btnTimeLapseDone.setVisibility(View.INVISIBLE);
                    btnTimeLapseStartOver.setVisibility(View.INVISIBLE);
                    btnTimeLapseRetake.setVisibility(View.INVISIBLE);
                    captureStillPicture();
                    return;
                }
                // The custom-frame rule only blocks counts other than 30. The dialog's Continue
                // resets the count to 30 and refreshes both frame-count buttons, and the user must
                // tap capture again.
                boolean is30FrameLimit = !mSubsWarning.isValidCustomFrameRate(false) && mPrefMgr.getFrameRate() != 30;
                boolean is2kEnabled = mSubsWarning.isValidModelResolution(mPrefMgr.getModelUploadSize(), false);
                if (is30FrameLimit)
                {
                    MaterialDialog dialog = new MaterialDialog.Builder(getActivity())
                            .title("Upgrade")
                            .content("Your current plan only supports 30 frames. To activate \"Custom frames\" you need to upgrade your plan.\nTap \"Continue\" to set number of frames to 30 or tap \"More info\" to see all plans.")
                            .positiveText("Continue")
                            .negativeText("More info")
                            .canceledOnTouchOutside(false)
                            .onPositive((dialog1, which) ->
                            {
                                mPrefMgr.saveFrameRate(30);
                                ((Button) vRoot.findViewById(R.id.btn_turntable_frame_rate)).setText(String.valueOf(mPrefMgr.getFrameRate()));
                                ((Button) vRoot.findViewById(R.id.btn_time_lapse_frame_rate)).setText(String.valueOf(mPrefMgr.getFrameRate()));
                                showToast("Your frame rate is set based on your plan.");
                            })
                            .onNegative((dialog1, which) ->
                            {
                                Utility.openUrl(requireContext(), "https://vendor.example/pricing/");
                            }).build();
                    dialog.show();
                    return;
                }
                else if(!is2kEnabled)
                {
                    // Builds the message from the plan's resolution and the chosen one. Continue
                    // stores the plan resolution as the upload size.
                    String planResolutionDisplay = getDisplayPhotoRez(mPrefMgr.getMembership().resolution);
                    String needResolutionDisplay = getDisplayPhotoRez(mPrefMgr.getModelUploadSize());
                    String warningMsg = String.format("Your current plan supports up to %s .To activate %s you need to upgrade your plan." +
                                    "\nTap \"Continue\" to set resolution to %s or tap \"More info\" to see all plans.",
                            planResolutionDisplay,needResolutionDisplay,
                            planResolutionDisplay);
                    MaterialDialog dialog = new MaterialDialog.Builder(getActivity())
                            .title("Upgrade")
                            .content(warningMsg)
                            .positiveText("Continue")
                            .negativeText("More info")
                            .canceledOnTouchOutside(false)
                            .onPositive((dialog1, which) ->
                            {
                                mPrefMgr.setModelUploadSize(mPrefMgr.getMembership().resolution);
                                String rez = "Resolution: " + planResolutionDisplay;
                                tvModelResolution.setText(rez);
                                showToast("Your resolution is set based on your plan.");
                            })
                            .onNegative((dialog1, which) ->
                            {
                                Utility.openUrl(requireContext(), "https://vendor.example/pricing/");
                            }).build();
                    dialog.show();
                    return;
                }

                // Passing true lets the plan helper show its own message when the frame count is
                // rejected.
                boolean isFrameNumberValid = mSubsWarning.isValidFrameRate(mPrefMgr.getFrameRate(),true);
                if (!isFrameNumberValid) return;

                //a motorized turntable needs at least half a second per frame
                float frameNumber = mPrefMgr.getFrameRate();
                // Float division: 24 frames over 10 s gives 0.417 s per frame, which is below 0.5,
                // so the dialog asks for at least round(24 / 2) = 12 s.
                if (mPrefMgr.getSelectedStand().durationTime / frameNumber < 0.500f && mStand.standType == StandPack.StandType.MotorizeTurntable)
                {
                    int minDuration = Math.round(frameNumber / 2f);
                    String durationTimeErrorMsg = "Minimum duration time for " + (int) frameNumber + " frames is " + minDuration + "Sec.\n Please edit duration time or number of frames.";
                    DialogHelper.showAlertDialog(getActivity(), "Duration time"
                            , durationTimeErrorMsg
                            , "ok");
                    return;
                }
                // Toggling rather than setting lets the same button stop a turntable run.
                // setupUiAndLogicImageCapture then resets the counters and starts, or restores the
                // idle UI.
                isCapturing = !isCapturing;
                setupUiAndLogicImageCapture(isCapturing);
            }
            else showToast(getString(R.string.please_wait_camera_lock));
        });
        // Deletes the numbered frame files from index 0 up to the first gap, or at most 90, then
        // resets all three counters and the idle UI so the next run starts from frame 0.
        btnTimeLapseStartOver.setOnClickListener(view1 ->
        {
            isCapturing = false;
            for (int i = 0; i < 90; i++)
            {
                String previewFileName = getFrameFileName() + "_" + i;
                File file = new File(mSaveMgr.getFile(previewFileName, ".jpg"));
                if (!file.exists())
                    break;
                file.delete();
            }
            mCapturedFrameNumber = 0;
            mSavedFrameNumber = 0;
            mRequestedFrameNumber = 0;
            transform2RecordShape();
            llBrightnessSeekbar.setVisibility(View.VISIBLE);
            llZoomSeekbar.setVisibility(View.VISIBLE);
            llTimeLapseFrameRate.setVisibility(View.VISIBLE);
            vRoot.findViewById(R.id.btn_turntable_device).setEnabled(!isCapturing);
            prgTimeLine.setProgress(0);
            cprgCapture.setProgress(0);
            mTextureImageView.setImageBitmap(null);
            tvCapturedFrame.setText(mSavedFrameNumber + " / " + mPrefMgr.getFrameRate());
            btnTimeLapseDone.setVisibility(View.INVISIBLE);
            btnTimeLapseRetake.setVisibility(View.INVISIBLE);
            btnTimeLapseStartOver.setVisibility(View.INVISIBLE);
            llOpacitySeekbar.setVisibility(View.GONE);
        });

        // With one frame or none saved, retake is the same as start over. Otherwise, with 5 saved
        // (files 0–4), the counters drop to 4, file _4 is deleted and _3 becomes the overlay
        // again.
        btnTimeLapseRetake.setOnClickListener(view1 ->
        {
            if (mSavedFrameNumber <= 1)
            {
                btnTimeLapseStartOver.performClick();
            }
            else
            {
                mCapturedFrameNumber--;
                mSavedFrameNumber--;
                mRequestedFrameNumber--;
                String previewFileName = getFrameFileName() + "_" + mSavedFrameNumber;
                File file = new File(mSaveMgr.getFile(previewFileName, ".jpg"));
                file.delete();
                previewFileName = getFrameFileName() + "_" + (mSavedFrameNumber - 1) + ".jpg";
                File lastImageFile = new File(mSaveMgr.getIntPath(), previewFileName);
                onTimeLapseFrameCaptured(lastImageFile);
                // Recomputes ring progress from the lowered count; with 3 of 30 frames left
                // captured, it shows 10.
                final int progress = mCapturedFrameNumber * 100 / mPrefMgr.getFrameRate();
                getActivity().runOnUiThread(() ->
                {
                    cprgCapture.setProgress(progress);
                    if (mCapturedFrameNumber >= mPrefMgr.getFrameRate())
                    {
                        isCapturing = false;
                        cprgCapture.showProgressText(true);
                        cprgCapture.setText("");
                    }
                    else if (isCapturing)
                    {
                        cprgCapture.showProgressText(false);
                    }
                });
            }
        });

        llCaptureMode.setOnClickListener(view1 ->
        {
        });

        // Hands the saved frame count, file prefix, device orientation and correction factor to
        // the host activity, which must be a ScanActivity2.
        btnTimeLapseDone.setOnClickListener(view1 ->
        {
            ScanActivity2 frag = (ScanActivity2) getActivity();
            if (frag != null)
                frag.openPreviewActivity(mStand, mSavedFrameNumber, getFrameFileName(), mDeviceOrientation, mImageCorrectionFactor,false);
        });

        // Focus and zoom gestures are ignored during a run so the crop and focus stay fixed across
        // all frames.
        mTexturePreview.setOnSingleTapListener(e ->
        {
            if (isCapturing)
                return;
            userFocus = true;
            doFocus(e);
        });
        mTexturePreview.setOnPinchListener(scaleValue ->
        {
            if (isCapturing)
                return;
            applyZoom(scaleValue);
        });
        // This fragment's onTouch also handles pinch and tap on the same view; it returns false
        // during a run so the event is not consumed.
        mTexturePreview.setOnTouchListener(this);
        vsbBrightness.setOnSeekBarChangeListener(new OnSeekBarChange()
        {
            @Override
            public void onProgressChanged(SeekBar sb, int progress, boolean isFromUser)
            {
                // A null range or [0,0] means compensation is unsupported. The toast is
                // rate-limited to once every 5 s while the slider moves.
                if (mCompensationRange == null || mCompensationRange.getLower() == 0 && mCompensationRange.getUpper() == 0)
                {
                    if(System.currentTimeMillis() - prevExposureToastTome >5000) //5 sec
                    {
                        prevExposureToastTome = System.currentTimeMillis();
                        showToast("Exposure compensation is not supported.");
                    }
                    return;
                }
                int cameraMinBrightness = mCompensationRange.getLower();
                int cameraMaxBrightness = mCompensationRange.getUpper();
                int compensation = cameraMaxBrightness - cameraMinBrightness;
                // Maps slider 0–100 linearly onto the device range. With [-12, 12], progress 50
                // gives 0 and progress 75 gives -12 + 24 × 0.75 = 6.
                mCameraBrightness = (int) (cameraMinBrightness + (compensation * (progress / 100f)));

                String brightnessVal = String.valueOf(progress);
                tvBrightnessValue.setText(brightnessVal);
                mPreviewRequestBuilder.set(
                        CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION,
                        mCameraBrightness);
                applySetting();
            }
        });
        vsbOpacity.setOnSeekBarChangeListener(new OnSeekBarChange()
        {
            @Override
            public void onProgressChanged(SeekBar sb, int progress, boolean isFromUser)
            {
                // The overlay of the last frame never goes below 20% opacity: progress 0 gives
                // alpha 0.2 and progress 80 gives 1.0.
                int opacity = 20 + progress;
                tvOpacityValue.setText(String.valueOf(opacity));
                mTextureImageView.setAlpha(opacity / 100f);
            }
        });
        vsbZoom.setOnSeekBarChangeListener(mZoomSeekbarListener);
        // Keeps mDeviceOrientation in degrees (0, 90, 180, 270) from the listener's quadrant
        // index. Unknown values count as portrait. ImageSaver2 and the preview activity read this
        // value.
        simpleOrientationListener = new SimpleOrientationListener(getActivity())
        {
            @Override
            public void onSimpleOrientationChanged(int orientation)
            {
                switch (orientation)
                {
                    default:
                    case 0:
                        mDeviceOrientation = 0; //portrate
                        break;
                    case 1:
                        mDeviceOrientation = 90; //landscape left
                        break;
                    case 2:
                        mDeviceOrientation = 180;// reverse portrate
                        break;
                    case 3:
                        mDeviceOrientation = 270; //landscape right
                        break;
                }
            }
        };
        simpleOrientationListener.enable();
        vsbBrightness.incBounds();
        vsbOpacity.incBounds();
        vsbZoom.incBounds();

        // Lists only cameras facing the same way as the current one. Choosing one closes the
        // device and reopens with that camera, waiting for the surface through a one-off listener
        // when the TextureView isn't ready.
        View.OnClickListener onCameraTypeClickListener = selectedCameraType ->
        {
            Activity activity = getActivity();
            if (null != activity)
            {
                CameraManager cameraManager = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);
                CameraHelper cameraHelper = new CameraHelper(cameraManager);
                List<CameraHelper.CameraInfo> cameraInfoList = cameraHelper.findCameras(mCameraLensFacingDirection);

                String[] cameraTypes = new String[cameraInfoList.size()];
                for(int i=0;i<cameraInfoList.size();i++)
                {
                    cameraTypes[i] = cameraInfoList.get(i).getCameraType().getDisplayTitle();
                }

                ListDialog listDialog = new ListDialog(getActivity(),cameraTypes );
                listDialog.setListener((dlg, packName, selectedPosition, btnKey) ->
                {
                    CameraHelper.CameraInfo selectedCamera = cameraInfoList.get(selectedPosition);
                    closeCamera();
                    if (mTexturePreview.isAvailable())
                    {
                        openCamera(mTexturePreview.getWidth(), mTexturePreview.getHeight(), ImageFormat.JPEG, selectedCamera);
                    }
                    else
                    {
                        mTexturePreview.setSurfaceTextureListener(new TextureView.SurfaceTextureListener()
                        {
                            @Override
                            public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height)
                            {
                                setUpControlLayout();
                                openCamera(width, height, ImageFormat.JPEG, selectedCamera);
                            }

                            @Override
                            public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height)
                            {
                                setUpControlLayout();
                                if (mTexturePreview != null)
                                    mTexturePreview.configureTransform(getActivity(), mPreviewSize, width, height);
                            }

                            @Override
                            public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture)
                            {
                                return true;
                            }

                            @Override
                            public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture)
                            {
                            }
                        });
                    }
                });
                listDialog.show("Choose a camera");
            }
        };
        tvSelectedCameraType.setOnClickListener(onCameraTypeClickListener);
    }

    /**
     * Offers capture modes and dispatches on the button text. Video and photo imports are gated by
     * the upload limit. Blocked during a run except in super-selfie mode.
     */
    private void showCaptureMode(boolean update)
    {
        if(isCapturing && mStand.standType != StandPack.StandType.SuperSelfie) return;
        ScanActivity2 activity = (ScanActivity2) getActivity();
        if (activity == null) return;
        String[] models = new String[]{"Motorize Turntable", "Manual Turntable", "No-Turntable(Timelapse)","Automotive","Walkaround","Video to 360 Photo","Multi-images to 360 Photo",};
        ListDialog listDialog = new ListDialog(getActivity(), models);
        listDialog.setListener((dlg, packName, selectedPosition, btnKey) ->
        {
            switch (btnKey)
            {
                case "Motorize Turntable":
                    activity.setModeMotorizeTurntable();
                    break;
                case "Manual Turntable":
                    activity.setModeManualTurntable();
                    break;
                case "No-Turntable(Timelapse)":
                    activity.setModeNoTurntable();
                    break;
                case "Super-selfie":
                    activity.setModeSuperSelfie();
                    break;
                case "Video to 360 Photo":
                    if(DialogHelper.isLimitedToUpload(getActivity())) return;
                    PreviewGalleryVideoActivity.start(getActivity());
                    break;
                case "Multi-images to 360 Photo":
                    if(DialogHelper.isLimitedToUpload(getActivity())) return;
                    PreviewGalleryPhotoActivity.start(getActivity());
                    break;
                case "Walkaround":
                    VideoCameraActivity.Companion.startForWalkaround(getActivity());
                    break;
            }
        });
        listDialog.show("Capture mode");
    }

    /**
     * Handles the raw preview touches: two or more pointers adjust zoom by a small step per move,
     * and a single-finger lift refocuses at that point. The updated request is then pushed, and
     * any failure is only logged.
     */
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent)
    {
        // Returning false leaves the event unconsumed during a run, so no zoom or focus change is
        // made.
        if (isCapturing) return false;
        try
        {

            Activity activity = getActivity();
            CameraManager camManager = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);
            CameraCharacteristics characteristics = camManager.getCameraCharacteristics(mCameraInfo.getId());
            int action = motionEvent.getAction();
            float maxZoom = getMaxZoom();
            Rect rect = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);

            if (motionEvent.getPointerCount() > 1)
            {
                float currentFingerSpacing = getFingerSpacing(motionEvent);
                // Base step per move event. With maxZoom 30 it is 0.15 × 30 / 80 = 0.05625. It is
                // tripled below one third of the range and doubled below two thirds, so at
                // zoomLevel 5 one move adds 0.169.
                final float zoomStep = 0.15f * maxZoom / 80f;
                // The first multi-touch event only records the spacing, since fingerSpacing is
                // reset to 0 in onResume.
                if (fingerSpacing != 0)
                {
                    float scaledZoomStep = zoomStep;
                    if (!(zoomLevel > (maxZoom / 3 * 2)))
                    {
                        if (zoomLevel > maxZoom / 3) scaledZoomStep *= 2.0f;
                        else scaledZoomStep *= 3.0f;
                    }
                    if (currentFingerSpacing > fingerSpacing)
                    {
                        if (maxZoom > zoomLevel)
                            zoomLevel += scaledZoomStep;
                    }
                    else if (currentFingerSpacing < fingerSpacing)
                    {
                        if (zoomLevel > 0)
                            zoomLevel -= scaledZoomStep;
                    }

                    // The listener is detached while syncing the slider so mZoomSeekbarListener
                    // doesn't apply a second zoom computed from the rounded progress value.
                    vsbZoom.setOnSeekBarChangeListener(null);
                    int progress = (int) (100 * zoomLevel / maxZoom);
                    vsbZoom.setProgress(progress);
                    tvZoomValue.setText(String.valueOf(vsbZoom.getProgress()));
                    vsbZoom.setOnSeekBarChangeListener(mZoomSeekbarListener);

                    int minW = (int) (rect.width() / maxZoom);
                    int minH = (int) (rect.height() / maxZoom);
                    int difW = rect.width() - minW;
                    int difH = rect.height() - minH;
                    // The crop uses the integer part of zoomLevel, so small pinch steps build up
                    // until the next whole step. With a 4000-wide sensor and maxZoom 30, zoomLevel
                    // 10 gives 38 × 10 = 380 px cut from each side.
                    int cropW = difW / 100 * (int) zoomLevel;
                    int cropH = difH / 100 * (int) zoomLevel;

                    // Clears the two low bits so crop offsets are multiples of 4; 385 becomes 384.
                    int extraPadding = cropW & 3;
                    cropW-= extraPadding;
                    extraPadding = cropH & 3;
                    cropH -= extraPadding;
                    mZoomArea = new Rect(cropW, cropH, rect.width() - cropW, rect.height() - cropH);
                    mPreviewRequestBuilder.set(CaptureRequest.SCALER_CROP_REGION, mZoomArea);
                }
                // Saved after every multi-touch event so the next comparison is against the latest
                // spacing.
                fingerSpacing = currentFingerSpacing;
            }
            else if (action == MotionEvent.ACTION_UP) //single touch
            {
                userFocus = true;
                doFocus(motionEvent);
            }

            // Runs for every touch, not only pinch and lift, and does nothing until the capture
            // session is open.
            applySetting();

        }
        catch (Exception e)
        {
            Log.e("zoom", e.getMessage());
        }

        // Consumes every touch when not capturing, even after a caught failure.
        return true;
    }

    /**
     * Straight-line distance between the first two pointers; the caller checks that at least two
     * exist.
     */
    private float getFingerSpacing(MotionEvent motionEvent)
    {
        float x = motionEvent.getX(0) - motionEvent.getX(1);
        float y = motionEvent.getY(0) - motionEvent.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * Sets the zoom and rebuilds the crop centred on the active array using the same integer
     * arithmetic as onTouch, then applies it to the preview. Still captures copy mZoomArea. Any
     * failure, such as no camera chosen, is only logged.
     */
    private void applyZoom(float zoomLevel)
    {
        this.zoomLevel = zoomLevel;
        Activity activity = getActivity();
        try
        {
            CameraManager camManager = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);
            CameraCharacteristics characteristics = camManager.getCameraCharacteristics(mCameraInfo.getId());

            float maxZoom = getMaxZoom();
            Rect rect = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);

            int minW = (int) (rect.width() / maxZoom);
            int minH = (int) (rect.height() / maxZoom);
            int difW = rect.width() - minW;
            int difH = rect.height() - minH;
            int cropW = difW / 100 * (int) zoomLevel;
            int cropH = difH / 100 * (int) zoomLevel;

            int extraPadding = cropW & 3;
            cropW-= extraPadding;
            extraPadding = cropH & 3;
            cropH -= extraPadding;

            mZoomArea = new Rect(cropW, cropH, rect.width() - cropW, rect.height() - cropH);
            mPreviewRequestBuilder.set(CaptureRequest.SCALER_CROP_REGION, mZoomArea);
            applySetting();
        }
        catch (Exception e)
        {
            Log.e("zoom", e.getMessage());
        }
    }

    /**
     * Puts the builder in full auto with AE unlocked and no precapture trigger, and takes the fps
     * range from getRange. It must run after mCameraCharacteristics is loaded.
     */
    @NotNull
    private CaptureRequest.Builder setupCaptureRequestBuilder(@NotNull CaptureRequest.Builder builder)
    {
        builder.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO);
        builder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_IDLE);
        Range<Integer> fps = getRange();
        builder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, fps);
        builder.set(CaptureRequest.CONTROL_AE_LOCK, false);
        return builder;
    }

    // determine the most stabilization mode available on the camera.
    // If Optical Image Stabilization is available, turn it on.
    private void chooseStabilizationMode(CaptureRequest.Builder builder)
    {
        // A null builder is left alone. A device reporting no OIS list goes straight to the video
        // stabilization check, and if neither mode is offered the builder stays unchanged.
        if (builder == null)
        {
            return;
        }

        int[] availableOpticalStabilization = mCameraCharacteristics.get(
                CameraCharacteristics.LENS_INFO_AVAILABLE_OPTICAL_STABILIZATION);
        if (availableOpticalStabilization != null)
            for (int mode : availableOpticalStabilization)
            {
                if (mode == CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE_ON)
                {
                    builder.set(CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE,
                            CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE_ON);
                    builder.set(CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE,
                            CameraCharacteristics.CONTROL_VIDEO_STABILIZATION_MODE_OFF);
                    return;
                }
            }

        // If there is no optical stabilization available, check if Video Stabilization is available. Turn it on
        int[] supportedVideoStabilizationModes = mCameraCharacteristics.get(
                CameraCharacteristics.CONTROL_AVAILABLE_VIDEO_STABILIZATION_MODES);
        for (int mode : supportedVideoStabilizationModes)
        {
            if (mode == CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE_ON)
            {
                builder.set(CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE,
                        CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE_ON);
                builder.set(CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE,
                        CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE_OFF);
                return;
            }
        }
    }

    /**
     * Runs a tap-to-focus cycle. It cancels any AF pass with AF off, then sends an AUTO AF start
     * request tagged FOCUS_TAG. The tagged request's completion clears the trigger, restarts the
     * repeating preview, marks focus done and, if captureRequest is set, starts the pending
     * capture. It returns false only for events other than ACTION_UP.
     */
    private boolean doFocus(MotionEvent e)
    {
        if (e == null)
        {
            // A null event means focus at the preview centre, built as a synthetic ACTION_UP at
            // the middle of the grid view.
            e = MotionEvent.obtain(-1, -1, MotionEvent.ACTION_UP, mGridLineView.getWidth() / 2, mGridLineView.getHeight() / 2, 0);
        }
        CameraCaptureSession.CaptureCallback captureCallback;
        if (e.getActionMasked() != MotionEvent.ACTION_UP)
        {
            return false;
        }
        // mState is set before any request is sent so the capture button is blocked until the
        // tagged request completes.
        changeAutoFocusSate(CAPTURE_STATE_FOCUSING);
        mState = CAPTURE_STATE_FOCUSING;

        captureCallback = new CameraCaptureSession.CaptureCallback()
        {
            @Override
            public void onCaptureCompleted(@NotNull CameraCaptureSession session, @NotNull CaptureRequest request, @NotNull TotalCaptureResult result)
            {
                super.onCaptureCompleted(session, request, result);
                Object tag = request.getTag();
                // Only the tagged AF start request ends the cycle. The cancel request is built
                // with a null tag, and repeating requests that inherit the tag are sent with no
                // callback, so they never reach this code.
                if (tag == "FOCUS_TAG")
                {
                    //the focus trigger is no longer needed, so set it to null.
                    mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, null);
                    try
                    {
                        // Leaving the START trigger in the builder would restart AF on every
                        // preview frame, so it is cleared before the repeating request is sent
                        // again.
                        mCaptureSession.setRepeatingRequest(mPreviewRequestBuilder.build(), null, null);
                    }
                    catch (CameraAccessException e)
                    {
                        Log.e("cameraLocker", e.getMessage());
                    }

                    mState = CAPTURE_STATE_FOCUSED;
                    changeAutoFocusSate(CAPTURE_STATE_FOCUSED);
                    // Set when a run was started before any focus. Time-lapse takes its first
                    // frame at once; other modes wait 2.5 s before the first scheduled frame.
                    if (captureRequest)
                    {
                        captureRequest = false;
                        if(mStand.isTimeLapseMode()) captureStillPicture();
                        else mBackgroundHandler.postDelayed(mCaptureTask,2500);
                    }
                }
            }

            @Override
            public void onCaptureFailed(CameraCaptureSession session, CaptureRequest request, CaptureFailure failure)
            {
                super.onCaptureFailed(session, request, failure);
                Log.e(TAG, "Manual AF failure: " + failure);
            }
        };

        // Compute touch area to be normalized
        int width = (int) (e.getX() / (float) mTexturePreview.getWidth() * mSensorActiveRect.height());
        // Screen axes are swapped onto the sensor: tap X scaled to sensor height becomes the
        // rectangle's y, and tap Y over the corrected preview height, scaled to sensor width,
        // becomes its x. On a 1080×1440 view with a 4000×3000 sensor and factor 1, a tap at (540,
        // 720) gives x 1900 and y 1400.
        int height = (int) (e.getY() / ((float) mTexturePreview.getHeight() * mImageCorrectionFactor) * mSensorActiveRect.width());
        int halfWidth = 100;
        int halfHeight = 100;
        int top, left;
        top = Math.max(height - halfHeight, 0);
        left = Math.max(width - halfWidth, 0);
        // A 200×200 region clamped at the top-left edge only, with weight METERING_WEIGHT_MAX − 1.
        final MeteringRectangle focusArea = new MeteringRectangle(top, left, halfWidth * 2, halfHeight * 2, MeteringRectangle.METERING_WEIGHT_MAX - 1);
        MotionEvent finalE = e;
        // Moves the crosshair centre to the touch point on the UI thread, clamped so its margins
        // never go negative.
        getActivity().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (finalE != null)
                {
                    FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) autoFocusCrossHair.getLayoutParams();
                    int left = Math.max((int) finalE.getX() - autoFocusCrossHair.getWidth() / 2, 0);
                    int top = Math.max((int) finalE.getY() - autoFocusCrossHair.getHeight() / 2, 0);
                    layoutParams.leftMargin = left;
                    layoutParams.topMargin = top;
                    autoFocusCrossHair.setLayoutParams(layoutParams);
                }

            }
        });
        try
        {
            // The repeating preview is stopped so the two single requests below set the AF state.
            // It restarts only in the tagged completion callback.
            if (mCaptureSession != null)
                mCaptureSession.stopRepeating();
            mPreviewRequestBuilder.setTag(null);
            // CANCEL with AF off resets any running AF pass before the new START, so the new
            // region is used.
            mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_CANCEL);
            mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_OFF);
            mCaptureSession.capture(mPreviewRequestBuilder.build(), captureCallback, mBackgroundHandler);
        }
        catch (CameraAccessException ex)
        {
            ex.printStackTrace();
        }

        // Regions are set only when the device accepts at least one AF region; otherwise AUTO
        // focuses wherever the device chooses.
        if (isMeteringAreaAFSupported())
        {
            mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_REGIONS, new MeteringRectangle[]{focusArea});
        }
        mPreviewRequestBuilder.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO);
        mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO);
        mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_START);
        // The tag marks the START request so the callback can tell it apart. The builder keeps the
        // tag until the next focus request clears it.
        mPreviewRequestBuilder.setTag("FOCUS_TAG");
        try
        {
            mCaptureSession.capture(mPreviewRequestBuilder.build(), captureCallback, mBackgroundHandler);
        }
        catch (CameraAccessException ex)
        {
            ex.printStackTrace();
        }


        return true;
    }

    /**
     * True when the device accepts one or more AF metering regions.
     */
    private boolean isMeteringAreaAFSupported()
    {
        return mCameraCharacteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AF) >= 1;
    }

    /**
     * Set in onConfigured and cleared in closeCamera before the session closes. applySetting and
     * captureStillPicture check only this flag before using mCaptureSession.
     */
    private boolean mIsCaptureSessionOpen;

    /**
     * Re-sends the preview builder as the repeating request so zoom, exposure and focus edits take
     * effect. It is a no-op before the session is configured, and failures are only logged.
     */
    private void applySetting()
    {
        if (!mIsCaptureSessionOpen)
        {
            return;
        }
        try
        {
            mCaptureSession.setRepeatingRequest(
                    mPreviewRequestBuilder.build(),
                    null,
                    null);
        }
        catch (CameraAccessException e)
        {
            Log.e("applySetting", e.getMessage());
        }
    }

    /**
     * Gets frame rate range for previewing stream.
     *
     * @return The frame rate range for previewing stream.
     */
    private Range<Integer> getRange()
    {
        Range<Integer>[] ranges = mCameraCharacteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);
        Range<Integer> result = null;
        // Chooses the range with the smallest upper bound that is still at least 10 fps. From
        // [15,15], [7,30] and [30,30] it picks [15,15], and it returns null when no range reaches
        // 10.
        for (Range<Integer> range : ranges)
        {
            int upper = range.getUpper();
            if (upper >= 10)
            {
                if (result == null || upper < result.getUpper().intValue())
                {
                    result = range;
                }
            }
        }
        return result;
    }

    /**
     * Time of the last "exposure not supported" toast, used to show it at most once every 5 s.
     */
    private long prevExposureToastTome = 0;

    /**
     * Loads the chosen camera's characteristics and caches the sensor area, exposure range, facing
     * and focus support, then picks the largest output size for the current format. It returns
     * false, so no camera is opened, when the characteristics can't be read.
     */
    private boolean setUpCameraOutputs(int width, int height, CameraHelper.CameraInfo cameraInfo)
    {
        Activity activity = getActivity();
        CameraManager cameraManager = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);
        try
        {
            mCameraCharacteristics = cameraManager.getCameraCharacteristics(cameraInfo.getId());
        }
        catch (CameraAccessException e)
        {
            e.printStackTrace();
            return false;
        }
        catch (NullPointerException e)
        {
            // A NullPointerException from getCameraCharacteristics is reported as an unsupported
            // camera through an error dialog.
            ErrorDialog.newInstance(getString(R.string.error_camera_not_support)).show(getChildFragmentManager(), FRAGMENT_DIALOG);
            return false;
        }
        mCameraLensFacingDirection = mCameraCharacteristics.get(CameraCharacteristics.LENS_FACING);
        StreamConfigurationMap map = mCameraCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        mNoiseReduction = mCameraCharacteristics.get(CameraCharacteristics.NOISE_REDUCTION_AVAILABLE_NOISE_REDUCTION_MODES);
        mSensorActiveRect = mCameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
        mCompensationRange = mCameraCharacteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE);
        // Resets zoom to the whole sensor so a newly opened camera starts with no crop.
        mZoomArea = new Rect(0, 0, mSensorActiveRect.width(), mSensorActiveRect.height());

        Float minFocus = mCameraCharacteristics.get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE);
        // A minimum focus distance of 0 means fixed focus, so only a positive value counts as
        // manual focus support.
        mIsManualFocusSupported = minFocus != null && minFocus > 0;

        List<Size> sizes = Arrays.asList(map.getOutputSizes(mCaptureImageFormat));
        Size output = MeasureUtilsKt.chooseLargest(sizes, 0.0);

        String cameraTypeDisplay = "Camera type: " + cameraInfo.getCameraType().getDisplayTitle();
        tvSelectedCameraType.setText(cameraTypeDisplay);
        finalizeCameraOutputs(width, height, map, output);
        return true;
    }

    /**
     * Creates the ImageReader for the chosen size and format, records the stall time and picks a
     * preview size. It then matches both TextureViews' aspect ratios to that preview size and the
     * current screen orientation.
     */
    private void finalizeCameraOutputs(int width, int height, StreamConfigurationMap map, @NotNull Size output)
    {
        Activity activity = getActivity();
        mOutputSize = output;
        // The library reports nanoseconds; dividing by 1,000,000 gives ms, so 250,000,000 ns
        // becomes 250 ms.
        outputStallDuration = (map.getOutputStallDuration(mCaptureImageFormat, mOutputSize)) / 1000000; //in ms
        // Create an ImageReader to receive the captured images from the camera
        mImageReader = ImageReader.newInstance(output.getWidth(), output.getHeight(), mCaptureImageFormat, MAX_NUMBER_OF_PICTURE);
        // Images are delivered on the camera background thread, so onImageAvailable and the
        // capture task share one thread.
        mImageReader.setOnImageAvailableListener(mOnImageAvailableListener, mBackgroundHandler);
        // The low-quality label is shown whenever frames are captured as YUV, which happens after
        // the reduce-quality choice.
        vRoot.findViewById(R.id.tv_low_quality_label).setVisibility(mCaptureImageFormat == ImageFormat.JPEG ? View.GONE : View.VISIBLE);

        //Setup camera view port size
        mSensorOrientation = mCameraCharacteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);

        PreviewDimension previewDimension = new PreviewDimension(activity, mSensorOrientation);
        Size screenSize = previewDimension.getMaxPreviewSize();

        // The TextureView size, rotated to match the sensor orientation, is the preferred preview
        // size passed to chooseOptimalSize3 along with the screen limit and the output size.
        Size preferSize = previewDimension.getRotatedSize(width, height);

        mPreviewSize = MeasureUtilsKt.chooseOptimalSize3(
                map.getOutputSizes(SurfaceTexture.class),
                preferSize.getWidth(),
                preferSize.getHeight(),
                screenSize.getWidth(),
                screenSize.getHeight(),
                output);

        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int displayWidth = metrics.widthPixels;

        // We fit the aspect ratio of TextureView to the size of preview we picked.
        int orientation = getResources().getConfiguration().orientation;
        // Stream sizes are given in the sensor's landscape frame, so portrait layout swaps width
        // and height when setting the views' ratio.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
            mTexturePreview.setAspectRatio(displayWidth, mPreviewSize.getWidth(), mPreviewSize.getHeight());
            mTextureImageView.setAspectRatio(displayWidth, mPreviewSize.getWidth(), mPreviewSize.getHeight());
        }
        else
        {
            mTexturePreview.setAspectRatio(displayWidth, mPreviewSize.getHeight(), mPreviewSize.getWidth());
            mTextureImageView.setAspectRatio(displayWidth, mPreviewSize.getHeight(), mPreviewSize.getWidth());
        }
    }

    /**
     * Base rotation plus sensor orientation, minus 90 modulo 360. ROTATION_0 with sensor 90 gives
     * (90 + 90 + 270) % 360 = 90, and with sensor 270 it gives 270.
     */
    private int getOrientation(int rotation)
    {
        // Sensor orientation is 90 for most devices, or 270 for some devices (eg. Nexus 5X)
        // We have to take that into account and rotate JPEG properly.
        // For devices with orientation of 90, we simply return our mapping from ORIENTATIONS.
        // For devices with orientation of 270, we need to rotate the JPEG 180 degrees.
        return (ORIENTATIONS.get(rotation) + mSensorOrientation + 270) % 360;
    }

    /**
     * Shown when the still-capture stall is longer than a frame interval. Reducing quality reopens
     * the default camera with YUV_420_888, whose stall is then checked again on the next start.
     */
    private void handleDeviceWeakness()
    {
        MaterialDialog.SingleButtonCallback reduceQuality = (dialog, action) ->
        {
            closeCamera();
            openCamera(mTexturePreview.getWidth(), mTexturePreview.getHeight(), ImageFormat.YUV_420_888, null);
            showToast("Quality was reduced");
        };
        MaterialDialog.SingleButtonCallback seeOtherOption = (dialog, action) ->
        {
            showToast("coming soon...");
        };

        DialogHelper.showAlertDialog(
                getActivity()
                , getString(R.string.warning)
                , getString(R.string.msg_error_device_capability)
                , getString(R.string.reduce_quality)
                , getString(R.string.see_other_option)
                , reduceQuality, seeOtherOption);
    }

    /**
     * Records the format, resolves the camera (default when null), sets up outputs and the preview
     * transform, then opens the device on the background thread. The open lock taken here is
     * released by the state callback, or here if the open call throws.
     */
    @SuppressLint("MissingPermission")
    private void openCamera(int width, int height, int imageFormat, CameraHelper.CameraInfo cameraInfo)
    {
        Activity activity = getActivity();
        mCaptureImageFormat = imageFormat;

        if (cameraInfo == null) cameraInfo = getSuitableCameraInfo();
        mCameraInfo = cameraInfo;

        int originWidth = width;
        int originHeight = height;

        if (!setUpCameraOutputs(width, height, mCameraInfo))
        {
            return;
        }

        if (mTexturePreview != null) mTexturePreview.configureTransform(activity, mPreviewSize, originWidth, originHeight);
        CameraManager manager = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);
        try
        {
            // Waits up to 2.5 s for a previous open or close to finish. A timeout throws rather
            // than opening a second device.
            if (!mCameraOpenCloseLock.tryAcquire(2500, TimeUnit.MILLISECONDS))
            {
                throw new RuntimeException("Time out waiting to lock camera opening.");
            }
            manager.openCamera(mCameraInfo.getId(), mStateCallback, mBackgroundHandler);
        }
        catch (CameraAccessException e)
        {
            mCameraOpenCloseLock.release();
            e.printStackTrace();
        }
        catch (InterruptedException e)
        {
            throw new RuntimeException("Interrupted while trying to lock camera opening.", e);
        }
    }

    /**
     * Does nothing when the default camera is already open, which keeps the session when
     * injectBaseData runs again. Otherwise it closes and reopens, or waits for the surface.
     */
    public void reopenCamera()
    {
        CameraHelper.CameraInfo cameraInfo = getSuitableCameraInfo();
        if (mCameraInfo != null && cameraInfo.getId().equals(mCameraInfo.getId()))
            return;
        closeCamera();
        if (mTexturePreview.isAvailable())
        {
            openCamera(mTexturePreview.getWidth(), mTexturePreview.getHeight(), ImageFormat.JPEG, null);
        }
        else
        {
            mTexturePreview.setSurfaceTextureListener(mSurfaceTextureListener);
        }
    }

    /**
     * Asks CameraHelper for its default camera; openCamera and reopenCamera both use it.
     */
    private CameraHelper.CameraInfo getSuitableCameraInfo()
    {
        Activity activity = getActivity();
        CameraManager cameraManager = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);
        CameraHelper cameraHelper = new CameraHelper(cameraManager);
        return cameraHelper.getDefaultCamera();
    }

    /**
     * Device callbacks run on mBackgroundHandler. Each of them releases the lock taken in
     * openCamera; onError also finishes the host activity.
     */
    private final CameraDevice.StateCallback mStateCallback = new CameraDevice.StateCallback()
    {
        @Override
        public void onOpened(@NotNull CameraDevice cameraDevice)
        {
            // The session flag is set once the capture session is configured. applySetting and
            // captureStillPicture check only this flag. The open lock is released after the device
            // is stored, so a closeCamera waiting on it closes this device.
            mCameraDevice = cameraDevice;
            // The preview session is started before the lock is released, so a waiting closeCamera
            // sees the device and image reader in place.
            createCameraPreviewSession();
            mCameraOpenCloseLock.release();
        }

        @Override
        public void onDisconnected(@NotNull CameraDevice cameraDevice)
        {
            // A disconnected device is closed and forgotten but the fragment stays; the next
            // openCamera starts over.
            mCameraOpenCloseLock.release();
            cameraDevice.close();
            mCameraDevice = null;
        }

        @Override
        public void onError(@NotNull CameraDevice cameraDevice, int error)
        {
            mCameraOpenCloseLock.release();
            cameraDevice.close();
            mCameraDevice = null;
            Activity activity = getActivity();
            if (null != activity)
            {
                activity.finish();
            }
        }
    };

    /**
     * Must run before openCamera because the device, the image reader and the delayed tasks all
     * post to mBackgroundHandler.
     */
    private void startBackgroundThread()
    {
        mBackgroundThread = new HandlerThread("CameraBackground");
        mBackgroundThread.start();
        mBackgroundHandler = new Handler(mBackgroundThread.getLooper());
    }

    /**
     * Stops any run and resets the capture UI first, then waits for queued tasks to drain before
     * dropping the handler. It expects startBackgroundThread to have run.
     */
    private void stopBackgroundThread()
    {
        isCapturing = false;
        setupUiAndLogicImageCapture(false);
        mBackgroundThread.quitSafely();
        try
        {
            mBackgroundThread.join();
            mBackgroundThread = null;
            mBackgroundHandler = null;
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Creates a session with two outputs, the preview surface and the ImageReader surface, so
     * later still requests can target the reader. No repeating request starts here; the first one
     * comes from the focus callback or from applySetting.
     */
    private void createCameraPreviewSession()
    {
        try
        {
            SurfaceTexture texture = mTexturePreview.getSurfaceTexture();

            // We configure the size of default buffer to be the size of camera preview we want
            texture.setDefaultBufferSize(mPreviewSize.getWidth(), mPreviewSize.getHeight());

            // This is the output Surface we need to start preview.
            Surface surface = new Surface(texture);

            // We set up a CaptureRequest.Builder with the output Surface.
            mPreviewRequestBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            // Only the preview surface is a target; still captures build their own request that
            // targets the ImageReader.
            mPreviewRequestBuilder.addTarget(surface);

            // Here, we create a CameraCaptureSession for camera preview.
            mCameraDevice.createCaptureSession(Arrays.asList(surface, mImageReader.getSurface()),
                    new CameraCaptureSession.StateCallback()
                    {
                        @Override
                        public void onConfigured(@NotNull CameraCaptureSession cameraCaptureSession)
                        {
                            // The camera is already closed
                            if (null == mCameraDevice || isStop)
                            {
                                return;
                            }

                            // When the session is ready, we start displaying the preview.
                            mCaptureSession = cameraCaptureSession;
                            // From here applySetting and captureStillPicture may use the session.
                            mIsCaptureSessionOpen = true;
                            setupCaptureRequestBuilder(mPreviewRequestBuilder);
                            mPreviewRequest = mPreviewRequestBuilder.build();
                            // The first focus pass runs 1 s after configuration, at the preview
                            // centre. Its completion also starts the repeating preview, and it is
                            // skipped if the fragment has paused by then.
                            mBackgroundHandler.postDelayed(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    if (!isStop) doFocus(null);
                                }
                            }, 1000);
                            // Recomputes the container heights and mImageCorrectionFactor now that
                            // the preview views have their final size.
                            setUpControlLayout();
                        }

                        @Override
                        public void onConfigureFailed(
                                @NonNull CameraCaptureSession cameraCaptureSession)
                        {
                            showToast("Failed");
                        }
                    }, null
            );
        }
        catch (CameraAccessException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * File prefix for every frame: "superselfie" in super-selfie mode, otherwise "preview". Frames
     * are named prefix_index.jpg.
     */
    private String getFrameFileName()
    {
        return mStand.standType == StandPack.StandType.SuperSelfie ? "superselfie" : "preview";
    }

    /**
     * Writes one captured image to prefix_order.jpg on its own thread and closes the image. It
     * then bumps the shared saved count and either updates the time-lapse overlay or opens the
     * preview once the target count is reached.
     */
    private class ImageSaver2 implements Runnable
    {
        private final String filename;
        private final Image mImage;
        private final File mFile;
        private final int mImageFormat;
        private final int mImageOrientation;

        ImageSaver2(Image image, int order, int imageFormat, int imageOrientation)
        {
            mImage = image;
            mImageFormat = imageFormat;
            // JPEG frames keep the device orientation. YUV frames get a sensor-relative angle from
            // getRawOrientation, which is passed on to super-selfie processing and the preview
            // activity.
            if (imageFormat == ImageFormat.JPEG)
                mImageOrientation = imageOrientation;
            else
                mImageOrientation = getRawOrientation(mCameraCharacteristics, imageOrientation);
            // The file index comes from capture order, not save order, so threads that finish out
            // of order still produce files numbered in capture order.
            filename = getFrameFileName() + "_" + order + ".jpg";
            mFile = new File(mSaveMgr.getIntPath(), filename);
        }

        @Override
        public void run()
        {
            byte[] bytes = null;
            // YUV frames are converted to NV21 and then encoded to JPEG; JPEG frames are copied
            // out of their single plane.
            if (mImageFormat == ImageFormat.YUV_420_888)
            {
                byte[] nv = BitmapUtils.YUV420toNV21(mImage);
                bytes = BitmapUtils.NV21toJPEG(nv, mImage.getWidth(), mImage.getHeight());
            }
            else if (mImageFormat == ImageFormat.JPEG)
            {
                ByteBuffer buffer = mImage.getPlanes()[0].getBuffer();
                bytes = new byte[buffer.remaining()];
                buffer.get(bytes);
            }
            FileOutputStream output = null;
            try
            {
                output = new FileOutputStream(mFile);
                output.write(bytes);
            }
            catch (IOException e)
            {
                Log.e("ImageSaver", e.getMessage());
            }
            finally
            {
                // Closing the Image returns its slot to the ImageReader. Leaving it open would use
                // up the 30 slots.
                mImage.close();
                if (null != output)
                {
                    try
                    {
                        output.close();
                    }
                    catch (IOException e)
                    {
                        Log.e("ImageSaver", e.getMessage());
                    }
                }
            }
            if (mStand.standType == StandPack.StandType.SuperSelfie)
            {
                BitmapUtils.prepareForSuperSelfie(getActivity(), filename, mImageOrientation, mImageCorrectionFactor);
            }

            final int savedFrameNumber;
            // Several saver threads may finish together, so the increment is guarded by the
            // fragment's lock and each thread keeps its own result.
            synchronized (ScanFragment2.this)
            {
                savedFrameNumber = ++mSavedFrameNumber;
            }

            if (mStand.isTimeLapseMode())
                onTimeLapseFrameCaptured(mFile);

            // Only the thread that reaches the target count opens the preview; the host must be a
            // ScanActivity2.
            if (savedFrameNumber >= mPrefMgr.getFrameRate())
            {
                ScanActivity2 frag = (ScanActivity2) getActivity();
                frag.openPreviewActivity(mStand, savedFrameNumber, getFrameFileName(), mImageOrientation, mImageCorrectionFactor, false);
            }
        }
    }

    /**
     * Returns 0 for an unknown orientation. Otherwise it rounds to the nearest 90°, so 100 becomes
     * 90, negates the angle for front cameras, and adds the sensor orientation modulo 360. Sensor
     * 270 with a 90° device angle gives 0 on a back camera and 180 on a front one.
     */
    private int getRawOrientation(CameraCharacteristics characteristics, int displayOrientation)
    {
        if (displayOrientation == OrientationEventListener.ORIENTATION_UNKNOWN)
        {
            return 0;
        }
        int sensorOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
        displayOrientation = (displayOrientation + 45) / 90 * 90;
        int facing = characteristics.get(CameraCharacteristics.LENS_FACING);
        if (facing == CameraCharacteristics.LENS_FACING_FRONT)
        {
            displayOrientation = -displayOrientation;
        }

        return (sensorOrientation + displayOrientation + 360) % 360;
    }

    /**
     * Runs on the background thread for each finished still. Outside a run the image is closed
     * right away so the reader doesn't fill up. During a run it flashes, beeps, hands the image to
     * an ImageSaver2 thread and advances the captured count and progress.
     */
    private final ImageReader.OnImageAvailableListener mOnImageAvailableListener = new ImageReader.OnImageAvailableListener()
    {

        @Override
        public void onImageAvailable(ImageReader reader)
        {
            if (!isCapturing)
            {
                reader.acquireNextImage().close();
                return;
            }

            showFlash();
            if (!mPrefMgr.isCardBoardBeepMute())
            {
                if (mMediaPlayer != null)
                {
                    mMediaPlayer.reset();
                    mMediaPlayer.release();
                }
                // The last frame of a run plays the done sound. Manual turntable frames use their
                // own beep so the user knows when to turn.
                if (mCapturedFrameNumber + 1 < mPrefMgr.getFrameRate())
                    mMediaPlayer = MediaPlayer.create(getActivity().getApplicationContext(), mStand.standType == StandPack.StandType.ManualTurnTable ? R.raw.card_board_beep : R.raw.default_beep);
                else
                    mMediaPlayer = MediaPlayer.create(getActivity().getApplicationContext(), R.raw.beep_done);

                mMediaPlayer.setVolume(0.1f, 0.1f);
                mMediaPlayer.start();
            }

            // Time-lapse swaps the frame counter for a loading indicator and clears the overlay
            // until onTimeLapseFrameCaptured shows the new frame.
            if (mStand.isTimeLapseMode())
            {
                getActivity().runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        tvCapturedFrame.setVisibility(View.INVISIBLE);
                        vRoot.findViewById(R.id.prg_loading).setVisibility(View.VISIBLE);
                        mTextureImageView.setImageBitmap(null);
                    }
                });
            }


            // The current captured count is passed as the file index before it is incremented, so
            // files are numbered from 0.
            new Thread(new ImageSaver2(reader.acquireNextImage(), mCapturedFrameNumber, mCaptureImageFormat, mDeviceOrientation)).start();
            ++mCapturedFrameNumber;
            final int progress = mCapturedFrameNumber * 100 / mPrefMgr.getFrameRate();
            getActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    cprgCapture.setProgress(progress);
                    // Clearing isCapturing when the target is reached stops mCaptureTask from
                    // rescheduling. With 30 frames, the 15th image sets progress 50.
                    if (mCapturedFrameNumber >= mPrefMgr.getFrameRate())
                    {
                        isCapturing = false;
                        cprgCapture.showProgressText(true);
                        cprgCapture.setText("");
                    }
                    else if (isCapturing)
                    {
                        cprgCapture.showProgressText(false);
                    }
                }
            });
        }

    };

    /**
     * Self-rescheduling task on the background handler. Each run requests one still and posts
     * itself again after mFrameDelay, until the run stops or the requested count reaches the frame
     * count.
     */
    private final Runnable mCaptureTask = new Runnable()
    {
        @Override
        public void run()
        {
            if (isCapturing && mRequestedFrameNumber <mPrefMgr.getFrameRate())
            {
                if (mStand.standType == StandPack.StandType.ManualTurnTable)
                {
                    // The manual turntable timeline bar fills over each frame interval on its own
                    // thread.
                    new Thread(mTimeLineTask).start();
                }

                captureStillPicture();
                mBackgroundHandler.postDelayed(mCaptureTask, mFrameDelay);
            }
        }
    };

    /**
     * Steps prgTimeLine from 0 to 100 across one frame interval. With 3000 ms it sleeps 30 ms per
     * step and stops early when the run ends.
     */
    private final Runnable mTimeLineTask = new Runnable()
    {
        @Override
        public void run()
        {
            final int MAX_PROGRESS = 100;
            int frameSlipTime = (int) (mFrameDelay / (float) MAX_PROGRESS);
            int p = 0;
            while (p <= MAX_PROGRESS && isCapturing)
            {
                prgTimeLine.setProgress(p);
                try
                {
                    Thread.sleep(frameSlipTime);
                }
                catch (InterruptedException ie)
                {
                    Log.e("TimeLineTask", ie.getMessage());
                }
                p++;
            }
        }
    };

    /**
     * Sends one still request to the ImageReader with the current crop, exposure and JPEG
     * rotation, and continuous AF. The result arrives in onImageAvailable; no capture callback is
     * used.
     */
    private void captureStillPicture()
    {
        try
        {
            final Activity activity = getActivity();
            if (null == activity || null == mCameraDevice || !isCapturing)
            {
                return;
            }
            // The requested count rises even when the session isn't open and no request is sent.
            mRequestedFrameNumber++;
            final CaptureRequest.Builder captureBuilder = mCameraDevice.createCaptureRequest(android.hardware.camera2.CameraDevice.TEMPLATE_STILL_CAPTURE);
            captureBuilder.addTarget(mImageReader.getSurface());

            captureBuilder.set(CaptureRequest.CONTROL_AF_MODE,
                    CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
            // Copies the preview zoom so stills match what the user framed.
            captureBuilder.set(CaptureRequest.SCALER_CROP_REGION, mZoomArea);

            captureBuilder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, mCameraBrightness);
            final int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
            // Orientation
            captureBuilder.set(CaptureRequest.JPEG_ORIENTATION, getOrientation(rotation));

            if (mIsCaptureSessionOpen)
                mCaptureSession.capture(captureBuilder.build(), null, mBackgroundHandler);
        }
        catch (CameraAccessException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Takes the open/close lock, so it waits for an open in progress, then closes the session,
     * device and reader in that order and releases the lock in finally. Clearing the flag first
     * stops other callers from using a closing session.
     */
    private void closeCamera()
    {
        try
        {
            mCameraOpenCloseLock.acquire();
            if (null != mCaptureSession)
            {
                mIsCaptureSessionOpen = false;
                mCaptureSession.close();
                mCaptureSession = null;
            }
            if (null != mCameraDevice)
            {
                mCameraDevice.close();
                mCameraDevice = null;
            }
            if (null != mImageReader)
            {
                mImageReader.close();
                mImageReader = null;
            }
        }
        catch (InterruptedException e)
        {
            throw new RuntimeException("Interrupted while trying to lock camera closing.", e);
        }
        finally
        {
            mCameraOpenCloseLock.release();
        }
    }

    /**
     * Splits the root height between the preview container and the controls. If the preview fits,
     * the controls absorb the extra space and the factor is 1. Otherwise the container shrinks:
     * with root 2000, controls 500 and preview 1600, the available 1500 gives a factor of 0.9375.
     */
    private void setUpControlLayout()
    {
        FrameLayout flCameraContainer = vRoot.findViewById(R.id.fl_preview);
        int viewPortH = vRoot.getHeight();
        int availableW = llControlsContainer.getHeight();
        availableW = viewPortH - availableW;

        int previewH = mTexturePreview.getHeight();
        if (availableW > previewH) //sufficient space for control layout
        {
            flCameraContainer.getLayoutParams().height = mTexturePreview.getHeight();
            // With 1500 available and a 1200 preview, the controls grow from 500 to 800.
            llControlsContainer.getLayoutParams().height = llControlsContainer.getHeight() + availableW - previewH;
            mImageCorrectionFactor = 1;
        }
        else
        {
            flCameraContainer.getLayoutParams().height = availableW;
            mImageCorrectionFactor = availableW / (float) previewH;
        }

    }

    /**
     * Updates the time-lapse UI on the main thread after a frame is saved or removed. It loads
     * that file as the onion-skin overlay and sets button visibility from the saved count.
     */
    private void onTimeLapseFrameCaptured(File file)
    {
        getActivity().runOnUiThread(() ->
        {
            transform2RecordShape();
            vRoot.findViewById(R.id.prg_loading).setVisibility(View.GONE);
            tvCapturedFrame.setVisibility(View.VISIBLE);
            // Done needs at least 4 saved frames, or 1 in super-selfie mode. Retake and start over
            // need 1.
            int minAllowed = mStand.standType == StandPack.StandType.SuperSelfie ? 1 : 4;
            btnTimeLapseDone.setVisibility(mSavedFrameNumber >= minAllowed ? View.VISIBLE : View.INVISIBLE);
            btnTimeLapseRetake.setVisibility(mSavedFrameNumber >= 1 ? View.VISIBLE : View.INVISIBLE);
            btnTimeLapseStartOver.setVisibility(mSavedFrameNumber >= 1 ? View.VISIBLE : View.INVISIBLE);
            llOpacitySeekbar.setVisibility(mSavedFrameNumber <= 0 ? View.GONE : View.VISIBLE);
            llTimeLapseFrameRate.setVisibility(mSavedFrameNumber >= 0 ? View.GONE : View.VISIBLE);
            llZoomSeekbar.setVisibility(mSavedFrameNumber < 1 ? View.VISIBLE : View.GONE);

            tvCapturedFrame.setText(mSavedFrameNumber + " / " + mPrefMgr.getFrameRate());
            RequestOptions requestOptions = RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.NONE);
            // Memory cache is skipped and a timestamp signature is used so a file rewritten under
            // the same name is loaded again rather than taken from cache.
            RequestOptions skipCache = RequestOptions.skipMemoryCacheOf(true)
                    .useAnimationPool(true)
                    .signature(new ObjectKey(System.currentTimeMillis()));
            Glide.with(getActivity())
                    .applyDefaultRequestOptions(skipCache)
                    .load(file)
                    .into(mTextureImageView);
        });
    }

    /**
     * Starting resets counters and progress, hides adjustments and schedules the first frame.
     * Stopping clears userFocus so the next run refocuses first. Both paths toggle the stand
     * button and zero the progress bars.
     */
    private void setupUiAndLogicImageCapture(boolean isCaptureOn)
    {
        if (isCaptureOn)
        {
            transform2StopShape();
            llBrightnessSeekbar.setVisibility(View.GONE);
            llZoomSeekbar.setVisibility(View.GONE);
            llTimeLapseFrameRate.setVisibility(View.INVISIBLE);
            cprgCapture.showProgressText(true);
            cprgCapture.setText("");
            cprgCapture.setProgress(0);

            mCapturedFrameNumber = 0;
            mSavedFrameNumber = 0;
            mRequestedFrameNumber = 0;
            DialogHelper.dismissDialog(mWaitingDialog);
            mWaitingDialog = null;

            // Per-frame delay for timed modes. A 60 s duration with 30 frames gives 2000 ms, while
            // a manual turntable waits the full duration between shots.
            mFrameDelay = (long) ((mPrefMgr.getSelectedStand().durationTime / mPrefMgr.getFrameRate()) * 1000f);
            mFrameDelay = mPrefMgr.getSelectedStand().standType == StandPack.StandType.ManualTurnTable? (long) (mPrefMgr.getSelectedStand().durationTime * 1000f): mFrameDelay;

            // Capture waits for focus: doFocus's callback sees captureRequest and starts the run
            // once the AF request completes.
            if (!userFocus) //if not focus yet try focus first, then capture
            {
                userFocus = true;
                captureRequest = true; //after focus need to capture
                doFocus(null);
            }
            else //start capture for preview
            {
                // Time-lapse shoots its first frame at once; timed modes wait 1.5 s before the
                // first scheduled frame.
                if (mStand.isTimeLapseMode())
                    captureStillPicture();
                else
                    mBackgroundHandler.postDelayed(mCaptureTask, 1500);
            }

        }
        else//stop capture
        {
            userFocus = false;
            transform2RecordShape();
            llBrightnessSeekbar.setVisibility(View.VISIBLE);
            llZoomSeekbar.setVisibility(View.VISIBLE);
            llTimeLapseFrameRate.setVisibility(View.VISIBLE);
        }

        vRoot.findViewById(R.id.btn_turntable_device).setEnabled(!isCaptureOn);
        prgTimeLine.setProgress(0);
        cprgCapture.setProgress(0); //reset capture progress
    }

    /**
     * Callable from any thread; it is silently dropped once the fragment has no activity.
     */
    private void showToast(String msg)
    {
        Activity activity = getActivity();
        if (activity == null)
            return;
        activity.runOnUiThread(() -> Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show());
    }

    /**
     * White overlay fades in over 150 ms and back out once, 300 ms in total, and is hidden again
     * when the animation ends.
     */
    private void showFlash()
    {
        getActivity().runOnUiThread(() ->
        {
            AlphaAnimation alpha = new AlphaAnimation(0f, 1f);
            alpha.setInterpolator(new DecelerateInterpolator());
            alpha.setDuration(150);
            alpha.setStartOffset(0);
            alpha.setRepeatMode(Animation.REVERSE);
            alpha.setRepeatCount(1);
            alpha.setAnimationListener(new Animation.AnimationListener()
            {
                @Override
                public void onAnimationStart(Animation animation)
                {
                    mVFlash.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animation animation)
                {
                    mVFlash.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation)
                {
                }
            });
            mVFlash.startAnimation(alpha);
        });

    }

    /**
     * Maps a focus state to the crosshair's start, success or fail animation on the UI thread;
     * other values do nothing.
     */
    private void changeAutoFocusSate(int state)
    {
        getActivity().runOnUiThread(() ->
        {
            switch (state)
            {
                case CAPTURE_STATE_FOCUSING:
                    autoFocusCrossHair.showStart();
                    break;
                case CAPTURE_STATE_FOCUSED:
                    autoFocusCrossHair.success();
                    break;
                case STATE_WAITING_PRECAPTURE:
                    autoFocusCrossHair.fail();
                    break;
            }
        });
    }

    /**
     * One permit guards opening and closing. openCamera takes it and the device callback releases
     * it; closeCamera takes and releases it itself.
     */
    private final Semaphore mCameraOpenCloseLock = new Semaphore(1);

    public boolean isCapturing()
    {
        return isCapturing;
    }

    private GTextView tvBrightnessValue, tvZoomValue, tvOpacityValue;

    /**
     * Sets the stand, labels and button handlers, then lays out the controls for the stand type
     * and resets or resumes the counters. It finally calls reopenCamera, which keeps the current
     * device if it is still the default. Must run after onViewCreated.
     */
    public void injectBaseData(StandPack stand, boolean isUserChangedDevice)
    {
        mStand = stand;
        captureRequest = false;
        userFocus = false;
        ((TextView) vRoot.findViewById(R.id.tv_capture_mode)).setText(stand.standType.getCaption());
        ((Button) vRoot.findViewById(R.id.btn_turntable_device)).setText(stand.name);
        ((Button) vRoot.findViewById(R.id.btn_turntable_duration)).setText(stand.durationTime + " Sec");
        ((Button) vRoot.findViewById(R.id.btn_turntable_frame_rate)).setText(String.valueOf(mPrefMgr.getFrameRate()));
        ((Button) vRoot.findViewById(R.id.btn_time_lapse_frame_rate)).setText(String.valueOf(mPrefMgr.getFrameRate()));

        vRoot.findViewById(R.id.btn_turntable_device).setOnClickListener((View v)->
        {
        });
        vRoot.findViewById(R.id.btn_turntable_duration).setOnClickListener((View v)->
        {
            // Refreshes the stand name and duration labels when the duration dialog closes.
            DialogHelper.showCustomTurnTableDurationDialog(getActivity(), stand).setOnDismissListener((DialogInterface dNull)->
            {
                ((Button) vRoot.findViewById(R.id.btn_turntable_device)).setText(stand.name);
                ((Button) vRoot.findViewById(R.id.btn_turntable_duration)).setText(stand.durationTime + " Sec");
                Utility.hideKeyboard(getActivity(), 250);
            });
        });

        vRoot.findViewById(R.id.btn_turntable_frame_rate).setOnClickListener((View v)->
        {
            // Passing true lets the plan helper show its own warning when custom counts aren't
            // allowed.
            boolean is30FrameLimit = !mSubsWarning.isValidCustomFrameRate(true);
            if (is30FrameLimit) return;

            DialogHelper.showCustomFrameRateDialog(getActivity()).setOnDismissListener((DialogInterface dNull)->
            {
                ((Button) vRoot.findViewById(R.id.btn_turntable_frame_rate)).setText(String.valueOf(mPrefMgr.getFrameRate()));

                // get selected stand
                StandPack selectedStand = mPrefMgr.getSelectedStand();

                //a motorized turntable keeps at least half a second per frame
                if (selectedStand.standType == StandPack.StandType.MotorizeTurntable)
                {
                    // Keeps at least half a second per frame on a motorized stand: 45 frames raise
                    // the duration to at least round(22.5) = 23 s.
                    int minDuration = Math.round(mPrefMgr.getFrameRate() / 2f);
                    selectedStand.durationTime = Math.max(minDuration, selectedStand.durationTime);
                }

                // save stand to preference, reload selected stand, set duration text.
                mPrefMgr.saveSelectedStand(selectedStand);
                // Reloads the stand from preferences so mStand matches what was saved.
                this.mStand = mPrefMgr.getSelectedStand();
                ((Button) vRoot.findViewById(R.id.btn_turntable_duration)).setText(mStand.durationTime + " Sec");

                Utility.hideKeyboard(getActivity(), 250);
            });
        });
        vRoot.findViewById(R.id.btn_time_lapse_frame_rate).setOnClickListener((View v)->
        {
            boolean is30FrameLimit = !mSubsWarning.isValidCustomFrameRate(true);
            if (is30FrameLimit) return;

            // For time-lapse, the stand duration is set to three seconds per frame after the count
            // changes; 20 frames store 60 s.
            DialogHelper.showCustomFrameRateDialog(getActivity()).setOnDismissListener((DialogInterface dNull)->
            {
                ((Button) vRoot.findViewById(R.id.btn_time_lapse_frame_rate)).setText(String.valueOf(mPrefMgr.getFrameRate()));
                tvCapturedFrame.setText(mSavedFrameNumber + " / " + mPrefMgr.getFrameRate());

                // get selected stand
                StandPack selectedStand = mPrefMgr.getSelectedStand();

                //three seconds per frame
                selectedStand.durationTime = mPrefMgr.getFrameRate()*3;

                // save selected stand to preference
                mPrefMgr.saveSelectedStand(selectedStand);
                Utility.hideKeyboard(getActivity(), 250);
            });
        });

        // Every mode-specific panel is hidden first, and each branch below shows only its own.
        vRoot.findViewById(R.id.ll_timelapse_buttons).setVisibility(View.GONE);
        vRoot.findViewById(R.id.ll_turntable_buttons).setVisibility(View.GONE);
        prgTimeLine.setVisibility(View.GONE);
        tvCapturedFrame.setVisibility(View.GONE);
        llOpacitySeekbar.setVisibility(View.GONE);
        prgTimeLine.setProgress(0);

        if(mStand.standType == StandPack.StandType.ManualTurnTable)
        {
            prgTimeLine.setVisibility(View.VISIBLE);
            vRoot.findViewById(R.id.ll_turntable_buttons).setVisibility(View.VISIBLE);
            ((TextView)vRoot.findViewById(R.id.tv_turntable_duration)).setText("Time between shots");
            resetAll();
        }
        else if(mStand.standType == StandPack.StandType.MotorizeTurntable)
        {
            vRoot.findViewById(R.id.ll_turntable_buttons).setVisibility(View.VISIBLE);
            ((TextView)vRoot.findViewById(R.id.tv_turntable_duration)).setText("Duration");
            resetAll();
        }
        else if(mStand.standType == StandPack.StandType.NoTurntable)
        {
            vRoot.findViewById(R.id.ll_timelapse_buttons).setVisibility(View.VISIBLE);
            tvCapturedFrame.setVisibility(View.VISIBLE);
            resetAll();
        }
        else if(mStand.standType == StandPack.StandType.SuperSelfie)
        {
            llOpacitySeekbar.setVisibility(View.VISIBLE);
            vRoot.findViewById(R.id.ll_timelapse_buttons).setVisibility(View.VISIBLE);
            int capturedFrame = 0;

            // Counts consecutive super-selfie files from index 0, up to 90, to find how many shots
            // already exist.
            for (capturedFrame = 0; capturedFrame < 90; capturedFrame++)
            {
                String previewFileName = getFrameFileName() + "_" + capturedFrame;
                if (!mSaveMgr.isFileExist(previewFileName + ".jpg"))
                    break;
            }
            //resume a super-selfie session that already has shots
            if (capturedFrame > 0)
            {
                // With files _0 to _2 present, the run resumes as active with all three counters
                // at 3 and _2 as the overlay, so the next tap saves _3.
                isCapturing = true;
                mRequestedFrameNumber = capturedFrame;
                mCapturedFrameNumber = capturedFrame;
                mSavedFrameNumber = capturedFrame;
                String previewFileName = getFrameFileName() + "_" + (capturedFrame - 1) + ".jpg";
                File lastImageFile = new File(mSaveMgr.getIntPath(), previewFileName);
                onTimeLapseFrameCaptured(lastImageFile);
            }
            else
            { resetAll(); }
        }
        reopenCamera();
    }

    /**
     * Returns flags, counters and the capture UI to the idle state without touching the files
     * already saved.
     */
    private void resetAll()
    {
        captureRequest = false;
        userFocus = false;
        isCapturing = false;

        mCapturedFrameNumber = 0;
        mSavedFrameNumber = 0;
        mRequestedFrameNumber = 0;
        transform2RecordShape();
        llBrightnessSeekbar.setVisibility(View.VISIBLE);
        llZoomSeekbar.setVisibility(View.VISIBLE);
        llTimeLapseFrameRate.setVisibility(View.VISIBLE);
        vRoot.findViewById(R.id.btn_turntable_device).setEnabled(!isCapturing);
        prgTimeLine.setProgress(0);
        cprgCapture.setProgress(0);
        mTextureImageView.setImageBitmap(null);
        tvCapturedFrame.setText(mSavedFrameNumber + " / " + mPrefMgr.getFrameRate());
        btnTimeLapseDone.setVisibility(View.INVISIBLE);
        btnTimeLapseRetake.setVisibility(View.INVISIBLE);
        btnTimeLapseStartOver.setVisibility(View.INVISIBLE);
    }

    /**
     * Morphs the capture button to the 56 dp round record shape over 500 ms.
     */
    private void transform2RecordShape()
    {
        MorphingButton.Params circle = MorphingButton.Params.create()
                .duration(500)
                .cornerRadius(Utility.dpToPx(getActivity(), 100))
                .width(Utility.dpToPx(getActivity(), 56))
                .height(Utility.dpToPx(getActivity(), 56))
                .color(0xFFF6402C)
                .colorPressed(0xFFEA3323);
        mbtnCapture.morph(circle);
    }

    /**
     * Morphs the capture button to the 34 dp rounded-square stop shape and clears its text.
     */
    private void transform2StopShape()
    {
        MorphingButton.Params circle = MorphingButton.Params.create()
                .duration(500)
                .cornerRadius(Utility.dpToPx(getActivity(), 4))
                .width(Utility.dpToPx(getActivity(), 34))
                .height(Utility.dpToPx(getActivity(), 34))
                .color(0xFFF6402C)
                .colorPressed(0xFFEA3323)
                .text(null);
        mbtnCapture.morph(circle);
    }

    /**
     * Clears isStop, starts the background thread and opens the camera at once or when the surface
     * becomes ready. It also resets the gesture and focus flags so the next run refocuses.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        isStop = false;
        startBackgroundThread();
        if (mTexturePreview.isAvailable())
        {
            setUpControlLayout();
            openCamera(mTexturePreview.getWidth(), mTexturePreview.getHeight(), ImageFormat.JPEG, null);
        }
        else
        {
            mTexturePreview.setSurfaceTextureListener(mSurfaceTextureListener);
        }
        fingerSpacing = 0;
        zoomLevel = 0;
        userFocus = false;
        captureRequest = false;
    }

    /**
     * Starts true and is set in onPause. onConfigured and the delayed first focus check it so they
     * do nothing after a pause.
     */
    private boolean isStop = true;

    @Override
    public void onPause()
    {
        isStop = true;
        // The camera is closed before the background thread stops, because its callbacks and
        // pending tasks run on that thread.
        closeCamera();
        stopBackgroundThread();
        isCapturing = false;
        if (mMediaPlayer != null)
        {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        super.onPause();
    }

    @Override
    public void onDestroyView()
    {
        if (simpleOrientationListener != null)
            simpleOrientationListener.disable();
        super.onDestroyView();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    /**
     * False until injectBaseData has set a stand.
     */
    public boolean isSuperSelfieMode()
    {
        return mStand!=null && mStand.standType == StandPack.StandType.SuperSelfie;
    }
}
