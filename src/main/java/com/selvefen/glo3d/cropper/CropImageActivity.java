// Stand-in for the copied image-cropper library's CropImageActivity: crop screen started by CropImage.activity(uri).
package com.selvefen.glo3d.cropper;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import com.selvefen.glo3d.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Crops the full-resolution source with the window's points, scales it down to the requested
 * size and writes it to the output uri (a cache file when none was given). RESULT_OK carries a
 * CropImage.ActivityResult; a failure gives CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE with the error
 * in it; back gives RESULT_CANCELED. Needs a theme with an action bar for its menu.
 */
public class CropImageActivity extends AppCompatActivity {

    private CropImageView mCropImageView;
    private CropImageOptions mOptions;
    private Uri mSource;
    /**
     * Set on the first crop tap and never cleared, since the screen finishes once the write ends;
     * it stops a second write starting meanwhile.
     */
    private boolean mCropping;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mCropImageView = new CropImageView(this);
        mCropImageView.setId(R.id.cropImageView);
        setContentView(mCropImageView);
        setTitle(R.string.crop_image_activity_title);

        mSource = getIntent().getParcelableExtra(CropImage.CROP_IMAGE_EXTRA_SOURCE);
        // Started without options, the screen uses defaults, so mOptions is never null after this.
        mOptions = (CropImageOptions) getIntent().getSerializableExtra(CropImage.CROP_IMAGE_EXTRA_OPTIONS);
        if (mOptions == null) mOptions = new CropImageOptions();
        if (mOptions.isFixAspectRatio()) mCropImageView.setAspectRatio(mOptions.aspectRatioX, mOptions.aspectRatioY);
        try {
            // Without a source the screen finishes at once with an error result instead of showing
            // an empty view.
            if (mSource == null) throw new IOException(getString(R.string.error_input_data_is_absent));
            mCropImageView.setImageUri(mSource);
        } catch (IOException e) {
            finishWithResult(null, e);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.crop_image_menu, menu);
        // The caption set through setCropMenuCropButtonTitle replaces the crop item's title.
        if (mOptions.cropMenuCropButtonTitle != null) {
            menu.findItem(R.id.crop_image_menu_crop).setTitle(mOptions.cropMenuCropButtonTitle);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.crop_image_menu_crop) {
            // Ignored while a crop is being written.
            if (!mCropping) cropImage();
        } else if (id == R.id.crop_image_menu_rotate_left) {
            mCropImageView.rotateImage(-90);
        } else if (id == R.id.crop_image_menu_rotate_right) {
            mCropImageView.rotateImage(90);
        } else if (id == R.id.crop_image_menu_flip_horizontally) {
            mCropImageView.flipImageHorizontally();
        } else if (id == R.id.crop_image_menu_flip_vertically) {
            mCropImageView.flipImageVertically();
        } else if (id == android.R.id.home) {
            // Up closes without setResult, so the caller gets RESULT_CANCELED.
            finish();
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    private void cropImage() {
        mCropping = true;
        // Points and image size are read here on the UI thread, before the background work starts.
        final float[] points = mCropImageView.getCropPoints();
        final Rect whole = mCropImageView.getWholeImageRect();
        // Without an output uri every crop goes to the same cache file, replacing the last one.
        final Uri output = mOptions.outputUri != null ? Uri.parse(mOptions.outputUri)
                : Uri.fromFile(new File(getCacheDir(), "cropped.jpg"));
        new Thread(() -> {
            Exception error = null;
            try {
                // Any exception, not only IOException, is caught so the screen still finishes with
                // an error result.
                writeCrop(points, whole, output);
            } catch (Exception e) {
                error = e;
            }
            final Exception result = error;
            // Back on the UI thread because finishing reads the crop view and sets the result.
            runOnUiThread(() -> finishWithResult(output, result));
        }).start();
    }

    private void writeCrop(float[] points, Rect whole, Uri output) throws IOException {
        Bitmap source;
        try (InputStream in = getContentResolver().openInputStream(mSource)) {
            source = BitmapFactory.decodeStream(in);
        }
        if (source == null) throw new IOException("Cannot decode " + mSource);
        float[] scaled = points.clone();
        // Points are on the original size; the decoded size normally matches it.
        for (int i = 0; i < 8; i += 2) {
            // The points were measured on an image of wholeImageRect's size; with that 4000 wide
            // and the decode 2000 wide, each x is halved.
            scaled[i] *= (float) source.getWidth() / whole.width();
            scaled[i + 1] *= (float) source.getHeight() / whole.height();
        }
        // Zero ratios tell cropBitmap not to trim, since it trims only when both are above 0.
        Bitmap cropped = BitmapUtils.cropBitmap(source, scaled,
                mOptions.isFixAspectRatio() ? mOptions.aspectRatioX : 0, mOptions.isFixAspectRatio() ? mOptions.aspectRatioY : 0);
        // The full-size source is freed before the resize and encode, so it and the output copies
        // are not held at once.
        source.recycle();
        if (mOptions.outputRequestSizeOptions == CropImageView.RequestSizeOptions.RESIZE_INSIDE
                && mOptions.outputRequestWidth > 0 && mOptions.outputRequestHeight > 0
                && (cropped.getWidth() > mOptions.outputRequestWidth || cropped.getHeight() > mOptions.outputRequestHeight)) {
            // Only shrinks; a crop already inside the requested size is saved as it is.
            float scale = Math.min((float) mOptions.outputRequestWidth / cropped.getWidth(),
                    (float) mOptions.outputRequestHeight / cropped.getHeight());
            Bitmap resized = Bitmap.createScaledBitmap(cropped, Math.max(1, Math.round(cropped.getWidth() * scale)),
                    Math.max(1, Math.round(cropped.getHeight() * scale)), true);
            // createScaledBitmap can hand back the same bitmap, which must not be recycled while
            // it is still to be written.
            if (resized != cropped) cropped.recycle();
            cropped = resized;
        }
        try (OutputStream out = getContentResolver().openOutputStream(output)) {
            // A stream that cannot be opened or a failed encode becomes an IOException, reported
            // as an error result.
            if (out == null || !cropped.compress(mOptions.outputCompressFormat, mOptions.outputCompressQuality, out)) {
                throw new IOException("Cannot write " + output);
            }
        } finally {
            // Freed whether or not the write succeeded.
            cropped.recycle();
        }
    }

    private void finishWithResult(Uri output, Exception error) {
        // The output uri is passed only on success, so callers see an output uri only when the
        // write completed.
        CropImage.ActivityResult result = new CropImage.ActivityResult(mSource, error == null ? output : null, error,
                mCropImageView.getCropPoints(), mCropImageView.getCropRect(), mCropImageView.getRotatedDegrees(),
                mCropImageView.getWholeImageRect(), mCropImageView.getSampleSize());
        setResult(error == null ? RESULT_OK : CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE,
                new Intent().putExtra(CropImage.CROP_IMAGE_EXTRA_RESULT, result));
        finish();
    }
}
