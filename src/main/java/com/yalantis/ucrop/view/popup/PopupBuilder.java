// Stand-in for the copied uCrop fork's popup builder; the implementation is com.selvefen.glo3d.view.popup.PopupBuilder.
package com.yalantis.ucrop.view.popup;

import android.content.Context;

import androidx.appcompat.widget.ListPopupWindow;

public class PopupBuilder extends com.selvefen.glo3d.view.popup.PopupBuilder {

    /**
     * A listener typed with this package's PopupItem; it may only be used with items of that type.
     */
    public interface PopupItemListener extends com.selvefen.glo3d.view.popup.PopupBuilder.PopupItemListener {
        void onPopupItemClick(ListPopupWindow popup, PopupItem item);

        @Override
        default void onPopupItemClick(ListPopupWindow popup, com.selvefen.glo3d.view.popup.PopupItem item) {
            onPopupItemClick(popup, (PopupItem) item);
        }
    }

    protected PopupBuilder(Context context) {
        super(context);
    }

    public static com.selvefen.glo3d.view.popup.PopupBuilder withContext(Context context) {
        return com.selvefen.glo3d.view.popup.PopupBuilder.withContext(context);
    }
}
