package com.selvefen.glo3d.socialvid.video.renderutils;

import android.opengl.EGLContext;

import com.selvefen.glo3d.socialvid.video.renderutils.shape.GLShape;

import java.io.File;

/**
 * Settings of one recording: where it goes, its size, bit rate (bits/s) and frame rate, the shape
 * the frames are drawn with, and the renderer's EGL context the encoder's context shares.
 */
public class EncoderConfig {
    final File mOutputFile;
    final int mWidth;
    final int mHeight;
    final int mBitRate;
    final int mFrameRate;
    final GLShape mShape;
    final EGLContext mEglContext;

    public EncoderConfig(File outputFile, int width, int height, int bitRate, int frameRate,
                         GLShape shape, EGLContext sharedEglContext) {
        mOutputFile = outputFile;
        mWidth = width;
        mHeight = height;
        mBitRate = bitRate;
        mFrameRate = frameRate;
        mShape = shape;
        mEglContext = sharedEglContext;
    }
}
