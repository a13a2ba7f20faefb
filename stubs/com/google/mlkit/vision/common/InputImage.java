// Stand-in for ML Kit's InputImage: a bitmap or camera frame plus its rotation, read as grey levels by the stand-in detectors.
package com.google.mlkit.vision.common;

import android.graphics.Bitmap;
import android.media.Image;

import com.google.zxing.RGBLuminanceSource;

import java.nio.ByteBuffer;

/**
 * Holds a bitmap or a camera frame with its rotation and, unlike ML Kit's InputImage, offers
 * readLuminance, which turns either source into upright grey bytes: bitmaps through ZXing's
 * RGBLuminanceSource, frames by reading only the first plane with its row and pixel strides.
 * rotate then remaps each pixel into a new buffer, swapping width and height for 90 and 270.
 */
public class InputImage {
    private final Bitmap bitmap;
    private final Image mediaImage;
    private final int rotationDegrees;

    private InputImage(Bitmap bitmap, Image mediaImage, int rotationDegrees) {
        if (rotationDegrees % 90 != 0) {
            throw new IllegalArgumentException("Invalid rotation. Only 0, 90, 180, 270 are supported currently.");
        }
        this.bitmap = bitmap;
        this.mediaImage = mediaImage;
        this.rotationDegrees = ((rotationDegrees % 360) + 360) % 360;
    }

    public static InputImage fromBitmap(Bitmap bitmap, int rotationDegrees) {
        return new InputImage(bitmap, null, rotationDegrees);
    }

    /** Reads the Y plane of a YUV_420_888 frame (what CameraX analysis delivers). */
    public static InputImage fromMediaImage(Image image, int rotationDegrees) {
        return new InputImage(null, image, rotationDegrees);
    }

    /** One byte of luminance per pixel, row by row, already turned upright by the rotation. */
    public static final class Luminance {
        public final int width;
        public final int height;
        public final byte[] data;

        Luminance(int width, int height, byte[] data) {
            this.width = width;
            this.height = height;
            this.data = data;
        }
    }

    /** Used by the stand-in barcode scanner and text recognizer. */
    public Luminance readLuminance() {
        int w;
        int h;
        byte[] grey;
        if (bitmap != null) {
            w = bitmap.getWidth();
            h = bitmap.getHeight();
            int[] pixels = new int[w * h];
            bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
            grey = new RGBLuminanceSource(w, h, pixels).getMatrix();
        } else {
            w = mediaImage.getWidth();
            h = mediaImage.getHeight();
            Image.Plane plane = mediaImage.getPlanes()[0];
            ByteBuffer buf = plane.getBuffer().duplicate();
            int rowStride = plane.getRowStride();
            int pixelStride = plane.getPixelStride();
            grey = new byte[w * h];
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    grey[y * w + x] = buf.get(y * rowStride + x * pixelStride);
                }
            }
        }
        return rotate(new Luminance(w, h, grey), rotationDegrees);
    }

    private static Luminance rotate(Luminance src, int degrees) {
        if (degrees == 0) {
            return src;
        }
        int w = src.width;
        int h = src.height;
        int outW = degrees == 180 ? w : h;
        int outH = degrees == 180 ? h : w;
        byte[] out = new byte[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int nx;
                int ny;
                if (degrees == 90) {
                    nx = h - 1 - y;
                    ny = x;
                } else if (degrees == 180) {
                    nx = w - 1 - x;
                    ny = h - 1 - y;
                } else {
                    nx = y;
                    ny = w - 1 - x;
                }
                out[ny * outW + nx] = src.data[y * w + x];
            }
        }
        return new Luminance(outW, outH, out);
    }
}
