// Stand-in for the copied uCrop fork's UCropConst: default output format and the aspect-ratio menu.
package com.yalantis.ucrop;

import android.graphics.Bitmap;

import com.yalantis.ucrop.model.AspectRatio;
import com.yalantis.ucrop.view.popup.PopupItem;

import java.util.ArrayList;
import java.util.List;

public class UCropConst {

    public static final Bitmap.CompressFormat DEFAULT_COMPRESS_FORMAT = Bitmap.CompressFormat.JPEG;

    /**
     * AspectRatio entries: free, the image's own ratio, then fixed ratios.
     */
    public static List<PopupItem> getAspectRatio() {
        List<PopupItem> list = new ArrayList<>();
        list.add(new AspectRatio(0, "Free", -1, -1));
        list.add(new AspectRatio(1, "Original", 0, 0));
        list.add(new AspectRatio(2, "1:1", 1, 1));
        list.add(new AspectRatio(3, "4:3", 4, 3));
        list.add(new AspectRatio(4, "3:2", 3, 2));
        list.add(new AspectRatio(5, "16:9", 16, 9));
        return list;
    }
}
