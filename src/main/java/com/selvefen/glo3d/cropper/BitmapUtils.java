// Stand-in for the copied image-cropper library's BitmapUtils: cuts a (possibly turned) crop quad out of an image.
package com.selvefen.glo3d.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class BitmapUtils {

    /**
     * Crops the image at source into output (JPEG, or PNG when the output name ends in .png).
     * points are the crop corners (top-left, top-right, bottom-right, bottom-left of the result)
     * measured on an image of wholeImageRect's size; they are scaled to the source's actual size,
     * so a larger or smaller copy of that image can be cropped the same way. With both aspect
     * values above 0 the result is trimmed, centred, to exactly that ratio.
     */
    public static void cropBitmap(Context context, Uri source, Uri output, float[] points, Rect wholeImageRect,
                                  int aspectRatioX, int aspectRatioY) throws IOException {
        Bitmap bitmap;
        try (InputStream in = context.getContentResolver().openInputStream(source)) {
            bitmap = BitmapFactory.decodeStream(in);
        }
        if (bitmap == null) throw new IOException("Cannot decode " + source);
        float sx = wholeImageRect != null && wholeImageRect.width() > 0 ? (float) bitmap.getWidth() / wholeImageRect.width() : 1f;
        float sy = wholeImageRect != null && wholeImageRect.height() > 0 ? (float) bitmap.getHeight() / wholeImageRect.height() : 1f;
        float[] scaled = new float[8];
        for (int i = 0; i < 8; i += 2) {
            scaled[i] = points[i] * sx;
            scaled[i + 1] = points[i + 1] * sy;
        }
        Bitmap cropped = cropBitmap(bitmap, scaled, aspectRatioX, aspectRatioY);
        bitmap.recycle();
        String path = output.getPath() != null ? output.getPath() : "";
        Bitmap.CompressFormat format = path.toLowerCase(java.util.Locale.ROOT).endsWith(".png")
                ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
        try (OutputStream out = context.getContentResolver().openOutputStream(output)) {
            if (out == null || !cropped.compress(format, 95, out)) throw new IOException("Cannot write " + output);
        } finally {
            cropped.recycle();
        }
    }

    /**
     * Cuts the quad given by points (in the bitmap's pixels) out of the bitmap: the top edge runs
     * from the first point to the second, the left edge from the first to the fourth, so a turned
     * or mirrored quad comes out upright.
     */
    static Bitmap cropBitmap(Bitmap bitmap, float[] points, int aspectRatioX, int aspectRatioY) {
        float topX = points[2] - points[0];
        float topY = points[3] - points[1];
        float leftX = points[6] - points[0];
        float leftY = points[7] - points[1];
        float width = (float) Math.hypot(topX, topY);
        float height = (float) Math.hypot(leftX, leftY);
        if (aspectRatioX > 0 && aspectRatioY > 0) {
            float ratio = (float) aspectRatioX / aspectRatioY;
            if (width / height > ratio) width = height * ratio;
            else height = width / ratio;
        }
        int outW = Math.max(1, Math.round(width));
        int outH = Math.max(1, Math.round(height));
        // Centre of the quad goes to the centre of the result.
        float cx = (points[0] + points[4]) / 2f;
        float cy = (points[1] + points[5]) / 2f;
        Matrix m = new Matrix();
        m.setTranslate(-cx, -cy);
        m.postRotate((float) -Math.toDegrees(Math.atan2(topY, topX)));
        // The left edge points up instead of down for a mirrored quad.
        if (topX * leftY - topY * leftX < 0) m.postScale(1f, -1f);
        m.postTranslate(outW / 2f, outH / 2f);
        Bitmap result = Bitmap.createBitmap(outW, outH, Bitmap.Config.ARGB_8888);
        new Canvas(result).drawBitmap(bitmap, m, new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG));
        return result;
    }
}
