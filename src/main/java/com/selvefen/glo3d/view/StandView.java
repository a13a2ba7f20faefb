/*
 * Draws a square turntable: a background image carrying a ring of dots or ticks, plus an arrow at
 * the top centre that can fade in. setAngle rotates the background with an animation, records the
 * angle in currentAngle and works out how far the turntable sits from the nearest tick. That
 * offset sets the arrow's alpha and is returned. The ring in SegmentedImageView reads the same
 * currentAngle, segmentCount and dotRadius, and in line mode it colours the ticks nearest the top.
 */
package com.selvefen.glo3d.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageView;

import com.selvefen.glo3d.R;

public class StandView extends FrameLayout {

    /**
     * Selects whether SegmentedImageView draws dots (drawCircle) or radial ticks (drawLine).
     */
    public enum IndicatorType {
        Circle,
        Line
    }

    /**
     * The ring is drawn by this child view rather than by StandView, so the rotation animation
     * applied to it turns the ring together with the image.
     */
    private class SegmentedImageView extends AppCompatImageView {

        public SegmentedImageView(Context context) {
            super(context);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            if (indicatorType == IndicatorType.Circle) {
                drawCircle(canvas);
            } else {
                drawLine(canvas);
            }
        }

        private void drawCircle(Canvas canvas) {
            float cx = getWidth() / 2;
            float cy = getHeight() / 2;

            // Dots sit on a radius shrunk by half the arrow's height, which leaves room for the
            // arrow at the top edge.
            float circleR = getHeight() / 2f - mIndicator.getHeight() / 2f;

            // Starting at -90 degrees puts the first dot straight above the centre, because screen
            // y grows downward; with 30 segments each next dot is 12 degrees further clockwise.
            float originAngle = -90;
            for (int i = 0; i < segmentCount; i++) {
                float x = (float) (cx + circleR * Math.cos(Math.toRadians(originAngle)));
                float y = (float) (cy + circleR * Math.sin(Math.toRadians(originAngle)));
                canvas.drawCircle(x, y, dotRadius, paint);
                originAngle += 360f / segmentCount;
            }
        }

        private void drawLine(Canvas canvas) {
            float cx = getWidth() / 2;
            float cy = getHeight() / 2;

            // Each tick runs from the outer edge inward to the radius the dots use.
            float circleR = getHeight() / 2f;
            float circleR2 = getHeight() / 2f - mIndicator.getHeight() / 2;

            float originAngle = -90;
            float delta = 360f / segmentCount;
            for (int i = 0; i < segmentCount; i++) {
                float x = (float) (cx + circleR * Math.cos(Math.toRadians(originAngle)));
                float y = (float) (cy + circleR * Math.sin(Math.toRadians(originAngle)));

                float x2 = (float) (cx + circleR2 * Math.cos(Math.toRadians(originAngle)));
                float y2 = (float) (cy + circleR2 * Math.sin(Math.toRadians(originAngle)));

                // This is zero when a tick's angle plus the rotation equals 270. For example,
                // currentAngle 360 puts tick 0, at -90, there. The degree difference is wrapped
                // into the range -180 to 180.
                float indicatorX = originAngle + currentAngle - 360f + 90;
                indicatorX = ((indicatorX % 360f) + 540f) % 360f - 180f;
                // Ticks within 2 degrees of the top are green and thickest, those within 4 are
                // orange, those within 4 plus one segment are red, and the rest are grey at the
                // base width.
                if (Math.abs(indicatorX) < 2) {
                    paint.setStrokeWidth(dotRadius * 3);
                    paint.setColor(0xFF12C700);
                } else if (Math.abs(indicatorX)<4) {
                    paint.setStrokeWidth(dotRadius * 2);
                    paint.setColor(0xFFFFA726);
                } else if (Math.abs(indicatorX) < (4 + delta)) {
                    paint.setStrokeWidth(dotRadius * 1.5f);
                    paint.setColor(0xFFD50000);
                } else {
                    paint.setStrokeWidth(dotRadius);
                    paint.setColor(0xFF737373);
                }

                canvas.drawLine(x, y, x2, y2, paint);
                originAngle += delta;
            }
        }

    }
    private SegmentedImageView mBackground;
    private ImageView mIndicator;

    private Paint paint;
    private Paint paint2;
    /**
     * Number of dots or ticks in the ring; 360 divided by it is both the drawing step and the
     * snapping step in setupIndicator.
     */
    private int segmentCount = 30;
    /**
     * Treated as dp and converted to pixels once in setupView, so 3 at density 2 becomes 6.
     */
    private int dotRadius = 3;

    /**
     * Last target angle passed to setAngle; the ring drawing and setupIndicator both read it.
     */
    private float currentAngle = 0f;

    public IndicatorType indicatorType = IndicatorType.Circle;
    public boolean isShowIndicator = false;

    public StandView(Context context) {
        super(context);
        setupView(context);
    }

    public StandView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupView(context);
    }

    public StandView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupView(context);
    }

    public StandView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        setupView(context);
    }

    private void setupView(Context context) {
        setWillNotDraw(false);
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        dotRadius = Math.round(dotRadius * metrics.density);
        paint = new Paint();
        paint.setAntiAlias(true);

        paint2 = new Paint();
        paint2.setAntiAlias(true);
        paint2.setStrokeWidth(dotRadius);
        paint2.setColor(0xFF333333);

        mBackground = new SegmentedImageView(context);
        addView(mBackground);
        mBackground.getLayoutParams().width = LayoutParams.MATCH_PARENT;
        mBackground.getLayoutParams().height = LayoutParams.MATCH_PARENT;
        mBackground.setAdjustViewBounds(true);
        mBackground.setImageResource(R.drawable.img_bg_lazy_susans);

        mIndicator = new ImageView(context);
        addView(mIndicator);
        mIndicator.getLayoutParams().width = LayoutParams.WRAP_CONTENT;
        mIndicator.getLayoutParams().height = LayoutParams.WRAP_CONTENT;
        ((LayoutParams) mIndicator.getLayoutParams()).gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        mIndicator.setAdjustViewBounds(true);
        mIndicator.setImageResource(R.drawable.ic_up_arrow_black_24dp);
        // The arrow starts invisible, and only setupIndicator changes its alpha, and only when
        // isShowIndicator is true.
        mIndicator.setAlpha(0f);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Keep the view square by using the width spec for both dimensions
        heightMeasureSpec = widthMeasureSpec;
        super.onMeasure(
                Math.min(widthMeasureSpec, heightMeasureSpec),
                Math.min(widthMeasureSpec, heightMeasureSpec)
        );
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    public float setAngle(float angle) {
        Animation animation = new RotateAnimation(currentAngle, angle, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        // One millisecond per degree turned, so going from 0 to 90 takes 90 ms; fill-after keeps
        // the background at the final angle once the animation ends.
        animation.setDuration(Math.round(Math.abs(currentAngle - angle)));
        animation.setInterpolator(new LinearInterpolator());
        animation.setFillAfter(true);
        mBackground.startAnimation(animation);

        currentAngle = angle;
        float currentOppositeAngle = setupIndicator();
        invalidate();

        return currentOppositeAngle;
    }

    private float setupIndicator() {
        float delta = 360f / segmentCount;
        float opposite;
        float ratio;

        // Folds the angle to its distance from the nearest multiple of delta: with 30 segments
        // delta is 12, so angle 34 leaves 10, which folds to 2 and gives ratio 1 - 2/12, about
        // 0.83, while angle 30 leaves 6 and gives ratio 0.5.
        float offset = currentAngle % delta;
        if ((currentAngle % delta) > (delta/2)) {
            offset = delta - offset;
        }

        if (offset > (delta/2)) {
            ratio = 0f;
        } else {
            ratio = 1f - offset/delta;
        }

        opposite = offset;
        if (isShowIndicator) {
            mIndicator.setAlpha(ratio);
        }
        return opposite;
    }
}
