// Stand-in for the copied uCrop fork's TransformImageView: loads an image (EXIF-oriented) and moves it by a matrix.
package com.yalantis.ucrop.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.DisplayMetrics;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.exifinterface.media.ExifInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * An image view whose display follows a single matrix. setImageUri decodes a sampled-down, upright
 * bitmap and resets the layout flag; onImageLaidOut then runs once both the image and the view
 * have a size; after that, the post methods change the matrix and report the new scale or angle.
 */
public class TransformImageView extends AppCompatImageView {

    public interface TransformImageListener {
        void onLoadComplete();

        void onLoadFailure(Exception e);

        void onRotate(float currentAngle);

        void onScale(float currentScale);
    }

    /**
     * All transforms add up in this one matrix. setImageMatrix copies any other matrix into it and
     * getImageMatrix hands out copies, so outside code changes it only through this class.
     */
    protected final Matrix mCurrentImageMatrix = new Matrix();
    /**
     * Scratch array reused by getCurrentScale and getCurrentAngle to read the matrix without
     * allocating each time.
     */
    private final float[] mMatrixValues = new float[9];
    protected TransformImageListener mTransformImageListener;
    private int mMaxBitmapSize;

    // The input as a local file (content is copied to the cache first) and where the crop goes.
    protected String mInputPath;
    protected Uri mOutputUri;
    protected int mExifDegrees;
    /**
     * Holds 1 or -1; -1 means the EXIF data marks the image as mirrored, which setImageUri undoes
     * with a horizontal flip before the rotation.
     */
    protected int mExifTranslation = 1;
    // Size of the input after its EXIF orientation, at full resolution.
    protected int mOrientedWidth;
    protected int mOrientedHeight;
    /**
     * Cleared on each load and set when onImageLaidOut is called for it, so the callback runs once
     * per loaded image.
     */
    protected boolean mImageLaidOut;

    public TransformImageView(Context context) {
        this(context, null);
    }

    public TransformImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
    }

    public void setTransformImageListener(TransformImageListener listener) {
        mTransformImageListener = listener;
    }

    /**
     * Largest side of the bitmap shown; 0 uses the screen's larger side.
     */
    public void setMaxBitmapSize(int maxBitmapSize) {
        mMaxBitmapSize = maxBitmapSize;
    }

    public int getMaxBitmapSize() {
        // Any value of zero or less falls back to the screen; on a 1080 by 1920 display that gives
        // 1920.
        if (mMaxBitmapSize > 0) return mMaxBitmapSize;
        DisplayMetrics dm = getResources().getDisplayMetrics();
        return Math.max(dm.widthPixels, dm.heightPixels);
    }

    /**
     * Loads the input (sampled down to the max bitmap size, turned upright by its EXIF data) and
     * remembers the output. Throws when the input cannot be read.
     */
    public void setImageUri(Uri inputUri, Uri outputUri) throws Exception {
        mOutputUri = outputUri;
        mInputPath = localPath(inputUri);

        // ExifInterface is built from a file path here, which is why localPath must produce a real
        // file for every kind of URI.
        ExifInterface exif = new ExifInterface(mInputPath);
        mExifDegrees = exif.getRotationDegrees();
        mExifTranslation = exif.isFlipped() ? -1 : 1;

        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(mInputPath, bounds);
        // With inJustDecodeBounds no pixels are decoded; an unreadable file leaves the size
        // non-positive, and the load fails before any bitmap is made.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) throw new IOException("Cannot decode " + inputUri);
        BitmapFactory.Options options = new BitmapFactory.Options();
        int maxSize = getMaxBitmapSize();
        options.inSampleSize = 1;
        // Doubles the sample size until the larger side fits, using integer division. For 4000 by
        // 3000 with a limit of 1920: 4000 gives 2, 2000 still exceeds it so 4, and 1000 fits, so a
        // bitmap of about 1000 by 750 is decoded.
        while (Math.max(bounds.outWidth, bounds.outHeight) / options.inSampleSize > maxSize) {
            options.inSampleSize *= 2;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(mInputPath, options);
        if (bitmap == null) throw new IOException("Cannot decode " + inputUri);

        // Turns of 90 and 270 degrees swap the sides. The oriented size comes from the bounds, so
        // it stays at full resolution even when the bitmap was sampled down: 4000 by 3000 turned
        // 90 degrees gives 3000 by 4000.
        boolean sideways = mExifDegrees % 180 != 0;
        mOrientedWidth = sideways ? bounds.outHeight : bounds.outWidth;
        mOrientedHeight = sideways ? bounds.outWidth : bounds.outHeight;
        if (mExifDegrees != 0 || mExifTranslation < 0) {
            Matrix m = new Matrix();
            // The mirror goes first and the rotation after it, both baked into a new bitmap, so
            // the view's matrix starts from an upright image.
            if (mExifTranslation < 0) m.postScale(-1f, 1f);
            m.postRotate(mExifDegrees);
            Bitmap oriented = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
            // createBitmap may return the same instance, which must not be recycled while it is
            // still in use.
            if (oriented != bitmap) bitmap.recycle();
            bitmap = oriented;
        }
        // Reset before the new drawable goes in. If the view already has a size the callback runs
        // right away; otherwise onLayout runs it after the requested layout.
        mImageLaidOut = false;
        setImageBitmap(bitmap);
        requestLayout();
        if (getWidth() > 0 && getHeight() > 0) {
            mImageLaidOut = true;
            onImageLaidOut();
        }
    }

    private String localPath(Uri uri) throws IOException {
        // File URIs and bare paths are read in place; any other scheme goes through the content
        // resolver into one fixed cache file, which each load overwrites.
        if ("file".equals(uri.getScheme()) || uri.getScheme() == null) return uri.getPath();
        File copy = new File(getContext().getCacheDir(), "ucrop_input");
        try (InputStream in = getContext().getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(copy)) {
            // openInputStream can return null, which is treated the same as an unreadable input.
            if (in == null) throw new IOException("Cannot open " + uri);
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
        }
        return copy.getAbsolutePath();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Needs a drawable as well as a size, so a layout before any image is loaded does not use
        // up the callback.
        if (!mImageLaidOut && getDrawable() != null && getWidth() > 0 && getHeight() > 0) {
            mImageLaidOut = true;
            onImageLaidOut();
        }
    }

    /**
     * Called once the loaded image and this view both have a size.
     */
    protected void onImageLaidOut() {
    }

    protected float drawableWidth() {
        Drawable d = getDrawable();
        return d != null ? d.getIntrinsicWidth() : 0;
    }

    protected float drawableHeight() {
        Drawable d = getDrawable();
        return d != null ? d.getIntrinsicHeight() : 0;
    }

    public float getCurrentScale() {
        mCurrentImageMatrix.getValues(mMatrixValues);
        // Length of the matrix's first column, which stays equal to the scale under rotation:
        // scale 2 turned 90 degrees holds 0 and 2 there, and hypot gives 2.
        return (float) Math.hypot(mMatrixValues[Matrix.MSCALE_X], mMatrixValues[Matrix.MSKEW_Y]);
    }

    /**
     * Clockwise turn of the image in degrees, -180..180.
     */
    public float getCurrentAngle() {
        mCurrentImageMatrix.getValues(mMatrixValues);
        // For a turn of θ the matrix holds cos θ at MSCALE_X and minus sin θ at MSKEW_X, so
        // negating atan2 gives θ back, positive clockwise on a screen whose y axis points down.
        return (float) -Math.toDegrees(Math.atan2(mMatrixValues[Matrix.MSKEW_X], mMatrixValues[Matrix.MSCALE_X]));
    }

    public void postScale(float deltaScale, float px, float py) {
        // A factor of 0 would collapse the matrix beyond recovery and 1 changes nothing, so both
        // are ignored and no scale event is sent.
        if (deltaScale == 0f || deltaScale == 1f) return;
        mCurrentImageMatrix.postScale(deltaScale, deltaScale, px, py);
        setImageMatrix(mCurrentImageMatrix);
        // The listener gets the absolute scale after the change, not the factor that was applied.
        if (mTransformImageListener != null) mTransformImageListener.onScale(getCurrentScale());
    }

    public void postRotate(float deltaAngle, float px, float py) {
        if (deltaAngle == 0f) return;
        mCurrentImageMatrix.postRotate(deltaAngle, px, py);
        setImageMatrix(mCurrentImageMatrix);
        if (mTransformImageListener != null) mTransformImageListener.onRotate(getCurrentAngle());
    }

    public void postTranslate(float dx, float dy) {
        // Unlike scaling and rotation, translation notifies no listener.
        if (dx == 0f && dy == 0f) return;
        mCurrentImageMatrix.postTranslate(dx, dy);
        setImageMatrix(mCurrentImageMatrix);
    }

    @Override
    public void setImageMatrix(Matrix matrix) {
        // Copies a foreign matrix into the shared one and always passes the shared instance on, so
        // getCurrentScale and getCurrentAngle read the matrix that was last set.
        if (matrix != mCurrentImageMatrix) mCurrentImageMatrix.set(matrix);
        super.setImageMatrix(mCurrentImageMatrix);
    }

    /**
     * A copy of the current matrix.
     */
    @Override
    public Matrix getImageMatrix() {
        return new Matrix(mCurrentImageMatrix);
    }
}
