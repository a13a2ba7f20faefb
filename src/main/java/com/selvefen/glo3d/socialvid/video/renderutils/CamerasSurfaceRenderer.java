package com.selvefen.glo3d.socialvid.video.renderutils;

import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.util.Log;

import com.selvefen.glo3d.socialvid.video.renderutils.shape.GLShape;
import com.selvefen.glo3d.socialvid.video.renderutils.shape.GLShapeFullRect;
import com.selvefen.glo3d.socialvid.video.renderutils.shape.GLShapes;

import java.io.File;
import java.nio.ByteBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class CamerasSurfaceRenderer {

    private static final String TAG = "CamRenderer-R-U";
    private static final int F_ID = CameraType.Front.ordinal();
    private static final int B_ID = CameraType.Back.ordinal();
    public SocialVidRender mRender;
    private final CameraHandler mCameraHandler;
    private final VideoEncoder mVideoEncoder;
    private final File mOutputFile;
    /**
     * Indexed by CameraType ordinal.
     */
    private final GLShape[] mShapes = new GLShape[2];
    private int mIncomingWidth;
    private int mIncomingHeight;
    private boolean mIncomingSizeUpdated;
    private boolean mRecordingEnabled = false;
    private int mFrameRate;
    private RecordingStatus mRecordingStatus = RecordingStatus.Off;
    private GLShape mFullRectShape;

    /**
     * Constructs CamerasSurfaceRenderer.
     */
    public CamerasSurfaceRenderer(CameraHandler cameraHandler, VideoEncoder videoEncoder, File outputFile) {
        mCameraHandler = cameraHandler;
        mVideoEncoder = videoEncoder;
        mOutputFile = outputFile;
        mRender = new SocialVidRender();
        mRecordingStatus = RecordingStatus.Off;
        mRecordingEnabled = false;
        mIncomingSizeUpdated = false;
        // A size of -1 makes onDrawFrame skip every frame until setCameraPreviewSize is called.
        mIncomingWidth = mIncomingHeight = -1;
    }

    /**
     * Releases the renderer's surface textures, textures and framebuffer.
     */
    public void notifyPausing() {
        mRender.notifyPausing();
    }

    /**
     * Notifies the renderer that we want to stop or start recording.
     */
    public void changeRecordingState(boolean isRecording) {
        mRecordingEnabled = isRecording;
    }

    public void pauseRecording() {
        mRecordingStatus = RecordingStatus.Pause;
    }

    public void resumeRecording() {
        mRecordingStatus = RecordingStatus.Resume;
    }

    /**
     * Sets the size of the incoming camera frames and the full-frame shape used for recording.
     */
    public void setCameraPreviewSize(int width, int height) {
        Log.d(TAG, "setCameraPreviewSize");
        mIncomingWidth = width;
        mIncomingHeight = height;
        mIncomingSizeUpdated = true;
        mFullRectShape = new GLShapeFullRect(mIncomingWidth, mIncomingHeight);
    }

    public void adjustFrontDrawableSize(float scale) {
        // Requires that setFrontDrawable has already been called.
        mShapes[F_ID].adjustSize(scale);
    }

    public void setFrontDrawable(GLShapes shapeSelected) {
        mShapes[F_ID] = GLShape.Companion.instanceOf(mIncomingWidth, mIncomingHeight, shapeSelected);
    }

    public void setBackDrawable(GLShapes shapeSelected) {
        mShapes[B_ID] = GLShape.Companion.instanceOf(mIncomingWidth, mIncomingHeight, shapeSelected);
    }

    public void setVideoFrameRate(int frate) {
        mFrameRate = frate;
    }

    /**
     * Renderer that draws both camera streams to the GLSurfaceView and feeds the frames to the video encoder.
     */
    public class SocialVidRender implements GLSurfaceView.Renderer {
        /**
         * Only rows B_ID and F_ID are used. onSurfaceCreated replaces each with a 16-float
         * transform matrix.
         */
        private final float[][] mSTMatrix = new float[16][2];
        private final int[] mTextureIds = new int[2];
        private Texture2dProgram mProgramExt;
        private int mFramebufferId;
        private int mOffScreenTextureId;
        /**
         * Holds 4 bytes per pixel at the incoming size. For 1280x720 that is 3,686,400 bytes.
         */
        private ByteBuffer mByteBuffer; // RGBA pixels read from the offscreen framebuffer
        private SurfaceTexture[] mSurfaceTextures = new SurfaceTexture[2];

        public SocialVidRender() {
        }

        /**
         * Releases the surface textures, the camera textures, the framebuffer and the program.
         */
        public void notifyPausing() {
            if (mSurfaceTextures != null && mSurfaceTextures.length > 0) {
                for (int i = 0; i < mSurfaceTextures.length; i++) {
                    mSurfaceTextures[i].release();
                    mSurfaceTextures[i] = null;
                }
                mSurfaceTextures = null;
            }
            if (mTextureIds != null && mTextureIds.length > 0) {
                for (int i = 0; i < mTextureIds.length; i++) {
                    mProgramExt.deleteTexture(mTextureIds[i]);
                }
            }
            if (mProgramExt != null) {
                mProgramExt.deleteFBO(mFramebufferId, mOffScreenTextureId);
                mProgramExt.release();
                mProgramExt = null;
            }
        }

        /**
         * Creates the program, the camera textures, the offscreen framebuffer and the pixel buffer,
         * then hands the surface textures to the camera handler.
         */
        public void onSurfaceCreated(GL10 unused, EGLConfig config) {
            mSurfaceTextures = new SurfaceTexture[2];
            mSTMatrix[B_ID] = new float[16];
            mSTMatrix[F_ID] = new float[16];
            mProgramExt = new Texture2dProgram(Texture2dProgram.ProgramType.TEXTURE_EXT);
            // back camera texture
            mTextureIds[B_ID] = mProgramExt.createTextureObject();
            // front camera texture
            mTextureIds[F_ID] = mProgramExt.createTextureObject();
            mSurfaceTextures[B_ID] = new SurfaceTexture(mTextureIds[B_ID]);
            mSurfaceTextures[F_ID] = new SurfaceTexture(mTextureIds[F_ID]);
            // offscreen texture and the buffer for its pixels; before setCameraPreviewSize they are
            // made by the first onDrawFrame instead
            if (mIncomingWidth > 0 && mIncomingHeight > 0) {
                mOffScreenTextureId = mProgramExt.createOffscreenTexture(mIncomingWidth, mIncomingHeight);
                mFramebufferId = mProgramExt.createFramebuffer(mOffScreenTextureId);
                mByteBuffer = ByteBuffer.allocateDirect(mIncomingWidth * mIncomingHeight * 4);
            }
            // Hand the surface textures to the camera handler.
            mCameraHandler.sendMessage(mCameraHandler.obtainMessage(CameraType.Front.ordinal(), mSurfaceTextures[F_ID]));
            mCameraHandler.sendMessage(mCameraHandler.obtainMessage(CameraType.Back.ordinal(), mSurfaceTextures[B_ID]));
        }

        public void onSurfaceChanged(GL10 unused, int width, int height) {}

        /**
         * Handles incoming frame of data from the camera.
         */
        public void onDrawFrame(GL10 unused) {
            if (mIncomingWidth <= 0 || mIncomingHeight <= 0) {
                // Texture size isn't set yet.
                Log.e(TAG, "Invalid frame size");
                return;
            }
            if (mIncomingSizeUpdated) {
                // Recreate the offscreen target and pixel buffer at the current incoming size.
                mIncomingSizeUpdated = false;
                mProgramExt.deleteFBO(mFramebufferId, mOffScreenTextureId);
                mOffScreenTextureId = mProgramExt.createOffscreenTexture(mIncomingWidth, mIncomingHeight);
                mFramebufferId = mProgramExt.createFramebuffer(mOffScreenTextureId);
                mByteBuffer = ByteBuffer.allocateDirect(mIncomingWidth * mIncomingHeight * 4);
            }
            // The first pass renders into the offscreen framebuffer, whose pixels are read back
            // for the encoder.
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mFramebufferId);
            GLES20.glClearColor(0f, 0f, 0f, 0f);
            // Latch the latest frames and transform matrices from the cameras.
            for (CameraType t : CameraType.values()) {
                // updateTexImage latches the newest camera frame into the bound texture. It must
                // run on the thread that owns the GL context.
                mSurfaceTextures[t.ordinal()].updateTexImage();
                mSurfaceTextures[t.ordinal()].getTransformMatrix(mSTMatrix[t.ordinal()]);
            }
            // draw both cameras into the offscreen framebuffer
            mProgramExt.manageDraw(mSTMatrix, mTextureIds, mShapes);
            GlUtil.checkGlError("draw-back-front");
            // read the pixels back and feed the encoder
            manageRecording();
            //draw on main frame buffer => size of the glsurfaceView
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
            // The second pass draws the same frame to the screen at the GLSurfaceView's size.
            mProgramExt.manageDraw(mSTMatrix, mTextureIds, mShapes);
        }

        private void manageRecording() {
            // The read size must match both the offscreen texture and the capacity of mByteBuffer.
            GLES20.glReadPixels(0,
                    0,
                    mIncomingWidth,
                    mIncomingHeight,
                    GLES20.GL_RGBA,
                    GLES20.GL_UNSIGNED_BYTE,
                    mByteBuffer);
            GlUtil.checkGlError("read pixels");
            // Hand the frame to the video encoder.
            mVideoEncoder.setTextureId(mOffScreenTextureId);
            // The encoder receives every frame, whether or not recording is active.
            mVideoEncoder.frameAvailable(mByteBuffer, System.nanoTime());
            // Pause and Resume are one-shot requests. The encoder is told once, then the status
            // returns to On, so the call is not repeated on every frame.
            if (mRecordingEnabled) {
                switch (mRecordingStatus) {
                    case Off:
                        mVideoEncoder.startRecording(mOutputFile,
                                mIncomingWidth, mIncomingHeight, 10000000, mFrameRate, mFullRectShape, EGL14.eglGetCurrentContext());
                        mRecordingStatus = RecordingStatus.On;
                        break;
                    case Resume:
                        mVideoEncoder.resumeRecording();
                        mRecordingStatus = RecordingStatus.On;
                        break;
                    case Pause:
                        mVideoEncoder.pauseRecording();
                        mRecordingStatus = RecordingStatus.On;
                        break;
                    case On:
                        break;
                    default:
                        throw new RuntimeException("unknown status " + mRecordingStatus);
                }
            } else {
                // When recording is disabled, a running, paused or resumed recording is stopped, and
                // the state returns to Off so the next enable starts a new file.
                switch (mRecordingStatus) {
                    case Pause:
                    case Resume:
                    case On:
                        mVideoEncoder.stopRecording();
                        mRecordingStatus = RecordingStatus.Off;
                        break;
                    case Off:
                        break;
                    default:
                        throw new RuntimeException("unknown status " + mRecordingStatus);
                }
            }
        }
    }
}
