// Stand-in for the copied uCrop fork's BitmapCropTask: crops an image file as CropParams describe (android.graphics).
package com.yalantis.ucrop.task;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class BitmapCropTask {

    /**
     * Reads inputPath, orients it by the EXIF values, turns it by angle about its centre, cuts the
     * rect (left, top, width, height) of the turned image, scales that by resizeScale and writes it
     * to outputPath in format (a Bitmap.CompressFormat ordinal) at quality. With shouldCrop false
     * the input file is copied unchanged. Input and output may be the same file.
     */
    public static void crop(String inputPath, String outputPath,
                            int left, int top, int width, int height,
                            float angle, float resizeScale,
                            int format, int quality,
                            int exifDegrees, int exifTranslation,
                            boolean shouldCrop) throws IOException {
        if (!shouldCrop) {
            if (!new File(inputPath).getCanonicalPath().equals(new File(outputPath).getCanonicalPath())) {
                copyFile(inputPath, outputPath);
            }
            return;
        }
        if (width <= 0 || height <= 0) throw new IOException("Empty crop rect " + width + "x" + height);
        Bitmap src = BitmapFactory.decodeFile(inputPath);
        if (src == null) throw new IOException("Cannot decode " + inputPath);

        float scale = resizeScale > 0 ? resizeScale : 1f;
        Matrix m = new Matrix();
        if (exifTranslation < 0) m.postScale(-1f, 1f);
        m.postRotate(exifDegrees);
        moveToOrigin(m, src);
        if (angle != 0f) {
            m.postRotate(angle);
            moveToOrigin(m, src);
        }
        m.postTranslate(-left, -top);
        m.postScale(scale, scale);

        Bitmap out = Bitmap.createBitmap(Math.max(1, Math.round(width * scale)),
                Math.max(1, Math.round(height * scale)), Bitmap.Config.ARGB_8888);
        new Canvas(out).drawBitmap(src, m, new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG));
        src.recycle();

        Bitmap.CompressFormat[] formats = Bitmap.CompressFormat.values();
        Bitmap.CompressFormat compressFormat = format >= 0 && format < formats.length
                ? formats[format] : Bitmap.CompressFormat.JPEG;
        try (OutputStream os = new FileOutputStream(outputPath)) {
            if (!out.compress(compressFormat, quality, os)) throw new IOException("Cannot write " + outputPath);
        } finally {
            out.recycle();
        }
    }

    /**
     * Shifts the matrix so the bitmap's mapped bounds start at 0,0.
     */
    private static void moveToOrigin(Matrix m, Bitmap src) {
        RectF bounds = new RectF(0, 0, src.getWidth(), src.getHeight());
        m.mapRect(bounds);
        m.postTranslate(-bounds.left, -bounds.top);
    }

    private static void copyFile(String from, String to) throws IOException {
        try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
        }
    }
}
