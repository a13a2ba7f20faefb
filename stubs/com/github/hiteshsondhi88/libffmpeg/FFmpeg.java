// Stand-in for libffmpeg's FFmpeg: runs commands with the system ffmpeg binary, one at a time, reporting on the main looper.
package com.github.hiteshsondhi88.libffmpeg;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FFmpeg {
    private static final String BINARY = "/usr/bin/ffmpeg";
    private static FFmpeg instance;

    private final Handler main = new Handler(Looper.getMainLooper());
    private Thread running;

    private FFmpeg() {
    }

    /**
     * The context is ignored in this stub, while the library's FFmpeg keeps it to find the ffmpeg
     * binary that it installs in the app's own files.
     */
    public static synchronized FFmpeg getInstance(Context context) {
        if (instance == null) {
            instance = new FFmpeg();
        }
        return instance;
    }

    /** Checks that the ffmpeg binary can be run. */
    public void loadBinary(LoadBinaryResponseHandler handler) throws FFmpegNotSupportedException {
        // This stub never throws FFmpegNotSupportedException and only checks whether the fixed
        // system binary can run. The library throws that exception when the device is not
        // supported, and the caller's handler only hears onFailure when that happens.
        boolean ok = new File(BINARY).canExecute();
        main.post(() -> {
            handler.onStart();
            if (ok) {
                handler.onSuccess();
            } else {
                handler.onFailure();
            }
            handler.onFinish();
        });
    }

    /** Runs ffmpeg with the given arguments on a background thread; each output line goes to onProgress. */
    public synchronized void execute(String[] cmd, ExecuteBinaryResponseHandler handler)
            throws FFmpegCommandAlreadyRunningException {
        if (running != null && running.isAlive()) {
            throw new FFmpegCommandAlreadyRunningException("An FFmpeg command is already running; only one may run at a time");
        }
        List<String> args = new ArrayList<>();
        args.add(BINARY);
        args.addAll(Arrays.asList(cmd));
        main.post(handler::onStart);
        running = new Thread(() -> run(args, handler), "ffmpeg");
        running.start();
    }

    private void run(List<String> args, ExecuteBinaryResponseHandler handler) {
        StringBuilder output = new StringBuilder();
        boolean success;
        try {
            Process p = new ProcessBuilder(args).redirectErrorStream(true).start();
            p.getOutputStream().close();
            try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line; (line = r.readLine()) != null; ) {
                    output.append(line).append('\n');
                    String l = line;
                    main.post(() -> handler.onProgress(l));
                }
            }
            success = p.waitFor() == 0;
        } catch (Exception e) {
            output.append(e);
            success = false;
        }
        String result = output.toString();
        boolean ok = success;
        main.post(() -> {
            if (ok) {
                handler.onSuccess(result);
            } else {
                handler.onFailure(result);
            }
            handler.onFinish();
        });
    }
}
