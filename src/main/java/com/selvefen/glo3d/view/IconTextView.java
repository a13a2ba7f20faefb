package com.selvefen.glo3d.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * TextView whose compound drawables can be tapped, reported the same way as by
 * {@link IconEditText}.
 */
public class IconTextView extends AppCompatTextView {

    private IconEditText.DrawableClickListener mDrawableClickListener;

    public IconTextView(Context context) {
        super(context);
    }

    public IconTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IconTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setDrawableClickListener(IconEditText.DrawableClickListener listener) {
        mDrawableClickListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mDrawableClickListener != null) {
            IconEditText.DrawablePosition hit = IconEditText.findDrawable(this, event.getX(), event.getY());
            if (hit != null) {
                // DOWN is taken too, so the UP that follows comes back to this view.
                if (event.getAction() == MotionEvent.ACTION_UP) mDrawableClickListener.onClick(hit);
                return true;
            }
        }
        return super.onTouchEvent(event);
    }
}
