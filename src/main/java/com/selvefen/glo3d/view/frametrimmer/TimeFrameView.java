/*
 * Draws a strip of thumbnails side by side across the view, one for each of the model pack's
 * frameRate frames. Measuring trims the width to a multiple of frameRate and takes the height from
 * the per-frame width and aspectRatio. When the width changes, a background task loads and scales
 * one bitmap per frame. It publishes the growing set to the UI thread, where onDraw lays the
 * bitmaps out left to right. setModelPack must be called before measuring, because onMeasure and
 * the loader both read frameRate and aspectRatio from the pack.
 */
package com.selvefen.glo3d.view.frametrimmer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.LongSparseArray;
import android.view.View;

import com.selvefen.glo3d.datapack.ModelPack;
import com.selvefen.glo3d.utils.SaveManager;

public class TimeFrameView extends View {

    private ModelPack mModelPack;
    private SaveManager mSaveMgr;
    /**
     * Latest snapshot published by the loader; it stays null until the first frame arrives, and
     * onDraw draws nothing while it is null.
     */
    private LongSparseArray<Bitmap> mBitmapList = null;

    public TimeFrameView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public TimeFrameView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private void init() {
        mSaveMgr = new SaveManager(getContext());
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        int width = resolveSizeAndState(
                getPaddingLeft() + getPaddingRight()
                        + getSuggestedMinimumWidth(), widthMeasureSpec, 1);
        // Rounds the width down to a multiple of frameRate so each thumbnail gets a whole-pixel
        // width, e.g. 1000 px with frameRate 30 becomes 990, which is 33 px per frame.
        width = width - (width % mModelPack.frameRate);
        // Integer division gives the per-frame width, and dividing that by aspectRatio gives the
        // thumbnail height, e.g. 33 / 1.5 rounds to 22.
        int height = (int) Math.round(((width / mModelPack.frameRate) / mModelPack.aspectRatio));
        height = resolveSizeAndState(getPaddingBottom() + getPaddingTop() + height,
                heightMeasureSpec, 1);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldW, int oldH) {
        super.onSizeChanged(w, h, oldW, oldH);
        if (w != oldW) {
            // Reloads only for a new width, since the scaled thumbnail size depends on it; a
            // change in height alone keeps the current set.
            getBitmap(w);
        }
    }

    private void getBitmap(final int viewWidth) {
        new AsyncTask<Void, LongSparseArray<Bitmap>, LongSparseArray<Bitmap>>() {
            @Override
            protected LongSparseArray<Bitmap> doInBackground(final Void... params) {
                final LongSparseArray<Bitmap> thumbnailList = new LongSparseArray<>();
                // Same per-frame width as onMeasure, e.g. 990 / 30 = 33.
                int widthCanvas = (int) ((float) viewWidth / mModelPack.frameRate);
                int heightCanvas = (int) Math.round(widthCanvas / mModelPack.aspectRatio);
                for (int i = 0; i < mModelPack.frameRate; i++) {
                    // Request FileName from frame
                    String fileName = mModelPack.getSmallestFileName(i);
                    // Get Image of Model3D with fileName
                    Bitmap image = mSaveMgr.getBitmapFromInt(fileName);
                    try {
                        // If scaling throws, the exception is printed and the image exactly as
                        // returned by getBitmapFromInt is stored instead.
                        image = Bitmap.createScaledBitmap(image, widthCanvas, heightCanvas, false);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    thumbnailList.put(i, image);
                    // A copy of the map is published after every frame so thumbnails appear as they
                    // load; onProgressUpdate runs on the UI thread.
                    publishProgress(thumbnailList.clone());
                }
                return thumbnailList;
            }

            @Override
            protected void onProgressUpdate(final LongSparseArray<Bitmap>... bitmap) {
                // bitmap[0] is the clone published for the most recently loaded frame, so the UI
                // thread never reads the map the loader is still filling.
                mBitmapList = bitmap[0];
                invalidate();
            }
        }.execute();
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);
        if (mBitmapList != null) {
            canvas.save();
            // Centres the strip by shifting it right by half the leftover pixels; the shift is 0
            // when the width is a multiple of frameRate.
            int startPosition = (int) (0 + ((((float) getWidth()) % mModelPack.frameRate) / 2));
            // Keys are the frame indices 0..n-1, put in order, so get(i) by key follows drawing
            // order; a null entry is skipped without moving the x offset.
            for (int i = 0; i < mBitmapList.size(); i++) {
                Bitmap bitmap = mBitmapList.get(i);
                if (bitmap != null) {
                    canvas.drawBitmap(bitmap, startPosition, 0, null);
                    startPosition += bitmap.getWidth();
                }
            }
        }
    } // end of function onDraw()

    public void setModelPack(final ModelPack modelPack) {
        mModelPack = modelPack;
    } // end of function setModelPack()
}
