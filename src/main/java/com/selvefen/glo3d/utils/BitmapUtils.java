package com.selvefen.glo3d.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.YuvImage;
import android.media.Image;
import android.net.Uri;
import android.util.Log;

import com.selvefen.glo3d.App;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * Bitmap scaling, rounding, loading and camera frame conversion.
 */
public class BitmapUtils {

    private static final String TAG = "BitmapUtils";

    /**
     * Scales so the longer side becomes size (up or down), keeping the aspect ratio. A percent
     * above 0 scales both sides to that percentage of the source instead, and size is ignored.
     * The result is always a new bitmap; the source is recycled only when asked.
     */
    public static Bitmap getScaledBitmap2(Bitmap bitmap, int size, int percent, boolean recycleSource) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        float scale = percent > 0 ? percent / 100f : size / (float) Math.max(w, h);
        int dstW = Math.max(1, Math.round(w * scale));
        int dstH = Math.max(1, Math.round(h * scale));

        Bitmap scaled = Bitmap.createBitmap(dstW, dstH, bitmap.getConfig() != null ? bitmap.getConfig() : Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(scaled);
        canvas.drawBitmap(bitmap, new Rect(0, 0, w, h), new Rect(0, 0, dstW, dstH), new Paint(Paint.FILTER_BITMAP_FLAG));

        if (recycleSource) bitmap.recycle();
        return scaled;
    }

    /**
     * Stretches to exactly newWidth × newHeight.
     */
    public static Bitmap getResizedBitmap(Bitmap bitmap, int newWidth, int newHeight) {
        Matrix matrix = new Matrix();
        matrix.postScale(newWidth / (float) bitmap.getWidth(), newHeight / (float) bitmap.getHeight());
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * A copy with corners rounded by the radius in pixels; the corners are transparent.
     */
    public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, int radiusPx) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        canvas.drawRoundRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()), radiusPx, radiusPx, paint);
        return output;
    }

    /**
     * Decodes an image from a file path or a file:// or content:// URI string; null when it
     * cannot be read.
     */
    public static Bitmap loadBitmap(String url) {
        if (url == null) return null;
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        if (scheme == null || "file".equals(scheme)) {
            return BitmapFactory.decodeFile(scheme == null ? url : uri.getPath());
        }
        try (InputStream in = App.getInstance().getContentResolver().openInputStream(uri)) {
            return BitmapFactory.decodeStream(in);
        } catch (IOException | SecurityException e) {
            Log.e(TAG, "loadBitmap: " + e.getMessage());
            return null;
        }
    }

    /**
     * Packs a YUV_420_888 camera image into NV21 (Y plane, then interleaved V/U), honouring each
     * plane's row and pixel strides.
     */
    public static byte[] YUV420toNV21(Image image) {
        int width = image.getWidth();
        int height = image.getHeight();
        Image.Plane[] planes = image.getPlanes();
        byte[] nv21 = new byte[width * height * 3 / 2];

        // Y
        ByteBuffer yBuffer = planes[0].getBuffer();
        int yRowStride = planes[0].getRowStride();
        int yPixelStride = planes[0].getPixelStride();
        int pos = 0;
        for (int row = 0; row < height; row++) {
            int rowStart = row * yRowStride;
            if (yPixelStride == 1) {
                yBuffer.position(rowStart);
                yBuffer.get(nv21, pos, width);
                pos += width;
            } else {
                for (int col = 0; col < width; col++) nv21[pos++] = yBuffer.get(rowStart + col * yPixelStride);
            }
        }

        // V and U, interleaved as V,U
        ByteBuffer uBuffer = planes[1].getBuffer();
        ByteBuffer vBuffer = planes[2].getBuffer();
        int uvRowStride = planes[1].getRowStride();
        int uvPixelStride = planes[1].getPixelStride();
        int chromaHeight = height / 2;
        int chromaWidth = width / 2;
        for (int row = 0; row < chromaHeight; row++) {
            for (int col = 0; col < chromaWidth; col++) {
                int index = row * uvRowStride + col * uvPixelStride;
                nv21[pos++] = vBuffer.get(index);
                nv21[pos++] = uBuffer.get(index);
            }
        }
        return nv21;
    }

    /**
     * Encodes an NV21 frame as a full-quality JPEG; null when encoding fails.
     */
    public static byte[] NV21toJPEG(byte[] nv21, int width, int height) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        YuvImage yuv = new YuvImage(nv21, ImageFormat.NV21, width, height, null);
        if (!yuv.compressToJpeg(new Rect(0, 0, width, height), 100, out)) return null;
        return out.toByteArray();
    }

    /**
     * Turns a saved super-selfie frame (internal storage) upright and crops it to what the preview
     * showed, in place: rotates by the capture orientation, then keeps the top correctionFactor
     * share of the height (1 keeps it all), as the shrunk preview container cut off the rest.
     */
    public static void prepareForSuperSelfie(Context context, String filename, int orientation, float correctionFactor) {
        File file = new SaveManager(context).getFileFromInt(filename);
        Bitmap source = BitmapFactory.decodeFile(file.getAbsolutePath());
        if (source == null) return;

        Bitmap result = source;
        if (orientation % 360 != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(orientation);
            result = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
        }
        if (correctionFactor > 0 && correctionFactor < 1) {
            int visibleHeight = Math.max(1, Math.round(result.getHeight() * correctionFactor));
            result = Bitmap.createBitmap(result, 0, 0, result.getWidth(), visibleHeight);
        }
        if (result == source) return;

        try (FileOutputStream out = new FileOutputStream(file)) {
            result.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } catch (IOException e) {
            Log.e(TAG, "prepareForSuperSelfie: " + e.getMessage());
        }
    }
}
