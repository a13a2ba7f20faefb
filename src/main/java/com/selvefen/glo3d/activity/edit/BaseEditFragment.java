/*
 * Base for the edit screens, pairing a control panel and an ImageView360 preview with an
 * EditModelManager. Subclasses assign vControl, img360ModelViewer and mEditModelMgr, then call
 * initializeModelViewer. While resumed, the fragment is registered as the manager's callback. It
 * swaps in preview bitmaps unless a finger is on the viewer, and reports the current frame when
 * the swipe ends. When the viewer loads a frame for zoom, a background task rebuilds that frame at
 * high quality: it crops, applies each non-zero adjustment, then the filter pack, and shows the
 * result only if the same frame is still on screen.
 */
package com.selvefen.glo3d.activity.edit;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.selvefen.glo3d.R;
import com.selvefen.glo3d.activity.edit.editutils.EditModelManager;
import com.selvefen.glo3d.activity.edit.editutils.ReformCallback;
import com.selvefen.glo3d.dto.ReformsDTO;
import com.selvefen.glo3d.utils.FilterHelper;
import com.selvefen.glo3d.utils.ImageProcessing;
import com.selvefen.glo3d.utils.SaveManager;
import com.selvefen.glo3d.view.imageview.Image360ActionListener;
import com.selvefen.glo3d.view.imageview.ImageView360;
import com.selvefen.glo3d.view.imageview.MultiLevelZoomListener;
import com.selvefen.glo3d.view.imageview.ZD;
import com.google.android.material.tabs.TabLayout;
import com.yalantis.ucrop.model.CropParams;
import com.yalantis.ucrop.task.BitmapCropTask;

import java.io.File;
import java.io.IOException;

public abstract class BaseEditFragment  extends Fragment implements ReformCallback, Image360ActionListener, MultiLevelZoomListener {
    /**
     * True between onFingerDown and onFingerUp; while true, onPreviewChange drops incoming
     * previews so they do not fight the swipe.
     */
    protected boolean isImg360InSwipeMode = false;
    protected View vControl;
    protected ImageView360 img360ModelViewer;
    protected EditModelManager mEditModelMgr;

    public void hideControl() {
        Animation slideDown = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_down);
        // setFillAfter keeps the panel at the animation's end position instead of snapping back
        // when it finishes.
        slideDown.setFillAfter(true);
        vControl.startAnimation(slideDown);
    }

    public void showControl() {
        Animation slideUp = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_up);
        slideUp.setFillAfter(true);
        vControl.startAnimation(slideUp);
    }

    /***************************************
     * Abstracts
     ***************************************/
    protected abstract void onBackgroundProcessStart();

    protected abstract void onBackgroundProcessFinish();


    /***************************************
     * Inflating Functions
     ***************************************/
    protected void initializeModelViewer() {
        // Needs img360ModelViewer and mEditModelMgr already assigned by the subclass, or this call
        // dereferences null.
        img360ModelViewer.initialize(
                mEditModelMgr.getEditFilename(),
                mEditModelMgr.getModel());
        img360ModelViewer.setEnableFling(false);

        // Listener
        img360ModelViewer.setActionListener(this);

        // Zoom Activation
        img360ModelViewer.setZoomActive(((AppCompatActivity) getActivity()));
        img360ModelViewer.setMultiZoomListener(this);
    }

    /**
     * Integer variant: the badge shows the number only when it is non-zero, and is otherwise left
     * invisible so it keeps its space.
     */
    protected View prepareTabView(String caption, int frequency) {
        View vTab = getLayoutInflater().inflate(R.layout.viewholder_tab, null);
        TextView tvCaption = vTab.findViewById(R.id.tv_caption);
        TextView tvBadge = vTab.findViewById(R.id.tv_badge);

        tvCaption.setText(caption);
        if (frequency != 0) {
            tvBadge.setVisibility(View.VISIBLE);
            tvBadge.setText(String.valueOf(frequency));
        } else
            tvBadge.setVisibility(View.INVISIBLE);
        return vTab;
    }

    /**
     * String variant: the badge shows for any non-empty text, and the caption keeps its own letter
     * case.
     */
    protected View prepareTabView(String caption, String notification) {
        View vTab = getLayoutInflater().inflate(R.layout.viewholder_tab, null);
        TextView tvCaption = vTab.findViewById(R.id.tv_caption);
        TextView tvBadge = vTab.findViewById(R.id.tv_badge);

        tvCaption.setAllCaps(false);
        tvCaption.setText(caption);
        if (!TextUtils.isEmpty(notification)) {
            tvBadge.setVisibility(View.VISIBLE);
            tvBadge.setText(notification);
        } else
            tvBadge.setVisibility(View.INVISIBLE);
        return vTab;
    }

    /**
     * Expects a tab whose custom view came from prepareTabView, since it looks up tv_badge inside
     * it; the text is set even when the badge stays hidden.
     */
    protected void updateBadge(TabLayout.Tab selectedTab, String txt, boolean visibilty) {
        TextView tvBadge = selectedTab.getCustomView().findViewById(R.id.tv_badge);
        tvBadge.setText(txt);
        if (visibilty)
            tvBadge.setVisibility(View.VISIBLE);
        else
            tvBadge.setVisibility(View.INVISIBLE);
        selectedTab.getCustomView().invalidate();
    }

    /***************************************
     * Callbacks
     ***************************************/
    @Override
    public void onPreviewChange(Bitmap bitmap) {
        if (!isImg360InSwipeMode)
            img360ModelViewer.setImageBitmap(bitmap);
    }

    @Override
    public void onReformStart(Bitmap bitmap) {
        onBackgroundProcessStart();
    }

    @Override
    public void onReformFinish(Bitmap bitmap) {
        onBackgroundProcessFinish();
        // Unlike onPreviewChange, the finished result is shown even during a swipe.
        img360ModelViewer.setImageBitmap(bitmap);
    }

    @Override
    public void onFingerDown() {
        isImg360InSwipeMode = true;
    }

    @Override
    public void onFingerUp() {
        isImg360InSwipeMode = false;
        // Tells the manager which frame is now visible once the swipe ends, so later previews are
        // built for that frame.
        mEditModelMgr.onPreviewFrameNumberChange(img360ModelViewer.getCurrentFrameNo());
    }

    @Override
    public void onOrientationChange(int orientation) {

    }


    /**
     * apply modifications on temporary image to save high-quality result
     */
    @Override
    public void onImageLoaded(final Bitmap bitmap,
                              final ZD zd,
                              final View loadingView,
                              final int frameNo,
                              final String filename,
                              final SaveManager saveManager) {
        // getActivity() is null once the fragment is detached; the task is then skipped.
        final EditActivity editActivity = (EditActivity) getActivity();
        if (editActivity == null)
            return;
        // The processor, crop parameters and reforms are captured on the main thread before the
        // task starts, so the background work uses this snapshot.
        final ImageProcessing imgProcessing = new ImageProcessing(editActivity);
        final CropParams cropParams = editActivity.getCropParams(bitmap);
        final ReformsDTO reforms = mEditModelMgr.getReformsPack();
        new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected void onPreExecute() {
                loadingView.setVisibility(View.VISIBLE);
                ((TextView) loadingView.findViewById(R.id.text)).setText("Apply changes");
            }

            @Override
            protected Bitmap doInBackground(Void... voids) {
                String ext = mEditModelMgr.ext();
                // Strips the extension to build names; for example, with filename "frame_7.jpg"
                // and ext() ".jpg", the crop reads "frame_7.jpg" and writes
                // "tmp_high_quality_frame_7.jpg" under the internal path.
                String oriFile = filename.replace(ext, "");
                String tmpFile = "tmp_high_quality_" + oriFile;
                String inputFile = saveManager.getIntPath() + "/" + oriFile + ext;
                String outputFile = saveManager.getIntPath() + "/" +
                        tmpFile + ext;

                File tmpFileExist = new File(inputFile);
                try {
                    // The crop runs only when the source frame exists; an IOException is logged
                    // and the steps below still run.
                    if (tmpFileExist.exists()) {
                        BitmapCropTask.crop(
                                inputFile,
                                outputFile,
                                cropParams.left,
                                cropParams.top,
                                cropParams.width,
                                cropParams.height,
                                cropParams.angle,
                                cropParams.resizeScale,
                                cropParams.format,
                                cropParams.quality,
                                cropParams.exifDegrees,
                                cropParams.exifTranslation,
                                cropParams.shouldCrop
                        );

                    }
                } catch (IOException e) {
                    Log.e("high_quality_crop", e.getMessage());
                }

                // Each step reads and writes the same temporary file, so effects stack in a fixed
                // order: glo, gamma, brightness, contrast, sharpness, saturation, warmth, then the
                // filter; zero values are skipped.
                if (reforms.getGlo() != 0)
                    imgProcessing.glo_(tmpFile, tmpFile, ext, reforms.getGlo());

                if (reforms.getGamma() != 0)
                    imgProcessing.gamma_(tmpFile, tmpFile, ext, reforms.getGamma());

                if (reforms.getBrightness() != 0)
                    imgProcessing.brightness_(tmpFile, tmpFile, ext, reforms.getBrightness());

                if (reforms.getContrast() != 0)
                    imgProcessing.contrast_(tmpFile, tmpFile, ext, reforms.getContrast());

                if (reforms.getSharpness() != 0)
                    imgProcessing.sharpness_(tmpFile, tmpFile, ext, reforms.getSharpness());

                if (reforms.getSaturation() != 0)
                    imgProcessing.saturation_(tmpFile, tmpFile, ext, reforms.getSaturation());

                if (reforms.getWarmth() != 0)
                    imgProcessing.warmth_(tmpFile, tmpFile, ext, reforms.getWarmth());

                // Unlike the adjustments above, the filter pack is always passed through, with no
                // zero check here.
                FilterHelper.applyFilter(
                        imgProcessing,
                        reforms.getFilterPack(),
                        tmpFile,
                        tmpFile,
                        ext);

                return saveManager.getBitmapFromInt(tmpFile + ext);
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                loadingView.setVisibility(View.INVISIBLE);
                // The viewer may have moved on during processing; the result is shown only if
                // frameNo is still the current frame, and is otherwise discarded.
                if (frameNo == img360ModelViewer.getCurrentFrameNo())
                    zd.showBitmap(bitmap);
            }
        }.execute();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The callback is registered only while resumed; the null check covers a fragment whose
        // manager was never set.
        if (mEditModelMgr != null)
            mEditModelMgr.addAdjustEditModelCallback(this);
    }

    @Override
    public void onPause() {
        // Unregistered before super.onPause, so no reform callbacks reach a paused fragment.
        if (mEditModelMgr != null)
            mEditModelMgr.removeAdjustEditModelCallback(this);
        super.onPause();
    }
}
