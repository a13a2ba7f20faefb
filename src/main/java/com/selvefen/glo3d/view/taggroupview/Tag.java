/*
 * Tag holds the display settings for one tag chip: its text, colors, sizes, corner radius, delete
 * indicator and background drawable. The constructor fills in defaults through init. The static
 * factories then remove commas from the text, trim it, override some of the defaults and load a
 * background drawable from the given Context.
 */
package com.selvefen.glo3d.view.taggroupview;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.selvefen.glo3d.R;
import com.selvefen.glo3d.automotive.pack.FeaturePack;

public class Tag {
    public int id;
    public String sid;
    public String text;
    public int tagTextColor;
    public float tagTextSize;
    public int layoutColor;
    public int layoutColorPress;
    public boolean isDeletable;
    public int deleteIndicatorColor;
    public float deleteIndicatorSize;
    public float radius;
    public String deleteIcon;
    public float layoutBorderSize;
    public int layoutBorderColor;
    public Drawable background;


    /**
     *
     * @param tagText: text to set for the Tag when creating it
     */
    public static Tag getInstance(String tagText, Context context){
        // Commas are removed before trimming, so " a,b " becomes "ab". A null tagText throws
        // NullPointerException.
        tagText = tagText.replace(",", "");
        Tag tag = new Tag(tagText.trim());
        tag.background = context.getDrawable(R.drawable.bg_tag_normal);
        // This overrides the constructor's default of false.
        tag.isDeletable = true;
        return tag;
    }

    public static Tag getInstanceSmall(Context context, FeaturePack pack) {
        // A pack counts as having 3D content when its filename is non-empty, so getFilename must
        // not return null.
        return Tag.getInstanceSmall(pack.getId(), pack.getTextContent(), context, !pack.getFilename().isEmpty());
    }

    public static Tag getInstanceSmall(String id, String tagText, Context context, boolean has3d) {
        tagText = tagText.replace(",", "");
        Tag tag = new Tag(tagText.trim());
        tag.sid = id;
        tag.tagTextSize = 12;
        tag.radius = 150;
        // Without 3D content, the indicator size is 0, the icon is empty and the normal background
        // is used instead of the marked one.
        tag.deleteIndicatorSize = has3d?14:0;
        tag.deleteIcon = has3d?"\uD83D\uDC41":"";
        tag.background = context.getDrawable(has3d?R.drawable.bg_tag_marked:R.drawable.bg_tag_normal);
        tag.isDeletable = true;
        return tag;
    }

    /**
     * The id is 0, and sid and background stay null until a factory sets them.
     */
    public Tag(String text) {
        init(0, text, Constants.DEFAULT_TAG_TEXT_COLOR,
                16.0F, Constants.DEFAULT_TAG_LAYOUT_COLOR, Constants.DEFAULT_TAG_LAYOUT_COLOR_PRESS, false,
                Constants.DEFAULT_TAG_DELETE_INDICATOR_COLOR, 14.0F, 100.0F,
                "\u00d7", 0.0F, Constants.DEFAULT_TAG_LAYOUT_BORDER_COLOR);
    }

    /**
     * This assigns each argument to its field, but it leaves sid and background untouched.
     */
    private void init(int id, String text, int textColor,
                      float textSize, int layoutColor, int layoutColorPress,
                      boolean isDeletable, int deleteIndicatorColor,
                      float deleteIndicatorSize, float radius, String deleteIcon,
                      float layoutBorderSize, int layoutBorderColor) {
        this.id = id;
        this.text = text;
        this.tagTextColor = textColor;
        this.tagTextSize = textSize;
        this.layoutColor = layoutColor;
        this.layoutColorPress = layoutColorPress;
        this.isDeletable = isDeletable;
        this.deleteIndicatorColor = deleteIndicatorColor;
        this.deleteIndicatorSize = deleteIndicatorSize;
        this.radius = radius;
        this.deleteIcon = deleteIcon;
        this.layoutBorderSize = layoutBorderSize;
        this.layoutBorderColor = layoutBorderColor;
    }

}
