/*
 * Reads the colours and an optional stroke width from styled attributes once, in the constructor.
 * The width sets one style for both paints: zero gives a filled disc and wedge, and a positive
 * width gives rings. onDraw fits a square oval in the view, draws the full background, then an arc
 * sized by mProgress.
 */
package com.selvefen.glo3d.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.selvefen.glo3d.R;

/**
 * Progress pie: a disc in ppvBgColor with a wedge in ppvColor growing clockwise from twelve
 * o'clock, 0..100. With ppvStrokeWidth set, both are drawn as rings of that width instead.
 */
public class PieProgressView2 extends View {

    private final Paint mBgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mPiePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mOval = new RectF();
    private float mStrokeWidth;
    private int mProgress = 0;

    public PieProgressView2(Context context) {
        this(context, null);
    }

    public PieProgressView2(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PieProgressView2(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PieProgressView2, defStyleAttr, 0);
        mBgPaint.setColor(a.getColor(R.styleable.PieProgressView2_ppvBgColor, 0x66DADBDC));
        mPiePaint.setColor(a.getColor(R.styleable.PieProgressView2_ppvColor, 0xFF49B1E1));
        mStrokeWidth = a.getDimension(R.styleable.PieProgressView2_ppvStrokeWidth, 0);
        a.recycle();
        // Both paints share this style, so the background and the wedge are always both filled or
        // both rings.
        Paint.Style style = mStrokeWidth > 0 ? Paint.Style.STROKE : Paint.Style.FILL;
        mBgPaint.setStyle(style);
        mPiePaint.setStyle(style);
        mBgPaint.setStrokeWidth(mStrokeWidth);
        mPiePaint.setStrokeWidth(mStrokeWidth);
    }

    /**
     * Values outside 0..100 are clamped.
     */
    public void setProgress(int progress) {
        // Clamps, so 120 becomes 100 and -3 becomes 0.
        mProgress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Zero in fill mode, so the disc fills the square; in ring mode, half the stroke keeps the
        // ring inside the view.
        float inset = mStrokeWidth / 2f;
        // Padding is not subtracted here; a 120x80 view gives size 80, left 20, top 0.
        float size = Math.min(getWidth(), getHeight());
        float left = (getWidth() - size) / 2f;
        float top = (getHeight() - size) / 2f;
        mOval.set(left + inset, top + inset, left + size - inset, top + size - inset);
        // The full background is drawn first so the progress wedge lies on top of it.
        canvas.drawOval(mOval, mBgPaint);
        // A filled pie closes through the centre; a ring stays an open arc.
        canvas.drawArc(mOval, 270, 360f * mProgress / 100f, mStrokeWidth <= 0, mPiePaint);
    }
}
