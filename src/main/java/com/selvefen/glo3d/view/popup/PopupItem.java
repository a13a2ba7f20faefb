// Stand-in for the app's copied popup-menu library: one row (id, icon, text, enabled, text colour).
package com.selvefen.glo3d.view.popup;

/**
 * iconRes -1 (or 0) shows no icon; textColor 0 keeps the theme's text colour. A disabled item is
 * shown faded but still reported on click, so listeners check isEnable.
 */
public class PopupItem {
    public int id;
    public int iconRes;
    public String text;
    public boolean isEnable;
    public int textColor;

    public PopupItem(int id, int iconRes, String text, boolean isEnable) {
        this.id = id;
        this.iconRes = iconRes;
        this.text = text;
        this.isEnable = isEnable;
    }
}
