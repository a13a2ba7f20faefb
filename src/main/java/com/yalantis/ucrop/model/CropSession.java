// Stand-in for the copied uCrop fork's CropSession: a saved crop frame and image matrix to restore.
package com.yalantis.ucrop.model;

import android.graphics.Matrix;
import android.graphics.RectF;

public class CropSession {
    public RectF cropView;
    public Matrix imageMatrix;
    public boolean needToRestore;
}
