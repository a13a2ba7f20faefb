// Stand-in for the Insta360 SDK's ExportUtils: copies a work's image to the target path off the main thread.
package com.arashivision.sdkmedia.export;

import android.os.Handler;
import android.os.Looper;

import com.arashivision.sdkmedia.work.WorkWrapper;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

public class ExportUtils {
    private static final int ERROR_IO = -1;

    public enum ExportMode {
        PANORAMA
    }

    /** The result is posted to the main looper; a read or write error gives onFail(-1, message). */
    public static void exportImage(WorkWrapper work, ExportImageParamsBuilder params, IExportCallback callback) {
        String source = params.urlForExport != null ? params.urlForExport : work.getUrls(true)[0];
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            try (InputStream in = source.contains("://") ? new URL(source).openStream() : new FileInputStream(source);
                 OutputStream out = new FileOutputStream(params.targetPath)) {
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
                main.post(callback::onSuccess);
            } catch (IOException e) {
                main.post(() -> callback.onFail(ERROR_IO, e.getMessage()));
            }
        }).start();
    }
}
