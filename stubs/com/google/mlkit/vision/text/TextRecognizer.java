// Stand-in for ML Kit's TextRecognizer: reads the text of an image with the tesseract command on a worker thread.
package com.google.mlkit.vision.text;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.mlkit.vision.common.InputImage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class TextRecognizer {
    private static final String TESSERACT = "/usr/bin/tesseract";
    private static final Executor WORKER = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "text-recognizer");
        t.setDaemon(true);
        return t;
    });

    TextRecognizer() {
    }

    /** Listeners added without an executor run on the main looper. */
    public Task<Text> process(InputImage image) {
        TaskCompletionSource<Text> result = new TaskCompletionSource<>();
        WORKER.execute(() -> {
            try {
                result.setResult(recognize(image));
            } catch (Exception e) {
                result.setException(e);
            }
        });
        return result.getTask();
    }

    private static Text recognize(InputImage image) throws IOException, InterruptedException {
        File dir = Files.createTempDirectory("ocr").toFile();
        File in = new File(dir, "in.pgm");
        File outBase = new File(dir, "out");
        File out = new File(dir, "out.txt");
        try {
            writePgm(image.readLuminance(), in);
            ProcessBuilder pb = new ProcessBuilder(TESSERACT, in.getPath(), outBase.getPath()).redirectErrorStream(true);
            // One thread: on a busy machine OpenMP's spinning worker threads turn a fraction of a second into minutes.
            pb.environment().put("OMP_THREAD_LIMIT", "1");
            Process p = pb.start();
            p.getOutputStream().close();
            String log = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (p.waitFor() != 0) {
                throw new IOException("tesseract failed: " + log.trim());
            }
            // Keep the non-empty lines; tesseract separates blocks with blank lines and ends with a form feed.
            List<String> lines = new ArrayList<>();
            for (String line : new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8).split("\n")) {
                String t = line.replace("\f", "").trim();
                if (!t.isEmpty()) {
                    lines.add(t);
                }
            }
            return new Text(String.join("\n", lines));
        } finally {
            in.delete();
            out.delete();
            dir.delete();
        }
    }

    private static void writePgm(InputImage.Luminance lum, File file) throws IOException {
        try (OutputStream os = new FileOutputStream(file)) {
            os.write(("P5\n" + lum.width + " " + lum.height + "\n255\n").getBytes(StandardCharsets.US_ASCII));
            os.write(lum.data);
        }
    }
}
