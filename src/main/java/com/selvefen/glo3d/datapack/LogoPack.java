package com.selvefen.glo3d.datapack;

import com.google.firebase.database.Exclude;

/**
 * A logo the user can place as an image watermark, read with getValue(LogoPack.class). The
 * filename is also the local file's name and identifies the logo.
 */
public class LogoPack {
    private String filename = "";
    private int usedCount = 0;
    private boolean isDeleted = false;
    private boolean isEditable = false;

    @Exclude
    private boolean isSelected = false;

    public String getFilename() {
        return filename;
    }

    public int getUsedCount() {
        return usedCount;
    }

    public boolean isDeleted() {
        return isDeleted;
    }

    public void setDeleted(boolean deleted) {
        isDeleted = deleted;
    }

    public boolean isEditable() {
        return isEditable;
    }

    @Exclude
    public boolean isSelected() {
        return isSelected;
    }

    @Exclude
    public void setSelected(boolean selected) {
        isSelected = selected;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof LogoPack && filename.equals(((LogoPack) obj).filename);
    }
}
