package com.selvefen.glo3d.socialvid.video.renderutils;

import android.graphics.SurfaceTexture;
import android.view.Surface;

/**
 * EGL window surface backed by a Surface or a SurfaceTexture.
 * <p>
 * It's good practice to explicitly free the surface by calling release().
 */
public class WindowSurface extends EglSurfaceBase {

    /**
     * Stays null when built from a SurfaceTexture, so only the Surface form can be recreated.
     */
    private Surface mSurface;
    private boolean mReleaseSurface;


    public WindowSurface(EglCore eglCore, Surface surface, boolean releaseSurface) {
        super(eglCore);
        createWindowSurface(surface);
        mSurface = surface;
        mReleaseSurface = releaseSurface;
    }


    public WindowSurface(EglCore eglCore, SurfaceTexture surfaceTexture) {
        super(eglCore);
        createWindowSurface(surfaceTexture);
    }


    public void release() {
        releaseEglSurface();
        // Clearing mSurface stops a second release() call from releasing the Surface again.
        if (mSurface != null) {
            if (mReleaseSurface) {
                mSurface.release();
            }
            mSurface = null;
        }
    }


    /**
     * Binds the kept Surface to a new EglCore. The old EGL surface must already be released, as
     * updateSharedContext does.
     */
    public void recreate(EglCore newEglCore) {
        if (mSurface == null) {
            throw new RuntimeException("not yet implemented for SurfaceTexture");
        }
        mEglCore = newEglCore;          // switch to new context
        createWindowSurface(mSurface);  // create new surface
    }
}
