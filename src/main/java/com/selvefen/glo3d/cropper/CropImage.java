// Stand-in for the copied image-cropper library's CropImage: builder that starts CropImageActivity, and its result.
package com.selvefen.glo3d.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;

import java.io.Serializable;

/**
 * Entry point of the crop screen: activity(uri) gives a builder whose options travel to
 * CropImageActivity in the intent, and getActivityResult reads back what that screen replied.
 */
public class CropImage {

    public static final int CROP_IMAGE_ACTIVITY_REQUEST_CODE = 22203;
    /**
     * Result code the crop screen sets on failure, apart from RESULT_OK and RESULT_CANCELED.
     */
    public static final int CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE = 204;

    /**
     * Extra keys shared with CropImageActivity, which reads the first two and writes the third.
     */
    static final String CROP_IMAGE_EXTRA_SOURCE = "CROP_IMAGE_EXTRA_SOURCE";
    static final String CROP_IMAGE_EXTRA_OPTIONS = "CROP_IMAGE_EXTRA_OPTIONS";
    static final String CROP_IMAGE_EXTRA_RESULT = "CROP_IMAGE_EXTRA_RESULT";

    public static ActivityBuilder activity(Uri uri) {
        return new ActivityBuilder(uri);
    }

    /**
     * The result CropImageActivity put in its reply, or null.
     */
    public static ActivityResult getActivityResult(Intent data) {
        // The cast holds because CropImageActivity stores an ActivityResult under this key; a
        // reply without that extra also gives null.
        return data != null ? (ActivityResult) data.getSerializableExtra(CROP_IMAGE_EXTRA_RESULT) : null;
    }

    public static final class ActivityBuilder {
        private final Uri mSource;
        private final CropImageOptions mOptions = new CropImageOptions();

        private ActivityBuilder(Uri source) {
            mSource = source;
        }

        public ActivityBuilder setOutputUri(Uri outputUri) {
            mOptions.outputUri = outputUri != null ? outputUri.toString() : null;
            return this;
        }

        /**
         * Fixes the crop window to x:y.
         */
        public ActivityBuilder setAspectRatio(int aspectRatioX, int aspectRatioY) {
            // The crop screen applies these only when the options report isFixAspectRatio(), and
            // then also trims the saved image to x:y.
            mOptions.aspectRatioX = aspectRatioX;
            mOptions.aspectRatioY = aspectRatioY;
            return this;
        }

        public ActivityBuilder setOutputCompressQuality(int quality) {
            // Passed to Bitmap.compress, which takes 0 to 100.
            mOptions.outputCompressQuality = quality;
            return this;
        }

        /**
         * The output is scaled down to fit inside width x height when larger.
         */
        public ActivityBuilder setRequestedSize(int width, int height) {
            // With a 4000 by 3000 crop and 1000 by 1000 requested, the scale is min(0.25, 0.33) =
            // 0.25, giving 1000 by 750; the crop screen resizes only when both sides asked for are
            // above 0.
            mOptions.outputRequestWidth = width;
            mOptions.outputRequestHeight = height;
            mOptions.outputRequestSizeOptions = CropImageView.RequestSizeOptions.RESIZE_INSIDE;
            return this;
        }

        public ActivityBuilder setCropMenuCropButtonTitle(CharSequence title) {
            // The title is kept as a String so it survives serialization, dropping any styling.
            mOptions.cropMenuCropButtonTitle = title != null ? title.toString() : null;
            return this;
        }

        public Intent getIntent(Activity activity) {
            // The source rides as a Parcelable Uri and the options as a Serializable, matching how
            // CropImageActivity reads them.
            return new Intent(activity, CropImageActivity.class)
                    .putExtra(CROP_IMAGE_EXTRA_SOURCE, mSource)
                    .putExtra(CROP_IMAGE_EXTRA_OPTIONS, mOptions);
        }

        /**
         * The result comes back under CROP_IMAGE_ACTIVITY_REQUEST_CODE.
         */
        public void start(Activity activity) {
            // Callers match this request code in onActivityResult before calling
            // getActivityResult.
            activity.startActivityForResult(getIntent(activity), CROP_IMAGE_ACTIVITY_REQUEST_CODE);
        }
    }

    /**
     * Crop points are the window's corners (top-left, top-right, bottom-right, bottom-left of the
     * output) in pixels of the original image, whose size wholeImageRect gives.
     */
    public static class ActivityResult implements Serializable {
        /**
         * Uris and Rects are held as strings and int arrays because neither class is Serializable,
         * which this result must be to travel as an intent extra.
         */
        private final String mOriginalUri;
        private final String mUri;
        private final Exception mError;
        private final float[] mCropPoints;
        private final int[] mCropRect;
        private final int mRotation;
        private final int[] mWholeImageRect;
        private final int mSampleSize;

        ActivityResult(Uri originalUri, Uri uri, Exception error, float[] cropPoints, Rect cropRect,
                       int rotation, Rect wholeImageRect, int sampleSize) {
            mOriginalUri = originalUri != null ? originalUri.toString() : null;
            mUri = uri != null ? uri.toString() : null;
            mError = error;
            mCropPoints = cropPoints;
            mCropRect = toArray(cropRect);
            mRotation = rotation;
            mWholeImageRect = toArray(wholeImageRect);
            mSampleSize = sampleSize;
        }

        /**
         * A null rect stays null through the conversion both ways.
         */
        private static int[] toArray(Rect r) {
            return r != null ? new int[]{r.left, r.top, r.right, r.bottom} : null;
        }

        private static Rect toRect(int[] a) {
            return a != null ? new Rect(a[0], a[1], a[2], a[3]) : null;
        }

        /**
         * True when no error was recorded; CropImageActivity leaves the uri null whenever it
         * records one.
         */
        public boolean isSuccessful() {
            return mError == null;
        }

        public Uri getOriginalUri() {
            return mOriginalUri != null ? Uri.parse(mOriginalUri) : null;
        }

        public Uri getUri() {
            return mUri != null ? Uri.parse(mUri) : null;
        }

        public Exception getError() {
            return mError;
        }

        /**
         * The cropped image read back from a file output; null for other outputs or on failure.
         */
        public Bitmap getBitmap() {
            // Decodes the file again on every call; a content uri gives null.
            Uri uri = getUri();
            return uri != null && "file".equals(uri.getScheme()) ? BitmapFactory.decodeFile(uri.getPath()) : null;
        }

        public float[] getCropPoints() {
            return mCropPoints;
        }

        public Rect getCropRect() {
            return toRect(mCropRect);
        }

        public int getRotation() {
            return mRotation;
        }

        public Rect getWholeImageRect() {
            return toRect(mWholeImageRect);
        }

        public int getSampleSize() {
            return mSampleSize;
        }
    }
}
