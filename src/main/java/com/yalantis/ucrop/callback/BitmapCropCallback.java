// Stand-in for the copied uCrop fork's BitmapCropCallback: result of writing a cropped image.
package com.yalantis.ucrop.callback;

import android.net.Uri;

public interface BitmapCropCallback {
    void onBitmapCropped(Uri resultUri, int offsetX, int offsetY, int imageWidth, int imageHeight);

    void onCropFailure(Throwable t);

    /**
     * Steps done so far: total steps and the zero-based current one.
     */
    void onProgress(int type, int value);
}
