// Stand-in for the copied uCrop fork's crop screen: crops the input with the UCrop options and returns the output uri.
package com.yalantis.ucrop;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.selvefen.glo3d.R;
import com.yalantis.ucrop.callback.BitmapCropCallback;
import com.yalantis.ucrop.view.GestureCropImageView;
import com.yalantis.ucrop.view.OverlayView;
import com.yalantis.ucrop.view.TransformImageView;
import com.yalantis.ucrop.view.UCropView;

/**
 * RESULT_OK carries the output uri (UCrop.getOutput), size and offset; a failure gives
 * UCrop.RESULT_ERROR with the exception under UCrop.EXTRA_ERROR; back gives RESULT_CANCELED.
 * Needs a theme with an action bar for its Crop action.
 */
public class UCropActivity extends AppCompatActivity {

    /**
     * mLoaded opens the Crop action once the image has loaded. mCropping stops a second crop from
     * starting, and it stays set because both crop outcomes finish the activity.
     */
    private GestureCropImageView mCropImageView;
    private Bitmap.CompressFormat mCompressFormat = UCropConst.DEFAULT_COMPRESS_FORMAT;
    private int mCompressQuality = 90;
    private boolean mLoaded;
    private boolean mCropping;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UCropView cropView = new UCropView(this);
        cropView.setId(R.id.ucrop);
        cropView.setBackgroundColor(ContextCompat.getColor(this, R.color.ucrop_gray_primary));
        setContentView(cropView);
        mCropImageView = cropView.getCropImageView();
        OverlayView overlay = cropView.getOverlayView();

        // getExtras is null when the intent carries no extras. The empty bundle lets every read
        // below fall back to its default, and the missing uris then end in the error path.
        Bundle extras = getIntent().getExtras() != null ? getIntent().getExtras() : new Bundle();
        Uri input = extras.getParcelable(UCrop.EXTRA_INPUT_URI);
        Uri output = extras.getParcelable(UCrop.EXTRA_OUTPUT_URI);

        String formatName = extras.getString(UCrop.Options.EXTRA_COMPRESSION_FORMAT_NAME);
        // The name must match a Bitmap.CompressFormat constant exactly, such as "PNG"; an empty or
        // absent name keeps JPEG.
        if (!TextUtils.isEmpty(formatName)) mCompressFormat = Bitmap.CompressFormat.valueOf(formatName);
        mCompressQuality = extras.getInt(UCrop.Options.EXTRA_COMPRESSION_QUALITY, 90);

        overlay.setFreestyleCropEnabled(extras.getBoolean(UCrop.Options.EXTRA_FREE_STYLE_CROP, false));
        overlay.setKeepAspectRatioCropEnabled(extras.getBoolean(UCrop.Options.EXTRA_KEEP_ASPECT_RATIO_CROP, true));
        overlay.setDimmedColor(ContextCompat.getColor(this, R.color.ucrop_color_default_dimmed));
        overlay.setCropFrameColor(ContextCompat.getColor(this, R.color.ucrop_color_default_crop_frame));
        overlay.setCropFrameStrokeWidth(getResources().getDimensionPixelSize(R.dimen.ucrop_default_crop_frame_stoke_width));
        overlay.setCropGridColor(ContextCompat.getColor(this, R.color.ucrop_color_default_crop_grid));
        overlay.setCropGridFrameColor(Color.WHITE);
        overlay.setCropGridStrokeWidth(getResources().getDimensionPixelSize(R.dimen.ucrop_default_crop_grid_stoke_width));
        overlay.setCropGridRowCount(extras.getInt(UCrop.Options.EXTRA_CROP_GRID_ROW_COUNT, 2));
        overlay.setCropGridColumnCount(extras.getInt(UCrop.Options.EXTRA_CROP_GRID_COLUMN_COUNT, 2));

        float ratioX = extras.getFloat(UCrop.Options.EXTRA_ASPECT_RATIO_X, 0f);
        float ratioY = extras.getFloat(UCrop.Options.EXTRA_ASPECT_RATIO_Y, 0f);
        // An x:y of 4:3 sets 1.33; if either side is not positive it sets 0f, which AspectRatio
        // uses to mean the image's own ratio.
        mCropImageView.setTargetAspectRatio(ratioX > 0 && ratioY > 0 ? ratioX / ratioY : 0f);
        int maxX = extras.getInt(UCrop.Options.EXTRA_MAX_SIZE_X, 0);
        int maxY = extras.getInt(UCrop.Options.EXTRA_MAX_SIZE_Y, 0);
        if (maxX > 0 && maxY > 0) {
            mCropImageView.setMaxResultImageSizeX(maxX);
            mCropImageView.setMaxResultImageSizeY(maxY);
        }

        // The listener is set before setImageUri so that both load success and load failure are
        // caught.
        mCropImageView.setTransformImageListener(new TransformImageView.TransformImageListener() {
            @Override
            public void onLoadComplete() {
                mLoaded = true;
            }

            @Override
            public void onLoadFailure(Exception e) {
                finishWithError(e);
            }

            @Override
            public void onRotate(float currentAngle) {
            }

            @Override
            public void onScale(float currentScale) {
            }
        });

        // finishWithError only queues the finish, so the return is needed to skip loading the
        // image.
        if (input == null || output == null) {
            finishWithError(new NullPointerException(getString(R.string.error_input_data_is_absent)));
            return;
        }
        // Exceptions thrown at once by setImageUri get the same error result as load failures
        // reported later through the listener.
        try {
            mCropImageView.setImageUri(input, output);
        } catch (Exception e) {
            finishWithError(e);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The Crop action is added in code and always shown, which is why the theme must have an
        // action bar.
        menu.add(Menu.NONE, R.id.action_crop, Menu.NONE, R.string.crop)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_crop) {
            // Taps before the load finishes or during a crop are consumed and ignored.
            if (mLoaded && !mCropping) crop();
            return true;
        }
        if (item.getItemId() == android.R.id.home) {
            // Finishing without setResult returns RESULT_CANCELED.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void crop() {
        mCropping = true;
        // The crop is written with the format and quality parsed from the extras, and the callback
        // reports the outcome.
        mCropImageView.cropAndSaveImage(mCompressFormat, mCompressQuality, null, 1, new BitmapCropCallback() {
            @Override
            public void onBitmapCropped(Uri resultUri, int offsetX, int offsetY, int imageWidth, int imageHeight) {
                // The keys match UCrop's constants, so UCrop.getOutput reads the uri back from
                // this intent.
                setResult(RESULT_OK, new Intent()
                        .putExtra(UCrop.EXTRA_OUTPUT_URI, resultUri)
                        .putExtra(UCrop.EXTRA_OUTPUT_IMAGE_WIDTH, imageWidth)
                        .putExtra(UCrop.EXTRA_OUTPUT_IMAGE_HEIGHT, imageHeight)
                        .putExtra(UCrop.EXTRA_OUTPUT_OFFSET_X, offsetX)
                        .putExtra(UCrop.EXTRA_OUTPUT_OFFSET_Y, offsetY));
                finish();
            }

            @Override
            public void onCropFailure(Throwable t) {
                finishWithError(t);
            }

            @Override
            public void onProgress(int type, int value) {
            }
        });
    }

    private void finishWithError(Throwable t) {
        // A Throwable is Serializable, so it goes into the result intent as a serializable extra.
        setResult(UCrop.RESULT_ERROR, new Intent().putExtra(UCrop.EXTRA_ERROR, t));
        finish();
    }
}
