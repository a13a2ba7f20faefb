package com.selvefen.glo3d.automotive.workflow;

import com.selvefen.glo3d.photography.TestCamera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** TestCamera's session, also for stills taken one at a time: dropping the pending preview requests first works. */
@Implements(className = "android.hardware.camera2.impl.CameraCaptureSessionImpl", isInAndroidSdk = false)
public class StillCaptureSession extends TestCamera.Session {
    @Implementation
    protected void abortCaptures() {
    }
}
