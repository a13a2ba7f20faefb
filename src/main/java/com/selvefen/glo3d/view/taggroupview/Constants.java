/*
 * Default colours a tag uses for its text, background, pressed background, delete icon and border.
 * Each is parsed once from a hex string, and the private constructor keeps the class from being
 * instantiated.
 */
package com.selvefen.glo3d.view.taggroupview;

import android.graphics.Color;

/**
 * Default colours of a {@link Tag}.
 */
public final class Constants {
    public static final int DEFAULT_TAG_TEXT_COLOR = Color.parseColor("#424242");
    public static final int DEFAULT_TAG_LAYOUT_COLOR = Color.parseColor("#EEEEEE");
    public static final int DEFAULT_TAG_LAYOUT_COLOR_PRESS = Color.parseColor("#BDBDBD");
    public static final int DEFAULT_TAG_DELETE_INDICATOR_COLOR = Color.parseColor("#757575");
    public static final int DEFAULT_TAG_LAYOUT_BORDER_COLOR = Color.parseColor("#E0E0E0");

    private Constants() {
    }
}
