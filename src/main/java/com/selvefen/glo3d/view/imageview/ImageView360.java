/*
 * Shows a turntable-style sequence of frame images in a FrameLayout, one frame at a time, each
 * read through SaveManager from a file named filename + "_" + number + extension. A horizontal
 * drag, a fling or play() moves the frame, and calcFrame() keeps the number in range and mirrors
 * it for reversed models. Each frame change repositions the HotspotPoint2 child views. Between
 * startNewHotspot()/startEditHotspot() and finishedHotspot(), single taps record the tap's
 * position per frame into the current HotspotPack. initialize() must run before frames, touches or
 * hotspots are used, because it sets the model, filename and gesture detector, and sizing waits
 * for the first global layout.
 */
package com.selvefen.glo3d.view.imageview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.util.Size;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.selvefen.glo3d.R;
import com.selvefen.glo3d.datapack.HotspotPack;
import com.selvefen.glo3d.datapack.HotspotPosPack;
import com.selvefen.glo3d.datapack.ModelPack;
import com.selvefen.glo3d.datapack.UserSettingPack;
import com.selvefen.glo3d.utils.PrefManager;
import com.selvefen.glo3d.utils.SaveManager;
import com.selvefen.glo3d.utils.Utility;
import com.selvefen.glo3d.view.hotspot.CropRect;
import com.selvefen.glo3d.view.hotspot.HotspotPoint2;
import com.selvefen.glo3d.view.hotspot.HotspotPointListenerV2;
import com.selvefen.glo3d.view.hotspot.HotspotTextView;
import com.selvefen.glo3d.view.hotspot.IHotspotContentListener;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ImageView360 extends FrameLayout implements View.OnTouchListener, ViewTreeObserver.OnGlobalLayoutListener
{
    private final boolean enableRotate = false;
    private HotspotTextView mHotspotTextView;
    private GestureDetector mGestureDetector;
    /**
     * Frame number before the reverse mirroring in calcFrame(); when an out-source listener is
     * set, it is simply the requested number.
     */
    private int mRealFrameNumber = -1;
    /**
     * Frame number actually displayed; hotspots, the frame-change listener and tap recording all
     * use this one.
     */
    private int mCurrentFrameNumber = -1;
    private boolean enableFling = true;
    private boolean isReverse = false;
    private Image360FrameChangeListener mFrameChangeListener;
    private Image360ActionListener mActionListener;
    private boolean mShowFrameNumber = false;
    private int aspectRatio = -1;
    private String filename;
    private int maxHeight = -1;
    private int maxWidth = -1;
    /**
     * Horizontal drag in pixels summed across touch events; onSwipeFrame steps one frame each time
     * its magnitude passes 10.
     */
    private float dFrame = 0;
    private float lastX = 0f;
    /**
     * Shared by fling and play(); cancelled on finger down and by calcFrame when a non-360 model
     * hits its first or last frame.
     */
    private CountDownTimer mCounterDownTimer;
    private final List<HotspotPoint2> hotspotPoints = new ArrayList<>();
    private int bitmapWidth = 0;
    private int bitmapHeight = 0;
    private final ImageView mImageView;
    private final TextView mTvCounter;
    private HotspotPoint2 mCurrHotspotPoint = null;
    private HotspotPack mCurrHotspot = null;
    /**
     * True between starting or editing a hotspot and finishedHotspot(); while set, single taps
     * record positions.
     */
    private boolean mAddingHotspot = false;
    public boolean mGoToNextFrame = true;
    /**
     * Direction of the latest step, +1 or -1.
     */
    private int mStep = 1;
    private final SaveManager mSaveMgr;
    private final boolean mZooming = false;
    private final int zoomingFrameNumber = -1;
    /**
     * Zoom dialog, created on first zoom gesture and cleared again when it is dismissed.
     */
    private ZD mZD = null;
    /**
     * When set, showFrameNumber hands frame loading to it and returns before the file lookup,
     * frame listener and hotspot update.
     */
    public Image360OutSourceListener mOutSourceListener;
    public ModelPack mModelPack;

    MultiLevelZoomListener mMultiLevelZoomListener = null;
    private AppCompatActivity activity;

    public ImageView360(@NonNull Context context)
    {
        this(context, null);
    }

    public ImageView360(@NonNull Context context, @Nullable AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public ImageView360(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);

        // The image first fills the frame and shows a placeholder logo; setupBounds later gives it
        // the exact fitted size.
        mImageView = new ImageView(context);
        addView(mImageView);
        mImageView.setAdjustViewBounds(true);
        mImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        mImageView.setImageResource(R.drawable.logo_grayscale);
        ((LayoutParams) mImageView.getLayoutParams()).gravity = Gravity.CENTER;
        mImageView.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
        mImageView.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;

        // Frame-number badge, top-right with 16dp margins, kept invisible until counter display is
        // switched on.
        mTvCounter = new TextView(context);
        addView(mTvCounter);
        LayoutParams layoutParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.TOP | Gravity.RIGHT;
        layoutParams.rightMargin = Utility.dpToPx(context, 16);
        layoutParams.topMargin = Utility.dpToPx(context, 16);
        mTvCounter.setLayoutParams(layoutParams);
        mTvCounter.setBackgroundResource(R.drawable.bg_circle_frame_number);
        mTvCounter.setTextColor(0xff796eff);
        mTvCounter.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        mTvCounter.setVisibility(INVISIBLE);

        mSaveMgr = new SaveManager(getContext());
    }

    public boolean initialize(@NonNull String filename, ModelPack model)
    {

        ModelPack mp = new ModelPack();

        mModelPack = model;
        model.reInitFrameIndex();

        // Checks that the first, last and thumbnail frame files exist; the method returns true
        // only when all three do.
        String path0 = mSaveMgr.getFile(filename, mModelPack.firstFrame, model.getExt());
        String path1 = mSaveMgr.getFile(filename, mModelPack.lastFrame, model.getExt());
        String path2 = mSaveMgr.getFile(filename, mModelPack.thumbFrameNumber, model.getExt());

        boolean rs = new File(path0).exists()
                && new File(path1).exists()
                && new File(path2).exists();

        // Frame "_0" is decoded only for its dimensions, which also fill in the model's size when
        // it has none, then recycled.
        Bitmap b = mSaveMgr.getBitmapFromInt(filename + "_0" + model.getExt());

        if (b != null)
        {
            if (mModelPack.width <= 0 || mModelPack.height <= 0)
            {
                mModelPack.width = b.getWidth();
                mModelPack.height = b.getHeight();
            }
            bitmapWidth = b.getWidth();
            bitmapHeight = b.getHeight();

            b.recycle();

        } else
        {
            bitmapWidth = mModelPack.width;
            bitmapHeight = mModelPack.height;
        }

        // With no size known, a nominal size is derived from the model's aspect ratio, e.g. 1.5
        // gives 15 x 10, so calcWH keeps the right proportions.
        if (bitmapHeight == 0 || bitmapWidth == 0)
        {
            bitmapWidth = (int) (10 * mModelPack.aspectRatio);
            bitmapHeight = (int) (bitmapWidth / mModelPack.aspectRatio);
        }

        isReverse = model.isReversed;
        this.filename = filename;

        mGestureDetector = new GestureDetector(getContext(), new GestureListener());
        setOnTouchListener(this);
        // The listener is enabled and then disabled at once by setEnableRotation(false); rotation
        // stays off until setEnableRotation(true).
        if (mOrientationListener.canDetectOrientation()) mOrientationListener.enable();
        setEnableRotation(false);

        mRealFrameNumber = model.thumbFrameNumber;
        mCurrentFrameNumber = mRealFrameNumber;
        // setState false makes a missing thumbnail file show a placeholder instead of searching
        // onward for a file.
        showFrameNumber(mRealFrameNumber, false);

        // Sizing waits for a layout pass with a nonzero height; see onGlobalLayout.
        getViewTreeObserver().addOnGlobalLayoutListener(this);
        // The image also forwards its touches here, so drags on the image and on the frame go
        // through the same onTouch.
        mImageView.setOnTouchListener(this);

        mHotspotTextView = new HotspotTextView(getContext());
        mHotspotTextView.addTo(this);

        return rs;
    }

    /**
     * Creates a point view for an existing pack, adds its prompt before the point so the point
     * draws on top, enters edit mode with the given rect, and redraws the current frame so the
     * point positions itself.
     */
    public HotspotPoint2 addHotspot(AppCompatActivity activity, HotspotPack pack, CropRect rect, IHotspotContentListener iHotspotContentListener)
    {
        HotspotPoint2 hp = new HotspotPoint2(getContext(), mModelPack.width, mModelPack.height, pack);
        hp.setHotspotPointListener(new HotspotPointListenerV2(activity, mHotspotTextView, mModelPack, this, iHotspotContentListener));
        addView(hp.mPrompt, hp.mPrompt.getLayout());
        addView(hp);
        hp.init(this, mImageView);
        hotspotPoints.add(hp);
        hp.goToEditMode(rect);
        this.showFrameNumber(mCurrentFrameNumber, false);

        return hp;
    }

    /**
     * Acts only while adding a hotspot that already has at least one recorded frame; opens the
     * point's content click for the current frame and returns true.
     */
    public boolean onHotspotAttachRequest()
    {
        if (mAddingHotspot)
        {
            if (mCurrHotspot.getLocalFrames().isEmpty()) return false;
            mCurrHotspotPoint.getHotspotPointListener().onPointClick(true, mCurrHotspot, getCurrentFrameNo(), 0, mCurrHotspotPoint);
            return true;
        }
        return false;
    }

    public void startNewHotspot(AppCompatActivity activity, IHotspotContentListener iHotspotContentListener, boolean isCondition, boolean goNextFrame, UserSettingPack setting)
    {
        // Every existing point is switched to changeState(false) while the new one is being
        // placed.
        for (HotspotPoint2 hotspotPoint : hotspotPoints) hotspotPoint.changeState(false);
        mGoToNextFrame = goNextFrame;
        mAddingHotspot = true;

        PrefManager pm = new PrefManager(getContext());
        mCurrHotspot = new HotspotPack();
        mCurrHotspot.setParentId("360Image");
        // The id is the current time in milliseconds as a string.
        mCurrHotspot.setId(System.currentTimeMillis() + "");
        mCurrHotspot.setContentType("plane");
        if(isCondition)
        {
            mCurrHotspot.setColor(setting.getDefaultConditionColor());
            mCurrHotspot.setIcon(setting.getDefaultConditionIcon());
        }
        else
        {
            mCurrHotspot.setColor(setting.getDefaultHotspotColor());
            mCurrHotspot.setIcon(setting.getDefaultHotspotIcon());
        }
        mCurrHotspot.setHidden(false);

        mCurrHotspotPoint = new HotspotPoint2(getContext(), mModelPack.width, mModelPack.height, mCurrHotspot);
        mCurrHotspotPoint.setHotspotPointListener(new HotspotPointListenerV2(activity, mHotspotTextView, mModelPack, this, iHotspotContentListener));
        addView(mCurrHotspotPoint.mPrompt, mCurrHotspotPoint.mPrompt.getLayout());
        addView(mCurrHotspotPoint);
        mCurrHotspotPoint.init(this, mImageView);
        hotspotPoints.add(mCurrHotspotPoint);

        // Edit mode with no rect; the point gets positions only from the taps recorded in
        // onSingleTapConfirmed.
        mCurrHotspotPoint.goToEditMode(null);
        updateHotspots();
    }

    public void startEditHotspot(HotspotPoint2 hp, HotspotPack pack, boolean goNextFrame)
    {
        for (HotspotPoint2 hotspotPoint : hotspotPoints) hotspotPoint.changeState(false);

        // All points are switched off, then only the edited one is switched back on.
        hp.changeState(true);
        mGoToNextFrame = goNextFrame;
        mAddingHotspot = true;
        mCurrHotspot = pack;
        mCurrHotspot.setHidden(false);

        mCurrHotspotPoint = hp;
        mCurrHotspotPoint.goToEditMode(new CropRect(mModelPack.width, mModelPack.height));
        updateHotspots();
    }

    /**
     * Ends adding or editing and returns the current pack, which is the last one used, or null if
     * none was started.
     */
    public HotspotPack finishedHotspot(boolean attachMode)
    {
        if (mAddingHotspot)
        {
            mAddingHotspot = false;
            // True when the pack is already in the model, i.e. an existing hotspot was being
            // edited.
            boolean visiting = mModelPack.hotspots.contains(mCurrHotspot);
            if (!visiting) mModelPack.hotspots.add(mCurrHotspot);

            mCurrHotspotPoint.goToEditMode(new CropRect(mModelPack.width, mModelPack.height));
            for (HotspotPoint2 hotspotPoint : hotspotPoints) hotspotPoint.changeState(true);

            if (!attachMode)
            {
                // Without attach mode a newly created pack, added just above, is removed again
                // together with its view; an edited pack stays.
                if (!visiting) deleteHotspot(mCurrHotspot);
            } else
            {
                // A pack with neither text nor file gets its content dialog opened through a point
                // click.
                if(mCurrHotspot.getTextContent().isEmpty() && mCurrHotspot.getFilename().isEmpty())
                {
                    mCurrHotspotPoint.getHotspotPointListener().onPointClick(true, mCurrHotspot, getCurrentFrameNo(), 0, mCurrHotspotPoint);
                }

                if (mCurrHotspot.getLocalFrames().size() > 0)
                {
                    // Jumps to the key at position size/2 in the map's key order, e.g. the third
                    // of five frames, after 250 ms.
                    int idx = mCurrHotspot.getLocalFrames().size() / 2;
                    int actualFrame = (int) mCurrHotspot.getLocalFrames().keySet().toArray()[idx];
                    this.getHandler().postDelayed(() -> showFrame(actualFrame), 250);
                }
            }

            updateHotspots();
        }
        return mCurrHotspot;
    }

    /**
     * Adds views for the model's 360-image hotspots, and for the sphere, pdf and youtubeVideo
     * default hotspots only when they have at least one frame.
     */
    public void setupHotspots(AppCompatActivity activity)
    {
        for(HotspotPack pack: mModelPack.getImage360Hotspots())
        {
            addHotspot(activity, pack, null, null);
        }

        HotspotPack pack = mModelPack.getDefaultHotspot("sphere");
        if(pack != null && !pack.getLocalFrames().isEmpty()) addHotspot(activity, pack, null, null);

        pack = mModelPack.getDefaultHotspot("pdf");
        if(pack != null && !pack.getLocalFrames().isEmpty()) addHotspot(activity, pack, null, null);

        pack = mModelPack.getDefaultHotspot("youtubeVideo");
        if(pack != null && !pack.getLocalFrames().isEmpty()) addHotspot(activity, pack, null, null);
    }

    /**
     * Removes the current frame from the pack and from the model's matching entry; indexOf uses
     * equals and must find the pack, since get(-1) throws. A pack left with no frames is deleted.
     */
    public void deleteFromThisFrame(HotspotPack hotspotPack)
    {
        hotspotPack.getLocalFrames().remove(getCurrentFrameNo());

        int idx = mModelPack.hotspots.indexOf(hotspotPack);
        mModelPack.hotspots.get(idx).getLocalFrames().remove(getCurrentFrameNo());

        if (mModelPack.hotspots.get(idx).getLocalFrames().isEmpty())
        {
            deleteHotspot(hotspotPack);
        } else
        {
            updateHotspots();
        }
    }

    /**
     * Removes the pack from the model and the first child point holding this same instance, with
     * its prompt, then redraws the frame.
     */
    public void deleteHotspot(HotspotPack hotspotPack)
    {
        mModelPack.hotspots.remove(hotspotPack);
        for (int i = 0; i < getChildCount(); i++)
        {
            View view = getChildAt(i);
            if (view instanceof HotspotPoint2)
            {
                HotspotPoint2 p = (HotspotPoint2) view;
                if (p.getHotspotPack() == hotspotPack)
                {
                    hotspotPoints.remove(p);
                    removeViewAt(i);
                    removeView(p.mPrompt);
                    break;
                }
            }
        }
        this.showFrameNumber(mCurrentFrameNumber, false);
    }

    public void invalidateView()
    {
        this.showFrameNumber(mCurrentFrameNumber, false);
    }

    @Override
    public void onGlobalLayout()
    {
        if (getMeasuredHeight() > 0)
        {
            // The listener removes itself so bounds are computed once here; later resizing comes
            // from the orientation listener.
            getViewTreeObserver().removeOnGlobalLayoutListener(this);
            setupBounds();
        }
    }

    /**
     * Fits the bitmap into the measured size, or into maxHeight/maxWidth when set. The frame keeps
     * the full width and takes the fitted image's visible height, which is the image's width when
     * it is rotated 90 degrees.
     */
    public void setupBounds()
    {
        int h = getMeasuredHeight();
        int w = getMeasuredWidth();

        if (maxHeight > 0) h = maxHeight;
        if (maxWidth > 0) w = maxWidth;

        int imgH;
        int imgW;
        int viewH, viewW;

        // Example: a 1600 x 1200 bitmap in a 1080 x 1920 box gives a 1080 x 810 image and a frame
        // 810 high.
        if(isPortrait())
        {
            Size size = calcWH(bitmapWidth, bitmapHeight, w, h);
            imgW = size.getWidth();
            imgH = size.getHeight();
            viewH = imgH;
            viewW = w;
        } else
        {
            // rotated image: the fit is computed with the view's sides swapped
            Size size = calcWH(bitmapWidth, bitmapHeight, h, w);

            imgW = size.getWidth();
            imgH = size.getHeight();
            // Example: the same bitmap rotated, fitted into 1920 x 1080, gives a 1440 x 1080 image
            // that shows 1440 high, so the frame is 1440 high.
            viewH = imgW;
            viewW = w;
        }

        mImageView.getLayoutParams().height = imgH;
        mImageView.getLayoutParams().width = imgW;
        getLayoutParams().height = viewH;
        getLayoutParams().width = viewW;

        requestLayout();
        mImageView.requestLayout();

    }

    // fits a sW x sH source into a dW x dH box, keeping its aspect ratio
    private Size calcWH(int sW, int sH, int dW, int dH)
    {
        // Scales to the full destination width, then to the full height if that overflows; integer
        // division truncates. calcWH(1600, 1200, 1920, 1080): hh 1440 > 1080, so ww =
        // 1920*1080/1440 = 1440, hh = 1080.
        int hh = (sH * dW) / sW;
        int ww = dW;

        if (hh > dH)
        {
            ww = (dW * dH) / hh;
            hh = dH;
        }

        return new Size(ww, hh);
    }

    /**
     * Only stores the caps; the sizes change the next time setupBounds() runs, such as on a
     * rotation.
     */
    public void setupBounds(int MaxHeight, int MaxWidth)
    {
        maxHeight = MaxHeight;
        maxWidth = MaxWidth;

        requestLayout();
    }

    private boolean isPortrait()
    {
        // The orientation listener sets only 0, 90 or -90, so this is true only while the image is
        // unrotated.
        return getRotation2() == 0f || getRotation2() == 180f;
    }

    private float getRotation2()
    {
        return mImageView.getRotation();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        // Any touch hides the hotspot text popup.
        if (mHotspotTextView != null) mHotspotTextView.hide();

        int action = event.getAction();
        switch (action)
        {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                if (mActionListener != null) mActionListener.onFingerDown();
                // A new touch stops a running fling or playback.
                if (mCounterDownTimer != null) mCounterDownTimer.cancel();

                // When rotated, ancestors are kept from taking the drag.
                if (!isPortrait()) disallowParentScrolling(mImageView.getParent(), true);
                break;

            case MotionEvent.ACTION_UP:
                if (mActionListener != null) mActionListener.onFingerUp();
                disallowParentScrolling(mImageView.getParent(), false);
                break;
        }

        // The delta is previous x minus current x, so dragging left gives a positive value and
        // steps forward in onSwipeFrame.
        if (event.getPointerCount() == 1)
        {
            onSwipeFrame(lastX - event.getX());
            lastX = event.getX();
        }

        // The detector's result becomes the listener's result, and it gets every event so flings,
        // taps and double taps are recognised.
        return mGestureDetector.onTouchEvent(event);
    }

    /**
     * Applies the request to each ancestor in turn, up to the root.
     */
    private void disallowParentScrolling(ViewParent parent, boolean disallow)
    {
        if (parent != null)
        {
            parent.requestDisallowInterceptTouchEvent(disallow);
            disallowParentScrolling(parent.getParent(), disallow);
        }
    }

    private void onFlingFrame(float velocity)
    {
        mTvCounter.setVisibility(View.INVISIBLE);
        // A leftward fling (negative velocity) steps forward; the badge is hidden during it.
        countDown(20, velocity < 0);
    }

    /**
     * Runs 200 ms rounds ticking every `time` ms, then a new round 10 ms slower each time,
     * stopping once the interval exceeds 99: 20, 30 … 90 ms. Ticks below 40 ms move 3 frames,
     * below 60 ms move 2, otherwise 1, so the spin slows down.
     */
    private void countDown(final long time, final boolean isDirectionLeft)
    {
        if (time > 99) return;
        mCounterDownTimer = new CountDownTimer(200, time)
        {
            @Override
            public void onTick(long millisUntilFinished)
            {
                mStep = isDirectionLeft ? 1 : -1;
                // When reversed, the displayed number is mirrored back (first + last - n) before
                // stepping, because calcFrame mirrors again.
                int actualFrame = (isReverse ? mModelPack.lastFrame + mModelPack.firstFrame - mCurrentFrameNumber : mCurrentFrameNumber) + mStep;
                if (time < 60) actualFrame += mStep;
                if (time < 40) actualFrame += mStep;
                actualFrame = calcFrame(actualFrame);

                showFrameNumber(actualFrame, true);
            }

            @Override
            public void onFinish()
            {
                countDown(time + 10, isDirectionLeft);
            }
        }.start();
    }

    /**
     * Each time the summed drag passes 10 pixels, one frame is stepped and the rest is discarded;
     * e.g. deltas 4, 4, 4 reach 12 and step forward once.
     */
    private void onSwipeFrame(float increment)
    {
        if (mShowFrameNumber) mTvCounter.setVisibility(View.VISIBLE);

        dFrame += increment;
        if (Math.abs(dFrame) > 10)
        {
            mStep = dFrame > 0 ? 1 : -1;
            dFrame = 0;
            if (mStep > 0) showNextFrame();
            else showPreviousFrame();
        }
    }

    /**
     * Wraps a 360 model at either end and clamps others, stopping any timer at the edge. It stores
     * the unmirrored value as the real frame, mirrors when reversed, and stores the result as
     * current. Example: frames 1 to 36, reversed, input 37 on a 360 model wraps to 1 and shows 36.
     */
    private int calcFrame(int actualFrame)
    {
        if (actualFrame < mModelPack.firstFrame)
        {
            if (mModelPack.degree == 360) actualFrame = mModelPack.lastFrame;
            else
            {
                actualFrame = mModelPack.firstFrame;
                if (mCounterDownTimer != null) mCounterDownTimer.cancel();
            }
        }

        if (actualFrame > mModelPack.lastFrame)
        {
            if (mModelPack.degree == 360) actualFrame = mModelPack.firstFrame;
            else
            {
                actualFrame = mModelPack.lastFrame;
                if (mCounterDownTimer != null) mCounterDownTimer.cancel();
            }
        }

        mRealFrameNumber = actualFrame;

        if (isReverse)
        {
            actualFrame = mModelPack.lastFrame - actualFrame;
            actualFrame = actualFrame + mModelPack.firstFrame;
        }

        mCurrentFrameNumber = actualFrame;
        return actualFrame;
    }

    public boolean showFrameNumber(int frameNumber, boolean setState)
    {
        if (mOutSourceListener != null)
        {
            mRealFrameNumber = frameNumber;
            mCurrentFrameNumber = frameNumber;
            mOutSourceListener.onRequestBitmap(frameNumber, mTvCounter, mImageView);
            return true;
        }


        // Zero-padded to two digits, e.g. 7 shows as "07".
        String frameNumberString = frameNumber < 10 ? "0" + frameNumber : String.valueOf(frameNumber);
        mTvCounter.setText(frameNumberString);
        String filepath = filename + "_" + frameNumber + mModelPack.getExt();

        if (mSaveMgr.isFileExist(filepath))
        {
            Bitmap b = mSaveMgr.getBitmapFromInt(filepath);
            mImageView.setImageBitmap(b);
        } else
        {
            // With setState a missing file starts a forward search; the search shows any frame it
            // finds through a nested call, and this call returns false.
            if (setState)
            {
                showForceNext(frameNumber);
                return false;
            } else
            {
                Bitmap b;
                // The placeholder is picked by exact comparison: 1.5 gives the 3:2 image, 1.778
                // the 16:9 image, any other value the 4:3 image.
                if (mModelPack.fixedAspectRatio == 1.5)
                    b = BitmapFactory.decodeResource(getResources(), R.drawable.img_glo_3_2);
                else if (mModelPack.fixedAspectRatio == 1.778)
                    b = BitmapFactory.decodeResource(getResources(), R.drawable.img_glo_16_9);
                else
                    b = BitmapFactory.decodeResource(getResources(), R.drawable.img_glo_4_3);

                mImageView.setImageBitmap(b);
            }
        }

        // Reports mCurrentFrameNumber, not the argument; callers set it first, through calcFrame
        // or directly.
        if (mFrameChangeListener != null) mFrameChangeListener.onFrameChange(mCurrentFrameNumber);

        updateHotspots();

        return true;
    }

    /**
     * Tries up to frameRate + 1 following numbers, moving backwards when reversed, and wraps only
     * for 360 models; the first file found is shown. If none exists, the current image stays.
     */
    private void showForceNext(int frameNumber)
    {
        for (int i = 0; i <= mModelPack.frameRate; i++)
        {
            frameNumber += isReverse ? -1 : 1;
            if (mModelPack.degree == 360)
            {
                if (frameNumber < mModelPack.firstFrame) frameNumber = mModelPack.lastFrame;
                if (frameNumber > mModelPack.lastFrame) frameNumber = mModelPack.firstFrame;
            }

            String filepath = filename + "_" + frameNumber + mModelPack.getExt();
            if (mSaveMgr.isFileExist(filepath))
            {
                mCurrentFrameNumber = frameNumber;
                showFrameNumber(frameNumber, true);
                return;
            }
        }
    }

    public void updateHotspots()
    {
        // Each point places or hides itself for the displayed frame.
        for (HotspotPoint2 point : hotspotPoints) point.update(mCurrentFrameNumber);
    }

    public void setAspectRatio(int aspectRatio)
    {
        this.aspectRatio = aspectRatio;
    }


    /**
     * Maps device angle bands to image rotation: near 0 and 180 give 0, near 270 gives 90, near 90
     * gives -90. Angles in the gaps between bands, or unknown, keep the current rotation.
     */
    final OrientationEventListener mOrientationListener = new OrientationEventListener(this.getContext())
    {

        @Override
        public void onOrientationChanged(int orientation)
        {
            int toRotate = (int) getRotation2();
            if (orientation > 335 && orientation < 385) toRotate = 0;
            if (orientation > 245 && orientation < 295) toRotate = 90;
            if (orientation > 155 && orientation < 205) toRotate = 0;
            if (orientation > 65 && orientation < 115) toRotate = -90;
            if (orientation > 0 && orientation < 25) toRotate = 0;

            // Only an actual change resizes the frame, notifies the listener, hides the popup and
            // repositions hotspots.
            if (getRotation2() != toRotate)
            {
                mImageView.setRotation(toRotate);
                setupBounds();

                if (mActionListener != null) mActionListener.onOrientationChange(toRotate);
                if (mHotspotTextView != null) mHotspotTextView.hide();
                updateHotspots();
            }
        }
    };


    public ImageView getImageView()
    {
        return mImageView;
    }

    public void setFrameChangeListener(Image360FrameChangeListener listener)
    {
        mFrameChangeListener = listener;
    }

    public Image360FrameChangeListener getFrameChangeListener()
    {
        return mFrameChangeListener;
    }

    public int getCurrentFrameNo()
    {
        return mCurrentFrameNumber;
    }

    public void setEnableRotation(boolean isEnable)
    {
        // Enabling does nothing on devices whose sensor cannot report orientation.
        if (isEnable && mOrientationListener.canDetectOrientation()) mOrientationListener.enable();
        if (!isEnable) mOrientationListener.disable();
    }

    public void setEnableFling(boolean enable)
    {
        enableFling = enable;
    }

    public void setActionListener(Image360ActionListener listener)
    {
        mActionListener = listener;
    }

    /**
     * Passing false only clears the flag; a shown badge stays until a fling hides it.
     */
    public void showFrameNumber(boolean isShowFrameNumber)
    {
        mShowFrameNumber = isShowFrameNumber;
        if (isShowFrameNumber) mTvCounter.setVisibility(View.VISIBLE);
    }

    public void setFrameNumberColor(String color)
    {
        // Color.parseColor throws IllegalArgumentException for strings it cannot parse.
        mTvCounter.setTextColor(Color.parseColor(color));
    }

    public void setReverse(boolean reverse)
    {
        this.isReverse = reverse;
    }

    public boolean isReverse()
    {
        return this.isReverse;
    }

    /**
     * 360 makes frame stepping wrap around; any other value clamps at the first and last frames.
     */
    public void setLoop(int loop)
    {
        mModelPack.degree = loop;
    }

    /**
     * Steps one frame every 150 ms for enabled frames x 150 x loops ms, e.g. 36 frames and 2 loops
     * give 10800 ms. A non-360 model stops at its last frame, because calcFrame cancels the timer.
     */
    public void play(int loops)
    {
        int totalTick = mModelPack.getEnableFrame() * 150 * loops;

        mCounterDownTimer = new CountDownTimer(totalTick, 150)
        {
            @Override
            public void onTick(long millisUntilFinished)
            {
                mStep = isReverse ? -1 : 1;
                int actualFrame = (isReverse ? mModelPack.lastFrame + mModelPack.firstFrame - mCurrentFrameNumber : mCurrentFrameNumber) + mStep;
                actualFrame = calcFrame(actualFrame);

                showFrameNumber(actualFrame, true);
            }

            @Override
            public void onFinish()
            {

            }
        }.start();
    }

    /**
     * Takes an already-displayed number: reversing is switched off around calcFrame so it is
     * wrapped or clamped but not mirrored, and a missing file triggers the forward search.
     */
    public boolean showFrame(int frameNumber)
    {
        boolean holdReverse = isReverse;
        isReverse = false;
        mStep = 1;

        mCurrentFrameNumber = calcFrame(frameNumber);
        isReverse = holdReverse;
        return showFrameNumber(mCurrentFrameNumber, true);
    }

    public void showNextFrame()
    {
        // Since showFrame skips mirroring, reversed models count displayed numbers down to go
        // forward.
        int step = isReverse ? -1 : 1;
        showFrame(mCurrentFrameNumber + step);
    }

    public void showPreviousFrame()
    {
        int step = isReverse ? +1 : -1;
        showFrame(mCurrentFrameNumber + step);
    }

    public void setImageBitmap(Bitmap bitmap)
    {
        mImageView.setImageBitmap(bitmap);
    }

    private final class GestureListener extends GestureDetector.SimpleOnGestureListener
    {
        private final int minDeltaFlying = 1;
        private final int minVelocitySwipe = 1000;

        @Override
        public boolean onDown(MotionEvent e)
        {
            // Returning true for the down event lets the detector go on to report scrolls, flings
            // and taps.
            return true;
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent e)
        {
            // Called for the down, moves and up of a double tap's second touch, each starting or
            // feeding the zoom.
            return performZoomView(e, true);
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
        {
            disallowParentScrolling(mImageView.getParent(), true);
            return super.onScroll(e1, e2, distanceX, distanceY);
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
        {
            float rotation = getRotation2();
            // Only horizontal flings faster than 1000 pixels per second spin the model.
            if (enableFling && (Math.abs(velocityX) > minVelocitySwipe)) onFlingFrame(velocityX);
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e)
        {
            if (mAddingHotspot)
            {
                // Stored as fractions of the image size, y first; a tap at 540, 405 on a 1080 x
                // 810 image stores 0.5, 0.5, replacing any earlier position for this frame.
                float xPercent = e.getX() / mImageView.getWidth();
                float yPercent = e.getY() / mImageView.getHeight();
                mCurrHotspot.getLocalFrames().put(getCurrentFrameNo(), new HotspotPosPack(yPercent, xPercent, true));

                if (mGoToNextFrame)
                {
                    // The frame advances 750 ms after the tap.
                    ImageView360.this.getHandler().postDelayed(() -> {
                        ImageView360.this.showNextFrame();
                    }, 750);
                }

                updateHotspots();
            }

            return super.onSingleTapConfirmed(e);
        }
    }

    public void setMultiZoomListener(MultiLevelZoomListener listener)
    {
        mMultiLevelZoomListener = listener;
    }

    public void setZoomActive(AppCompatActivity activity)
    {
        this.activity = activity;
    }

    /**
     * Passes an event on only when it has two pointers, or starts a zoom while an activity is set;
     * otherwise it returns true and does nothing. The dialog is created for the current frame and
     * reused until dismissed.
     */
    public boolean performZoomView(MotionEvent ev, boolean startEvent)
    {
        if(ev.getPointerCount() != 2 && (!startEvent || activity == null))
        {
            return true;
        }

        if(mZD == null)
        {
            mZD = new ZD(activity, mModelPack, mImageView, getCurrentFrameNo());
            mZD.setOnDismissListener(dialogInterface -> mZD=null);
            mZD.mListener = mMultiLevelZoomListener;
        }

        return mZD.onDispatchTouchEvent(ev, startEvent);
    }
}
