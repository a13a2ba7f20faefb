/*
 * Draws JPEG preview frames onto a SurfaceView from a background loop. Callers push encoded bytes
 * through setFrameData, which decodes them outside the draw loop and swaps the result into
 * bitmapBuffer under lock. The loop, begun by start and ended by stop, copies the src region of
 * that bitmap into dst on each pass. surfaceCreated and surfaceDestroyed toggle surfaceDone, which
 * gates drawing, and surfaceChanged resizes the view to the src aspect ratio and sets dst.
 */
package com.selvefen.glo3d.automotive.pano360.theta360.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.selvefen.glo3d.R;

import java.io.IOException;

public class EquiPreviewSurfaceView extends SurfaceView implements SurfaceHolder.Callback {
    /**
     * Guards bitmapBuffer: setFrameData swaps it under this lock and the draw loop reads it under
     * the same lock, so a frame is never replaced in the middle of a draw.
     */
    public final Object lock = new Object();
    public SurfaceHolder mHolder;
    public volatile boolean mRun = false;
    public Bitmap bitmapBuffer;
    /**
     * Identifies the live draw loop. A loop whose thread no longer matches exits, so after stop
     * and then start, the older loop ends on its own.
     */
    private volatile Thread mThread = null;
    public volatile boolean surfaceDone = false;
    public Rect dst;

    public EquiPreviewSurfaceView(final Context context) {
        super(context);
        init();
    }

    public EquiPreviewSurfaceView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public EquiPreviewSurfaceView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private Thread createThread() {
        return new Thread(new Runnable() {
            @Override
            public void run() {
                Canvas canvas = null;
                Paint paint = new Paint();

                // Spins while mRun is true and this is the current draw thread. Frames are drawn
                // only between surfaceCreated and surfaceDestroyed.
                while (mRun && mThread == Thread.currentThread()) {
                    if (surfaceDone) {
                        try {
                            // Holding mHolder keeps the lock, draw and post of one frame together
                            // as a single step.
                            synchronized (mHolder) {
                                canvas = mHolder.lockCanvas();
                                // The black fill clears any part of the surface that the scaled
                                // bitmap does not cover.
                                canvas.drawColor(Color.BLACK);

                                synchronized (lock) {
                                    if (bitmapBuffer != null)
                                        canvas.drawBitmap(bitmapBuffer, src, dst, paint);
                                }
                                mHolder.unlockCanvasAndPost(canvas);
                            }
                        } catch (final NullPointerException e) {
                            // Posts the canvas back if one was locked before the exception, so the
                            // surface is not left locked.
                            if (canvas != null) mHolder.unlockCanvasAndPost(canvas);
                        }
                    }
                }
            }
        });
    }

    public void onGetFrameData(byte[] data) {
        setFrameData(data);
    }

    public void onCaptureModeChange(String src) {

    }

    public void setFrameData(byte[] data) {
        // Decoding runs outside lock, so the draw loop waits only for the reference swap. Bytes
        // that fail to decode give null, and the previous frame stays on screen.
        Bitmap bm = BitmapFactory.decodeByteArray(data, 0, data.length);
        if (bm != null) {
            synchronized (lock) {
                this.bitmapBuffer = bm;
            }
        }
    }

    public void onError(final String src, final Exception e) {
        if (e instanceof IOException) {
        } else {

        }
    }

    private static final int JPEG_RECT_LEFT = 0;
    private static final int JPEG_RECT_TOP = 0;
    private static final int JPEG_RECT_RIGHT_LOW = 640;
    private static final int JPEG_RECT_BOTTOM_LOW = 320;
    private static final int JPEG_RECT_RIGHT_MID = 1024;
    private static final int JPEG_RECT_BOTTOM_MID = 512;
    private static final int JPEG_RECT_CUT = 0;

    /**
     * Static, so setPreviewSize and every constructor's init change the source region for all
     * instances. surfaceChanged also takes its aspect ratio from this rect.
     */
    public static Rect src;


    private void init() {
        mHolder = this.getHolder();
        mHolder.addCallback(this);

        //default preview size
        src = new Rect(JPEG_RECT_LEFT, JPEG_RECT_TOP, JPEG_RECT_RIGHT_LOW, JPEG_RECT_BOTTOM_LOW);
    }

    public void start() {
        mRun = true;
        // A loop that is still alive keeps running; only a missing or dead thread is replaced.
        if (mThread == null || !mThread.isAlive()) {
            mThread = createThread();
            mThread.start();
        }
    }

    public void stop() {
        // The draw loop ends the next time it checks mRun or mThread. The thread is not joined.
        mRun = false;
        mThread = null;
    }

    /* SurfaceHolder.Callback */
    @Override
    public void surfaceChanged(final SurfaceHolder holder, final int format,
                               final int width, final int height) {
        ViewGroup.LayoutParams params = getLayoutParams();
        // The height keeps the src aspect ratio. With the default 640x320 region and a width of
        // 1080, viewH = 1080 * 320 / 640 = 540, and dst becomes (0, 0, 1080, 540).
        int viewH = width * (src.height()) / src.width();
        params.width = width;
        params.height = viewH;
        setLayoutParams(params);
        dst = new Rect(0, 0, width, viewH);

    }

    @Override
    public void surfaceCreated(final SurfaceHolder holder) {
        // Marks the surface usable for the draw loop. This gray fill shows until the loop posts
        // its first frame.
        surfaceDone = true;
        Canvas canvas = holder.lockCanvas();
        canvas.drawColor(getResources().getColor(R.color.gray_secondary));
        holder.unlockCanvasAndPost(canvas);
    }

    @Override
    public void surfaceDestroyed(final SurfaceHolder holder) {
        surfaceDone = false;
    }
    /* SurfaceHolder.Callback - end */

    public boolean isStreaming() {
        // Reports whether start was called without a later stop, not whether frames are arriving.
        return mRun;
    }


    public static void setPreviewSize(Rect s) {
        src = s;
    }
}
