/*
 * A full-screen dialog that puts a zoomable PhotoView exactly over a tapped ImageView and lets the
 * gesture that began on that view carry on inside it. The first call to show(ImageView, ...)
 * records the view's screen position and size, loads the smallest stored image for the frame and
 * hands the triggering event to the PhotoView. Further calls while the dialog is open, and calls
 * to perform, only forward events. dismiss first animates back to minimum scale and closes the
 * window after that animation. A double tap dismisses, and any scale change hides the loading
 * pill.
 */
package com.selvefen.glo3d.view.imageview;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.selvefen.glo3d.R;
import com.selvefen.glo3d.datapack.ModelImageInfo;
import com.selvefen.glo3d.datapack.ModelPack;
import com.selvefen.glo3d.utils.SaveManager;
import com.selvefen.glo3d.utils.Utility;
import com.selvefen.glo3d.view.imageview.photoview.OnPhotoDoubleTapListener;
import com.selvefen.glo3d.view.imageview.photoview.OnScaleChangedListener;
import com.selvefen.glo3d.view.imageview.photoview.PhotoView;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class MultiLevelZoomDlg extends Dialog implements OnScaleChangedListener, OnPhotoDoubleTapListener {

    private final PhotoView mPhotoView;
    private final ModelPack mModelPack;
    private final SaveManager mSaveMgr;
    private final LoadingView mLoadingView;
    private final FrameLayout mRoot;

    private int mFrameNo = 0;
    public MultiLevelZoomListener mListener;
    private final int mPrevZoomSize = 700;



    public MultiLevelZoomDlg(Context context, ModelPack modelPack) {

        super(context, R.style.AppTheme);
        mModelPack = modelPack;
        this.setContentView(R.layout.dialog_multi_level_zoom);
        // The window paints no backdrop of its own, so only the layout draws over the screen
        // behind the dialog.
        this.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        mPhotoView = (PhotoView) findViewById(R.id.photo_view);
        findViewById(R.id.ib_zoom_out).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        mSaveMgr = new SaveManager(context);

        mRoot = (FrameLayout) findViewById(R.id.root);
        // The loading pill centres itself on mRoot, so it is placed once the root has been laid
        // out.
        mLoadingView = new LoadingView(context,mRoot);
        mRoot.addView(mLoadingView);
    }

    public void show(ImageView view, int frameNo, float frameRotation, MotionEvent event) {
        // While the dialog is open, later events of the same gesture go straight to the PhotoView
        // instead of opening it again.
        if(isShowing()) {
            mPhotoView.performOnTouch(mPhotoView,event);
            return;
        }

        // The rotation is cleared while reading the screen position, so the corner read is that of
        // the unrotated view, and then it is put back.
        view.setRotation(0);
        int[] viewPos = new int[2];
        view.getLocationOnScreen(viewPos);
        // The status-bar height is taken off the screen y so the position can be applied with
        // setX/setY inside the dialog's layout.
        viewPos[1] -= Utility.getStatusBarHeight(this.getContext());
        view.setRotation(frameRotation);

        this.mFrameNo = frameNo;
        show();

        String imageFileName = mModelPack.getSmallestFileName(mFrameNo);
        // If the file is missing, no bitmap is set and no listeners are attached, but the
        // PhotoView is still sized and placed below.
        if(mSaveMgr.isFileExist(imageFileName)) {
            mPhotoView.setRotation(frameRotation);
            Bitmap bitmapFromInt = mSaveMgr.getBitmapFromInt(imageFileName);
            mPhotoView.setImageBitmap(bitmapFromInt);
            // The event that opened the dialog is replayed, so the PhotoView starts tracking the
            // gesture that is already in progress.
            mPhotoView.performOnTouch(mPhotoView, event);
            mPhotoView.setOnScaleChangeListener(this);
            mPhotoView.setOnPhotoDoubleTapListener(this);

        }

        // Matching the source view's size and position makes the zoom look as if it starts from
        // the on-screen frame.
        mPhotoView.updateSize(view.getWidth(),view.getHeight());
        mPhotoView.setX(viewPos[0]);
        mPhotoView.setY(viewPos[1]);
        mLoadingView.setRotation(frameRotation);

    }

    public void showBitmap(Bitmap bitmap) {
        mPhotoView.setImageBitmap(bitmap);
    }


    @Override
    public void dismiss() {
        // `true` animates the return to minimum scale; the real close waits for it below.
        mPhotoView.setScale(mPhotoView.getMinimumScale(),true);
        Handler mHandler = new Handler();
        // close the dialog only after the zoom-out animation has finished
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                MultiLevelZoomDlg.super.dismiss();

            }
        }, getDelay());
    }

    @Override
    public void onScaleChange(float scaleFactor, float focusX, float focusY) {
        // Any scale change keeps the loading pill hidden; this dialog loads no higher-resolution image.
        mLoadingView.show(false);
    }

    /**
     * Returns the numeric part of the highest-rez entry's prefix, e.g. "rez1080" gives 1080. The
     * edited image map is used when editVersion > 0. An empty map falls back to "rez1080", so the
     * result is 1080. A prefix that is not "rez" plus digits makes parseInt throw
     * NumberFormatException.
     */
    public int getLargestSize() {
        HashMap<String, ModelImageInfo> imageInfo = mModelPack.originalImageInfo;
        ModelImageInfo sample = null;
        if(mModelPack.editVersion > 0 ) {
            imageInfo = mModelPack.editedImageInfo;
        }
        Set<Map.Entry<String,ModelImageInfo>> entries = imageInfo.entrySet();
        for ( Map.Entry<String,ModelImageInfo> entry : entries) {
            // Equal rez values keep the entry met first, and HashMap iteration order is
            // unspecified.
            if(sample == null || entry.getValue().getRez() > sample.getRez()) {
                sample = entry.getValue();
            }
        }
        if(sample == null) {
            sample = new ModelImageInfo();
            sample.height = mModelPack.height;
            sample.width = mModelPack.width;
            sample.format = "jpg";
            sample.prefix = "rez1080";
        }
        String imageName = sample.prefix;
        String imageNameNew = mModelPack.id;
        if(mModelPack.editVersion > 0) {
            imageNameNew = mModelPack.id+"_edited";
        }
        return Integer.parseInt(imageName.replace("rez",""));
    }

    private int getDelay() {
        // The zoom transition time plus a 200 ms margin, so the window closes only after the
        // zoom-out has visibly finished.
        return mPhotoView.getZoomTransitionDuration() + 200;
    }

    @Override
    public void onPhotoDoubleTap(ImageView view, float x, float y) {
        dismiss();
    }

    public boolean perform(MotionEvent ev) {
        Log.e("dlg","event.toString()");
        // Returns whatever the PhotoView's touch handling reports for the event.
        return mPhotoView.performOnTouch(mPhotoView,ev);
    }
}
