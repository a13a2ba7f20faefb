// Stand-in for OpenCV Android's Utils: copies pixels between Bitmaps and RGBA Mats.
package org.opencv.android;

import android.graphics.Bitmap;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

public class Utils {
    private Utils() {
    }

    /** Fills mat with the bitmap as 8UC4 RGBA. */
    public static void bitmapToMat(Bitmap bmp, Mat mat) {
        int w = bmp.getWidth();
        int h = bmp.getHeight();
        int[] argb = new int[w * h];
        bmp.getPixels(argb, 0, w, 0, 0, w, h);
        // Colours come through getPixels, which undoes premultiplied alpha, so half-transparent
        // pixels get other bytes than in OpenCV's own bitmapToMat, which by default copies the
        // bitmap's stored premultiplied values as they are.
        byte[] rgba = new byte[w * h * 4];
        for (int i = 0; i < argb.length; i++) {
            rgba[4 * i] = (byte) (argb[i] >> 16);
            rgba[4 * i + 1] = (byte) (argb[i] >> 8);
            rgba[4 * i + 2] = (byte) argb[i];
            rgba[4 * i + 3] = (byte) (argb[i] >>> 24);
        }
        mat.create(h, w, CvType.CV_8UC4);
        mat.put(0, 0, rgba);
    }

    /** Writes an 8UC1 (grey), 8UC3 (RGB) or 8UC4 (RGBA) mat of the bitmap's size into the mutable bitmap. */
    public static void matToBitmap(Mat mat, Bitmap bmp) {
        if (mat.rows() != bmp.getHeight() || mat.cols() != bmp.getWidth()) {
            throw new IllegalArgumentException("Mat and Bitmap sizes differ");
        }
        Mat rgba = mat;
        if (mat.type() == CvType.CV_8UC1) {
            rgba = new Mat();
            Imgproc.cvtColor(mat, rgba, Imgproc.COLOR_GRAY2RGBA);
        } else if (mat.type() == CvType.CV_8UC3) {
            rgba = new Mat();
            Imgproc.cvtColor(mat, rgba, Imgproc.COLOR_RGB2RGBA);
        } else if (mat.type() != CvType.CV_8UC4) {
            throw new IllegalArgumentException("Mat type must be 8UC1, 8UC3 or 8UC4");
        }
        byte[] pixels = new byte[bmp.getWidth() * bmp.getHeight() * 4];
        rgba.get(0, 0, pixels);
        int[] argb = new int[bmp.getWidth() * bmp.getHeight()];
        for (int i = 0; i < argb.length; i++) {
            argb[i] = (pixels[4 * i + 3] & 0xff) << 24 | (pixels[4 * i] & 0xff) << 16
                    | (pixels[4 * i + 1] & 0xff) << 8 | (pixels[4 * i + 2] & 0xff);
        }
        bmp.setPixels(argb, 0, bmp.getWidth(), 0, 0, bmp.getWidth(), bmp.getHeight());
        if (rgba != mat) {
            rgba.release();
        }
    }
}
