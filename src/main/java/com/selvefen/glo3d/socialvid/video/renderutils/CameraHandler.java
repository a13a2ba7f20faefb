package com.selvefen.glo3d.socialvid.video.renderutils;

import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import com.selvefen.glo3d.socialvid.video.fragments.CameraFragmentGlSurface;

import java.lang.ref.WeakReference;

/**
 * Hands the camera SurfaceTextures over to the camera fragment.
 * The message "what" is the CameraType ordinal, the message object is the SurfaceTexture.
 */

public class CameraHandler extends Handler {

    public static final String TAG = "CameraHandler-R-U";
    private final WeakReference<CameraFragmentGlSurface> mWeakActivity;
    /**
     * Holds the fragment weakly so that pending messages do not keep it alive after it is gone.
     */
    public CameraHandler(CameraFragmentGlSurface activity, HandlerThread thread) {
        // messages are dispatched on the given thread's looper
        super(thread.getLooper());
        mWeakActivity = new WeakReference<>(activity);
    }

    // Drop the reference to the fragment so that later messages are ignored.
    public void invalidateHandler() {
        mWeakActivity.clear();
    }

    @Override
    public void handleMessage(Message inputMessage) {
        // The value is a CameraType ordinal, so reordering that enum changes which camera each
        // texture is routed to.
        int what = inputMessage.what;
        Log.d(TAG, "CameraHandler [" + this + "]: what=" + what);
        CameraFragmentGlSurface activity = mWeakActivity.get();
        if (activity == null) {
            Log.w(TAG, "CameraHandler.handleMessage: activity is null");
            return;
        }

        if (what == CameraType.Back.ordinal()) {
            activity.handleSetSurfaceTextureB((SurfaceTexture) inputMessage.obj);
        } else if (what == CameraType.Front.ordinal()) {
            activity.handleSetSurfaceTextureF((SurfaceTexture) inputMessage.obj);
        } else {
            // Any code other than the two camera ordinals is rejected.
            throw new RuntimeException("unknown msg " + what);
        }
    }
}
