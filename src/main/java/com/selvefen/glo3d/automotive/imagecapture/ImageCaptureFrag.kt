/*
 * Runs a Camera2 preview and still-capture screen inside ImageCaptureActivity. It picks a camera,
 * sizes a JPEG ImageReader and a preview to the requested output aspect ratio, and shows the
 * preview on a TextureView. onResume starts a background HandlerThread and opens the camera once
 * the texture exists; the device callback builds the preview session, and onPause closes the
 * camera before stopping the thread. previewRequestBuilder is shared state that the preview, the
 * tap-to-focus sequence and the still capture all read or change. A capture press shows a waiting
 * dialog, may run a centre focus sequence first, then sends one JPEG request whose image goes to
 * ImageAvailableSaver, whose listener dismisses the dialog and passes the file name to the
 * activity.
 */
package com.selvefen.glo3d.automotive.imagecapture

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata
import android.hardware.camera2.CaptureFailure
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.TotalCaptureResult
import android.hardware.camera2.params.MeteringRectangle
import android.media.ImageReader
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import android.util.Range
import android.util.Size
import android.util.SparseIntArray
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.afollestad.materialdialogs.MaterialDialog
import com.selvefen.glo3d.R
import com.selvefen.glo3d.activity.scan.AutoFocusCrossHair
import com.selvefen.glo3d.activity.scan.rc.CameraHelper
import com.selvefen.glo3d.dialog.DialogHelper
import com.selvefen.glo3d.dialog.ListDialog
import com.selvefen.glo3d.photography.PhotoCamParams
import com.selvefen.glo3d.photography.cam.chooseLargest
import com.selvefen.glo3d.photography.cam.chooseOptimalSize3
import com.selvefen.glo3d.photography.cam.PreviewDimension
import com.selvefen.glo3d.photography.view.AspectRatioTextureView
import com.selvefen.glo3d.utils.PrefManager
import com.selvefen.glo3d.view.CircularProgressBar
import com.selvefen.glo3d.view.MorphingButton
import java.io.File
import java.util.Arrays
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit

/**
 * The host must be ImageCaptureActivity, because the file name is read from it and the finished
 * result is passed to it by cast. Create instances through newInstance so the output settings are
 * set before onViewCreated reads maskResId.
 */
class ImageCaptureFrag : Fragment() {

    private val logTag = "image_capture_frag"
    private lateinit var mPref: PrefManager
    /**
     * True from the moment a focus sequence has been submitted until one of its capture callbacks
     * runs. While it is set, setFocusArea returns at once, so further taps and capture presses
     * start no new sequence.
     */
    private var mManualFocusEngaged: Boolean = false
    private var mDeviceOrientation = 0
    private lateinit var root: View

    private lateinit var tv_selected_camera_type: TextView
    private lateinit var cprg_capture: CircularProgressBar
    private lateinit var mbtn_capture: MorphingButton

    private lateinit var aspect_ratio_texture: AspectRatioTextureView
    private lateinit var auto_focus_cross_hair: AutoFocusCrossHair

    private lateinit var iv_mask_outline: ImageView
    private lateinit var fl_overlay: FrameLayout

    /**
     * Defaults to 1.5 (3:2) unless newInstance sets another value. It selects the JPEG size, fits
     * the texture view and is passed to the saver.
     */
    private var outputAspectRatio: Double = 3.0 / 2.0;
    /**
     * Passed unchanged to ImageAvailableSaver; it stays 0 when newInstance was not used.
     */
    private var outputResolution: Int = 0
    /**
     * Stays -1 until newInstance sets a drawable id; onViewCreated passes it straight to
     * setImageResource.
     */
    private var maskResId: Int = -1

    /**
     * A [CameraCaptureSession] for camera preview.
     */
    private var captureSession: CameraCaptureSession? = null

    /**
     * A reference to the opened [CameraDevice].
     */
    private var cameraDevice: CameraDevice? = null

    /**
     * Null until openCamera takes the helper's default camera. The camera dialog replaces it, and
     * it survives close and reopen, so onResume reopens the last chosen camera.
     */
    private var mCameraInfoCurrent: CameraHelper.CameraInfo? = null

    /**
     * The [android.util.Size] of camera preview.
     */
    private lateinit var previewSize: Size

    /**
     * An additional thread for running tasks that shouldn't block the UI.
     */
    private var backgroundThread: HandlerThread? = null

    /**
     * A [Handler] for running tasks in the background.
     */
    private var backgroundHandler: Handler? = null

    /**
     * An [ImageReader] that handles still image capture.
     */
    private var imageReader: ImageReader? = null

    /**
     * [CaptureRequest.Builder] for the camera preview
     */
    private lateinit var previewRequestBuilder: CaptureRequest.Builder
    /**
     * Recreated on every setUpCameraOutputs with the current file name. It is the image reader's
     * listener, and the waiting dialog's cancel button calls setCancel on it.
     */
    private var mImageAvailableSaver: ImageAvailableSaver? = null

    /**
     * Orientation of the camera sensor
     */
    private var sensorOrientation = 0

    /**
     * Exposure compensation range of the current camera.
     */
    private lateinit var compensationRange: Range<Int>

    /**
     * Shown by the capture button; dismissed by the save listener or by a focus sequence that
     * throws while a capture is pending.
     */
    private var waitingDlg: MaterialDialog? = null
    private var isReadingImageCancel: Boolean = false

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        root = inflater.inflate(R.layout.frag_image_capture, container, false)
        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        mPref = PrefManager(activity)

        tv_selected_camera_type = root.findViewById(R.id.tv_selected_camera_type)
        cprg_capture = root.findViewById(R.id.cprg_capture)
        mbtn_capture = root.findViewById(R.id.mbtn_capture)

        aspect_ratio_texture = root.findViewById(R.id.aspect_ratio_texture)
        iv_mask_outline = root.findViewById(R.id.iv_mask_outline)
        fl_overlay = root.findViewById(R.id.fl_overlay)
        auto_focus_cross_hair = root.findViewById(R.id.auto_focus_cross_hair)
        // Opens the camera list dialog; a choice closes and reopens the camera with the new id.
        tv_selected_camera_type.setOnClickListener(selectCamera)

        cprg_capture.setStrokeWidth(8)
        cprg_capture.setRoundedCorner(
            false
        )
        cprg_capture.setBackProgressColor(Color.WHITE)

        // The waiting dialog's button marks the read as cancelled and tells the current saver to
        // stop.
        val callback = MaterialDialog.SingleButtonCallback { dialog, which ->
            isReadingImageCancel = true
            mImageAvailableSaver?.setCancel();
        }
        mbtn_capture.setOnClickListener { v ->
            isReadingImageCancel = false
            waitingDlg =
                DialogHelper.showWaitingDialog(mbtn_capture.context, null, "Processing...", callback)
            // isFocused here is the button view's own focus state, not this fragment's isFocused
            // field. When it is false, the picture is taken by the completion callback of a focus
            // sequence on the overlay centre.
            if (mbtn_capture.isFocused) {
                captureStillPicture()
            } else {
                setFocusArea(null, true)
            }
        }
        mbtn_capture.reform(activity, false)

        // Only ACTION_UP starts a focus sequence. Returning true consumes every touch event on the
        // texture view.
        aspect_ratio_texture.setOnTouchListener { v, event ->
            if (event?.action == MotionEvent.ACTION_UP) {
                setFocusArea(event)
            }
            return@setOnTouchListener true
        }
        iv_mask_outline.visibility = View.VISIBLE
        iv_mask_outline.setImageResource(maskResId)
    }


    override fun onResume() {
        super.onResume()
        // The thread must exist before openCamera, because the device, image reader and focus
        // callbacks are posted to its handler.
        startBackgroundThread()

        // When the screen is turned off and turned back on, the SurfaceTexture is already
        // available, and "onSurfaceTextureAvailable" will not be called. In that case, we can open
        // a camera and start preview from here (otherwise, we wait until the surface is ready in
        // the SurfaceTextureListener).
        if (aspect_ratio_texture.isAvailable) {
            openCamera(aspect_ratio_texture.width, aspect_ratio_texture.height)
        } else {
            aspect_ratio_texture.surfaceTextureListener = surfaceTextureListener
        }
    }

    override fun onPause() {
        // The camera is closed while its handler thread is still running, so device callbacks
        // posted during the close still have a looper to run on.
        closeCamera()
        stopBackgroundThread()
        super.onPause()
    }

    /**
     * [TextureView.SurfaceTextureListener] handles several lifecycle events on a
     * [TextureView].
     */
    private val surfaceTextureListener = object : TextureView.SurfaceTextureListener {

        // Called on first availability of the texture, or after it was recreated; opens the camera
        // at the texture's current size.
        override fun onSurfaceTextureAvailable(texture: SurfaceTexture, width: Int, height: Int) {
            openCamera(width, height)
        }

        // Only the preview transform is recomputed; the open camera keeps its existing preview
        // size.
        override fun onSurfaceTextureSizeChanged(texture: SurfaceTexture, width: Int, height: Int) {
            configureTransform(width, height)
        }

        // Returning true lets the TextureView release the SurfaceTexture itself.
        override fun onSurfaceTextureDestroyed(texture: SurfaceTexture): Boolean = true

        override fun onSurfaceTextureUpdated(texture: SurfaceTexture) = Unit

    }

    /**
     * [CameraDevice.StateCallback] is called when [CameraDevice] changes its status.
     */
    private val stateCallback = object : CameraDevice.StateCallback() {

        // Runs on backgroundHandler's thread, since openCamera passes that handler to the camera
        // manager.
        override fun onOpened(cameraDevice: CameraDevice) {
            // The permit is released only after the device is stored and the session requested,
            // so a closeCamera waiting on the lock closes this device.
            this@ImageCaptureFrag.cameraDevice = cameraDevice
            createCameraPreviewSession()
            cameraOpenCloseLock.release()
        }

        // Releases the permit taken by openCamera before closing, so a waiting closeCamera or a
        // later openCamera can proceed.
        override fun onDisconnected(cameraDevice: CameraDevice) {
            cameraOpenCloseLock.release()
            cameraDevice.close()
            this@ImageCaptureFrag.cameraDevice = null
        }

        // Every device error is handled as a disconnect, and then the host activity is finished.
        override fun onError(cameraDevice: CameraDevice, error: Int) {
            onDisconnected(cameraDevice)
            this@ImageCaptureFrag.activity?.finish()
        }

    }

    /**
     *  Create a [CameraCaptureSession] for camera preview.
     */
    private val cameraPreviewSession = object : CameraCaptureSession.StateCallback() {
        // The device may have been closed between the session request and this callback, hence the
        // null check before the session is stored.
        override fun onConfigured(cameraCaptureSession: CameraCaptureSession) {
            // The camera is already closed
            if (cameraDevice == null) return
            // When the session is ready, we start displaying the preview.
            captureSession = cameraCaptureSession
            updatePreview()
        }

        // Only a toast is shown; no repeating preview request is started.
        override fun onConfigureFailed(session: CameraCaptureSession) {
            val activity = activity!!
            Toast.makeText(activity, "Failed", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * A [Semaphore] to prevent the app from exiting before closing the camera.
     */
    private val cameraOpenCloseLock = Semaphore(1)

    /**
     * Called when the captured image has been written to a file, or writing it failed.
     */
    private val mImageCaptureSaverListener = object : ImageCaptureSaverListener {
        // Success is accepted only when the file exists on disk. Otherwise the same error toast as
        // onImageSaveFailed is shown, the dialog is closed and done is not called.
        override fun onImageSaved(filename: String) {
            if (File(filename).exists()) {
                activity?.runOnUiThread {
                    if (waitingDlg != null) waitingDlg!!.dismiss()
                    (activity as ImageCaptureActivity).done(filename)
                }
            } else {
                activity?.runOnUiThread {
                    Toast.makeText(
                        activity,
                        "Error in saving Image.\nPlease try again.",
                        Toast.LENGTH_SHORT
                    ).show()
                    if (waitingDlg != null) waitingDlg!!.dismiss()
                }

            }
        }

        // Dismisses the dialog without calling done, so the user stays on the capture screen and
        // can press capture again.
        override fun onImageSaveFailed(filename: String) {
            activity?.runOnUiThread {
                Toast.makeText(
                    activity,
                    "Error in saving Image.\nPlease try again.",
                    Toast.LENGTH_SHORT
                ).show()
                if (waitingDlg != null) waitingDlg!!.dismiss()
            }
        }
    }

    /**
     * Opens the current camera, or the default camera if none has been chosen.
     */
    @SuppressLint("MissingPermission", "NewApi")
    private fun openCamera(width: Int, height: Int) {
        val manager = requireActivity().getSystemService(Context.CAMERA_SERVICE) as CameraManager
        val helper = CameraHelper(manager)

        // Only the first open takes the default camera; later opens keep the selected one.
        if (mCameraInfoCurrent == null) {
            mCameraInfoCurrent = helper.defaultCamera
        }

        // Sizes are fixed before the device opens, because createCameraPreviewSession and
        // configureTransform read previewSize and imageReader.
        setUpCameraOutputs(width, height)
        configureTransform(width, height)
        try {
            // Waits up to 2.5 s for an earlier open or close to finish. On timeout it throws
            // rather than opening a second device. On success the permit stays held until the
            // device callback releases it.
            if (!cameraOpenCloseLock.tryAcquire(2500, TimeUnit.MILLISECONDS)) {
                throw RuntimeException("Time out waiting to lock camera opening.")
            }
            manager.openCamera(mCameraInfoCurrent!!.id, stateCallback, backgroundHandler)

        } catch (e: CameraAccessException) {
            // The device callback will not run after this failure, so the permit is returned here.
            cameraOpenCloseLock.release()
            Log.e(logTag, e.toString())
        } catch (e: InterruptedException) {
            throw RuntimeException("Interrupted while trying to lock camera opening.", e)
        }

    }

    /**
     * Derives, from the chosen camera's characteristics, the JPEG capture size, then the image
     * reader and saver, then the preview size and the texture's aspect fit. The order matters
     * because each step uses the earlier results. picWidth and picHeight are the texture view's
     * size, not the picture size.
     */
    private fun setUpCameraOutputs(picWidth: Int, picHeight: Int) {
        val manager = requireActivity().getSystemService(Context.CAMERA_SERVICE) as CameraManager

        try {
            val characteristics = manager.getCameraCharacteristics(mCameraInfoCurrent!!.id)

            val map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)

            // A missing active array size ends up in the NullPointerException handler below.
            characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE)!!
            // A device that lacks this range also ends in the NullPointerException handler.
            compensationRange = characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE)!!

            // For still image captures, we use the largest available size for the output aspect ratio.
            val jpegSizes = map!!.getOutputSizes(ImageFormat.JPEG)
            // The size returned for outputAspectRatio becomes both the image reader size and the
            // captureSize used to fit the texture view.
            val largest = chooseLargest(jpegSizes.toList(), outputAspectRatio)

            val filename = getFilename()
            mImageAvailableSaver = ImageAvailableSaver(requireActivity(), this, backgroundHandler, outputAspectRatio, outputResolution, filename, mImageCaptureSaverListener)

            // Holds one image at a time, so the saver must take and close each image before the
            // reader can deliver another.
            imageReader = ImageReader.newInstance(
                largest.width, largest.height,
                ImageFormat.JPEG, /*maxImages*/1
            )
            imageReader!!.setOnImageAvailableListener(
                mImageAvailableSaver, backgroundHandler
            )

            // getRotation uses this to compute the JPEG orientation, and it is also passed to
            // PreviewDimension.
            sensorOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION)!!

            val previewDimension = PreviewDimension(requireActivity(), sensorOrientation)
            val maxPreviewSize = previewDimension.maxPreviewSize
            val rotatedCanvasSize: Size =
                previewDimension.getRotatedSize(picWidth, picHeight)

            // Gets the SurfaceTexture output sizes, the view size as returned by getRotatedSize,
            // the maximum preview size and the capture size. configureTransform and
            // createCameraPreviewSession both depend on the chosen previewSize.
            previewSize = chooseOptimalSize3(map.getOutputSizes(SurfaceTexture::class.java), rotatedCanvasSize.width, rotatedCanvasSize.height, maxPreviewSize.width, maxPreviewSize.height, largest)

            val params = PhotoCamParams();
            params.outputAspectRatio = outputAspectRatio;
            params.previewSize = previewSize;
            params.captureSize = largest;

            // Fit the texture view to the output aspect ratio.
            aspect_ratio_texture.setAspectRatio(
                requireActivity(),
                params,
                resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
            );

            tv_selected_camera_type.text =
                "Camera type: " + mCameraInfoCurrent!!.cameraType.displayTitle

        } catch (e: CameraAccessException) {
            Log.e(logTag, e.toString())
        } catch (e: NullPointerException) {
            Toast.makeText(activity, "Con not open the camera!", Toast.LENGTH_SHORT).show()
            activity?.finish()
        }

    }

    /**
     * Lists the cameras returned by findCameras by their display titles. The dialog index maps
     * straight back into the cameras list, because the labels were filled in the same order.
     */
    private val selectCamera = View.OnClickListener { view ->
        val activity = this@ImageCaptureFrag.activity
        if (activity != null) {
            val manager =
                activity.getSystemService(Context.CAMERA_SERVICE) as CameraManager
            val helper = CameraHelper(manager)
            val cameras: List<CameraHelper.CameraInfo> = helper.findCameras(1)

            val labels = Array(cameras.size) { _ -> "" }
            for (i in cameras.indices) labels[i] =
                cameras[i].cameraType.displayTitle

            val dialog =
                ListDialog(activity, *labels)
            dialog.setListener { view, dialog, which, text ->
                mCameraInfoCurrent = cameras[which]
                // The choice takes effect through a close and reopen, which also rebuilds the
                // outputs, the saver and the preview session.
                reopenCamera()
            }
            dialog.show("Choose a camera")

        }
    }

    /**
     * Closes the current [CameraDevice] and opens the current camera again.
     */
    fun reopenCamera() {
        // If the texture is not ready yet, the listener opens the chosen camera once it becomes
        // available.
        closeCamera()
        if (aspect_ratio_texture.isAvailable) {
            openCamera(aspect_ratio_texture.width, aspect_ratio_texture.height)
        } else {
            aspect_ratio_texture.surfaceTextureListener = surfaceTextureListener
        }
    }

    /**
     * Taking the permit makes this wait until an open in progress reaches onOpened or
     * onDisconnected. The session is closed before the device, and the reader last. The permit is
     * released in finally so a later openCamera can acquire it.
     */
    private fun closeCamera() {
        try {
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

    /**
     * Starts a background thread and its [Handler].
     */
    private fun startBackgroundThread() {
        backgroundThread = HandlerThread("CameraBackground").also { it.start() }
        backgroundHandler = Handler(backgroundThread!!.looper)
    }

    /**
     * Stops the background thread and its [Handler].
     */
    private fun stopBackgroundThread() {
        // quitSafely lets already queued messages run, and join then waits for the thread to end.
        // If the wait is interrupted, the error is logged and both fields stay set.
        backgroundThread?.quitSafely()
        try {
            backgroundThread?.join()
            backgroundThread = null
            backgroundHandler = null
        } catch (e: InterruptedException) {
            Log.e(logTag, e.toString())
        }

    }

    /**
     * Creates a new [CameraCaptureSession] for camera preview.
     */
    private fun createCameraPreviewSession() {
        // Called from onOpened while openCamera's permit is still held. Both the preview Surface
        // and the reader's Surface are session outputs, so the still capture can target the reader
        // without reconfiguring the session.
        try {
            val texture = aspect_ratio_texture.surfaceTexture

            // We configure the size of default buffer to be the size of camera preview we want.
            texture?.setDefaultBufferSize(previewSize.width, previewSize.height)

            // This is the output Surface we need to start preview.
            val surface = Surface(texture)

            // We set up a CaptureRequest.Builder with the output Surface.
            previewRequestBuilder = cameraDevice!!.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW)
            previewRequestBuilder.addTarget(surface)

            // Initial Preview Builder
            initPreviewBuilder()

            // Here, we create a CameraCaptureSession for camera preview.
            cameraDevice?.let {
                // A null handler delivers session callbacks on the calling thread's looper, which
                // here is the background thread running onOpened.
                it.createCaptureSession(
                        Arrays.asList(surface, imageReader?.getSurface()),
                        cameraPreviewSession, null)
            }
        } catch (e: CameraAccessException) {
            Log.e(logTag, e.toString())
        }

    }

    /**
     * Configures the necessary [Matrix] transformation to `aspect_ratio_texture`. This method should be
     * called after the camera preview size is determined in setUpCameraOutputs and also the size of
     * `aspect_ratio_texture` is fixed.
     *
     * @param viewWidth  The width of `aspect_ratio_texture`
     * @param viewHeight The height of `aspect_ratio_texture`
     */
    private fun configureTransform(viewWidth: Int, viewHeight: Int) {
        // Returns without touching the view when the fragment is not attached.
        getActivity() ?: return
        val rotation = requireActivity().windowManager.defaultDisplay.rotation
        val matrix = Matrix()
        val viewRect = RectF(0F, 0F, viewWidth.toFloat(), viewHeight.toFloat())
        // Width and height are swapped, so the buffer rectangle describes the preview turned by 90
        // degrees relative to the view.
        val bufferRect = RectF(0F, 0F, previewSize.height.toFloat(), previewSize.width.toFloat())
        val centerX = viewRect.centerX()
        val centerY = viewRect.centerY()
        // With ROTATION_90 (value 1) the rotation is 90*(1-2) = -90 degrees, and with ROTATION_270
        // (value 3) it is +90. The scale is the larger ratio, so the buffer covers the view. For
        // example, a 1920x1080 view with a 1440x1080 preview gives max(1080/1080, 1920/1440) =
        // 1.333.
        if (Surface.ROTATION_90 == rotation || Surface.ROTATION_270 == rotation) {
            bufferRect.offset(centerX - bufferRect.centerX(), centerY - bufferRect.centerY())

            val scale = Math.max(
                viewHeight.toFloat() / previewSize.height,
                viewWidth.toFloat() / previewSize.width
            )

            matrix.setRectToRect(viewRect, bufferRect, Matrix.ScaleToFit.FILL)
            matrix.postScale(scale, scale, centerX, centerY)
            matrix.postRotate((90 * (rotation - 2)).toFloat(), centerX, centerY)
        } else if (Surface.ROTATION_180 == rotation) {
            // ROTATION_180 needs only a half turn; ROTATION_0 keeps the identity matrix.
            matrix.postRotate(180f, centerX, centerY)
        }

        aspect_ratio_texture.setTransform(matrix)
    }

    /**
     * Initiate a still image capture.
     */
    private fun captureStillPicture() {
        try {
            // Requires an open device. The reader is the only target, so the image reaches
            // mImageAvailableSaver on the background handler. JPEG_ORIENTATION comes from
            // getRotation.
            if (getActivity() == null || cameraDevice == null) return
            // Use the same AF mode and AE/AF regions as the preview
            val captureBuilder: CaptureRequest.Builder =
                cameraDevice!!.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE).apply {
                    addTarget(imageReader!!.getSurface())
                    set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO)
                    set(CaptureRequest.JPEG_ORIENTATION, getRotation())
                    set(
                        CaptureRequest.CONTROL_AF_MODE,
                        previewRequestBuilder[CaptureRequest.CONTROL_AF_MODE]
                    )
                    set(
                        CaptureRequest.CONTROL_AE_REGIONS,
                        previewRequestBuilder.get<Array<MeteringRectangle>>(CaptureRequest.CONTROL_AE_REGIONS)
                    )
                    set(
                        CaptureRequest.CONTROL_AF_REGIONS,
                        previewRequestBuilder.get<Array<MeteringRectangle>>(CaptureRequest.CONTROL_AF_REGIONS)
                    )

                }
            // Stopping the repeating preview and aborting in-flight requests lets the still
            // request run next. No capture callback is given, so completion is seen only through
            // the image reader.
            captureSession?.apply {
                stopRepeating()
                abortCaptures()
                capture(captureBuilder.build(), null, null)
            }
        } catch (e: CameraAccessException) {
            Log.e(logTag, e.toString())
        }
    }

    /**
     * Initialize the preview builder.
     */
    private fun initPreviewBuilder() {
        // Starts with continuous-picture AF and auto exposure unlocked. setFocusArea later
        // overwrites the AF mode and trigger on this same builder.
        previewRequestBuilder.apply {
            set(
                CaptureRequest.CONTROL_AF_MODE,
                CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE
            )
            set(CaptureRequest.CONTROL_AE_LOCK, false)
        }
    }

    /**
     * Update the camera preview.
     */
    private fun updatePreview() {
        // Resends whatever previewRequestBuilder currently holds, so settings left by
        // setFocusArea, such as AF mode and regions, carry over into the repeating preview. Access
        // errors are only printed.
        if (cameraDevice == null) return
        try {
            captureSession?.setRepeatingRequest(previewRequestBuilder.build(), null, null)
        } catch (e: CameraAccessException) {
            e.printStackTrace()
        }
    }

    private val FOCUS_TAG = "FOCUSTAG"
    /**
     * Set true by any completed request of a focus sequence, and false when a sequence is
     * submitted or a request fails.
     */
    private var isFocused: Boolean = false
    /**
     * Runs a tap-to-focus sequence. It places the cross hair, maps the touch to a metering
     * rectangle in sensor coordinates, and sends an untagged AF cancel request followed by an AF
     * start request tagged FOCUS_TAG. When the tagged request completes, it resumes the preview
     * and, if captureRequest is true, takes the picture. A null motionEvent means the capture
     * button was pressed.
     */
    private fun setFocusArea(motionEvent: MotionEvent?, captureRequest: Boolean = false) {
        if (mManualFocusEngaged) {
            return
        }
        val event: MotionEvent
        if (motionEvent == null) {
            //if user presses button to capture we need to focus on center of screen, since they can't be sure where to touch
            val xWidth: Float = (fl_overlay.width / 2).toFloat()
            val yHeight: Float = (fl_overlay.height / 2).toFloat()
            // Builds a synthetic ACTION_UP at the overlay centre, for example (540, 960) on a
            // 1080x1920 overlay; for odd sizes the integer division drops the half pixel.
            event = MotionEvent.obtain(-1, -1, MotionEvent.ACTION_UP, xWidth, yHeight, 0)
        } else {
            event = motionEvent
        }

        try {

            // Layout changes must run on the UI thread; the margins centre the cross hair on the
            // touch point.
            requireActivity().runOnUiThread {
                val params = auto_focus_cross_hair.layoutParams as FrameLayout.LayoutParams
                params.leftMargin =
                    event.x.toInt() - auto_focus_cross_hair.width / 2
                params.topMargin =
                    event.y.toInt() - auto_focus_cross_hair.height / 2

                auto_focus_cross_hair.layoutParams = params
                auto_focus_cross_hair.showStart()
            }

            val manager = requireActivity().getSystemService(Context.CAMERA_SERVICE) as CameraManager
            val characteristics = manager.getCameraCharacteristics(mCameraInfoCurrent!!.id)
            val mSensorRect : Rect? = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE)

            val touchX = event.x
            val touchY = event.y

            var x = touchX
            var y = touchY
            // Example with a 1080x1920 overlay, a 4000x3000 active array and a touch at (540,
            // 960): x = 3000 * (960 / 1080) ≈ 2666.7 and y = 540 / 1920 * 4000 = 1125, so the
            // rectangle below gets left 975 and top 2516. Without an active array size, the
            // overlay coordinates are used unchanged.
            if (mSensorRect!=null){
                // Map the touch point from overlay coordinates to sensor coordinates.
                x = mSensorRect.height() * (touchY / fl_overlay.width)
                y = touchX / fl_overlay.height * mSensorRect.width()
            }

            // A 300x300 rectangle whose corner lies 150 back from the mapped point, so it is
            // centred on that point. The corner is clamped to at least 1, and the weight is one
            // below the maximum.
            val delta = 150F
            val rect = MeteringRectangle(Math.max(y-delta, 1F).toInt(), Math.max(x-delta, 1F).toInt(), 300, 300, MeteringRectangle.METERING_WEIGHT_MAX-1);

            // Shared by both requests below. Only the FOCUS_TAG request resumes the preview, shows
            // success and may capture, while a completion of either request clears
            // mManualFocusEngaged and sets isFocused.
            val callback = object : CameraCaptureSession.CaptureCallback() {

                override fun onCaptureCompleted(session: CameraCaptureSession, request: CaptureRequest, result: TotalCaptureResult)
                {
                    super.onCaptureCompleted(session, request, result)

                    mManualFocusEngaged = false

                    isFocused = true;

                    if (request.tag == FOCUS_TAG) {
                        //the focus trigger is complete -
                        //resume repeating (preview surface will get frames), clear AF trigger
                        previewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, null)
                        updatePreview()

                        requireActivity().runOnUiThread {
                            auto_focus_cross_hair.success()
                        }

                        // The capture comes only after the preview request has been resent, so
                        // captureStillPicture's stopRepeating acts on the resumed preview.
                        if (captureRequest)
                            captureStillPicture()
                    }
                }

                // A failure of either request clears the engaged flag and shows the failure mark
                // on the UI thread.
                override fun onCaptureFailed(session: CameraCaptureSession, request: CaptureRequest, failure: CaptureFailure) {
                    super.onCaptureFailed(session, request, failure)

                    mManualFocusEngaged = false
                    isFocused = false

                    requireActivity().runOnUiThread {
                        auto_focus_cross_hair.fail()
                    }
                }
            }

            // Stops the repeating preview and cancels any running AF scan with AF off before the
            // new regions are applied; this first request carries no tag.
            captureSession?.stopRepeating()
            previewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_CANCEL);
            previewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CameraMetadata.CONTROL_AF_MODE_OFF);
            previewRequestBuilder.setTag(null)
            captureSession?.capture(previewRequestBuilder.build(), callback, backgroundHandler)

            isMeteringAreaAESupported(characteristics)
            val isMeteringAreaAFSupported = isMeteringAreaAFSupported(characteristics)

            if (isMeteringAreaAFSupported) {
                // Without AF region support the rectangle is not applied, and the builder keeps
                // whatever regions it already holds.
                previewRequestBuilder.set(CaptureRequest.CONTROL_AF_REGIONS, arrayOf(rect))
            }
            previewRequestBuilder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO)

            previewRequestBuilder.set(
                CaptureRequest.CONTROL_AF_MODE,
                CaptureRequest.CONTROL_AF_MODE_AUTO
            )
            // AF_MODE_AUTO with TRIGGER_START runs a single focus scan. onCaptureCompleted clears
            // the trigger again so the resumed repeating preview does not restart the scan on
            // every frame.
            previewRequestBuilder.set(
                CaptureRequest.CONTROL_AF_TRIGGER,
                CameraMetadata.CONTROL_AF_TRIGGER_START
            );
            previewRequestBuilder.setTag(FOCUS_TAG) //we'll capture this later for resuming the preview

            if (captureSession != null)
                captureSession!!.capture(previewRequestBuilder.build(), callback, backgroundHandler)

            // Set only after both requests were submitted; an exception earlier leaves it false,
            // so a new tap can start again.
            mManualFocusEngaged = true
            isFocused = false

        } catch (e: Exception) {
            // Focus failures are ignored; a waiting capture dialog is closed.
            if (captureRequest) activity?.runOnUiThread { waitingDlg?.dismiss() }
        }

    }


    /**
     * A device counts as supporting AF regions when it reports at least one; a missing value
     * counts as none.
     */
    private fun isMeteringAreaAFSupported(characteristics: CameraCharacteristics): Boolean {
        val maxRegionsAF = characteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AF)
        return maxRegionsAF != null && maxRegionsAF >= 1
    }

    /**
     * Same rule as for AF: at least one reported AE region, with a missing value treated as none.
     */
    private fun isMeteringAreaAESupported(characteristics: CameraCharacteristics): Boolean {
        val maxRegionsAE = characteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AE)
        return maxRegionsAE != null && maxRegionsAE >= 1
    }

    /**
     * Retrieves the JPEG orientation from the current screen rotation.
     *
     * @return The JPEG orientation in degrees
     */
    internal fun getRotation(): Int {
        // ROTATION_0 maps to 90, so with a sensor orientation of 90 the result is (90 + 90 + 270)
        // % 360 = 90. ROTATION_90 maps to 0, giving (0 + 90 + 270) % 360 = 0.
        val rotation = requireActivity().windowManager.defaultDisplay.rotation
        val degrees = (ORIENTATIONS.get(rotation) + sensorOrientation + 270)
        return degrees % 360
    }

    private fun getFilename(): String{
        // Needs ImageCaptureActivity as the host; it is read each time setUpCameraOutputs builds a
        // new saver.
        return (activity as ImageCaptureActivity).filename;
    }

    companion object {
        private val FRAGMENT_DIALOG = "dialog"
        private val TAG = "Camera2BasicFragment"
        /**
         * Conversion from screen rotation to JPEG orientation.
         */
        private val ORIENTATIONS = SparseIntArray()

        init {
            // Keys are the Surface.ROTATION_* values 0 to 3; getRotation adds the sensor
            // orientation and 270 to the mapped value.
            ORIENTATIONS.append(Surface.ROTATION_0, 90)
            ORIENTATIONS.append(Surface.ROTATION_90, 0)
            ORIENTATIONS.append(Surface.ROTATION_180, 270)
            ORIENTATIONS.append(Surface.ROTATION_270, 180)
        }

        /**
         * Camera state: Showing camera preview.
         */
        private val STATE_PREVIEW = 0

        /**
         * Camera state: Waiting for the focus to be locked.
         */
        private val STATE_WAITING_LOCK = 1

        /**
         * Camera state: Waiting for the exposure to be precapture state.
         */
        private val STATE_WAITING_PRECAPTURE = 2

        /**
         * Camera state: Waiting for the exposure state to be something other than precapture.
         */
        private val STATE_WAITING_NON_PRECAPTURE = 3

        /**
         * Camera state: Picture was taken.
         */
        private val STATE_PICTURE_TAKEN = 4

        /**
         * The values are plain fields, not fragment arguments, so only an instance built here has
         * them. A default-constructed instance keeps 1.5, 0 and -1.
         */
        @JvmStatic
        fun newInstance(outputResolution: Int, outputAspectRatio: Double, maskResId: Int): ImageCaptureFrag {
            return ImageCaptureFrag().apply {
                this.outputResolution = outputResolution
                this.outputAspectRatio = outputAspectRatio
                this.maskResId = maskResId
            }
        }
    }

}
