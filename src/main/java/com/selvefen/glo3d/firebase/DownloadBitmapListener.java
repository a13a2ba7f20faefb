/*
 * Callback that receives a downloaded bitmap together with its source URL.
 */
package com.selvefen.glo3d.firebase;

import android.graphics.Bitmap;

public interface DownloadBitmapListener {
    void onBitmapDownload(String url, Bitmap bitmap);
}
