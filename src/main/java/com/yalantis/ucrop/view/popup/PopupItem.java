// Stand-in for the copied uCrop fork's popup item; the implementation is com.selvefen.glo3d.view.popup.PopupItem.
package com.yalantis.ucrop.view.popup;

public class PopupItem extends com.selvefen.glo3d.view.popup.PopupItem {
    public PopupItem(int id, int iconRes, String text, boolean isEnable) {
        super(id, iconRes, text, isEnable);
    }
}
