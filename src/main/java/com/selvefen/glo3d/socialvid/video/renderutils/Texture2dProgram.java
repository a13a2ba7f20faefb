package com.selvefen.glo3d.socialvid.video.renderutils;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.selvefen.glo3d.socialvid.video.renderutils.shape.GLShape;

import java.nio.ByteBuffer;

/**
 * GLES2 program that draws a texture through a GLShape. TEXTURE_EXT samples camera
 * SurfaceTextures (external OES textures) with their transform matrices; TEXTURE_2D samples a
 * plain 2D texture, as the encoder does with the frames read back from the renderer.
 * <p>
 * Shape coordinates are already in clip space, so the vertex shader passes them through.
 */
public class Texture2dProgram {

    public enum ProgramType {
        TEXTURE_2D, TEXTURE_EXT
    }

    private static final String VERTEX_SHADER =
            "uniform mat4 uTexMatrix;\n" +
            "attribute vec4 aPosition;\n" +
            "attribute vec4 aTextureCoord;\n" +
            "varying vec2 vTextureCoord;\n" +
            "void main() {\n" +
            "    gl_Position = aPosition;\n" +
            "    vTextureCoord = (uTexMatrix * aTextureCoord).xy;\n" +
            "}\n";

    private static final String FRAGMENT_SHADER_2D =
            "precision mediump float;\n" +
            "varying vec2 vTextureCoord;\n" +
            "uniform sampler2D sTexture;\n" +
            "void main() {\n" +
            "    gl_FragColor = texture2D(sTexture, vTextureCoord);\n" +
            "}\n";

    private static final String FRAGMENT_SHADER_EXT =
            "#extension GL_OES_EGL_image_external : require\n" +
            "precision mediump float;\n" +
            "varying vec2 vTextureCoord;\n" +
            "uniform samplerExternalOES sTexture;\n" +
            "void main() {\n" +
            "    gl_FragColor = texture2D(sTexture, vTextureCoord);\n" +
            "}\n";

    private static final float[] IDENTITY_MATRIX = new float[16];

    static {
        Matrix.setIdentityM(IDENTITY_MATRIX, 0);
    }

    private final int mTextureTarget;
    private int mProgramHandle;
    private final int muTexMatrixLoc;
    private final int maPositionLoc;
    private final int maTextureCoordLoc;

    /**
     * The offscreen framebuffer made by createFramebuffer and the size of its texture.
     */
    private int mFramebufferId;
    private int mOffscreenWidth;
    private int mOffscreenHeight;
    /**
     * Viewport of the window surface, kept while drawing into the offscreen framebuffer.
     */
    private final int[] mScreenViewport = new int[4];
    private final int[] mBoundFramebuffer = new int[1];

    /**
     * 2D texture the encoder uploads each frame into, made on the first drawOffScreenFrame.
     */
    private int mFrameTextureId;

    /**
     * Builds the program in the EGL context current on the calling thread.
     */
    public Texture2dProgram(ProgramType programType) {
        if (programType == ProgramType.TEXTURE_EXT) {
            mTextureTarget = GLES11Ext.GL_TEXTURE_EXTERNAL_OES;
            mProgramHandle = GlUtil.createProgram(VERTEX_SHADER, FRAGMENT_SHADER_EXT);
        } else {
            mTextureTarget = GLES20.GL_TEXTURE_2D;
            mProgramHandle = GlUtil.createProgram(VERTEX_SHADER, FRAGMENT_SHADER_2D);
        }
        if (mProgramHandle == 0) {
            throw new RuntimeException("Unable to create program");
        }
        maPositionLoc = GLES20.glGetAttribLocation(mProgramHandle, "aPosition");
        GlUtil.checkLocation(maPositionLoc, "aPosition");
        maTextureCoordLoc = GLES20.glGetAttribLocation(mProgramHandle, "aTextureCoord");
        GlUtil.checkLocation(maTextureCoordLoc, "aTextureCoord");
        muTexMatrixLoc = GLES20.glGetUniformLocation(mProgramHandle, "uTexMatrix");
        GlUtil.checkLocation(muTexMatrixLoc, "uTexMatrix");
    }

    /**
     * Deletes the program and the frame texture. The EGL context that made them must be current.
     */
    public void release() {
        GLES20.glDeleteProgram(mProgramHandle);
        mProgramHandle = -1;
        if (mFrameTextureId != 0) {
            deleteTexture(mFrameTextureId);
            mFrameTextureId = 0;
        }
    }

    /**
     * Creates a texture of this program's target (external OES for TEXTURE_EXT, which a
     * SurfaceTexture is then built on).
     */
    public int createTextureObject() {
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        GlUtil.checkGlError("glGenTextures");
        int texId = textures[0];
        GLES20.glBindTexture(mTextureTarget, texId);
        GlUtil.checkGlError("glBindTexture " + texId);
        setTextureParameters(mTextureTarget);
        return texId;
    }

    /**
     * Creates an empty RGBA 2D texture of the given size to render into.
     */
    public int createOffscreenTexture(int width, int height) {
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        GlUtil.checkGlError("glGenTextures");
        int texId = textures[0];
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texId);
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0,
                GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
        setTextureParameters(GLES20.GL_TEXTURE_2D);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GlUtil.checkGlError("offscreen texture");
        mOffscreenWidth = width;
        mOffscreenHeight = height;
        return texId;
    }

    /**
     * Creates a framebuffer whose colour attachment is the offscreen texture. Leaves the window
     * surface's framebuffer bound.
     */
    public int createFramebuffer(int textureId) {
        int[] values = new int[1];
        GLES20.glGenFramebuffers(1, values, 0);
        GlUtil.checkGlError("glGenFramebuffers");
        int framebuffer = values[0];
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffer);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                GLES20.GL_TEXTURE_2D, textureId, 0);
        int status = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER);
        if (status != GLES20.GL_FRAMEBUFFER_COMPLETE) {
            throw new RuntimeException("Framebuffer not complete, status=" + status);
        }
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        mFramebufferId = framebuffer;
        return framebuffer;
    }

    public void deleteTexture(int textureId) {
        GLES20.glDeleteTextures(1, new int[]{textureId}, 0);
    }

    public void deleteFBO(int framebufferId, int textureId) {
        GLES20.glDeleteFramebuffers(1, new int[]{framebufferId}, 0);
        deleteTexture(textureId);
        mFramebufferId = 0;
    }

    /**
     * Clears the bound framebuffer and draws each camera texture with its shape, in index order
     * (back, then front on top). A null shape is skipped. The viewport follows the target: the
     * offscreen texture's size for the offscreen framebuffer, the window's otherwise.
     */
    public void manageDraw(float[][] texMatrices, int[] textureIds, GLShape[] shapes) {
        GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, mBoundFramebuffer, 0);
        if (mFramebufferId != 0 && mBoundFramebuffer[0] == mFramebufferId) {
            GLES20.glGetIntegerv(GLES20.GL_VIEWPORT, mScreenViewport, 0);
            GLES20.glViewport(0, 0, mOffscreenWidth, mOffscreenHeight);
        } else if (mScreenViewport[2] > 0 && mScreenViewport[3] > 0) {
            GLES20.glViewport(mScreenViewport[0], mScreenViewport[1], mScreenViewport[2],
                    mScreenViewport[3]);
        }
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        for (int i = 0; i < shapes.length; i++) {
            if (shapes[i] != null) {
                draw(texMatrices[i], textureIds[i], shapes[i]);
            }
        }
    }

    /**
     * Draws one composited frame onto the encoder's surface. The renderer keeps drawing into its
     * offscreen texture (textureId) on its own thread, so the frame drawn is the copy read back
     * from it (data, RGBA rows of shape.width x shape.height), uploaded into this program's own
     * texture.
     */
    public void drawOffScreenFrame(int textureId, GLShape shape, ByteBuffer data) {
        int width = shape.getWidth();
        int height = shape.getHeight();
        if (mFrameTextureId == 0) {
            mFrameTextureId = createTextureObject();
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0,
                    GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
        }
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mFrameTextureId);
        data.position(0);
        GLES20.glTexSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, width, height, GLES20.GL_RGBA,
                GLES20.GL_UNSIGNED_BYTE, data);
        GlUtil.checkGlError("upload frame");
        GLES20.glViewport(0, 0, width, height);
        draw(IDENTITY_MATRIX, mFrameTextureId, shape);
    }

    private void draw(float[] texMatrix, int textureId, GLShape shape) {
        if (shape.getVertexCount() == 0) {
            return;
        }
        GLES20.glUseProgram(mProgramHandle);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(mTextureTarget, textureId);
        GLES20.glUniformMatrix4fv(muTexMatrixLoc, 1, false, texMatrix, 0);

        GLES20.glEnableVertexAttribArray(maPositionLoc);
        GLES20.glVertexAttribPointer(maPositionLoc, shape.getCoordsPerVertex(), GLES20.GL_FLOAT,
                false, shape.getVertexStride(), shape.getVertexBuffer());
        GLES20.glEnableVertexAttribArray(maTextureCoordLoc);
        GLES20.glVertexAttribPointer(maTextureCoordLoc, 2, GLES20.GL_FLOAT, false,
                shape.getTexStride(), shape.getTexBuffer());

        GLES20.glDrawArrays(shape.getGlDrawArraysMode(), 0, shape.getVertexCount());
        GlUtil.checkGlError("glDrawArrays");

        GLES20.glDisableVertexAttribArray(maPositionLoc);
        GLES20.glDisableVertexAttribArray(maTextureCoordLoc);
        GLES20.glBindTexture(mTextureTarget, 0);
        GLES20.glUseProgram(0);
    }

    private static void setTextureParameters(int target) {
        GLES20.glTexParameterf(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GlUtil.checkGlError("glTexParameter");
    }
}
