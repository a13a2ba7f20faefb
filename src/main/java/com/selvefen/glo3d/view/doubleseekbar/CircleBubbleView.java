// Stand-in for the app's copied seek-bar bubble: a circle showing the value above a DoubleSideSeekBar's thumb.
package com.selvefen.glo3d.view.doubleseekbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;

/**
 * Shown while the bar is dragged, over the thumb, inside the container given to addBubble.
 */
public class CircleBubbleView extends View {

    private final Paint mCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String mText = "0";

    public CircleBubbleView(Context context) {
        super(context);
        float density = getResources().getDisplayMetrics().density;
        mCirclePaint.setColor(0xFF1976D2);
        mTextPaint.setColor(Color.WHITE);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setTextSize(12 * density);
        setVisibility(INVISIBLE);
    }

    public static void addBubble(Context context, ViewGroup container, DoubleSideSeekBar seekBar) {
        CircleBubbleView bubble = new CircleBubbleView(context);
        int size = Math.round(32 * context.getResources().getDisplayMetrics().density);
        container.addView(bubble, new ViewGroup.LayoutParams(size, size));
        seekBar.mBubble = bubble;
        bubble.follow(seekBar);
    }

    /**
     * Takes the bar's value and moves over its thumb; both views are located in the window, so
     * they need not share a parent.
     */
    void follow(DoubleSideSeekBar seekBar) {
        mText = String.valueOf(Math.round(seekBar.getProgress()));
        View parent = (View) getParent();
        if (parent != null) {
            int[] bar = new int[2];
            int[] box = new int[2];
            seekBar.getLocationInWindow(bar);
            parent.getLocationInWindow(box);
            setX(bar[0] - box[0] + seekBar.thumbX() - getWidth() / 2f);
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float r = Math.min(getWidth(), getHeight()) / 2f;
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, r, mCirclePaint);
        float baseline = getHeight() / 2f - (mTextPaint.descent() + mTextPaint.ascent()) / 2f;
        canvas.drawText(mText, getWidth() / 2f, baseline, mTextPaint);
    }
}
