package com.selvefen.glo3d.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.selvefen.glo3d.R;

/**
 * TextView with outlined text, for labels drawn over a camera preview. The outline is drawn first
 * in strokeColor, then the text in its own colour on top; outerShadowRadius adds a soft shadow
 * around the outline. strokeJoinStyle is 0 miter, 1 round, 2 bevel.
 */
public class GTextView extends AppCompatTextView {

    private float mStrokeWidth = 0;
    private int mStrokeColor = Color.BLACK;
    private Paint.Join mStrokeJoin = Paint.Join.MITER;
    private float mStrokeMiter = 10;
    private float mShadowRadius = 0;
    private boolean mDrawingStroke = false;

    public GTextView(Context context) {
        this(context, null);
    }

    public GTextView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public GTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        if (attrs == null) return;
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.GTextView);
        mStrokeWidth = a.getDimension(R.styleable.GTextView_strokeWidth, 0);
        mStrokeColor = a.getColor(R.styleable.GTextView_strokeColor, Color.BLACK);
        mStrokeJoin = Paint.Join.values()[Math.max(0, Math.min(2, a.getInt(R.styleable.GTextView_strokeJoinStyle, 0)))];
        mStrokeMiter = a.getFloat(R.styleable.GTextView_strokeMiter, 10);
        mShadowRadius = a.getDimension(R.styleable.GTextView_outerShadowRadius, 0);
        a.recycle();
    }

    @Override
    public void invalidate() {
        // Swapping the text colour for the outline pass would otherwise ask for another draw.
        if (mDrawingStroke) return;
        super.invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mStrokeWidth <= 0) {
            super.onDraw(canvas);
            return;
        }
        ColorStateList textColors = getTextColors();
        Paint paint = getPaint();

        mDrawingStroke = true;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(mStrokeWidth);
        paint.setStrokeJoin(mStrokeJoin);
        paint.setStrokeMiter(mStrokeMiter);
        if (mShadowRadius > 0) paint.setShadowLayer(mShadowRadius, 0, 0, mStrokeColor);
        setTextColor(mStrokeColor);
        super.onDraw(canvas);

        paint.setStyle(Paint.Style.FILL);
        if (mShadowRadius > 0) paint.clearShadowLayer();
        setTextColor(textColors);
        super.onDraw(canvas);
        mDrawingStroke = false;
    }
}
