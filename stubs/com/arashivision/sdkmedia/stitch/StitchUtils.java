// Stand-in for the Insta360 SDK's StitchUtils: merges an HDR bracket by averaging its frames.
package com.arashivision.sdkmedia.stitch;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.arashivision.sdkmedia.work.WorkWrapper;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class StitchUtils {
    /** Writes the per-pixel mean of the work's frames to outPath as JPEG; false if a frame is unreadable or of another size. */
    public static boolean generateHDR(WorkWrapper work, String outPath) {
        int w = 0, h = 0, n = 0;
        long[] sum = null;
        for (String url : work.getUrls(true)) {
            Bitmap b;
            try (InputStream in = new URL(url).openStream()) {
                b = BitmapFactory.decodeStream(in);
            } catch (IOException e) {
                return false;
            }
            if (b == null) return false;
            if (sum == null) {
                w = b.getWidth();
                h = b.getHeight();
                sum = new long[w * h * 3];
            } else if (b.getWidth() != w || b.getHeight() != h) {
                return false;
            }
            int[] px = new int[w * h];
            b.getPixels(px, 0, w, 0, 0, w, h);
            for (int i = 0; i < px.length; i++) {
                sum[3 * i] += Color.red(px[i]);
                sum[3 * i + 1] += Color.green(px[i]);
                sum[3 * i + 2] += Color.blue(px[i]);
            }
            n++;
        }
        if (n == 0) return false;
        int[] px = new int[w * h];
        for (int i = 0; i < px.length; i++) {
            // Each channel is an integer mean, so it rounds down: reds of 100 and 101 over two
            // frames give 100. The SDK's HDR merge weighs the bracket's exposures instead of
            // taking one plain mean.
            px[i] = Color.rgb((int) (sum[3 * i] / n), (int) (sum[3 * i + 1] / n), (int) (sum[3 * i + 2] / n));
        }
        try (FileOutputStream out = new FileOutputStream(outPath)) {
            return Bitmap.createBitmap(px, w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 95, out);
        } catch (IOException e) {
            return false;
        }
    }
}
