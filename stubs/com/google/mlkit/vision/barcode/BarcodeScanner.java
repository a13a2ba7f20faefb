// Stand-in for ML Kit's BarcodeScanner: decodes every barcode in an image with ZXing on a worker thread.
package com.google.mlkit.vision.barcode;

import android.graphics.Point;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.GenericMultipleBarcodeReader;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class BarcodeScanner implements java.io.Closeable {
    private static final Executor WORKER = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "barcode-scanner");
        t.setDaemon(true);
        return t;
    });

    BarcodeScanner() {
    }

    /** Listeners added without an executor run on the main looper. */
    public Task<List<Barcode>> process(InputImage image) {
        TaskCompletionSource<List<Barcode>> result = new TaskCompletionSource<>();
        WORKER.execute(() -> {
            try {
                result.setResult(decode(image));
            } catch (Exception e) {
                result.setException(e);
            }
        });
        return result.getTask();
    }

    private static List<Barcode> decode(InputImage image) {
        InputImage.Luminance lum = image.readLuminance();
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(
                lum.data, lum.width, lum.height, 0, 0, lum.width, lum.height, false);
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        List<Barcode> barcodes = new ArrayList<>();
        Result[] results;
        try {
            results = new GenericMultipleBarcodeReader(new MultiFormatReader())
                    .decodeMultiple(new BinaryBitmap(new HybridBinarizer(source)), hints);
        } catch (ReaderException e) {
            return barcodes;
        }
        for (Result r : results) {
            // These are ZXing's result points, not the four corners that ML Kit gives. For a QR
            // code they are finder-pattern centres, and a 1D code has two points on the scan line.
            // A box built from them can therefore be smaller than the printed code.
            List<Point> corners = new ArrayList<>();
            if (r.getResultPoints() != null) {
                for (ResultPoint p : r.getResultPoints()) {
                    if (p != null) {
                        corners.add(new Point(Math.round(p.getX()), Math.round(p.getY())));
                    }
                }
            }
            barcodes.add(new Barcode(r.getText(), corners.toArray(new Point[0])));
        }
        return barcodes;
    }

    /** Nothing is held per scanner; the worker thread is shared. */
    @Override
    public void close() {
    }
}
