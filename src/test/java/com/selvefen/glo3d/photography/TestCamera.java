package com.selvefen.glo3d.photography;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.media.CamcorderProfile;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.util.Range;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraDeviceImpl;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.shadows.TotalCaptureResultBuilder;

import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The phone's back camera for tests: declares camera "0" to Robolectric's CameraManager, and with
 * {@code @Config(shadows = {TestCamera.Device.class, TestCamera.Session.class, TestCamera.Reader.class, TestCamera.Frame.class})}
 * every still capture completes and delivers the scene (a JPEG the test places) to the ImageReader
 * it targets. Tests using it run in NATIVE graphics mode, like the other tests of screens that load
 * the app's native image library: a JVM can load that library into one Robolectric sandbox only.
 */
public final class TestCamera {
    public static final Size JPEG = new Size(1600, 1200);
    private static volatile byte[] scene = new byte[0];

    private TestCamera() {
    }

    @SuppressWarnings("unchecked")
    public static void declare() {
        CameraCharacteristics c = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(c).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadowOf(c).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(0x21 /* HAL BLOB: JPEG */, JPEG)
                .addOutputSize(new Size(1920, 1080))
                .addOutputSize(new Size(1440, 1080))
                .addOutputSize(new Size(640, 480))
                .build());
        shadowOf(c).set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 4000, 3000));
        shadowOf(c).set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        shadowOf(c).set(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE, new Range<>(-12, 12));
        shadowOf(c).set(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES, new Range[]{new Range<>(15, 30), new Range<>(30, 30)});
        shadowOf(c).set(CameraCharacteristics.CONTROL_MAX_REGIONS_AF, 1);
        shadowOf(c).set(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE, 10f);
        shadowOf(c).set(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS, new float[]{4.2f});
        shadowOf(c).set(CameraCharacteristics.LENS_INFO_AVAILABLE_OPTICAL_STABILIZATION, new int[]{0});
        shadowOf(c).set(CameraCharacteristics.CONTROL_AVAILABLE_VIDEO_STABILIZATION_MODES, new int[]{0, 1});
        shadowOf(c).set(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, 4f);
        shadowOf(c).set(CameraCharacteristics.NOISE_REDUCTION_AVAILABLE_NOISE_REDUCTION_MODES, new int[]{0, 1});
        CameraManager manager = (CameraManager) RuntimeEnvironment.getApplication().getSystemService(Context.CAMERA_SERVICE);
        shadowOf(manager).addCamera("0", c);
        CamcorderProfile fhd = ShadowCamcorderProfile.createProfile(0, 2, MediaRecorder.OutputFormat.MPEG_4,
                MediaRecorder.VideoEncoder.H264, 17000000, 30, 1920, 1080, MediaRecorder.AudioEncoder.AAC, 96000, 48000, 1);
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_1080P, fhd);
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_HIGH, fhd);
    }

    /** What the lens sees from now on: each still capture delivers these JPEG bytes. */
    public static void setScene(byte[] jpeg) {
        scene = jpeg;
    }

    /** The screen shows the preview: the texture view gets its surface, as the window system would give it. */
    public static void showPreview(TextureView view) {
        SurfaceTexture texture = new SurfaceTexture(0);
        view.setSurfaceTexture(texture);
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, 1080, 1440);
    }

    /**
     * Lets the phone's clock run in 100 ms steps (the camera's background threads keep pace) until
     * done holds or the time limit passes; false if it never held.
     */
    public static boolean runUntil(BooleanSupplier done, Duration limit) throws InterruptedException {
        for (long ms = 0; ms <= limit.toMillis(); ms += 100) {
            if (done.getAsBoolean()) return true;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(5);
        }
        return done.getAsBoolean();
    }

    /** Lets the given time pass on the phone's clock. */
    public static void runFor(Duration time) throws InterruptedException {
        runUntil(() -> false, time);
    }

    /** A session asked for with no handler calls back on the asking thread's looper, as on a phone. */
    @Implements(className = "android.hardware.camera2.impl.CameraDeviceImpl", isInAndroidSdk = false)
    public static class Device extends ShadowCameraDeviceImpl {
        @Implementation
        @Override
        protected void createCaptureSession(List<Surface> outputs, CameraCaptureSession.StateCallback callback, Handler handler)
                throws CameraAccessException {
            super.createCaptureSession(outputs, callback, handler != null ? handler : new Handler(Looper.myLooper()));
        }
    }

    /** Capture requests complete; those aimed at an ImageReader put one frame into it. */
    @Implements(className = "android.hardware.camera2.impl.CameraCaptureSessionImpl", isInAndroidSdk = false)
    public static class Session extends ShadowCameraCaptureSessionImpl {
        @RealObject
        private CameraCaptureSession session;

        @Implementation
        @Override
        protected int capture(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) {
            for (Surface target : request.getTargets()) {
                if (target.getClass().getSimpleName().equals("FakeSurface")) {
                    Canvas canvas = target.lockCanvas(null);
                    target.unlockCanvasAndPost(canvas);
                }
            }
            if (callback != null) {
                (handler != null ? handler : new Handler(Looper.myLooper())).post(() ->
                        callback.onCaptureCompleted(session, request, TotalCaptureResultBuilder.newBuilder().build()));
            }
            return 1;
        }
    }

    /** ImageReader's in-memory queue (Robolectric's legacy one), in either graphics mode. */
    @Implements(value = ImageReader.class, isInAndroidSdk = false)
    public static class Reader extends ShadowImageReader {
    }

    /** A delivered frame: one plane holding the scene's JPEG bytes. */
    @Implements(className = "android.media.ImageReader$SurfaceImage", isInAndroidSdk = false)
    public static class Frame extends ShadowImageReader.ShadowSurfaceImage {
        private final ByteBuffer jpeg = ByteBuffer.wrap(scene);

        @Implementation
        protected Image.Plane[] getPlanes() {
            return new Image.Plane[]{new Image.Plane() {
                @Override
                public int getRowStride() {
                    return 0;
                }

                @Override
                public int getPixelStride() {
                    return 0;
                }

                @Override
                public ByteBuffer getBuffer() {
                    return jpeg;
                }
            }};
        }
    }
}
