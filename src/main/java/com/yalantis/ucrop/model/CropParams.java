// Stand-in for the copied uCrop fork's CropParams: how to turn an input image into the cropped output.
package com.yalantis.ucrop.model;

import android.graphics.Bitmap;

/**
 * Coordinates are output pixels of the input image after its EXIF orientation (exifDegrees, and a
 * mirror when exifTranslation is -1) and after turning it by angle degrees about its centre, with
 * the turned image's bounding box at 0,0. The crop is then scaled by resizeScale and written in
 * format (a Bitmap.CompressFormat ordinal) at quality. shouldCrop false means the input is used
 * unchanged.
 */
public class CropParams {
    public String inputPath;
    public String outputPath;
    public int left;
    public int top;
    public int width;
    public int height;
    public float angle;
    public float resizeScale = 1f;
    public int format = Bitmap.CompressFormat.JPEG.ordinal();
    public int quality = 90;
    public int exifDegrees;
    public int exifTranslation = 1;
    public boolean shouldCrop;

    public CropParams() {
    }

    /**
     * Params for an input used as it is.
     */
    public static CropParams getDummy(String inputPath, String outputPath) {
        CropParams params = new CropParams();
        params.inputPath = inputPath;
        params.outputPath = outputPath;
        return params;
    }

    /**
     * The same crop for other files whose images are scale times as large (rect multiplied by
     * scale), written in the format ext names (".png" gives PNG, anything else JPEG). A null src
     * gives params that leave the files uncropped.
     */
    public static CropParams copy(String inputPath, String outputPath, CropParams src, Float scale, String ext) {
        CropParams params = getDummy(inputPath, outputPath);
        float s = scale != null ? scale : 1f;
        if (src != null) {
            params.left = Math.round(src.left * s);
            params.top = Math.round(src.top * s);
            params.width = Math.round(src.width * s);
            params.height = Math.round(src.height * s);
            params.angle = src.angle;
            params.resizeScale = src.resizeScale;
            params.quality = src.quality;
            params.exifDegrees = src.exifDegrees;
            params.exifTranslation = src.exifTranslation;
            params.shouldCrop = src.shouldCrop;
        }
        params.format = ".png".equalsIgnoreCase(ext) ? Bitmap.CompressFormat.PNG.ordinal()
                : Bitmap.CompressFormat.JPEG.ordinal();
        return params;
    }
}
