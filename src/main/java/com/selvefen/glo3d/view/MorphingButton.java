package com.selvefen.glo3d.view;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatButton;

/**
 * Button whose size, corner radius, colours and text are set together from a {@link Params}. A
 * morph with a duration takes the new shape when the duration has passed; a later morph or
 * reform replaces one that is still pending.
 */
public class MorphingButton extends AppCompatButton {

    private static final int COLOR = 0xFFF6402C;
    private static final int COLOR_PRESSED = 0xFFEA3323;

    private Runnable mPendingMorph;

    public MorphingButton(Context context) {
        super(context);
    }

    public MorphingButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MorphingButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void morph(final Params params) {
        if (mPendingMorph != null) {
            removeCallbacks(mPendingMorph);
            mPendingMorph = null;
        }
        if (params.duration <= 0) {
            apply(params);
            return;
        }
        mPendingMorph = () -> {
            mPendingMorph = null;
            apply(params);
        };
        postDelayed(mPendingMorph, params.duration);
    }

    /**
     * Shows the busy shape at once: a 34 dp square with 4 dp corners while busy, otherwise the
     * idle 56 dp circle.
     */
    public void reform(Context context, boolean busy) {
        float density = (context != null ? context : getContext()).getResources().getDisplayMetrics().density;
        int size = Math.round((busy ? 34 : 56) * density);
        morph(Params.create()
                .cornerRadius(Math.round((busy ? 4 : 100) * density))
                .width(size)
                .height(size)
                .color(COLOR)
                .colorPressed(COLOR_PRESSED));
    }

    private void apply(Params params) {
        StateListDrawable background = new StateListDrawable();
        background.addState(new int[]{android.R.attr.state_pressed}, shape(params.colorPressed, params.cornerRadius));
        background.addState(new int[]{}, shape(params.color, params.cornerRadius));
        setBackground(background);

        ViewGroup.LayoutParams lp = getLayoutParams();
        if (lp != null) {
            lp.width = params.width;
            lp.height = params.height;
            setLayoutParams(lp);
        } else {
            setMinimumWidth(params.width);
            setMinimumHeight(params.height);
        }
        if (params.textSet) setText(params.text);
    }

    private static GradientDrawable shape(int color, int cornerRadius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(cornerRadius);
        return drawable;
    }

    /**
     * Target shape of a morph. Sizes and radius are in pixels, the duration in ms. The text is
     * changed only when text() was called.
     */
    public static class Params {
        private int duration;
        private int cornerRadius;
        private int width;
        private int height;
        private int color = COLOR;
        private int colorPressed = COLOR_PRESSED;
        private String text;
        private boolean textSet;

        private Params() {
        }

        public static Params create() {
            return new Params();
        }

        public Params duration(int duration) {
            this.duration = duration;
            return this;
        }

        public Params cornerRadius(int cornerRadius) {
            this.cornerRadius = cornerRadius;
            return this;
        }

        public Params width(int width) {
            this.width = width;
            return this;
        }

        public Params height(int height) {
            this.height = height;
            return this;
        }

        public Params color(int color) {
            this.color = color;
            return this;
        }

        public Params colorPressed(int colorPressed) {
            this.colorPressed = colorPressed;
            return this;
        }

        public Params text(String text) {
            this.text = text;
            this.textSet = true;
            return this;
        }
    }
}
