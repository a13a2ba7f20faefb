/*
 * A callback contract that receives a loaded frame bitmap together with its frame number, file
 * name and save manager.
 */
package com.selvefen.glo3d.view.imageview;

import android.graphics.Bitmap;
import android.view.View;

import com.selvefen.glo3d.utils.SaveManager;

public interface MultiLevelZoomListener {
    public void onImageLoaded(Bitmap bitmap, ZD dialog, View sender, int frameNo, String imageFileName, SaveManager saveMgr);
}
