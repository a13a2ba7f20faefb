/*
 * Plays a multipart MJPEG stream into this image view: one background thread reads frames from
 * whichever source is current and posts each decoded bitmap to the UI thread, skipping frames that
 * fail to decode. Swapping sources closes the old stream, which breaks the thread's blocked read
 * so it carries on with the new one.
 */
package com.selvefen.glo3d.automotive.pano360.theta360.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import java.io.IOException;

/**
 * Shows a live MJPEG stream. Frames are read on a background thread while playing; a new source
 * closes the previous one.
 */
public class MJpegView extends AppCompatImageView {

    private volatile MJpegInputStream mSource;
    private volatile boolean mPlaying = false;
    private Thread mThread;

    public MJpegView(Context context) {
        super(context);
    }

    public MJpegView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSource(MJpegInputStream source) {
        MJpegInputStream old = mSource;
        mSource = source;
        if (old != null && old != source) {
            try {
                old.close();
            } catch (IOException ignored) {
            }
        }
        // Does nothing until play() has been called.
        startReading();
    }

    public void play() {
        mPlaying = true;
        startReading();
    }

    public void stopPlay() {
        mPlaying = false;
    }

    private synchronized void startReading() {
        if (!mPlaying || mSource == null || (mThread != null && mThread.isAlive())) return;
        mThread = new Thread(() -> {
            while (true) {
                MJpegInputStream failed = null;
                // stopPlay takes effect only between frames, so a read still waiting for data
                // finishes first.
                while (mPlaying) {
                    MJpegInputStream source = mSource;
                    if (source == null) break;
                    try {
                        Bitmap frame = source.readMJpegFrame();
                        if (frame != null) post(() -> setImageBitmap(frame));
                    } catch (IOException e) {
                        // The stream ended or failed; a replaced source was closed under the read, so
                        // go on with the new one.
                        if (source == mSource) {
                            failed = source;
                            break;
                        }
                    }
                }
                synchronized (MJpegView.this) {
                    // Rechecked under the lock so a play() or setSource() that found this thread
                    // still alive is not lost; clearing mThread here lets the next startReading
                    // start a fresh thread.
                    if (!mPlaying || mSource == null || mSource == failed) {
                        if (mThread == Thread.currentThread()) mThread = null;
                        return;
                    }
                }
            }
        });
        mThread.start();
    }
}
