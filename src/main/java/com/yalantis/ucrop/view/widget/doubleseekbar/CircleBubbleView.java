// Stand-in for the copied uCrop fork's CircleBubbleView; the implementation is com.selvefen.glo3d.view.doubleseekbar.CircleBubbleView.
package com.yalantis.ucrop.view.widget.doubleseekbar;

import android.content.Context;

public class CircleBubbleView extends com.selvefen.glo3d.view.doubleseekbar.CircleBubbleView {
    public CircleBubbleView(Context context) {
        super(context);
    }
}
