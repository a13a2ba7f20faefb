/*
 * Builds a tinted drawable through chained calls on one instance. withContext keeps the context,
 * withDrawable loads the resource, withColor or withColorCode sets the color, tint replaces the
 * held drawable with a tinted copy, and an applyTo method hands that drawable to an image view,
 * menu item or view background.
 */
package com.selvefen.glo3d.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.ColorInt;
import androidx.annotation.ColorRes;
import androidx.annotation.DrawableRes;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

/**
 * Fluent tinting of a drawable resource:
 * DrawableHelper.withContext(ctx).withDrawable(R.drawable.x).withColor(R.color.y).tint().applyTo(iv).
 * The drawable is mutated before tinting, so other users of the same resource keep their color.
 */
public class DrawableHelper {

    private final Context mContext;
    private Drawable mDrawable;
    /**
     * ARGB tint color. It stays 0 (transparent black) until withColor or withColorCode sets it,
     * and the last of those calls wins.
     */
    @ColorInt
    private int mColor;

    private DrawableHelper(Context context) {
        mContext = context;
    }

    public static DrawableHelper withContext(Context context) {
        return new DrawableHelper(context);
    }

    public DrawableHelper withDrawable(@DrawableRes int drawableRes) {
        mDrawable = ContextCompat.getDrawable(mContext, drawableRes);
        return this;
    }

    public DrawableHelper withColor(@ColorRes int colorRes) {
        mColor = ContextCompat.getColor(mContext, colorRes);
        return this;
    }

    public DrawableHelper withColorCode(@ColorInt int color) {
        mColor = color;
        return this;
    }

    /**
     * Needs the drawable; the color may be set before or after it.
     */
    public DrawableHelper tint() {
        if (mDrawable == null) throw new IllegalStateException("withDrawable must be called before tint");
        // Wrapping lets DrawableCompat.setTint work on every API level. Storing the wrapper back
        // in mDrawable is what makes the applyTo methods show the tinted result.
        mDrawable = DrawableCompat.wrap(mDrawable.mutate());
        DrawableCompat.setTint(mDrawable, mColor);
        return this;
    }

    /**
     * Without tint the untinted drawable is shown; without withDrawable, null is set.
     */
    public void applyTo(ImageView imageView) {
        imageView.setImageDrawable(mDrawable);
    }

    public void applyTo(MenuItem menuItem) {
        menuItem.setIcon(mDrawable);
    }

    public void applyToBackground(View view) {
        view.setBackground(mDrawable);
    }
}
