/*
 * A small rounded pill holding a white caption and a small spinner, which floats over a given
 * parent and centres itself there once layout has given real sizes. The constructor builds the
 * pill and registers a one-shot global-layout listener. onGlobalLayout moves this view so the
 * pill's centre meets the parent's centre. setText swaps the caption and re-registers the
 * listener, so the pill is centred again at its new width. show only toggles between VISIBLE and
 * GONE.
 */
package com.selvefen.glo3d.view.imageview;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.selvefen.glo3d.R;
import com.selvefen.glo3d.utils.Utility;

public class LoadingView extends FrameLayout implements ViewTreeObserver.OnGlobalLayoutListener{

    /**
     * Only its width and height are read, in onGlobalLayout, so the parent must be laid out before
     * that runs.
     */
    private final ViewGroup mParent;
    private LinearLayout container;
    private TextView tvCaption;

    public LoadingView(Context context, ViewGroup parent) {
        super(context);
        mParent = parent;
        init(context);
    }

    private void init(Context context) {
        container = new LinearLayout(context);
        addView(container);
        // addView gave the container FrameLayout's default params. Setting them to wrap content
        // makes the measured size just the caption, the spinner and the padding, which
        // onGlobalLayout halves.
        container.getLayoutParams().height = LayoutParams.WRAP_CONTENT;
        container.getLayoutParams().width = LayoutParams.WRAP_CONTENT;
        container.setGravity(Gravity.CENTER);
        container.setHorizontalGravity(Gravity.CENTER_HORIZONTAL);
        container.setVerticalGravity(Gravity.CENTER_VERTICAL);
        container.setOrientation(LinearLayout.HORIZONTAL);
        container.setBackgroundResource(R.drawable.bg_circle_gray);
        // Converted from dp so the pill looks the same on any screen density. The horizontal value
        // is reused below as the gap between caption and spinner.
        final int padding = Utility.dpToPx(context, 8f);
        final int verticalPadding = Utility.dpToPx(context, 2f);
        container.setPadding(padding,verticalPadding,padding,verticalPadding);

        tvCaption = new TextView(context);
        tvCaption.setTextColor(Color.WHITE);
        tvCaption.setGravity(Gravity.CENTER);
        tvCaption.setText("Loading high quality picture");
        ProgressBar pBar = new ProgressBar(context,null,android.R.attr.progressBarStyleSmall);
        container.addView(tvCaption);
        container.addView(pBar);
        // The cast holds because container.addView has already given the caption LinearLayout
        // params, which are changed in place here.
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) tvCaption.getLayoutParams();
        layoutParams.rightMargin = padding;
        container.getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    public void setText(final String text) {
        tvCaption.setText(text);
        // Removing first keeps the listener from being registered twice if a layout pass has not
        // yet run since the last call.
        container.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        container.getViewTreeObserver().addOnGlobalLayoutListener(this);
        requestLayout();
    }

    public void show(boolean show) {
        this.setVisibility( show? View.VISIBLE : View.GONE);
    }

    @Override
    public void onGlobalLayout() {
        // Removed at once so centring runs once per registration (init and each setText), after
        // layout gives real sizes.
        container.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        // Integer halves. For a 1080x1920 parent and a 400x80 pill: x = 540-200 = 340 and y =
        // 960-40 = 920. This moves the whole view; the pill sits at its top-left corner.
        int w = container.getMeasuredWidth()/2;
        int h = container.getMeasuredHeight()/2;
        int x = (mParent.getWidth()/2)-w;
        int y = (mParent.getHeight()/2)-h;
        setX(x);
        setY(y);

    }
}
