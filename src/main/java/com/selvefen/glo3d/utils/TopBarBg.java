package com.selvefen.glo3d.utils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

/**
 * Background of the model viewer's top button bar, in the owner's theme color.
 */
public class TopBarBg {

    private static final float RADIUS_DP = 8f;
    private static final float STROKE_DP = 1f;

    private final Context mContext;

    public TopBarBg(Context context) {
        mContext = context;
    }

    /**
     * A rounded bar filled with the theme color, given as "r,g,b" (e.g. "192,192,192"), and
     * outlined in strokeColor, the color of the bar's icons and text.
     */
    public Drawable getRoundedBG(String rgb, int strokeColor) {
        float density = mContext.getResources().getDisplayMetrics().density;
        GradientDrawable shape = new GradientDrawable();
        shape.setCornerRadius(RADIUS_DP * density);
        shape.setColor(GloColor.parsGloColor(rgb, Color.LTGRAY));
        shape.setStroke(Math.max(1, Math.round(STROKE_DP * density)), strokeColor);
        return shape;
    }
}
