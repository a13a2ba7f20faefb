// Stand-in for the panorama renderer's UITouch: one touch point, taken in the view that received it.
package com.tortelio.ios;

import android.view.View;

import com.tortelio.ios.structs.CGPoint;

public class UITouch {

    private final View mView;
    private final CGPoint mPoint;

    public UITouch(View view, CGPoint point) {
        mView = view;
        mPoint = point;
    }

    /**
     * The touch point in the given view's coordinates; another view is reached through both views'
     * positions on screen.
     */
    public CGPoint locationInView(View view) {
        if (view == null || view == mView || mView == null) {
            return new CGPoint(mPoint.x, mPoint.y);
        }
        int[] from = new int[2];
        int[] to = new int[2];
        mView.getLocationOnScreen(from);
        view.getLocationOnScreen(to);
        return new CGPoint(mPoint.x + from[0] - to[0], mPoint.y + from[1] - to[1]);
    }
}
