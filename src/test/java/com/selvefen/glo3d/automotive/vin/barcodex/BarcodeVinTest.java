/*
 * Drives the barcode path of VIN entry: the VIN screen starts BarcodeReader for a result, the
 * reader's analyzer receives one synthetic camera frame, and the returned result fills the VIN
 * field. CameraX delivers no frames under Robolectric, so the AnalyzerSet shadow captures the
 * analyzer the reader registers, and the test calls it directly. frame() draws the VIN as a Code
 * 128 barcode into a 640x480 YUV_420_888 image. It then wraps that image in dynamic proxies for
 * CameraX's ImageProxy and ImageInfo.
 */
package com.selvefen.glo3d.automotive.vin.barcodex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.ImageFormat;
import android.media.Image;
import android.widget.EditText;

import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageInfo;
import androidx.camera.core.ImageProxy;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.Code128Writer;
import com.selvefen.glo3d.R;
import com.selvefen.glo3d.automotive.vin.VinNumActivity;
import com.selvefen.glo3d.automotive.workflow.AutomotiveTestBase;
import com.selvefen.glo3d.photography.TestCamera;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.Executor;

/** VIN by barcode: the VIN screen opens the reader, whose analyzer decodes a camera frame, and the VIN fills the field. */
@Config(shadows = BarcodeVinTest.AnalyzerSet.class)
public class BarcodeVinTest extends AutomotiveTestBase {
    /**
     * The VIN encoded into the barcode and expected back in the field.
     */
    private static final String VIN = "1HGCM82633A004352";
    /**
     * The frame size. The barcode is W - 40 = 600 pixels wide and H / 2 = 240 tall, which leaves
     * 20-pixel side margins and 120-pixel bands above and below it.
     */
    private static final int W = 640, H = 480;

    @Test
    public void barcodeReadFillsTheVinField() throws Exception {
        TestCamera.declare();
        VinNumActivity vin = open(VinNumActivity.class, withPack(VinNumActivity.class, newPack()));
        vin.findViewById(R.id.ll_vin_barcode_detector).performClick();
        idle();
        // Keeps the reader's launch request so that its result can later be routed back to the VIN
        // screen against the same intent.
        ShadowActivity.IntentForResult scan = startedForResult(vin, BarcodeReader.class);
        BarcodeReader reader = open(BarcodeReader.class, scan.intent);
        // The reader binds its camera use case asynchronously, so the test waits until the shadow
        // has captured the analyzer.
        idleUntil(() -> AnalyzerSet.analyzer != null);
        assertNotNull("the reader set no analyzer", AnalyzerSet.analyzer);
        // Analysis runs on the test thread; the reader finishes once it has decoded the VIN, and
        // idleUntil waits for that.
        AnalyzerSet.analyzer.analyze(frame());
        idleUntil(reader::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(reader).getResultCode());
        // The reader's result intent is delivered to the VIN screen by hand, matched to the
        // original request intent.
        shadowOf(vin).receiveResult(scan.intent, Activity.RESULT_OK, shadowOf(reader).getResultIntent());
        assertEquals(VIN, ((EditText) vin.findViewById(R.id.et_vin_number)).getText().toString());
    }

    /** A YUV_420_888 frame whose Y plane shows the VIN as a Code 128 barcode, black on white. */
    private static ImageProxy frame() throws Exception {
        // ZXing encodes the VIN into a bit matrix of the requested size, in which set bits are
        // bars.
        BitMatrix bars = new Code128Writer().encode(VIN, BarcodeFormat.CODE_128, W - 40, H / 2);
        byte[] y = new byte[W * H];
        // Luma 255 everywhere gives a white background before the bars are drawn.
        Arrays.fill(y, (byte) 255);
        for (int r = 0; r < bars.getHeight(); r++)
            for (int c = 0; c < bars.getWidth(); c++) if (bars.get(c, r)) y[(r + H / 4) * W + c + 20] = 0;
        byte[] vu = new byte[W * H / 2];
        // A neutral chroma of 128 leaves the image without colour. One buffer of W * H / 2 bytes
        // backs both the U and V planes.
        Arrays.fill(vu, (byte) 128);
        // Y has pixel stride 1 while U and V have stride 2, and every plane reports a row stride
        // of W.
        Plane[] planes = {new Plane(y, 1), new Plane(vu, 2), new Plane(vu, 2)};
        Image image = new Image() {
            public int getFormat() { return ImageFormat.YUV_420_888; }
            public int getWidth() { return W; }
            public int getHeight() { return H; }
            public long getTimestamp() { return 0; }
            public int getTransform() { return 0; }
            public int getScalingMode() { return 0; }
            public Image.Plane[] getPlanes() { return planes; }
            public void close() { }
        };
        // ImageInfo answers only the rotation, and 0 means the frame is used upright; its other
        // methods return null.
        ImageInfo info = (ImageInfo) Proxy.newProxyInstance(ImageInfo.class.getClassLoader(), new Class<?>[]{ImageInfo.class},
                (p, m, a) -> m.getName().equals("getRotationDegrees") ? 0 : null);
        // The proxy hands out the same frame both as an android Image and as its planes; methods
        // not listed return null.
        return (ImageProxy) Proxy.newProxyInstance(ImageProxy.class.getClassLoader(), new Class<?>[]{ImageProxy.class}, (p, m, a) -> {
            switch (m.getName()) {
                case "getImage": return image;
                case "getImageInfo": return info;
                case "getPlanes": return planes;
                case "getWidth": return W;
                case "getHeight": return H;
                default: return null;
            }
        });
    }

    /** One plane of the frame, as both the camera image and CameraX's proxy hand it out. */
    private static class Plane extends Image.Plane implements ImageProxy.PlaneProxy {
        private final byte[] data;
        private final int pixelStride;
        Plane(byte[] data, int pixelStride) { this.data = data; this.pixelStride = pixelStride; }
        public int getRowStride() { return W; }
        public int getPixelStride() { return pixelStride; }
        /**
         * ByteBuffer.wrap makes a new buffer at position 0 on each call, so one consumer reading a
         * plane does not move the position another consumer sees.
         */
        public ByteBuffer getBuffer() { return ByteBuffer.wrap(data); }
    }

    /** Keeps the analyzer the reader sets on its ImageAnalysis use case (CameraX delivers no frames here). */
    @Implements(ImageAnalysis.class)
    public static class AnalyzerSet {
        /**
         * Static so the test can reach it from outside the shadow; it holds the last analyzer that
         * was set.
         */
        static ImageAnalysis.Analyzer analyzer;

        @Implementation
        protected void setAnalyzer(Executor executor, ImageAnalysis.Analyzer a) {
            analyzer = a;
        }
    }
}
