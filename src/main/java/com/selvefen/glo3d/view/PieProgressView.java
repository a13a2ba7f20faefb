/*
 * Shows an animated circular progress pie with a logo image centred on top. PieProgressView is a
 * FrameLayout that stacks two equal, centred children. Below is a private InnerProgressView that
 * draws a grey disc and a gradient wedge, and above is an ImageView with the logo. setProgress
 * passes a 0–100 value to the inner view, which animates its sweep angle and redraws on each
 * animation frame.
 */
package com.selvefen.glo3d.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.selvefen.glo3d.R;

public class PieProgressView extends FrameLayout {

    private InnerProgressView mInnerProgressView;

    public PieProgressView(Context context) {
        super(context);
        init();
    }

    public PieProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PieProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public PieProgressView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    /**
     * Child order sets drawing order in a FrameLayout: the pie is added first so the logo, added
     * second, is drawn over it. Both take their width and height from R.dimen.progress_pie_size.
     */
    private void init() {
        mInnerProgressView = new InnerProgressView(getContext());
        addView(mInnerProgressView);
        // addView gives the child default FrameLayout LayoutParams, so reading and casting them
        // only works after addView. Before it they would be null.
        LayoutParams layoutParams = (LayoutParams) mInnerProgressView.getLayoutParams();
        layoutParams.width = (int) getResources().getDimension(R.dimen.progress_pie_size);
        layoutParams.height = (int) getResources().getDimension(R.dimen.progress_pie_size);
        layoutParams.gravity = Gravity.CENTER;
        mInnerProgressView.setLayoutParams(layoutParams);

        ImageView iv = new ImageView(getContext());
        iv.setAdjustViewBounds(true);
        iv.setImageResource(R.drawable.logo_white_circle);
        addView(iv);
        LayoutParams children2Params = (LayoutParams) iv.getLayoutParams();
        children2Params.width = (int) getResources().getDimension(R.dimen.progress_pie_size);
        children2Params.height = (int) getResources().getDimension(R.dimen.progress_pie_size);
        children2Params.gravity = Gravity.CENTER;
        iv.setLayoutParams(children2Params);
    }

    public void setProgress(int progress) {
        mInnerProgressView.setProgress(progress);
    }

    private static class InnerProgressView extends View {

        /**
         * Canvas angles run clockwise from 3 o'clock, so 270 degrees starts the wedge at 12
         * o'clock.
         */
        private static final int START_ANGLE_POINT = 270;

        /**
         * This is the sweep in degrees currently drawn. The animator updates it, and each new
         * animation starts from it.
         */
        private float mSweepAngle = 0;

        private ValueAnimator mAnimator;

        public InnerProgressView(Context context) {
            super(context);
            init();
        }

        public InnerProgressView(Context context, AttributeSet attrs) {
            super(context, attrs);
            init();
        }

        public InnerProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
            init();
        }

        private void init() {
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            drawOval(canvas);
        }

        private float calcSweepAngleFromProgress(int progress) {
            // The arithmetic is integer and divides last, so 33 gives 11880 / 100 = 118 degrees.
            // No clamping is done, so 150 would give 540.
            return 360 * progress / 100;
        }

        public void setProgress(int progress) {
            float progressAngle = calcSweepAngleFromProgress(progress);
            // The running animation is cancelled so two animators don't write mSweepAngle in turn.
            // The new one starts from whatever angle was reached, so the pie moves on without
            // jumping.
            if (mAnimator != null) {
                mAnimator.cancel();
            }
            mAnimator = ValueAnimator.ofFloat(mSweepAngle, progressAngle);
            mAnimator.setInterpolator(new DecelerateInterpolator());
            mAnimator.setDuration(400L);
            mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    mSweepAngle = (Float) animation.getAnimatedValue();
                    // invalidate schedules onDraw, which reads the updated mSweepAngle.
                    invalidate();
                }
            });
            mAnimator.start();
        }

        private void drawOval(Canvas canvas) {
            int viewWidth = getWidth();
            int viewHeight = getHeight();
            canvas.drawColor(Color.TRANSPARENT);

            Paint mOvalPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            mOvalPaint.setStyle(Paint.Style.FILL);
            mOvalPaint.setColor(0xFFDADBDC);
            // The oval fills the whole view, so a non-square size would draw an ellipse.
            RectF oval = new RectF(0, 0, (float) (viewWidth), (float) (viewHeight));
            canvas.drawOval(oval, mOvalPaint);

            // The gradient runs diagonally from the top-left to the bottom-right corner, and CLAMP
            // repeats the edge colours beyond those points.
            LinearGradient linearGradient = new LinearGradient(0, 0, (float) (viewWidth * 1), (float) viewHeight,
                    0xFF49B1E1, 0xFF7544F6, Shader.TileMode.CLAMP);

            Paint mPiePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            mPiePaint.setShader(linearGradient);
            // useCenter true joins the arc ends to the centre, which fills a pie wedge over the
            // grey disc.
            canvas.drawArc(oval, START_ANGLE_POINT, mSweepAngle, true, mPiePaint);
        }

    }
}
