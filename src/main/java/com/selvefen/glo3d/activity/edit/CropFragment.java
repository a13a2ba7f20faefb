/*
 * Hosts a uCrop crop view inside an edit screen. onCreateView inflates the layout, applies the
 * "glo3d_crop.*" options from the arguments Bundle to the gesture image view and the overlay, and
 * starts loading the input image. It then lays a touch-absorbing blocking view over the content,
 * and that view stays active until the image finishes loading. The bottom controls (rotation
 * wheel, 90° button, reset button, aspect-ratio menu) act directly on the image view, and the crop
 * ratio is taken from the model pack after a delay. cropAndSaveImage passes start, progress,
 * result and failure to the CropCallBack given to newInstance, and a CropSession set before
 * loading is restored once loading completes.
 */
package com.selvefen.glo3d.activity.edit;

import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.ListPopupWindow;
import androidx.core.content.ContextCompat;

import com.selvefen.glo3d.R;
import com.selvefen.glo3d.datapack.ModelPack;
import com.selvefen.glo3d.photography.cam.AspectRatioUtilsKt;
import com.selvefen.glo3d.utils.DrawableHelper;
import com.yalantis.ucrop.UCropConst;
import com.yalantis.ucrop.callback.BitmapCropCallback;
import com.yalantis.ucrop.callback.OverlayViewChangeListener;
import com.yalantis.ucrop.model.AspectRatio;
import com.yalantis.ucrop.model.CropParams;
import com.yalantis.ucrop.model.CropSession;
import com.yalantis.ucrop.view.GestureCropImageView;
import com.yalantis.ucrop.view.OverlayView;
import com.yalantis.ucrop.view.TransformImageView;
import com.yalantis.ucrop.view.UCropView;
import com.yalantis.ucrop.view.popup.PopupBuilder;
import com.yalantis.ucrop.view.popup.PopupItem;
import com.yalantis.ucrop.view.widget.HorizontalProgressWheelView;

import java.util.ArrayList;
import java.util.Locale;

public class CropFragment extends BaseEditFragment {

    /**
     * Negated HideBottomControls flag. When false, setupControls never runs, so mBtnReset,
     * mTvRotateValue, mIvAspectRatio and mBtnMoreEdit stay null and the methods that touch them
     * check for that.
     */
    private boolean mShowBottomControls;

    private UCropView mUCropView;
    private GestureCropImageView mGestureCropImageView;
    private OverlayView mOverlayView;
    private View mBlockingView;

    private CropCallBack mCropCallback;
    /**
     * Defaults only; processOptions overwrites both compression settings from the Bundle before
     * any crop can start.
     */
    private Bitmap.CompressFormat mCompressFormat = UCropConst.DEFAULT_COMPRESS_FORMAT;
    private int mCompressQuality = 100;
    private int[] mAllowedGestures = new int[]{1, 2, 3};

    private int mRootViewBackgroundColor;

    private boolean mShowLoader = true;

    private boolean mRotateToolsVisibility;
    private boolean mBtnMoreEditVisibility;
    private View mBtnMoreEdit;
    private View vSpaceMoreEdit;
    private View.OnClickListener mBtnMoreEditListener;
    private View mRootView;
    private int mActiveWidgetColor;
    private TextView mTvRotateValue;
    private ImageView mIvAspectRatio;
    private View mBtnReset;

    private int mLogoColor;

    private ModelPack mModelPack;

    /**
     * A crop reports onCropStart first, then any number of onCropProgress calls, then onCropDone
     * or onCropFailure. onCropFailure is also used for missing URIs and for image load errors.
     */
    public interface CropCallBack {
        void onCropStart(int countFrame);

        void onCropProgress(int type, int value);

        void onCropFailure(Throwable t);

        void onCropDone(Uri outUri, int offSetX, int offSetY, int imageWidth, int imageHeight, int countFrame);
    }

    /**
     * Snapshot to reapply after the next image load. It is set through setCropSession and only
     * used when its needToRestore flag is true.
     */
    private CropSession mCropSession;

    /**
     * The callback and model pack live only in fields, not in the arguments Bundle. Every use of
     * the callback in this class is null-checked.
     */
    public static CropFragment newInstance(ModelPack modelPack, Bundle bundle, CropCallBack callback) {
        CropFragment fragment = new CropFragment();
        fragment.setArguments(bundle);
        fragment.mCropCallback = callback;
        fragment.mModelPack = modelPack;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Order matters here. setupViews assigns mGestureCropImageView and mOverlayView, which
        // setImageData then configures. addBlockingView runs after the controls are inflated into
        // the photobox, so the blocking view is added as its last child, above them.
        mRootView = inflater.inflate(R.layout.ucrop_photobox_layout, container, false);
        Bundle bundle = getArguments();
        setupViews(bundle);
        setImageData(bundle);
        addBlockingView();
        vControl = mRootView.findViewById(R.id.ucrop_controls);
        showControl();
        return mRootView;
    }

    /**
     * Obtains image URIs from the bundle and initializes image loading/cropping.
     *
     * @param intent - crop params bundle.
     */
    private void setImageData(Bundle intent) {
        // Both URIs are required. If either is absent, the callback gets a NullPointerException
        // carrying the error_input_data_is_absent message and no load starts.
        Uri inputUri = intent.getParcelable("glo3d_crop.InputUri");
        Uri outputUri = intent.getParcelable("glo3d_crop.OutputUri");
        processOptions(intent);

        if (inputUri != null && outputUri != null) {
            try {
                // Exceptions thrown while starting the load go to the callback instead of
                // propagating. Errors during the load itself arrive later through
                // mImageListener.onLoadFailure.
                mGestureCropImageView.setImageUri(inputUri, outputUri);
            } catch (Exception e) {
                if (mCropCallback != null) {
                    mCropCallback.onCropFailure(e);
                }
            }
        } else {
            if (mCropCallback != null) {
                mCropCallback.onCropFailure(new NullPointerException(getString(R.string.error_input_data_is_absent)));
            }
        }
    }

    /**
     * This method extracts all data from the incoming bundle and setups views properly.
     */
    private void processOptions(Bundle bundle) {
        // Bitmap compression options
        String compressionFormatName = bundle.getString("glo3d_crop.CompressionFormatName");
        Bitmap.CompressFormat compressFormat = null;
        // The name must match a Bitmap.CompressFormat constant exactly, such as "PNG", because
        // valueOf throws IllegalArgumentException for any other text. An empty or absent name
        // falls back to the uCrop default.
        if (!TextUtils.isEmpty(compressionFormatName)) {
            compressFormat = Bitmap.CompressFormat.valueOf(compressionFormatName);
        }
        mCompressFormat = (compressFormat == null) ? UCropConst.DEFAULT_COMPRESS_FORMAT : compressFormat;

        mCompressQuality = bundle.getInt("glo3d_crop.CompressionQuality", 100);

        // Gestures options
        int[] allowedGestures = bundle.getIntArray("glo3d_crop.AllowedGestures");
        if (allowedGestures != null) {
            mAllowedGestures = allowedGestures;
        }

        // Crop image view options
        mGestureCropImageView.setMaxBitmapSize(bundle.getInt("glo3d_crop.MaxBitmapSize", 0));
        // Without these keys the image may be zoomed up to 10 times its minimum scale, and the
        // snap back to the crop bounds takes 500 ms.
        mGestureCropImageView.setMaxScaleMultiplier(bundle.getFloat("glo3d_crop.MaxScaleMultiplier", 10.0F));
        mGestureCropImageView.setImageToWrapCropBoundsAnimDuration(bundle.getInt("glo3d_crop.ImageToCropBoundsAnimDuration", 500));

        // Overlay view options
        mOverlayView.setFreestyleCropEnabled(bundle.getBoolean("glo3d_crop.FreeStyleCrop", true));
        mOverlayView.setKeepAspectRatioCropEnabled(bundle.getBoolean("glo3d_crop.KeepAspectRatioCrop", true));
        mOverlayView.setDimmedColor(bundle.getInt("glo3d_crop.DimmedLayerColor", getResources().getColor(R.color.ucrop_color_default_dimmed)));
        mOverlayView.setCircleDimmedLayer(bundle.getBoolean("glo3d_crop.CircleDimmedLayer", false));
        mOverlayView.setShowCropFrame(bundle.getBoolean("glo3d_crop.ShowCropFrame", true));
        mOverlayView.setCropFrameColor(bundle.getInt("glo3d_crop.CropFrameColor", getResources().getColor(R.color.ucrop_color_default_crop_frame)));
        mOverlayView.setCropFrameStrokeWidth(bundle.getInt("glo3d_crop.CropFrameStrokeWidth", getResources().getDimensionPixelSize(R.dimen.ucrop_default_crop_frame_stoke_width)));
        mOverlayView.setShowCropGrid(bundle.getBoolean("glo3d_crop.ShowCropGrid", true));
        mOverlayView.setCropGridRowCount(bundle.getInt("glo3d_crop.CropGridRowCount", 2));
        mOverlayView.setCropGridColumnCount(bundle.getInt("glo3d_crop.CropGridColumnCount", 2));
        mOverlayView.setCropGridColor(bundle.getInt("glo3d_crop.CropGridColor", getResources().getColor(R.color.ucrop_color_default_crop_grid)));
        mOverlayView.setCropGridFrameColor(getResources().getColor(R.color.ucrop_color_default_crop_grid_frame_border));
        mOverlayView.setCropGridStrokeWidth(bundle.getInt("glo3d_crop.CropGridStrokeWidth", getResources().getDimensionPixelSize(R.dimen.ucrop_default_crop_grid_stoke_width)));

        // Aspect ratio options
        float aspectRatioX = bundle.getFloat("glo3d_crop.AspectRatioX", 0.0F);
        float aspectRatioY = bundle.getFloat("glo3d_crop.AspectRatioY", 0.0F);

        // Precedence for the target ratio. Explicit X and Y both above zero win, so 16 and 9 give
        // 1.777. Otherwise the list entry at the default index is used if that index is below the
        // list size. Otherwise the ratio is 0.0, the same value resetAspectRatio uses when
        // unlocking.
        int aspectRatioSelectedByDefault = bundle.getInt("glo3d_crop.AspectRatioSelectedByDefault", 0);
        ArrayList<AspectRatio> aspectRatioList = bundle.getParcelableArrayList("glo3d_crop.AspectRatioOptions");

        if (aspectRatioX > 0 && aspectRatioY > 0) {
            mGestureCropImageView.setTargetAspectRatio(aspectRatioX / aspectRatioY);
        } else if (aspectRatioList != null && aspectRatioSelectedByDefault < aspectRatioList.size()) {
            mGestureCropImageView.setTargetAspectRatio(aspectRatioList.get(aspectRatioSelectedByDefault).getAspectRatioX() / aspectRatioList.get(aspectRatioSelectedByDefault).getAspectRatioY());
        } else {
            mGestureCropImageView.setTargetAspectRatio(0.0F);
        }

        // Result bitmap max size options
        int maxSizeX = bundle.getInt("glo3d_crop.MaxSizeX", 0);
        int maxSizeY = bundle.getInt("glo3d_crop.MaxSizeY", 0);

        // Result size limits apply only when both are positive; if either is zero or absent, the
        // image view keeps its own limits.
        if (maxSizeX > 0 && maxSizeY > 0) {
            mGestureCropImageView.setMaxResultImageSizeX(maxSizeX);
            mGestureCropImageView.setMaxResultImageSizeY(maxSizeY);
        }
    }


    private void setupViews(Bundle bundle) {
        // These colours must be read before initiateRootViews, which applies mLogoColor and
        // mRootViewBackgroundColor straight away.
        mActiveWidgetColor = bundle.getInt("glo3d_crop.UcropColorWidgetActive", ContextCompat.getColor(getActivity(), R.color.ucrop_color_widget_active));
        mLogoColor = bundle.getInt("glo3d_crop.UcropLogoColor", ContextCompat.getColor(getActivity(), R.color.ucrop_color_default_logo));

        mShowBottomControls = !bundle.getBoolean("glo3d_crop.HideBottomControls", false);
        mRootViewBackgroundColor = bundle.getInt("glo3d_crop.UcropRootViewBackgroundColor", ContextCompat.getColor(getActivity(), R.color.ucrop_gray_primary));
        mBtnMoreEditVisibility = bundle.getBoolean("glo3d_crop.MoreEditOptions", false);
        mRotateToolsVisibility = bundle.getBoolean("glo3d_crop.RotateEnable", true);

        initiateRootViews();
        // The controls layout is inflated into the photobox only when bottom controls are shown.
        // The blocking view added later sits above it.
        if (mShowBottomControls) {
            ViewGroup wrapper = mRootView.findViewById(R.id.ucrop_photobox);
            LayoutInflater.from(getActivity()).inflate(R.layout.ucrop_controls_layout, wrapper, true);
            setupControls();
            final boolean isSingleRowControls = bundle.getBoolean("glo3d_crop.SingleRowBottomControls", false);
        }
        setupAllowedGestures();
    }

    /**
     * The listener may arrive before or after the views exist. It is stored, applied now if the
     * button is already found, and otherwise applied by setupControls.
     */
    public void setOnMoreEditClick(View.OnClickListener moreEditListener) {
        mBtnMoreEditListener = moreEditListener;
        if (mBtnMoreEdit != null) {
            mBtnMoreEdit.setOnClickListener(mBtnMoreEditListener);
        }
    }

    /**
     * This method setups view references and their initial state.
     */
    private void initiateRootViews() {
        mUCropView = mRootView.findViewById(R.id.ucrop);
        mGestureCropImageView = mUCropView.getCropImageView();
        mOverlayView = mUCropView.getOverlayView();
        mGestureCropImageView.setTransformImageListener(mImageListener);
        ((ImageView) mRootView.findViewById(R.id.image_view_logo)).setColorFilter(mLogoColor, PorterDuff.Mode.SRC_ATOP);
        mRootView.findViewById(R.id.ucrop_frame).setBackgroundColor(mRootViewBackgroundColor);

        mOverlayView.addOverlayViewChangeListener(new OverlayViewChangeListener() {
            @Override
            public void onCropRectUpdated(RectF cropRect) {
                setupResetButton();
            }
        });
    }

    /**
     * Runs on every rotation, scale and crop-rect change. Each call posts its own check 500 ms
     * later, so the button reflects the settled state: visible only while shouldCrop reports a
     * crop to do.
     */
    private void setupResetButton() {
        // The reset button only exists when the bottom controls are shown
        if (mBtnReset == null) {
            return;
        }
        mBtnReset.postDelayed(new Runnable() {
            @Override
            public void run() {
                int visible = shouldCrop() ?
                        View.VISIBLE : View.INVISIBLE;

                mBtnReset.setVisibility(visible);
            }
        }, 500);
    }


    /**
     * Pinch scaling is on and the rotation gesture is off whatever mAllowedGestures holds, so
     * rotation comes only from the wheel and the 90° button.
     */
    private void setupAllowedGestures() {
        mGestureCropImageView.setScaleEnabled(true);
        mGestureCropImageView.setRotateEnabled(false);
    }

    /**
     * Sets status for the view elements.
     */
    private void setupControls() {
        mBtnMoreEdit = mRootView.findViewById(R.id.fl_more_edit);
        vSpaceMoreEdit = mRootView.findViewById(R.id.space_more_edit);
        // GONE removes both the button and its spacer from the layout, while the rotation tools
        // below use INVISIBLE and keep their space.
        mBtnMoreEdit.setVisibility(mBtnMoreEditVisibility ? View.VISIBLE : View.GONE);
        vSpaceMoreEdit.setVisibility(mBtnMoreEditVisibility ? View.VISIBLE : View.GONE);
        mBtnMoreEdit.setOnClickListener(mBtnMoreEditListener);

        View btnRotateBy90 = mRootView.findViewById(R.id.fl_rotate_by_const);
        btnRotateBy90.setVisibility(mRotateToolsVisibility ? View.VISIBLE : View.INVISIBLE);
        ((HorizontalProgressWheelView) mRootView.findViewById(R.id.wheel_rotate)).setVisibility(mRotateToolsVisibility ? View.VISIBLE : View.INVISIBLE);

        mBtnReset = mRootView.findViewById(R.id.fl_reset_rotate);
        mTvRotateValue = mRootView.findViewById(R.id.tv_rotate_value);

        mIvAspectRatio = mRootView.findViewById(R.id.iv_aspect_ratio);
        View btnAspectRatioMenu = mRootView.findViewById(R.id.fl_aspect_ratio_menu);

        btnRotateBy90.setOnClickListener(v -> rotateByAngle(90));
        // Reset undoes rotation first, then zooms out to the minimum scale, then reapplies the
        // model's ratio 100 ms later.
        mBtnReset.setOnClickListener(v -> {
            resetRotation();
            resetScale();
            setupAspectRatioBasedModel(100);
        });


        ((HorizontalProgressWheelView) mRootView.findViewById(R.id.wheel_rotate)).setScrollingListener(new HorizontalProgressWheelView.ScrollingListener() {
            @Override
            public void onScroll(float delta, float totalDistance) {
                // The wheel's scroll delta is divided by 42 before it becomes a rotation, so a
                // delta of 84 turns the image by 2.
                mGestureCropImageView.postRotate(delta / 42.0F);
            }

            @Override
            public void onScrollEnd() {
                // After scrolling stops, the image animates back so it covers the crop rect again.
                mGestureCropImageView.setImageToWrapCropBounds();
            }

            @Override
            public void onScrollStart() {
                // Stops any running wrap animation so it does not fight the new rotation.
                mGestureCropImageView.cancelAllAnimations();
            }
        });
        ((HorizontalProgressWheelView) mRootView.findViewById(R.id.wheel_rotate)).setMiddleLineColor(mActiveWidgetColor);

        // The popup lists the uCrop preset ratios, and each selected item is cast to AspectRatio
        // and applied through changeAspectRatio.
        final ListPopupWindow listPopupWindow = PopupBuilder.withContext(getActivity())
                .withLayout(150, -90, 44)
                .withAnchor(btnAspectRatioMenu)
                .withItems(UCropConst.getAspectRatio())
                .withListener(new PopupBuilder.PopupItemListener() {
                    @Override
                    public void onPopupItemClick(ListPopupWindow popup, PopupItem popupItem) {
                        popup.dismiss();
                        // Crop image to mentioned aspect ratio
                        changeAspectRatio(((AspectRatio) popupItem).getAspectRatio());
                    }
                }).build();

        btnAspectRatioMenu.setOnClickListener(v -> listPopupWindow.show());
        // Applies the model-based ratio one second after the controls are set up.
        setupAspectRatioBasedModel(1000);
    }

    private void setupAspectRatioBasedModel(long delay) {
        // Clearing this listener means the aspect-ratio menu no longer opens, so the crop ratio
        // follows the model pack.
        mRootView.findViewById(R.id.fl_aspect_ratio_menu).setOnClickListener(null);
        final float ratio = (float) AspectRatioUtilsKt.getModelAspectRatio(getActivity(), mModelPack);
        // The ratio is computed now from the model pack and applied after the delay on this
        // thread's Handler.
        new Handler().postDelayed(() -> changeAspectRatio(ratio), delay);
    }

    private boolean isAspectRatiLocked = false;

    /**
     * A negative ratio means free cropping: scale and ratio are reset and the method returns. Any
     * other value, zero included, locks the overlay to that ratio and tints the icon with the
     * primary colour.
     */
    private void changeAspectRatio(float ratio) {
        if (ratio < 0) {
            resetScale();
            resetAspectRatio();
            return;
        } else {
            isAspectRatiLocked = true;
        }
        mOverlayView.setKeepAspectRatioCropEnabled(true);
        mGestureCropImageView.setTargetAspectRatio(ratio);

        DrawableHelper.withContext(getActivity())
                .withDrawable(R.drawable.ucrop_ic_aspect_ratio_gray_24dp)
                .withColor(R.color.primary)
                .tint()
                .applyTo(mIvAspectRatio);

    }

    /**
     * One decimal in the default locale, so 12.34 shows as "12.3°". Nothing is shown when the
     * bottom controls are absent.
     */
    private void setAngleText(float angle) {
        if (mTvRotateValue != null) {
            mTvRotateValue.setText(String.format(Locale.getDefault(), "%.1f°", angle));
        }
    }


    /**
     * Unlocks the overlay and tints the icon gray, the counterpart of the tinted state set by
     * changeAspectRatio.
     */
    private void resetAspectRatio() {
        isAspectRatiLocked = false;
        mOverlayView.setKeepAspectRatioCropEnabled(false);
        mGestureCropImageView.setTargetAspectRatio(0.0F);

        DrawableHelper.withContext(getActivity())
                .withDrawable(R.drawable.ucrop_ic_aspect_ratio_gray_24dp)
                .withColor(R.color.gray_secondary)
                .tint()
                .applyTo(mIvAspectRatio);
    }

    private void resetScale() {
        mGestureCropImageView.zoomOutImage(mGestureCropImageView.getMinScale());
    }


    private void resetRotation() {
        // Rotating by the negated current angle brings the image back to zero, so 37.5 becomes
        // postRotate(-37.5).
        mGestureCropImageView.postRotate(-mGestureCropImageView.getCurrentAngle());
    }

    /**
     * Rotates, then snaps the image back so it still fills the crop rect after the turn.
     */
    private void rotateByAngle(int angle) {
        mGestureCropImageView.postRotate(angle);
        mGestureCropImageView.setImageToWrapCropBounds();
    }

    /**
     * Created once and reused. It is placed below the toolbar, so the toolbar stays usable while
     * the clickable view swallows touches on the crop area.
     */
    private void addBlockingView() {
        if (mBlockingView == null) {
            mBlockingView = new View(getActivity());
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            lp.addRule(RelativeLayout.BELOW, R.id.toolbar);
            mBlockingView.setLayoutParams(lp);
            mBlockingView.setClickable(true);
        }

        // Detaching from any earlier parent first lets addView succeed, since a view that already
        // has a parent cannot be added again.
        if (mBlockingView.getParent() != null) {
            ((ViewGroup) mBlockingView.getParent()).removeView(mBlockingView);
        }
        ((RelativeLayout) mRootView.findViewById(R.id.ucrop_photobox)).addView(mBlockingView);
    }

    /**
     * Turns image view events into UI updates: angle text, reset button state, load fade-in and
     * session restore.
     */
    private TransformImageView.TransformImageListener mImageListener = new TransformImageView.TransformImageListener() {
        @Override
        public void onRotate(float currentAngle) {
            setAngleText(currentAngle);
            setupResetButton();
        }

        @Override
        public void onScale(float currentScale) {
            setupResetButton();

        }

        @Override
        public void onLoadComplete() {
            // Fades the crop view in over 300 ms and stops the blocking view from consuming
            // touches.
            mUCropView.animate().alpha(1).setDuration(300).setInterpolator(new AccelerateInterpolator());
            mBlockingView.setClickable(false);
            mShowLoader = false;

            // The restore waits 400 ms after loading, then sets the overlay rect before the image
            // matrix from the saved session.
            if (mCropSession != null && mCropSession.needToRestore) {
                new Handler().postDelayed(new Runnable() {
                    @Override public void run() {
                        mOverlayView.setCropViewRect(mCropSession.cropView);
                        mGestureCropImageView.setImageMatrix(mCropSession.imageMatrix);
                    }
                }, 400);
            }
        }

        @Override
        public void onLoadFailure(Exception e) {
            if (mCropCallback != null) {
                mCropCallback.onCropFailure(e);
            }
        }

    };

    /**
     * Tells the callback the crop has started, blocks touches, then hands off to the image view.
     * countFrame is passed through unchanged so onCropDone can name the frame it belongs to.
     */
    public void cropAndSaveImage(String path, int countFrame) {
        if (mCropCallback != null) {
            mCropCallback.onCropStart(countFrame);
        }

        mBlockingView.setClickable(true);
        mShowLoader = true;


        mGestureCropImageView.cropAndSaveImage(mCompressFormat, mCompressQuality, path, countFrame, new BitmapCropCallback() {
            @Override
            public void onBitmapCropped(Uri resultUri, int offsetX, int offsetY, int imageWidth, int imageHeight) {
                if (mCropCallback != null) {
                    mCropCallback.onCropDone(resultUri, offsetX, offsetY, imageWidth, imageHeight, countFrame);
                }

            }

            @Override
            public void onCropFailure(Throwable t) {
                if (mCropCallback != null) {
                    mCropCallback.onCropFailure(t);
                }
            }

            @Override
            public void onProgress(int type, int value) {
                if (mCropCallback != null) {
                    mCropCallback.onCropProgress(type, value);
                }
            }
        });
    }



    public CropParams getCropParams(String filename, String out_path) {
        return mGestureCropImageView.getCropParams(filename, out_path);
    }

    /**
     * Captures the current overlay rect and image matrix in a new CropSession, which can be passed
     * back to setCropSession later.
     */
    public CropSession getCropSession() {
        CropSession  cropSession = new CropSession();
        cropSession.cropView = mOverlayView.getCropViewRect();
        cropSession.imageMatrix = mGestureCropImageView.getImageMatrix();
        return cropSession;
    }

    public void setCropSession(CropSession crop) {
        mCropSession = crop;
    }

    /**
     * Calls getCropParams with null filename and path and reads only its shouldCrop flag. This
     * drives the reset button's visibility.
     */
    public boolean shouldCrop(){
        CropParams cr = getCropParams(null, null);
        return cr.shouldCrop;
    }

    @Override
    protected void onBackgroundProcessFinish() {
    }

    @Override
    protected void onBackgroundProcessStart() {
    }
}
