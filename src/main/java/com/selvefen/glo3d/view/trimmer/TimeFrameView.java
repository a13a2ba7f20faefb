/*
 * Shows one thumbnail per frame of a model pack in a single row and lets touch drags move the trim
 * range's first and last frame, writing them straight into the ModelPack's firstFrame and
 * lastFrame fields. setModelPack must come first, because measuring reads the frame rate and the
 * first frame image. Measuring sizes thumbnails so that frameRate of them fill the width, and a
 * width change starts a background load that feeds thumbnails to onDraw as they arrive. onDraw
 * paints the thumbnails, darkens frames outside the range and marks the frame set through
 * setCurrentFrame with a dot.
 */
package com.selvefen.glo3d.view.trimmer;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.LongSparseArray;
import android.view.MotionEvent;
import android.view.View;

import com.selvefen.glo3d.datapack.ModelPack;
import com.selvefen.glo3d.utils.SaveManager;
import com.selvefen.glo3d.utils.Utility;

/**
 * A view which displays thumbnails of a model's frames and lets the user trim the first and last frames.
 */
public class TimeFrameView extends View {

    /**
     * Shared with the caller, so trim edits change this object's firstFrame and lastFrame
     * directly.
     */
    private ModelPack mModelPack;
    private int mCurrentFrameNumber;
    private int mViewWidth;
    private int mThumbWidth;
    private int mThumbHeight;
    private int mGap;
    private SaveManager mSaveMgr;
    /**
     * Null until the first background progress update; onDraw skips thumbnails while it is null.
     */
    private LongSparseArray<Bitmap> mBitmapList = null;
    private String mSourceFrameName;
    /**
     * Held in dp and converted with getPx at draw time; onMeasure recomputes it.
     */
    private int topMargin = 9;

    /**
     * Uses the system display density, not the view's own context.
     */
    private int getPx(int dimensionDp) {
        float density = Resources.getSystem().getDisplayMetrics().density;
        return Math.round(dimensionDp * density);
    }

    private final Paint mShadow = new Paint();
    private final Paint mIndicator = new Paint();

    public TimeFrameView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TimeFrameView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        mSaveMgr = new SaveManager(getContext());

        mShadow.setAntiAlias(true);
        mShadow.setColor(Color.BLACK);
        mShadow.setAlpha(128);

        mIndicator.setAntiAlias(true);
        mIndicator.setColor(0xfff6402c);
        mIndicator.setStyle(Paint.Style.FILL);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int minWidth = getPaddingLeft() + getPaddingRight() + getSuggestedMinimumWidth();
        //The width that our view would like to be.
        mViewWidth = resolveSizeAndState(minWidth, widthMeasureSpec, 1);
        // Half the pixels left over after frameRate whole thumbnails, so the row is centered; e.g.
        // width 1000, frameRate 36: 1000 % 36 = 28, gap 14, thumb 27, and 14 + 36*27 + 14 = 1000.
        mGap = mViewWidth % mModelPack.frameRate/2;
        mThumbWidth = mViewWidth / mModelPack.frameRate;
        double originalRatio = mModelPack.aspectRatio;
        //set uniform height based on first image;
        String frame = mSourceFrameName + "_" + 0 + mModelPack.getExt();
        // When the first frame loads, its own aspect ratio replaces the pack's stored one, and the
        // bitmap is recycled right after.
        Bitmap bitmap = mSaveMgr.getBitmapFromInt(frame);
        if (bitmap != null) {
            originalRatio = (float) bitmap.getWidth() / (float) bitmap.getHeight();
            bitmap.recycle();
        }
        mThumbHeight = (int) Math.round(((double) mViewWidth / (double) mModelPack.frameRate) / originalRatio);
        // Example: column 100px, ratio 0.5 gives height 200px, which is over 56dp (168px at
        // density 3) and so becomes 100px.
        if(mThumbHeight>Utility.dpToPx(getContext(),56)){
            mThumbHeight = (int) (mThumbHeight * originalRatio);
        }

        // The minimum height that our view can be.
        int minHeight = getPaddingBottom() + getPaddingTop() + mThumbHeight + getPx(10);
        //The height that our view would like to be.
        int viewHeight = resolveSizeAndState(minHeight, heightMeasureSpec, 1);
        if (viewHeight > mThumbHeight) {
            // Centers the thumbnails in the spare height, in dp, keeping 9dp at the top for the
            // indicator dot; 30dp spare gives 9 + (30 - 9) / 2 = 19dp.
            topMargin = 9 + ((int) Utility.pxToDp(getContext(),viewHeight - mThumbHeight) - 9) / 2;
        } else {
            topMargin = 9;
        }

        setMeasuredDimension(mViewWidth, viewHeight);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Thumbnail width depends on view width, so only a width change reloads; a height-only
        // change keeps the loaded bitmaps.
        if (w != oldw) {
            getBitmap();
        }
    }

    private void getBitmap() {
        // Loads frames 0 to frameRate - 1 off the main thread and hands growing snapshots to the
        // UI thread; the last progress update already holds every frame.
        new AsyncTask<Void, LongSparseArray<Bitmap>, LongSparseArray<Bitmap>>() {

            @Override
            protected LongSparseArray<Bitmap> doInBackground(Void... out) {
                LongSparseArray<Bitmap> list = new LongSparseArray<>();
                for (int iCount = 0; iCount < mModelPack.frameRate; iCount++) {
                    String frame = mSourceFrameName+"_"+iCount + mModelPack.getExt();
                    Bitmap bitmap = mSaveMgr.getBitmapFromInt(frame);
                    try {
                        // If scaling throws, e.g. when the frame did not load, the unscaled result
                        // is stored, which may be null.
                        bitmap = Bitmap.createScaledBitmap(bitmap, mThumbWidth, mThumbHeight, false);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    list.put(iCount, bitmap);
                    // A clone is published so the UI thread holds a snapshot that later puts on
                    // this thread do not change.
                    publishProgress(list.clone());
                }
                return list;
            }

            @Override
            protected void onProgressUpdate(LongSparseArray<Bitmap>... value) {
                mBitmapList = value[0];
                invalidate();
            }
        }.execute();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int top = getPx(topMargin);
        if (mBitmapList != null) {
            // Thumbnails start after the gap and advance by each bitmap's own width; null entries
            // are skipped without leaving a slot.
            int x = mGap;
            canvas.save();
            for (int iCount = 0; iCount < mBitmapList.size(); iCount++) {
                Bitmap bitmap = mBitmapList.get(iCount);
                if (bitmap != null) {
                    canvas.drawBitmap(bitmap, x, top, null);
                    x += bitmap.getWidth();
                }
            }
        }

        drawShadow(canvas);
        drawCurrentFrameIndicator(canvas);
    }

    /**
     * Gesture state kept between touch events: which end the drag moves and the x where the last
     * step was taken.
     */
    boolean isFirstFrame = true;float prevPoint;
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float currentX = event.getX();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                prevPoint = currentX;
                // Frame index under the finger, clamped so a touch past the last column maps to
                // frameRate - 1.
                int pos1= Math.min((int)(currentX/mThumbWidth), mModelPack.frameRate - 1);
                // At or after firstFrame and either in the second half or at or beyond lastFrame
                // sets lastFrame, else firstFrame; with frameRate 36, first 0, last 35, a tap on
                // frame 20 sets lastFrame and one on frame 5 sets firstFrame.
                if(mModelPack.firstFrame<=pos1 && (pos1>=mModelPack.frameRate/2 || pos1>=mModelPack.lastFrame)) {
                    mModelPack.lastFrame=pos1;
                    isFirstFrame = false;
                }else {
                    mModelPack.firstFrame=pos1;
                    isFirstFrame = true;
                }
                invalidate();
                break;
            case MotionEvent.ACTION_MOVE:
                // Positive delta means the finger moved left; each full thumbnail width of travel
                // moves one end by one frame, and prevPoint resets only after a step, so shorter
                // moves add up.
                float delta = (prevPoint - currentX);
                if (isFirstFrame){
                    if (delta>mThumbWidth){
                        addFirstFrame();
                        prevPoint = currentX;
                    }
                    else if (delta<mThumbWidth*-1){
                        removeFirstFrame();
                        prevPoint = currentX;
                    }
                } else {
                    if (delta>mThumbWidth){
                        removeLastFrame();
                        prevPoint = currentX;
                    }
                    else if (delta<mThumbWidth*-1){
                        addLastFrame();
                        prevPoint = currentX;
                    }
                }

                break;
            case MotionEvent.ACTION_UP:
                break;
            default:
                // Other actions, such as cancel, are left unconsumed.
                return false;
        }
        return true;
    }

    private void drawCurrentFrameIndicator(Canvas canvas) {
        // Dot centered over the current frame's column, 4dp above the thumbnails, radius 3dp.
        canvas.drawCircle(mCurrentFrameNumber*mThumbWidth + mThumbWidth/2 +mGap, getPx(topMargin-4), getPx(3), mIndicator);
    }

    private void drawShadow(Canvas canvas) {
        // Frames after lastFrame, shaded from the right edge inward; e.g. frameRate 36, lastFrame
        // 30, thumb 27, width 1000, gap 14: 5 frames from x 851 to 986.
        int noofLeftShadowedFrame = mModelPack.frameRate - mModelPack.lastFrame - 1;
        int leftcount = mViewWidth - noofLeftShadowedFrame * mThumbWidth -mGap;
        Rect leftrect = new Rect(leftcount, getPx(topMargin), mViewWidth-mGap, mThumbHeight +  getPx(topMargin));

        // Covers frames before firstFrame, from the gap to the start of firstFrame's column.
        Rect rect = new Rect(mGap, getPx(topMargin), mModelPack.firstFrame * mThumbWidth +mGap, mThumbHeight +  getPx(topMargin));

        if(noofLeftShadowedFrame>0){
            canvas.drawRect(leftrect, mShadow);
        }

        if(mModelPack.firstFrame>0){
            canvas.drawRect(rect, mShadow);
        }
    }
    /**
     * Moves the end one frame later while it stays below frameRate, and returns the resulting
     * lastFrame.
     */
    public int addLastFrame() {
        if ((mModelPack.lastFrame + 1) < mModelPack.frameRate) {
            mModelPack.lastFrame += 1;
            invalidate();
        }
        return mModelPack.lastFrame;
    }
    public int removeLastFrame() {
        // Guarded only by getEnableFrame() being above 4.
        if(mModelPack.getEnableFrame()>4){
            mModelPack.lastFrame -= 1;
            invalidate();
        }
        return mModelPack.lastFrame;
    }

    /**
     * Moves the first frame one earlier, stopping at 0.
     */
    public int addFirstFrame() {
        if ((mModelPack.firstFrame) > 0) {
            mModelPack.firstFrame -= 1;
            invalidate();
        }
        return mModelPack.firstFrame;
    }
    public int removeFirstFrame() {
        // Same getEnableFrame() guard as removeLastFrame.
        if(mModelPack.getEnableFrame()>4){
            mModelPack.firstFrame += 1;
            invalidate();
        }return mModelPack.firstFrame;
    }

    public void setCurrentFrame(int frame) {
        // Redraws only when the frame actually changes.
        if (mCurrentFrameNumber != frame) {
            mCurrentFrameNumber = frame;
            invalidate();
        }
    }

    /**
     * Must run before the first measure; it only invalidates, and thumbnails reload on the next
     * width change.
     */
    public void setModelPack(ModelPack modelPack, String frameName, int i) {

        this.mModelPack = modelPack;
        mCurrentFrameNumber = i;
        this.mSourceFrameName=frameName;
        invalidate();
    }
}
