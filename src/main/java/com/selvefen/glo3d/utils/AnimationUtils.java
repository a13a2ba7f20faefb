/*
 * Helpers that start view animations on Android: size changes through layout params, fades with
 * the legacy Animation API, an endlessly repeating blink, a card background colour blend, and
 * scale, translate and fade moves through ViewCompat property animators. Most methods start the
 * animation themselves and return nothing. moveY returns its started animator, and getAnimate
 * returns an unstarted builder that the slide methods start. Several helpers also set visibility
 * at the start or end, so a view that fades out or shrinks away ends up GONE. All of them touch
 * views, so they belong on the UI thread.
 */
package com.selvefen.glo3d.utils;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;

import androidx.cardview.widget.CardView;
import androidx.core.view.ViewCompat;
import androidx.core.view.ViewPropertyAnimatorCompat;
import androidx.core.view.ViewPropertyAnimatorListener;
import androidx.interpolator.view.animation.FastOutSlowInInterpolator;

public class AnimationUtils {

    /**
     * Starts from the current measured size, so the view should already be measured; each frame
     * writes the layout params, and setLayoutParams requests a new layout.
     */
    public static void resizeView(View view, int w, int h, long duration) {
        int widthTo = w;
        int heightTo = h;
        int widthFrom = view.getMeasuredWidth();
        int heightFrom = view.getMeasuredHeight();

        ValueAnimator animator = ValueAnimator.ofFloat(0, 1);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.setDuration(duration);
        animator.addUpdateListener(valueAnimator -> {
            float progress = valueAnimator.getAnimatedFraction();
            // E.g. going from width 100 to 300 at fraction 0.5 gives 100 + 200 * 0.5 = 200; the
            // cast truncates toward zero.
            int newWidth = (int) (widthFrom + (widthTo - widthFrom) * progress);
            int newHeight = (int) (heightFrom + (heightTo - heightFrom) * progress);
            ViewGroup.LayoutParams params = view.getLayoutParams();

            params.width = newWidth;
            params.height = newHeight;
            view.setLayoutParams(params);
        });
        animator.start();


    }

    public static void fadeIn(final View view) {
        view.setVisibility(View.VISIBLE);
        // The view is made visible first so the fade from alpha 0 to 1 is seen; setFillAfter keeps
        // the final alpha after the 500 ms run.
        AlphaAnimation alpha = new AlphaAnimation(0F, 1F);
        alpha.setInterpolator(new DecelerateInterpolator()); //to make it more polish and where it can stop fast
        alpha.setDuration(500);
        alpha.setFillAfter(true);
        alpha.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                view.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        view.startAnimation(alpha);
    }

    public static void fadeOut(final View view) {
        // Shortcut with no delay and a 500 ms fade, so the view is set GONE after 600 ms.
        fadeOut(view, 0, 500);
    }

    public static ObjectAnimator moveY(View view, int y, int duration, int startOffset) {

        // With one value, the animator runs from the current translationY to y, an absolute pixel
        // offset, after startOffset ms.
        ObjectAnimator anim = ObjectAnimator.ofFloat(view, "translationY", y);
        anim.setDuration(duration);
        anim.setStartDelay(startOffset);
        anim.start();
        return anim;
    }

    public static void fadeOut(final View view, long offset, long duration) {
        // The delayed post waits max(600, offset + duration) ms: offset 0 with duration 500 gives
        // 600, and offset 200 with duration 800 gives 1000. The Handler binds to the calling
        // thread's Looper, so the calling thread needs one.
        AlphaAnimation alpha = new AlphaAnimation(1F, 0F);
        alpha.setInterpolator(new AccelerateInterpolator());
        alpha.setStartOffset(offset);
        alpha.setDuration(duration);
        alpha.setFillAfter(true);
        // Hide the view once the fade has had time to finish
        new Handler().postDelayed(() -> view.setVisibility(View.GONE), Math.max(600, offset + duration));
        view.startAnimation(alpha);
    }


    /**
     * Make to blink a component
     *
     * @param componentToBlink the view to blink
     */
    public static void blink(View componentToBlink) {
        // Infinite REVERSE repeats alternate fade-in and fade-out passes; the first pass fades in
        // over 500 ms with no delay.
        Animation anim = new AlphaAnimation(0.0f, 1.0f);
        anim.setInterpolator(new AccelerateInterpolator());

        anim.setDuration(500);
        anim.setStartOffset(0);
        anim.setAnimationListener(new Animation.AnimationListener() {
            // Starts true so the first repeat flips it to false.
            boolean isRev = true;

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                // Each repeat flips the flag: odd-numbered repeats set a 750 ms offset and a 750
                // ms length, and even-numbered ones set no offset and a 350 ms length.
                isRev = !isRev;
                if (isRev) {
                    anim.setStartOffset(0);
                    anim.setDuration(350);
                } else {
                    anim.setStartOffset(750);
                    anim.setDuration(750);
                }
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }

        });
        anim.setRepeatMode(Animation.REVERSE);
        anim.setRepeatCount(Animation.INFINITE);
        componentToBlink.startAnimation(anim);


    }

    public static void transitionColor(CardView cardView, int fromColor, int toColor, long duration) {
        // ArgbEvaluator blends alpha, red, green and blue separately; each frame's value is an int
        // colour boxed as Integer, hence the cast.
        ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), fromColor, toColor);
        colorAnimation.setDuration(duration);
        colorAnimation.addUpdateListener(animator -> {
            cardView.setCardBackgroundColor((int) animator.getAnimatedValue());
        });
        colorAnimation.start();
    }

    public static void scaleOut(final View view) {
        FastOutSlowInInterpolator mFastOutSlowInInterpolator = new FastOutSlowInInterpolator();
        // Shrinks scale and alpha to zero around the view's pivot; withLayer draws through a
        // hardware layer while it runs.
        ViewCompat.animate(view)
                .scaleX(0.0f)
                .scaleY(0.0f)
                .alpha(0)
                .setInterpolator(mFastOutSlowInInterpolator)
                .withLayer()
                .setListener(new ViewPropertyAnimatorListener() {
                    @Override
                    public void onAnimationStart(View view) {
                        // Set visible at the start so a hidden view still shows the shrink; it
                        // becomes GONE at the end, and a cancel leaves visibility as it was.
                        view.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationEnd(View view) {
                        view.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationCancel(View view) {
                    }
                }).start();
    }

    public static void scaleIn(final View view, long startDelay) {
        FastOutSlowInInterpolator mFastOutSlowInInterpolator = new FastOutSlowInInterpolator();
        // Animates from the current scale and alpha, so a view left at zero by scaleOut grows
        // back; the start delay is in milliseconds.
        ViewCompat.animate(view)
                .scaleX(1.0f)
                .scaleY(1.0f)
                .alpha(1)
                .setStartDelay(startDelay)
                .setInterpolator(mFastOutSlowInInterpolator)
                .withLayer()
                .setListener(new ViewPropertyAnimatorListener() {
                    @Override
                    public void onAnimationStart(View view) {
                        view.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationEnd(View view) {
                        view.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationCancel(View view) {
                    }
                }).start();
    }

    public static void slideOutTop(View view) {
        // Targets are absolute: moving by the view's own height places it just above its start
        // while it fades to alpha 0; before layout getHeight is 0, so the view only fades.
        getAnimate(view, 1.0f, 1.0f, 0, -view.getHeight(), 0f)
                .start();
    }

    public static void slideOutBottom(View view) {
        getAnimate(view, 1.0f, 1.0f, 0, view.getHeight(), 0f)
                .start();
    }

    public static void slideOutRight(View view) {
        // A positive width slides the view right by one width; slideOutLeft uses the negative
        // width.
        getAnimate(view, 1.0f, 1.0f, view.getWidth(), 0, 0f)
                .start();
    }

    public static void slideOutLeft(View view) {
        getAnimate(view, 1.0f, 1.0f, -view.getWidth(), 0f, 0f)
                .start();
    }

    public static void slideInAll(View view) {
        // Returns translation to 0 and scale and alpha to 1, undoing any of the slide-outs.
        getAnimate(view, 1.0f, 1.0f, 0f, 0f, 1f).start();
    }

    /**
     * Builds the animation but does not start it, so callers can chain more settings before
     * start(); all values are targets for the view's properties, not deltas.
     */
    public static ViewPropertyAnimatorCompat getAnimate(View view, float scaleX, float scaleY, float tX, float tY, float alpha) {
        FastOutSlowInInterpolator mFastOutSlowInInterpolator = new FastOutSlowInInterpolator();
        return ViewCompat.animate(view)
                .scaleX(scaleX)
                .scaleY(scaleY)
                .alpha(alpha)
                .translationY(tY)
                .translationX(tX)
                .setInterpolator(mFastOutSlowInInterpolator)
                .withLayer();
    }

}
