/*
 * Describes one watermark whose content is either text or an image path. Placement is given as
 * margin, size and rotation values, and it also carries a colour. Equality and hashing use only
 * id.
 */
package com.selvefen.glo3d.datapack;

import android.graphics.Color;
import android.text.TextUtils;

import com.google.firebase.database.Exclude;

public class WatermarkPack {

    public static final String TYPE_TEXT = "text";
    public static final String TYPE_IMAGE = "image";
    public static final String ID = "id";

    //data
    public String id = "";
    public String ownerId = "";
    //text or path
    public String content = "";
    public String type = "";

    /**
     * The -1 margins and 0 sizes are unset defaults, and both constructors leave them in place.
     */
    public float leftMarginScale = -1;
    public float topMarginScale = -1;
    public float widthScale = 0;
    public float heightScale = 0;
    public float rotation = 0;
    public int color = Color.TRANSPARENT;

    public WatermarkPack() {

    }

    public WatermarkPack(String type) {
        this.type = type;
        leftMarginScale = -1;
        topMarginScale = -1;
        widthScale = 0;
        heightScale = 0;
        rotation = 0;
        // type must be non-null here; the image type gets a transparent colour, and any other
        // type, including text, gets black.
        if (type.equals(TYPE_IMAGE)) {
            color = Color.TRANSPARENT;
        } else {
            color = Color.BLACK;
        }
    }

    //[can be overrided]
    @Exclude
    public boolean isValid() {
        return !TextUtils.isEmpty(content) && !TextUtils.isEmpty(type);
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof WatermarkPack)) {
            return false;
        }
        return ((WatermarkPack) obj).id.equals(id);
    }

    @Override
    public int hashCode() {
        return id != null ? id.hashCode() : 0;
    }

}
