// Stand-in for the copied uCrop fork's UCrop entry point: options, starting UCropActivity, reading its output.
package com.yalantis.ucrop;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

/**
 * Extras use the "glo3d_crop." keys that the crop screens (UCropActivity, and the app's
 * CropFragment through Options.getOptionBundle) read.
 */
public class UCrop {

    /**
     * start() passes this request code to startActivityForResult, so the caller's onActivityResult
     * matches the crop result on 69.
     */
    public static final int REQUEST_CROP = 69;
    /**
     * UCropActivity sets this result code on any failure and puts the Throwable under EXTRA_ERROR.
     */
    public static final int RESULT_ERROR = 96;

    /**
     * Every extra key is built from this prefix, and the builder and UCropActivity both use these
     * constants, so a key changed here changes on both sides.
     */
    private static final String EXTRA_PREFIX = "glo3d_crop";
    public static final String EXTRA_INPUT_URI = EXTRA_PREFIX + ".InputUri";
    public static final String EXTRA_OUTPUT_URI = EXTRA_PREFIX + ".OutputUri";
    public static final String EXTRA_OUTPUT_IMAGE_WIDTH = EXTRA_PREFIX + ".ImageWidth";
    public static final String EXTRA_OUTPUT_IMAGE_HEIGHT = EXTRA_PREFIX + ".ImageHeight";
    public static final String EXTRA_OUTPUT_OFFSET_X = EXTRA_PREFIX + ".OffsetX";
    public static final String EXTRA_OUTPUT_OFFSET_Y = EXTRA_PREFIX + ".OffsetY";
    public static final String EXTRA_ERROR = EXTRA_PREFIX + ".Error";

    /**
     * Holds the input and output uris plus any merged options; start copies the whole bundle into
     * the intent extras.
     */
    private final Bundle mCropOptionsBundle = new Bundle();

    private UCrop(Uri source, Uri destination) {
        mCropOptionsBundle.putParcelable(EXTRA_INPUT_URI, source);
        mCropOptionsBundle.putParcelable(EXTRA_OUTPUT_URI, destination);
    }

    public static UCrop of(Uri source, Uri destination) {
        return new UCrop(source, destination);
    }

    /**
     * putAll copies the current entries, so options set after this call do not reach this builder.
     * No option setter writes the uri keys, so the uris survive the merge.
     */
    public UCrop withOptions(Options options) {
        mCropOptionsBundle.putAll(options.getOptionBundle());
        return this;
    }

    /**
     * Opens UCropActivity; the result comes to onActivityResult under REQUEST_CROP.
     */
    public void start(Activity activity) {
        // This is an explicit intent to UCropActivity, so that activity must be declared in the
        // app manifest.
        Intent intent = new Intent(activity, UCropActivity.class);
        intent.putExtras(mCropOptionsBundle);
        activity.startActivityForResult(intent, REQUEST_CROP);
    }

    /**
     * The cropped file's uri from a RESULT_OK result, or null.
     */
    public static Uri getOutput(Intent intent) {
        // This reads the key UCropActivity fills on success. An error or cancel result lacks it,
        // so the call returns null; the intent itself must not be null.
        return intent.getParcelableExtra(EXTRA_OUTPUT_URI);
    }

    public static class Options {
        /**
         * No setter writes this key. UCropActivity parses it as a Bitmap.CompressFormat constant
         * name and keeps JPEG when it is absent or empty.
         */
        public static final String EXTRA_COMPRESSION_FORMAT_NAME = EXTRA_PREFIX + ".CompressionFormatName";
        public static final String EXTRA_COMPRESSION_QUALITY = EXTRA_PREFIX + ".CompressionQuality";
        public static final String EXTRA_ALLOWED_GESTURES = EXTRA_PREFIX + ".AllowedGestures";
        public static final String EXTRA_FREE_STYLE_CROP = EXTRA_PREFIX + ".FreeStyleCrop";
        public static final String EXTRA_KEEP_ASPECT_RATIO_CROP = EXTRA_PREFIX + ".KeepAspectRatioCrop";
        public static final String EXTRA_CROP_GRID_ROW_COUNT = EXTRA_PREFIX + ".CropGridRowCount";
        public static final String EXTRA_CROP_GRID_COLUMN_COUNT = EXTRA_PREFIX + ".CropGridColumnCount";
        public static final String EXTRA_HIDE_BOTTOM_CONTROLS = EXTRA_PREFIX + ".HideBottomControls";
        public static final String EXTRA_MORE_EDIT_OPTIONS = EXTRA_PREFIX + ".MoreEditOptions";
        public static final String EXTRA_ASPECT_RATIO_X = EXTRA_PREFIX + ".AspectRatioX";
        public static final String EXTRA_ASPECT_RATIO_Y = EXTRA_PREFIX + ".AspectRatioY";
        public static final String EXTRA_MAX_SIZE_X = EXTRA_PREFIX + ".MaxSizeX";
        public static final String EXTRA_MAX_SIZE_Y = EXTRA_PREFIX + ".MaxSizeY";

        /**
         * getOptionBundle returns this live bundle rather than a copy.
         */
        private final Bundle mOptionBundle = new Bundle();

        public Bundle getOptionBundle() {
            return mOptionBundle;
        }

        /**
         * UCropActivity uses 90 when this is never set.
         */
        public void setCompressionQuality(int quality) {
            mOptionBundle.putInt(EXTRA_COMPRESSION_QUALITY, quality);
        }

        /**
         * Gesture sets for the scale, rotate and aspect-ratio tabs.
         */
        public void setAllowedGestures(int tabScale, int tabRotate, int tabAspectRatio) {
            // Stored as one int array in the fixed order scale, rotate, aspect ratio.
            mOptionBundle.putIntArray(EXTRA_ALLOWED_GESTURES, new int[]{tabScale, tabRotate, tabAspectRatio});
        }

        public void setFreeStyleCropEnabled(boolean enabled) {
            mOptionBundle.putBoolean(EXTRA_FREE_STYLE_CROP, enabled);
        }

        /**
         * UCropActivity defaults this to true and free-style crop to false.
         */
        public void setKeepAspectRatioCrop(boolean keep) {
            mOptionBundle.putBoolean(EXTRA_KEEP_ASPECT_RATIO_CROP, keep);
        }

        /**
         * Row and column counts each default to 2 in UCropActivity.
         */
        public void setCropGridRowCount(int count) {
            mOptionBundle.putInt(EXTRA_CROP_GRID_ROW_COUNT, count);
        }

        public void setCropGridColumnCount(int count) {
            mOptionBundle.putInt(EXTRA_CROP_GRID_COLUMN_COUNT, count);
        }

        public void setHideBottomControls(boolean hide) {
            mOptionBundle.putBoolean(EXTRA_HIDE_BOTTOM_CONTROLS, hide);
        }

        public void setMoreEditButton(boolean show) {
            mOptionBundle.putBoolean(EXTRA_MORE_EDIT_OPTIONS, show);
        }

        /**
         * Crop frame ratio x:y; 0:0 takes the image's own ratio.
         */
        public void withAspectRatio(int x, int y) {
            // The ints are stored as floats. UCropActivity divides x by y only when both are
            // positive: 16,9 gives about 1.78, while 0,0 or any non-positive side gives 0f.
            mOptionBundle.putFloat(EXTRA_ASPECT_RATIO_X, x);
            mOptionBundle.putFloat(EXTRA_ASPECT_RATIO_Y, y);
        }

        /**
         * Largest output size; a bigger crop is scaled down to fit.
         */
        public void withMaxResultSize(int width, int height) {
            // UCropActivity applies the limits only when both values are positive; otherwise the
            // crop view keeps its own limits.
            mOptionBundle.putInt(EXTRA_MAX_SIZE_X, width);
            mOptionBundle.putInt(EXTRA_MAX_SIZE_Y, height);
        }
    }
}
