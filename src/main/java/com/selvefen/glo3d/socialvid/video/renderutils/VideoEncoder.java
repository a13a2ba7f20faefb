/*
 * Records GL-rendered video with audio on two worker threads that share one VideoEncoderCore.
 * startRecording builds the core from the given size, frame rate, bitrate and output file before
 * either thread starts. The MovieEncoder thread takes queued frame buffers, draws each one with
 * the set texture and shape into the core's input surface on its own EGL context, and drains video
 * output. The AudioEncoder thread reads from the core's audio recorder into its audio codec and
 * drains audio output. Pause and resume go straight to the core, which the video thread checks for
 * each frame, and stopRecording joins both threads before releasing the core.
 */
package com.selvefen.glo3d.socialvid.video.renderutils;

import android.opengl.EGLContext;
import android.util.Log;

import com.selvefen.glo3d.socialvid.video.renderutils.shape.GLShape;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicReference;

public class VideoEncoder {

    private static final String TAG = "VideoEncoder";

    /**
     * Both worker objects are created once and reused; each startRecording call starts a new
     * thread in each of them.
     */
    private final AudioEncoder mAudioEncoder = new AudioEncoder();
    private final MovieEncoder mMovieEncoder = new MovieEncoder();

    /**
     * Created anew by each startRecording; the other public methods and both worker threads use
     * it, so startRecording must run first.
     */
    private VideoEncoderCore mVideoEncoder;
    private EncoderConfig mConfig;

    public void setTextureId(int id) {
        mMovieEncoder.setTextureId(id);
    }

    /**
     * A frame is dropped unless recording is running and the buffer is non-null; the timestamp
     * later becomes the surface presentation time.
     */
    public void frameAvailable(ByteBuffer byteBuffer, long timestamp) {
        mMovieEncoder.frameAvailable(byteBuffer, timestamp);
    }

    public void startRecording(File outputFile, int width, int height, int bitrate, int fps, GLShape glShape, EGLContext iSharedEglContext) {
        mConfig = new EncoderConfig(outputFile, width, height, bitrate, fps, glShape, iSharedEglContext);
        // The core is built before the threads start because both run methods reach it at once,
        // for the input surface, audio record and audio codec.
        mVideoEncoder = new VideoEncoderCore(mConfig.mWidth, mConfig.mHeight, mConfig.mFrameRate, mConfig.mBitRate, mConfig.mOutputFile);
        mMovieEncoder.startRecording();
        mAudioEncoder.startRecording();
    }

    public void stopRecording() {


        Log.e("releasing", "Encoder::::stopRecording");
        // Each worker stop joins its thread, so no thread still draws into or drains the core when
        // it is released.
        mMovieEncoder.stopRecording();
        mAudioEncoder.stopRecording();
        mVideoEncoder.release();
    }

    public void pauseRecording() {
        // Pausing stops neither thread; the video thread keeps draining but skips drawing while
        // the core reports paused.
        mVideoEncoder.pauseRecording();
    }

    public void resumeRecording() {
        mVideoEncoder.resumeRecording();
    }

    /**
     * Has the encoder thread rebuild its EGL context against the new shared context before its
     * next frame, so frames drawn after resume can use textures from that context.
     */
    public void resumeRecording(EGLContext baseContext) {
        mMovieEncoder.updateSharedContext(baseContext);
        mVideoEncoder.resumeRecording();
    }


    /**
     * Owns the EGL context, window surface and program, which are created, used and released on
     * its own thread; other threads only hand it frames through the queue and a pending context
     * through the atomic reference.
     */
    class MovieEncoder implements Runnable {

        private WindowSurface mInputWindowSurface;
        private EglCore mEglCore;
        private Texture2dProgram mProgram;
        private int mTextureId;
        /**
         * Volatile so the loop on the encoder thread sees the false written by stopRecording.
         */
        private volatile boolean mRunning = false;

        private final BlockingQueue<FrameData> frameQueue = new LinkedBlockingQueue<>();
        private final AtomicReference<EGLContext> mPendingSharedContext = new AtomicReference<>();
        private Thread thread;

        public void startRecording() {
            mRunning = true;
            thread = new Thread(this, "MovieEncoder");
            thread.start();
        }

        /**
         * Pending frames are discarded so the thread exits promptly; the sentinel with timestamp
         * -1 wakes a take() that would otherwise block on an empty queue.
         */
        public void stopRecording() {
            mRunning = false;
            frameQueue.clear();
            frameQueue.add(new FrameData(null, -1)); // To unblock the queue
            try {
                // Joining means releaseEncoder's final drain has finished when this returns.
                thread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }

        public void frameAvailable(ByteBuffer data, long timestamp) {
            if (mRunning && data != null) {
                frameQueue.add(new FrameData(data, timestamp));
            }
        }

        @Override
        public void run() {
            // Runs on this thread because an EGL context is current only on the thread that made
            // it current.
            prepareEncoder();
            while (mRunning) {
                try {
                    FrameData frameData = frameQueue.take();
                    // Any frame whose timestamp is -1 ends the loop, so real frames must never
                    // carry that value.
                    if (frameData.timestamp == -1) {
                        break; // Stop signal received
                    }
                    // getAndSet clears the slot, so each context is applied once; if several are
                    // set between frames, only the latest is used.
                    EGLContext pendingContext = mPendingSharedContext.getAndSet(null);
                    if (pendingContext != null) {
                        applySharedContext(pendingContext);
                    }
                    handleFrameAvailable(frameData.buffer, frameData.timestamp);
                } catch (InterruptedException e) {
                    Log.e("video", "run::" + e.getMessage());
                    Thread.currentThread().interrupt();
                    break;
                }
            }
            releaseEncoder();
        }

        public void setTextureId(int id) {
            mTextureId = id;
        }

        private void handleFrameAvailable(ByteBuffer data, long timestamp) {
            // Output is drained before each draw, and also while paused, so the codec keeps
            // handing back encoded data.
            mVideoEncoder.drainVideoEncoder(false);
            if (!mVideoEncoder.isPaused()) {
                mProgram.drawOffScreenFrame(mTextureId, mConfig.mShape, data);
                // The presentation time must be set before swapBuffers, which submits the frame to
                // the encoder surface.
                mInputWindowSurface.setPresentationTime(timestamp);
                mInputWindowSurface.swapBuffers();
            }
        }

        private void prepareEncoder() {
            // flag 1: recordable EGL context
            mEglCore = new EglCore(mConfig.mEglContext, 1);
            // The last argument makes release() also release the core's input Surface.
            mInputWindowSurface = new WindowSurface(mEglCore, mVideoEncoder.getInputSurface(), true);
            mInputWindowSurface.makeCurrent();
            // Created after makeCurrent because compiling a GL program needs a current context.
            mProgram = new Texture2dProgram(Texture2dProgram.ProgramType.TEXTURE_2D);
        }

        public void updateSharedContext(EGLContext sharedContext) {
            // The rebuild runs on the encoder thread before its next frame.
            mPendingSharedContext.set(sharedContext);
        }

        /**
         * The surface and program belong to the old context, so they are freed before that context
         * is released; the window surface is then rebuilt on the same Surface with the new core
         * and made current before the program is compiled in it.
         */
        private void applySharedContext(EGLContext sharedContext) {
            mInputWindowSurface.releaseEglSurface();
            mProgram.release();
            mEglCore.release();
            mEglCore = new EglCore(sharedContext, 1);
            mInputWindowSurface.recreate(mEglCore);
            mInputWindowSurface.makeCurrent();
            mProgram = new Texture2dProgram(Texture2dProgram.ProgramType.TEXTURE_2D);
        }

        private void releaseEncoder() {
            // The final drain with true runs while the surface still exists, then the GL objects
            // are freed; the null checks let a partial setup be released.
            mVideoEncoder.drainVideoEncoder(true);
            if (mInputWindowSurface != null) {
                mInputWindowSurface.release();
                mInputWindowSurface = null;
            }
            if (mProgram != null) {
                mProgram.release();
                mProgram = null;
            }
            if (mEglCore != null) {
                mEglCore.release();
                mEglCore = null;
            }
        }


        private class FrameData {
            ByteBuffer buffer;
            long timestamp;

            FrameData(ByteBuffer buffer, long timestamp) {
                this.buffer = buffer;
                this.timestamp = timestamp;
            }
        }

    }


    /**
     * Moves audio from the core's AudioRecord into the core's audio codec; mRecording is read and
     * written only under mRecordingLock.
     */
    class AudioEncoder implements Runnable {

        private Thread thread;
        private boolean mRecording = false;
        private final Object mRecordingLock = new Object();

        public void startRecording() {
            synchronized (mRecordingLock) {
                // A second start while running only logs a warning, so two audio threads never
                // feed one codec.
                if (mRecording) {
                    Log.w(TAG, "Encoder thread already running");
                    return;
                }
                mRecording = true;
                thread = new Thread(this, "AudioEncoder");
                thread.start();
            }
        }

        public void stopRecording() {
            synchronized (mRecordingLock) {
                mRecording = false;
                mRecordingLock.notifyAll();
            }
            // The join is outside the lock because the worker loop calls isRecording, which needs
            // that lock.
            try {
                if (thread != null) {
                    thread.join();
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }

        public boolean isRecording() {
            synchronized (mRecordingLock) {
                return mRecording;
            }
        }

        @Override
        public void run() {
            mVideoEncoder.getAudioRecord().startRecording();
            ByteBuffer[] inputBuffers = mVideoEncoder.getAudioCodec().getInputBuffers();
            while (isRecording()) {
                // Waits up to 10,000 microseconds (10 ms) for a free input buffer; on timeout
                // nothing is read, but output is still drained.
                int inputBufferIndex = mVideoEncoder.getAudioCodec().dequeueInputBuffer(10000);
                if (inputBufferIndex >= 0) {
                    ByteBuffer inputBuffer = inputBuffers[inputBufferIndex];
                    inputBuffer.clear();
                    int read = mVideoEncoder.getAudioRecord().read(inputBuffer, inputBuffer.capacity());
                    if (read > 0) {
                        // Timestamps come from the monotonic clock converted to microseconds, e.g.
                        // 5,000,000,000 ns becomes 5,000,000 µs.
                        long presentationTimeUs = System.nanoTime() / 1000;
                        mVideoEncoder.getAudioCodec().queueInputBuffer(inputBufferIndex, 0, read, presentationTimeUs, 0);
                    } else if (read < 0) {
                        // Negative values are AudioRecord error codes; they are only logged and
                        // the loop goes on.
                        Log.e(TAG, "AudioRecord read error: " + read);
                    }
                }
                mVideoEncoder.drainAudioEncoder(false);
            }
            releaseEncoder();
        }

        private void releaseEncoder() {
            // Capture stops before the final drain so no new samples arrive during it.
            mVideoEncoder.getAudioRecord().stop();
            mVideoEncoder.drainAudioEncoder(true);

        }


    }


}
