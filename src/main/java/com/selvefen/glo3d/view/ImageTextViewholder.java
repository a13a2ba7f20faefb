/*
 * Builds, in code, a vertical tile: a 48 dp square image above a 72 dp wide caption, with 8 dp
 * padding all round. Either bind overload fills both views and sets a click listener on the whole
 * tile, replacing any earlier one.
 */
package com.selvefen.glo3d.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Tile with an icon over a one-line caption, tapped as a whole.
 */
public class ImageTextViewholder extends LinearLayout {

    private final ImageView mImageView;
    private final TextView mTextView;

    public ImageTextViewholder(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
        int pad = dp(8);
        setPadding(pad, pad, pad, pad);

        mImageView = new ImageView(context);
        addView(mImageView, new LayoutParams(dp(48), dp(48)));

        mTextView = new TextView(context);
        // One line, ellipsized at the end, so a long caption is cut to the 72 dp width rather than
        // growing the tile.
        mTextView.setSingleLine();
        mTextView.setEllipsize(TextUtils.TruncateAt.END);
        mTextView.setGravity(Gravity.CENTER_HORIZONTAL);
        // Half the tile padding, 4 dp, separates the caption from the image.
        mTextView.setPadding(0, pad / 2, 0, 0);
        addView(mTextView, new LayoutParams(dp(72), LayoutParams.WRAP_CONTENT));
    }

    public void bind(String text, Drawable image, OnClickListener listener) {
        mTextView.setText(text);
        mImageView.setImageDrawable(image);
        setOnClickListener(listener);
    }

    public void bind(int textRes, int imageRes, OnClickListener listener) {
        mTextView.setText(textRes);
        mImageView.setImageResource(imageRes);
        setOnClickListener(listener);
    }

    public ImageView getImageView() {
        return mImageView;
    }

    private int dp(int dp) {
        // Rounds to whole pixels; at density 2.625, 8 dp becomes 21 px.
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }
}
