// Stand-in for the copied image-cropper library's CropImageOptions: what CropImageActivity is asked to do.
package com.selvefen.glo3d.cropper;

import android.graphics.Bitmap;

import java.io.Serializable;

/**
 * Travels in the crop activity's intent. Sizes 0 mean no limit; aspect 0:0 means free.
 */
public class CropImageOptions implements Serializable {
    public String outputUri;
    public Bitmap.CompressFormat outputCompressFormat = Bitmap.CompressFormat.JPEG;
    public int outputCompressQuality = 90;
    public int aspectRatioX;
    public int aspectRatioY;
    public int outputRequestWidth;
    public int outputRequestHeight;
    public CropImageView.RequestSizeOptions outputRequestSizeOptions = CropImageView.RequestSizeOptions.NONE;
    public String cropMenuCropButtonTitle;

    public boolean isFixAspectRatio() {
        return aspectRatioX > 0 && aspectRatioY > 0;
    }
}
