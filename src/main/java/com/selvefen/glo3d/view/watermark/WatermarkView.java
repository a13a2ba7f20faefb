/*
 * Provides the frame shared by image and text watermarks. The view inflates an overlay with
 * remove, resize and rotate buttons, has the subclass add the watermark content, then wires
 * drag-to-move on itself, drag-to-resize and drag-to-rotate on the buttons, and click handling.
 * All gestures edit one shared RelativeLayout.LayoutParams in parent coordinates and share base,
 * pivot and margin fields captured on ACTION_DOWN, so a gesture's down event must come before its
 * moves. Changes are reported to the optional listener with the container size last given to
 * setupWatermark.
 */
package com.selvefen.glo3d.view.watermark;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.selvefen.glo3d.R;
import com.selvefen.glo3d.datapack.WatermarkPack;

public abstract class WatermarkView<T extends View> extends RelativeLayout {

    /**
     * Divisor for a new image watermark's default width, which is a third of the container.
     */
    public static final float DEFAULT_W_SCALE = 3f;
    /**
     * A resized box must stay strictly larger than these pixel sizes on each axis it changes, and
     * a new text watermark starts at exactly this size.
     */
    public static final int MIN_WIDTH = 120;
    public static final int MIN_HEIGHT = 120;

    protected WatermarkChangeListener mListener;

    /**
     * Container size from the latest setupWatermark call, passed to the listener as the reference
     * for every gesture report; it is 0 until then.
     */
    protected int containerWidth;
    protected int containerHeight;

    protected Context mContext;
    protected LayoutInflater mInflater;

    private RelativeLayout layBg;
    /**
     * Always this view itself, set in primInit, so the view moves and rotates itself through its
     * own layout params.
     */
    protected RelativeLayout layGroup;
    protected T vWatermark;

    /**
     * Shared by setupWatermark and all gestures. Moving reloads it from layGroup on the down
     * event; resizing and rotating reload it on every event.
     */
    protected RelativeLayout.LayoutParams layoutParams;

    /**
     * While true, every touch handler consumes events without acting, and clicks are ignored.
     */
    protected boolean freeze = false;
    protected ImageButton btnRemove;
    protected ImageButton btnResize;
    protected ImageButton btnRotate;

    /**
     * Scratch state captured on ACTION_DOWN. basex and basey hold the grab offset when moving, the
     * raw touch point when resizing and the pivot-to-touch vector when rotating. pivx and pivy are
     * the rotation pivot, and basew, baseh, margl and margt are the size and margins when a resize
     * began.
     */
    private int basex, basey, pivx, pivy, basew, baseh, margl, margt;
    /**
     * Rotation of the view when a rotate drag began; the drag's angle is added to it.
     */
    private float startDegree;


    public WatermarkView(Context context) {
        this(context, null);
    }

    public WatermarkView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WatermarkView(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public WatermarkView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        // Inflation must come first, because addWatermarkView inserts beneath the overlay buttons
        // and the setup methods attach listeners to the buttons found there. addWatermarkView runs
        // from this constructor, before any subclass field initializers.
        primInit(context);

        addWatermarkView();

        setupMoveAction();
        setupResizeAction();
        setupRotateAction();
        setupOtherAction();
    }

    private void primInit(Context context) {
        mContext = context;

        layGroup = this;
        basex = basey = pivx = pivy = 0;

        mInflater = LayoutInflater.from(mContext);
        // Attaches the overlay to this view, so the buttons become its children.
        mInflater.inflate(R.layout.viewholder_watermark_overlay, this, true);

        btnRemove = findViewById(R.id.btn_remove);
        btnRotate = findViewById(R.id.btn_rotate);
        btnResize = findViewById(R.id.btn_resize);

        // setEnabled never shows the rotate button, so the rotate gesture can only be reached if a
        // caller makes it visible.
        btnRotate.setVisibility(GONE);
    }

    /**
     * Called from the constructor. It must create vWatermark and add it as a child, because
     * setEnabled and setupWatermark use it.
     */
    protected abstract void addWatermarkView();


    /**
     * Implementations set visibility, container size and layout params from the pack's scales,
     * filling in defaults for unset scales.
     */
    public abstract void setupWatermark(WatermarkPack data, int w, int h);

    protected void setupMoveAction() {
        setOnTouchListener(new OnTouchListener() {
            // Double taps return false, so the detector has no effect on the gesture; it only
            // receives down events.
            final GestureDetector gestureDetector = new GestureDetector(mContext, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onDoubleTap(MotionEvent e) {
                    return false;
                }
            });

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (!freeze) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_MOVE:
                            // Previous margins, restored per axis if the new margin would leave
                            // the parent.
                            int l = layoutParams.leftMargin;
                            int t = layoutParams.topMargin;

                            int x_cord = (int) event.getRawX();
                            int y_cord = (int) event.getRawY();

                            // The parent must be a RelativeLayout, or this cast throws.
                            layBg = (RelativeLayout) getParent();

                            // This range allows up to two thirds of the view past an edge, but the
                            // checks below reject any position not fully inside the parent. Each
                            // axis is checked separately, so a drag into a corner still slides
                            // along the free edge.
                            if (x_cord - basex > -(layGroup.getWidth() * 2 / 3) && x_cord - basex < layBg.getWidth() - layGroup.getWidth() / 3)
                                layoutParams.leftMargin = x_cord - basex;
                            if (y_cord - basey > -(layGroup.getHeight() * 2 / 3) && y_cord - basey < layBg.getHeight() - layGroup.getHeight() / 3)
                                layoutParams.topMargin = y_cord - basey;

                            // Example: with a 1000 px parent and a 300 px view, a left margin of
                            // 750 would end at 1050, so the old margin is kept.
                            if (layoutParams.leftMargin < 0 || (layoutParams.leftMargin + getWidth()) > ((RelativeLayout) getParent()).getWidth()) {
                                layoutParams.leftMargin = l;
                            }
                            if (layoutParams.topMargin < 0 || (layoutParams.topMargin + getHeight()) > ((RelativeLayout) getParent()).getHeight()) {
                                layoutParams.topMargin = t;
                            }

                            layGroup.setLayoutParams(layoutParams);

                            if (mListener != null) {
                                mListener.onWatermarkPositionChange(layoutParams.leftMargin, layoutParams.topMargin, containerWidth, containerHeight);
                            }

                            break;
                        case MotionEvent.ACTION_DOWN:
                            // Reloads the params in case setupWatermark or another gesture
                            // replaced them.
                            layoutParams = (RelativeLayout.LayoutParams) layGroup.getLayoutParams();
                            gestureDetector.onTouchEvent(event);
                            // Triggers the click listener from setupOtherAction, which shows the
                            // controls.
                            layGroup.performClick();
                            // Stores the grab offset, so each later margin is the raw position
                            // minus the offset. A down at rawX 500 with margin 200 stores 300, and
                            // a move to 540 then sets the margin to 240.
                            basex = (int) (event.getRawX() - layoutParams.leftMargin);
                            basey = (int) (event.getRawY() - layoutParams.topMargin);
                            break;
                    }
                    // The else branch also returns true, since freeze is true there, so touches on
                    // the watermark never fall through to views beneath.
                    return true;
                } else {
                    //stop event
                    return freeze;
                }
            }
        });
    }

    protected void setupResizeAction() {
        btnResize.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (!freeze) {
                    int x_cord = (int) event.getRawX();
                    int y_cord = (int) event.getRawY();
                    // Reloaded on every event, so edits start from the params currently applied.
                    layoutParams = (RelativeLayout.LayoutParams) layGroup.getLayoutParams();
                    switch (event.getAction()) {

                        case MotionEvent.ACTION_DOWN:
                            // Raw screen coordinates keep the drag vector independent of the
                            // view's own movement and rotation.
                            basex = x_cord;
                            basey = y_cord;
                            basew = layGroup.getWidth();
                            baseh = layGroup.getHeight();

                            int[] location = new int[2];
                            layGroup.getLocationOnScreen(location);

                            margl = layoutParams.leftMargin;
                            margt = layoutParams.topMargin;

                            break;

                        case MotionEvent.ACTION_MOVE:
                            int l = layoutParams.leftMargin;
                            int t = layoutParams.topMargin;
                            int r = layoutParams.rightMargin;
                            int b = layoutParams.bottomMargin;
                            int w = layoutParams.width;
                            int h = layoutParams.height;

                            // Turns the drag into a length and an angle; subtracting the view's
                            // rotation then projects the length onto the view's own axes.
                            float degrees = (float) Math.toDegrees(Math.atan2(y_cord - basey, x_cord - basex));
                            if (degrees < 0)
                                degrees += 360;

                            int lengthX1 = x_cord - basex;
                            int lengthY1 = y_cord - basey;
                            // Example with no rotation: dragging 30 right and 10 down gives
                            // lengthX and lengthY_n of about 30 and 10 after int truncation.
                            int lengthX = (int) (Math.sqrt(lengthX1 * lengthX1 + lengthY1 * lengthY1) * Math.cos(Math.toRadians(degrees - layGroup.getRotation())));
                            int lengthY_n = (int) (Math.sqrt(lengthX1 * lengthX1 + lengthY1 * lengthY1) * Math.sin(Math.toRadians(degrees - layGroup.getRotation())));

                            // Growth applies to both sides: the width grows by twice the
                            // projection while the left margin moves back by it, which keeps the
                            // centre fixed. In the example, width rises by 60 and leftMargin drops
                            // by 30.
                            if (basew + lengthX * 2 > MIN_WIDTH) {
                                layoutParams.width = basew + lengthX * 2;
                                layoutParams.leftMargin = margl - lengthX;
                            }
                            if (baseh + lengthY_n * 2 > MIN_HEIGHT) {
                                layoutParams.height = baseh + lengthY_n * 2;
                                layoutParams.topMargin = margt - lengthY_n;
                            }


                            // If any edge falls outside the parent, all six values are restored
                            // from before this move, so resizing never pushes the box out of the
                            // parent.
                            if (layoutParams.leftMargin < 0 || layoutParams.rightMargin < 0 || layoutParams.topMargin < 0 || layoutParams.bottomMargin < 0
                                    || layoutParams.leftMargin + layoutParams.width > ((RelativeLayout) getParent()).getWidth()
                                    || layoutParams.topMargin + layoutParams.height > ((RelativeLayout) getParent()).getHeight()) {
                                layoutParams.leftMargin = l;
                                layoutParams.rightMargin = r;
                                layoutParams.topMargin = t;
                                layoutParams.bottomMargin = b;
                                layoutParams.width = w;
                                layoutParams.height = h;
                            }

                            // Runs the view's long-click handling on each resize step, before the
                            // new size is applied.
                            layGroup.performLongClick();
                            layGroup.setLayoutParams(layoutParams);

                            if (mListener != null) {
                                mListener.onWatermarkSizeChange(layoutParams.width, layoutParams.height, containerWidth, containerHeight);
                                mListener.onWatermarkPositionChange(layoutParams.leftMargin, layoutParams.topMargin, containerWidth, containerHeight);
                            }
                            break;
                    }
                    return true;
                } else {
                    //stop event
                    return freeze;
                }

            }
        });
    }

    protected void setupRotateAction() {
        btnRotate.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View vv, MotionEvent event) {
                if (!freeze) {
                    layoutParams = (RelativeLayout.LayoutParams) layGroup.getLayoutParams();
                    layBg = (RelativeLayout) getParent();

                    int[] location = new int[2];
                    // Converts touches into parent coordinates, the same frame as the margins the
                    // pivot is built from.
                    layBg.getLocationOnScreen(location);

                    int touch_x = (int) event.getRawX() - location[0];
                    int touch_y = (int) event.getRawY() - location[1];

                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            layGroup.invalidate();
                            startDegree = layGroup.getRotation();

                            // Pivot is the view's centre, taken from its margins and current size.
                            pivx = layoutParams.leftMargin + getWidth() / 2;
                            pivy = layoutParams.topMargin + getHeight() / 2;

                            basex = touch_x - pivx;
                            // Y is flipped so the vector uses upward-positive axes for atan2.
                            basey = pivy - touch_y;
                            break;

                        case MotionEvent.ACTION_MOVE:
                            int originX = pivx;
                            int originY = pivy;
                            // Angle from the current finger vector back to the one at down,
                            // truncated to whole degrees. With y flipped, a clockwise finger turn
                            // gives a positive value, matching setRotation's clockwise direction.
                            // Example: a down 100 px right of the pivot (angle 0), then a move
                            // directly below it (angle -90), gives 90.
                            int angleA = (int) (Math.toDegrees(Math.atan2(basey, basex)) - Math.toDegrees(Math.atan2(originY - touch_y, touch_x - originX)));
                            if (angleA < 0)
                                angleA += 360;

                            // Adds the drag angle to the rotation at down and wraps it with %.
                            float degrees = (startDegree + angleA) % 360;
                            layGroup.setRotation(degrees);

                            if (mListener != null) mListener.onWatermarkRotateChange(degrees);
                            break;
                    }
                    return true;
                } else {
                    //stop event
                    return freeze;
                }
            }
        });
    }

    protected void setupOtherAction() {
        btnRemove.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removal is left to the listener; the view does not detach itself.
                if (!freeze && mListener != null) {
                    mListener.onRemoveClick();
                }
            }
        });

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shows the controls on tap. Only setFreeze(true) or a caller's setEnabled(false)
                // hides them again.
                if (!freeze) {
                    WatermarkView.this.setEnabled(true);
                }
            }
        });
    }

    /**
     * Just change state (visible & accessible) of control buttons and the selection background, do not hide current watermark view.
     *
     * @param enable whether to be activated or not
     */
    @Override
    public void setEnabled(boolean enable) {
        // Does not call super, so the view's own enabled flag stays as it is and the touch
        // handlers keep running. Only the remove and resize buttons and the selection background
        // change.
        if (enable) {
            btnRemove.setVisibility(VISIBLE);
            btnResize.setVisibility(VISIBLE);
            vWatermark.setBackgroundResource(R.drawable.bg_selected);
        } else {
            btnRemove.setVisibility(INVISIBLE);
            btnResize.setVisibility(INVISIBLE);
            vWatermark.setBackground(null);
        }
    }

    public void setFreeze(boolean freeze) {
        // Freezing hides the controls, and unfreezing shows them, so unfreezing also selects the
        // watermark.
        this.freeze = freeze;
        setEnabled(!freeze);
    }

    public void setListener(WatermarkChangeListener listener) {
        // Holds a single listener, replaced on each call; null is allowed because every report
        // checks for it.
        this.mListener = listener;
    }

}
