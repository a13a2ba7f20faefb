/*
 * Runs a camera2 preview of the camera CameraHelper gives as default on a TextureView and takes
 * one JPEG when the capture button is tapped. openCamera is reached from onResume or the texture
 * listener. It sizes the ImageReader and the preview, then opens the device, and onOpened builds
 * one session feeding both the texture and the reader. Each reader image goes to an ImageSaver on
 * a HandlerThread, with this fragment as its listener. The result reaches the activity's done on
 * the UI thread. cameraOpenCloseLock makes closeCamera wait for an open still in flight, and
 * onPause closes the camera before the thread is stopped.
 */
package com.selvefen.glo3d.activity.textrecognize

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.RectF
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureFailure
import android.hardware.camera2.CaptureRequest
import android.media.ImageReader
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import android.util.Size
import android.view.LayoutInflater
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.selvefen.glo3d.R
import com.selvefen.glo3d.activity.scan.CompareSizesByArea
import com.selvefen.glo3d.activity.scan.rc.CameraHelper
import com.selvefen.glo3d.photography.Orientation
import com.selvefen.glo3d.photography.cam.PreviewDimension
import com.selvefen.glo3d.photography.cam.chooseOptimalSize3
import java.util.Collections
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit

/**
 * Shows the back camera under the VIN frame. The capture button takes one JPEG, which ImageSaver
 * writes to the activity's file and crops to the frame; then TextRecognizeActivity reads the text.
 */
class TextRecognizeFrag : Fragment(), ImageSaverListener {

    private lateinit var textureView: AutoFitTextureView
    private lateinit var area: View

    /**
     * One permit. openCamera takes it, and onOpened, onDisconnected or a failed openCamera call
     * gives it back. closeCamera also takes it, so it cannot tear down a device that is still
     * being opened.
     */
    private val cameraOpenCloseLock = Semaphore(1)
    private var cameraDevice: CameraDevice? = null
    private var captureSession: CameraCaptureSession? = null
    private var imageReader: ImageReader? = null
    /**
     * Stays 0x0 until openCamera picks a size. createPreviewSession and configureTransform both
     * read it.
     */
    private var previewSize = Size(0, 0)
    private var sensorOrientation = 0
    /**
     * Exists from onResume to onPause. Session callbacks, the repeating preview, the reader
     * listener and ImageSaver all run on it.
     */
    private var backgroundThread: HandlerThread? = null
    private var backgroundHandler: Handler? = null

    // One picture per screen: later taps are ignored while it is saved and read.
    private var isTakingPicture = false

    /**
     * Throws if the fragment is no longer attached, or if it is attached to another activity type.
     */
    private val host: TextRecognizeActivity
        get() = requireActivity() as TextRecognizeActivity

    private val surfaceTextureListener = object : TextureView.SurfaceTextureListener {
        override fun onSurfaceTextureAvailable(texture: SurfaceTexture, width: Int, height: Int) {
            openCamera(width, height)
        }

        override fun onSurfaceTextureSizeChanged(texture: SurfaceTexture, width: Int, height: Int) {
            configureTransform(width, height)
        }

        // Returning true lets the TextureView release the SurfaceTexture itself. The camera is
        // closed in onPause, not here.
        override fun onSurfaceTextureDestroyed(texture: SurfaceTexture) = true

        override fun onSurfaceTextureUpdated(texture: SurfaceTexture) = Unit
    }

    // Opened with a null handler, so these run on the main thread.
    private val stateCallback = object : CameraDevice.StateCallback() {
        override fun onOpened(camera: CameraDevice) {
            // Returns the permit openCamera took before asking for the device.
            cameraOpenCloseLock.release()
            cameraDevice = camera
            createPreviewSession()
        }

        override fun onDisconnected(camera: CameraDevice) {
            cameraOpenCloseLock.release()
            camera.close()
            cameraDevice = null
        }

        override fun onError(camera: CameraDevice, error: Int) {
            // Closes the device the same way as a disconnect, which also releases the permit. The
            // safe cast skips the failure report when the fragment is detached.
            onDisconnected(camera)
            (activity as? TextRecognizeActivity)?.done(false)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
            inflater.inflate(R.layout.frag_camera_preview, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        textureView = view.findViewById(R.id.texture)
        area = view.findViewById(R.id.view_vin_number_area)
        view.findViewById<View>(R.id.btn_capture).setOnClickListener { takePicture() }
    }

    override fun onResume() {
        super.onResume()
        startBackgroundThread()
        // When resuming with the texture already available, no onSurfaceTextureAvailable call
        // follows, so the camera is opened here. Otherwise the listener opens it once the texture
        // exists.
        if (textureView.isAvailable) {
            openCamera(textureView.width, textureView.height)
        } else {
            textureView.surfaceTextureListener = surfaceTextureListener
        }
    }

    override fun onPause() {
        // The camera and its session are closed first, so none of their callbacks are posted to a
        // handler whose looper has already quit.
        closeCamera()
        stopBackgroundThread()
        super.onPause()
    }

    private fun requestCameraPermission() {
        // After an earlier denial, a dialog is shown instead of asking again straight away.
        if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
            ConfirmationDialog().show(childFragmentManager, FRAGMENT_DIALOG)
        } else {
            requestPermissions(arrayOf(Manifest.permission.CAMERA), Constants.REQUEST_CAMERA_PERMISSION)
        }
    }

    /**
     * A grant needs no action here: closing the permission prompt resumes the fragment, which
     * opens the camera.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (requestCode == Constants.REQUEST_CAMERA_PERMISSION) {
            // Anything but exactly one granted result counts as a denial. This includes an empty
            // array from a cancelled request.
            if (grantResults.size != 1 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                ErrorDialog.newInstance("Glo3D needs permission for camera.")
                        .show(childFragmentManager, FRAGMENT_DIALOG)
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    /**
     * Pictures are the largest JPEG size; the preview is the largest size of the same ratio that
     * the display can show.
     */
    private fun openCamera(width: Int, height: Int) {
        val activity = activity ?: return
        // Without permission, nothing is opened and no permit is taken.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestCameraPermission()
            return
        }
        val manager = activity.getSystemService(Context.CAMERA_SERVICE) as CameraManager
        try {
            val camera = CameraHelper(manager).defaultCamera
            val characteristics = manager.getCameraCharacteristics(camera.id)
            // With no stream configuration map, this returns before the reader or the lock is set
            // up, and the preview stays blank.
            val map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP) ?: return
            sensorOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION) ?: 0

            val largest = Collections.max(map.getOutputSizes(ImageFormat.JPEG).toList(), CompareSizesByArea())
            // Read once per open, so every picture taken until the next open goes to this
            // filename.
            val filename = host.getFilename()
            // maxImages is 1, so a second image cannot be acquired until the first one is closed.
            imageReader = ImageReader.newInstance(largest.width, largest.height, ImageFormat.JPEG, 1).apply {
                // The listener already runs on the background thread. Posting ImageSaver queues
                // the saving as a separate message that runs after the listener returns.
                setOnImageAvailableListener({ reader ->
                    backgroundHandler?.post(ImageSaver(activity, reader.acquireNextImage(), filename, textureView, area, this@TextRecognizeFrag))
                }, backgroundHandler)
            }

            val dimension = PreviewDimension(activity, sensorOrientation)
            val maxSize = dimension.maxPreviewSize
            val rotated = dimension.getRotatedSize(width, height)
            previewSize = chooseOptimalSize3(map.getOutputSizes(SurfaceTexture::class.java),
                    rotated.width, rotated.height, maxSize.width, maxSize.height, largest)
            textureView.setAspectRatio(resources.displayMetrics.widthPixels, previewSize.width, previewSize.height)
            // Must follow the choice of previewSize, because the transform is built from it.
            configureTransform(width, height)

            // Waits up to 2.5 s for a close or an earlier open to give the permit back. A timeout
            // escapes this method as a RuntimeException.
            if (!cameraOpenCloseLock.tryAcquire(2500, TimeUnit.MILLISECONDS)) {
                throw RuntimeException("Time out waiting to lock camera opening.")
            }
            try {
                manager.openCamera(camera.id, stateCallback, null)
            } catch (e: CameraAccessException) {
                // A failed openCamera call produces no state callback, so the permit is returned
                // here. The rethrown exception is logged by the outer catch.
                cameraOpenCloseLock.release()
                throw e
            }
        } catch (e: CameraAccessException) {
            Log.e(TAG, e.toString())
        } catch (e: InterruptedException) {
            throw RuntimeException("Interrupted while trying to lock camera opening.", e)
        }
    }

    private fun closeCamera() {
        try {
            // Blocks until a pending open has reached onOpened or onDisconnected. The session
            // closes before the device, and the reader closes after the device that feeds it.
            cameraOpenCloseLock.acquire()
            captureSession?.close()
            captureSession = null
            cameraDevice?.close()
            cameraDevice = null
            imageReader?.close()
            imageReader = null
        } catch (e: InterruptedException) {
            throw RuntimeException("Interrupted while trying to lock camera closing.", e)
        } finally {
            cameraOpenCloseLock.release()
        }
    }

    private fun startBackgroundThread() {
        backgroundThread = HandlerThread("TextRecognizeCamera").also { it.start() }
        // The thread must be started before its looper is read for the handler.
        backgroundHandler = Handler(backgroundThread!!.looper)
    }

    private fun stopBackgroundThread() {
        // quitSafely lets messages that are already due, such as a queued ImageSaver, run before
        // the looper stops, and join waits for them. If the join is interrupted, both fields keep
        // their old values.
        backgroundThread?.quitSafely()
        try {
            backgroundThread?.join()
            backgroundThread = null
            backgroundHandler = null
        } catch (e: InterruptedException) {
            Log.e(TAG, e.toString())
        }
    }

    /**
     * One session carries the preview and the picture reader, so a capture needs no new session.
     */
    private fun createPreviewSession() {
        val device = cameraDevice ?: return
        val texture = textureView.surfaceTexture ?: return
        val reader = imageReader ?: return
        try {
            // The camera fills the texture at previewSize. configureTransform then maps that
            // buffer onto the view.
            texture.setDefaultBufferSize(previewSize.width, previewSize.height)
            val surface = Surface(texture)
            // The repeating request targets only the texture. The reader receives frames only from
            // the still capture built in takePicture.
            val previewRequest = device.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW).apply {
                addTarget(surface)
                set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE)
            }.build()
            device.createCaptureSession(listOf(surface, reader.surface), object : CameraCaptureSession.StateCallback() {
                override fun onConfigured(session: CameraCaptureSession) {
                    // The camera may have closed while the session was being set up.
                    if (cameraDevice == null) return
                    captureSession = session
                    try {
                        // Repeats until the session closes. No capture callback is passed, so
                        // preview frames report nothing.
                        session.setRepeatingRequest(previewRequest, null, backgroundHandler)
                    } catch (e: CameraAccessException) {
                        Log.e(TAG, e.toString())
                    }
                }

                override fun onConfigureFailed(session: CameraCaptureSession) {
                    // Only logged. captureSession stays null, so takePicture returns early and the
                    // preview stays blank.
                    Log.e(TAG, "Camera session configuration failed")
                }
            }, backgroundHandler)
        } catch (e: CameraAccessException) {
            Log.e(TAG, e.toString())
        }
    }

    /**
     * The JPEG keeps the sensor's layout and records the upright turn as its EXIF orientation,
     * which ImageSaver reads.
     */
    private fun takePicture() {
        val device = cameraDevice ?: return
        val session = captureSession ?: return
        val reader = imageReader ?: return
        // Checked after the null checks, so a tap before the session is ready does not set the
        // flag.
        if (isTakingPicture) return
        isTakingPicture = true
        try {
            val rotation = requireActivity().windowManager.defaultDisplay.rotation
            // The orientation is the ORIENTATIONS entry for the rotation plus sensorOrientation
            // plus 270, taken mod 360. For example, an entry of 0 with a sensor orientation of 90
            // gives (0 + 90 + 270) % 360 = 0.
            val request = device.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE).apply {
                addTarget(reader.surface)
                set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE)
                set(CaptureRequest.JPEG_ORIENTATION, (Orientation.ORIENTATIONS.get(rotation) + sensorOrientation + 270) % 360)
            }.build()
            // Only failure is handled here. Success shows up as an image in the reader.
            session.capture(request, object : CameraCaptureSession.CaptureCallback() {
                override fun onCaptureFailed(session: CameraCaptureSession, request: CaptureRequest, failure: CaptureFailure) {
                    // This callback runs on the background thread, so done is posted to the UI
                    // thread. It is skipped when the fragment is detached.
                    activity?.runOnUiThread { host.done(false) }
                }
            }, backgroundHandler)
        } catch (e: CameraAccessException) {
            Log.e(TAG, e.toString())
            // This path runs on the main thread from the click, so done is called directly.
            host.done(false)
        }
    }

    /**
     * Runs on the background thread. The activity looks for the file itself and reports a missing
     * one as an error.
     */
    override fun onImageSaved(filename: String) {
        // When the fragment is detached, activity is null and nothing is reported.
        activity?.runOnUiThread { host.done(true) }
    }

    /**
     * Turns the preview buffer to the display when the display is in landscape.
     */
    private fun configureTransform(viewWidth: Int, viewHeight: Int) {
        val rotation = requireActivity().windowManager.defaultDisplay.rotation
        val matrix = Matrix()
        val viewRect = RectF(0f, 0f, viewWidth.toFloat(), viewHeight.toFloat())
        // The preview width and height are swapped, giving the rectangle the buffer occupies once
        // it is turned a quarter.
        val bufferRect = RectF(0f, 0f, previewSize.height.toFloat(), previewSize.width.toFloat())
        val centerX = viewRect.centerX()
        val centerY = viewRect.centerY()
        // For example, a 1920x1080 view at ROTATION_90 with a 1920x1080 preview gives a 1080x1920
        // bufferRect centred at (960, 540). The scale is max(1080/1080, 1920/1920) = 1, and the
        // rotation is 90 * (1 - 2) = -90 degrees. ROTATION_270 turns by +90 instead.
        if (Surface.ROTATION_90 == rotation || Surface.ROTATION_270 == rotation) {
            bufferRect.offset(centerX - bufferRect.centerX(), centerY - bufferRect.centerY())
            matrix.setRectToRect(viewRect, bufferRect, Matrix.ScaleToFit.FILL)
            val scale = Math.max(viewHeight.toFloat() / previewSize.height, viewWidth.toFloat() / previewSize.width)
            matrix.postScale(scale, scale, centerX, centerY)
            matrix.postRotate((90 * (rotation - 2)).toFloat(), centerX, centerY)
        } else if (Surface.ROTATION_180 == rotation) {
            // Upside-down portrait needs only a half turn and no rescaling.
            matrix.postRotate(180f, centerX, centerY)
        }
        // At ROTATION_0 the identity matrix is set, which clears any transform left from an
        // earlier rotation.
        textureView.setTransform(matrix)
    }

    companion object {
        private const val TAG = "TextRecognizeFrag"
        private const val FRAGMENT_DIALOG = "dialog"

        fun newInstance(): TextRecognizeFrag = TextRecognizeFrag()
    }
}
