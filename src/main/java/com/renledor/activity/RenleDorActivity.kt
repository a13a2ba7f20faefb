/*
 * Runs a camera screen that adds photographed pages to a Document: onCreate reads the Document and
 * an optional AutomotivePack from JSON intent extras, binds the views, and starts CameraX once the
 * preview view is posted. bindPreview binds preview, capture and analysis use cases together. Each
 * analysis frame is converted from YUV to RGB, and the corners found in it are drawn on scan_view.
 * A capture is saved to a file, rotated, and wrapped in a Frame, which then passes through the
 * crop and edit activities; the edited frame is added to mDoc and saved when an AutomotivePack is
 * present. Done and Back both return the document as JSON.
 */
package com.renledor.activity

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.ImageFormat
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.util.SparseIntArray
import android.view.MotionEvent
import android.view.Surface
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.camera.core.AspectRatio
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.FocusMeteringAction
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.ImageProxy
import androidx.camera.core.MeteringPoint
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat

import com.afollestad.materialdialogs.MaterialDialog
import com.selvefen.glo3d.R
import com.selvefen.glo3d.activity.scan.OnSeekBarChange
import com.selvefen.glo3d.automotive.pack.AutomotivePack
import com.selvefen.glo3d.dialog.DialogHelper
import com.selvefen.glo3d.utils.JsonUtil
import com.selvefen.glo3d.utils.concurrent.Callback
import com.selvefen.glo3d.utils.concurrent.TaskRunner
import com.selvefen.glo3d.view.CircularProgressBar
import com.selvefen.glo3d.view.GTextView
import com.selvefen.glo3d.view.MorphingButton
import com.selvefen.glo3d.view.VerticalSeekBar
import com.renledor.DocConst
import com.renledor.data.Document
import com.renledor.data.Frame
import com.renledor.utils.DetectBox
import com.renledor.utils.Utils
import com.renledor.utils.YuvToRgbConverter
import com.renledor.view.ScanView

import java.io.File
import java.util.concurrent.Callable
import java.util.concurrent.Executor

class RenleDorActivity : BaseDocActivity() {

    private val aspectRatio = AspectRatio.RATIO_16_9
    /**
     * Used to size camera_frame to the 16:9 use cases; a 1080-pixel-wide device gives a
     * 1920-pixel-tall frame.
     */
    private val aspectRatioFactor = 16f / 9f
    /**
     * Toggled by iv_flash, forced back to false by resetCamera, and applied to the torch again in
     * initController on every bind.
     */
    private var isFlashOn = false
    /**
     * Treated as a percentage of the exposure compensation range, so the default of 50 selects its
     * midpoint.
     */
    private var brightnessValue = 50

    /**
     * Stays null until the provider future completes in startCamera; onPause and onResume use it
     * to unbind and rebind the camera.
     */
    var cameraProvider: ProcessCameraProvider? = null

    private lateinit var mHandler: Handler
    private lateinit var mDoc: Document
    private lateinit var preview_view: PreviewView
    private lateinit var scan_view: ScanView
    private lateinit var executor: Executor
    private lateinit var converter: YuvToRgbConverter
    /**
     * Assigned only in bindPreview, so the flash click listener checks isInitialized before it
     * uses this field.
     */
    private lateinit var mCamera: Camera
    private lateinit var camera_frame: FrameLayout
    private lateinit var tv_value_brightness: GTextView
    private lateinit var vsb_brightness: VerticalSeekBar
    private lateinit var cprg_capture: CircularProgressBar
    private lateinit var mbtn_capture: MorphingButton
    private lateinit var iv_flash: ImageView
    private lateinit var btn_done: TextView
    private lateinit var cv_recent_capture: CardView
    private lateinit var tv_doc_name: TextView
    private lateinit var iv_recent_capture: ImageView
    private lateinit var page_count: TextView
    private lateinit var btn_new_doc: TextView

    /**
     * Set only when the "automotive" extra is present; while it is null, accepted pages update
     * mDoc but are not saved through MainDocActivity.
     */
    private var mAuto: AutomotivePack? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_scan_doc)
        // DetectDocTask runs are posted to this main-looper handler, and the detection result is
        // posted back through it.
        mHandler = Handler(mainLooper)

        mDoc = JsonUtil.getPack(intent?.getStringExtra("document"), Document::class.java)
        intent.getStringExtra("automotive")?.let {
            mAuto = JsonUtil.getPack(it, AutomotivePack::class.java)
        }

        executor = ContextCompat.getMainExecutor(this)
        converter = YuvToRgbConverter(this)
        setupUI()
        initUI()
        // Posting defers startCamera until preview_view has been attached, so its surface provider
        // exists when the use cases are bound.
        preview_view.post {
            startCamera()
        }
    }

    private fun setupUI() {
        preview_view = findViewById(R.id.preview_view)
        camera_frame = findViewById(R.id.camera_frame)
        tv_value_brightness = findViewById(R.id.tv_value_brightness)
        vsb_brightness = findViewById(R.id.vsb_brightness)
        cprg_capture = findViewById(R.id.cprg_capture)
        mbtn_capture = findViewById(R.id.mbtn_capture)
        iv_flash = findViewById(R.id.iv_flash)
        btn_done = findViewById(R.id.btn_done)
        cv_recent_capture = findViewById(R.id.cv_recent_capture)
        tv_doc_name = findViewById(R.id.tv_doc_name)
        iv_recent_capture = findViewById(R.id.iv_recent_capture)
        page_count = findViewById(R.id.page_count)
        btn_new_doc = findViewById(R.id.btn_new_doc)
        scan_view = findViewById(R.id.scan_view)
    }

    private fun initUI() {
        val deviceWidth = Utils.getDeviceWidth()
        val deviceHeight = (deviceWidth * aspectRatioFactor).toInt()
        camera_frame.layoutParams = RelativeLayout.LayoutParams(deviceWidth, deviceHeight)

        tv_value_brightness.text = "0"
        // The text starts at "0" even though brightnessValue is 50; initController's final
        // setProgress call is what brings the stored value onto the seek bar.
        vsb_brightness.incBounds()

        cprg_capture.setStrokeWidth(8)
        cprg_capture.roundedCorner = true
        cprg_capture.setBackProgressColor(Color.WHITE)
        // The capture button is reformed with true while a capture is in progress and with false
        // when it can be used again.
        mbtn_capture.reform(this, false)

        // Flashlight control
        iv_flash.setOnClickListener {
            isFlashOn = !isFlashOn
            iv_flash.setImageResource(if (isFlashOn) R.drawable.ic_flash_on_white_24dp else R.drawable.ic_flash_off_white_24dp)
            if (::mCamera.isInitialized) mCamera.cameraControl.enableTorch(isFlashOn)
        }

        btn_done.setOnClickListener {
            done()
        }

        cv_recent_capture.setOnClickListener {
            // The result comes back under REQUEST_EDIT_DOC, where the whole document is replaced.
            FramesDocActivity.start(this, mDoc, REQUEST_EDIT_DOC)
        }

        updateUI()
    }

    private fun updateUI() {
        tv_doc_name.text = mDoc.name
        // getRecent may return null when the document has no frames, and the thumbnail is then
        // decoded from a null path.
        val recentCaptured = mDoc.getRecent()?.croppedUri
        iv_recent_capture.setImageBitmap(BitmapFactory.decodeFile(recentCaptured))
        page_count.text = mDoc.count().toString()

        // Done stays hidden until the document holds at least one page.
        btn_done.visibility = if (mDoc.count() > 0) View.VISIBLE else View.INVISIBLE
        btn_new_doc.visibility = View.GONE
    }

    /**
     * Called after each accepted page or document edit, so the next capture starts with the torch
     * off and brightness at 50.
     */
    private fun resetCamera() {
        isFlashOn = false
        brightnessValue = 50
        iv_flash.setImageResource(if (isFlashOn) R.drawable.ic_flash_on_white_24dp else R.drawable.ic_flash_off_white_24dp)
        mCamera.cameraControl.enableTorch(isFlashOn)
        vsb_brightness.setProgress(brightnessValue)
    }

    private fun startCamera() {
        val cameraProviderFuture = ProcessCameraProvider.getInstance(this)

        // The listener runs on the main thread, so cameraProvider is only touched from that
        // thread; any earlier provider is unbound before the new one is bound.
        cameraProviderFuture.addListener({
            cameraProvider?.unbindAll()

            cameraProvider = cameraProviderFuture.get()
            cameraProvider?.let {
                it.unbindAll()
                bindPreview(it)
            }
        }, ContextCompat.getMainExecutor(this))
    }

    /**
     * All three use cases share the 16:9 target, matching the camera_frame size set in initUI.
     */
    private fun bindPreview(cameraProvider: ProcessCameraProvider) {
        val preview: Preview = Preview.Builder()
            .setTargetAspectRatio(aspectRatio)
            .build()

        val cameraSelector: CameraSelector = CameraSelector.Builder()
            .requireLensFacing(CameraSelector.LENS_FACING_BACK)
            .build()

        val imageCapture = ImageCapture.Builder()
            .setTargetAspectRatio(aspectRatio)
            .build()

        val imageAnalysis = ImageAnalysis.Builder()
            .setTargetAspectRatio(aspectRatio)
            .build()

        preview.setSurfaceProvider(preview_view.surfaceProvider)
        // Binding ties the camera to the activity lifecycle; onPause undoes it with unbindAll, and
        // onResume calls this method again.
        val camera = cameraProvider.bindToLifecycle(this, cameraSelector, preview, imageCapture, imageAnalysis)
        mCamera = camera
        initController(camera)

        // The analyzer runs on the main executor and records each frame's rotation in angle, which
        // both corner detection and the next capture read.
        imageAnalysis.setAnalyzer(ContextCompat.getMainExecutor(this)) { proxy ->
            angle = proxy.imageInfo.rotationDegrees
            processImage(proxy)
        }

        mbtn_capture.setOnClickListener {
            // Capture is refused once the frame count reaches DocConst.MAX_DOC_PAGES, before any
            // dialog or file is created.
            if (mDoc.frames.size >= DocConst.MAX_DOC_PAGES) {
                DialogHelper.showAlertDialog(this, null, "You reached the limit of 25 pages. Please create new document.", "Got It")
                return@setOnClickListener
            }

            mbtn_capture.reform(this, true)
            mWaitingDialog = DialogHelper.showWaitingDialog(this, null, "Processing Document...")

            //take picture
            val photoFile: File = Utils.createPhotoFile(this)
            val outputOptions =
                ImageCapture.OutputFileOptions.Builder(photoFile).build()
            // The photo is written to photoFile, and both callbacks run on the main-thread
            // executor.
            imageCapture.takePicture(outputOptions, executor, object : ImageCapture.OnImageSavedCallback {
                override fun onImageSaved(outputFileResults: ImageCapture.OutputFileResults) {
                    mbtn_capture.reform(this@RenleDorActivity, false)

                    // Passes the current angle, which is the rotation of the most recent analysis
                    // frame; the Callback receives the Frame that SavingAndRotateTask builds.
                    TaskRunner().executeAsync(
                        SavingAndRotateTask(photoFile, angle),
                        object : Callback<Frame?> {
                            override fun onComplete(result: Frame?) {
                                mWaitingDialog?.dismiss()
                                // On a null result the dialog has already been dismissed, and the
                                // crop screen is not opened.
                                if (result == null) return

                                val activity = this@RenleDorActivity
                                CropFrameActivity.start(activity, result, REQUEST_CROP_FRAME)
                            }
                        }
                    )
                }

                // On failure the waiting dialog is closed and the button is restored, so the user
                // can try again.
                override fun onError(exception: ImageCaptureException) {
                    Log.e("scan_doc_activity", Log.getStackTraceString(exception))
                    mWaitingDialog?.dismiss()
                    mbtn_capture.reform(this@RenleDorActivity, false)
                }
            })
        }
    }

    private fun initController(camera: Camera) {
        // set camera flash
        camera.cameraControl.enableTorch(isFlashOn)

        // brightness control
        vsb_brightness.setOnSeekBarChangeListener(object : OnSeekBarChange() {
            // Maps progress linearly onto the exposure range: for a range of -12 to 12, progress
            // 50 gives 0 and progress 75 gives 6.
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                brightnessValue = progress
                val range = mCamera.cameraInfo.exposureState.exposureCompensationRange
                val lower = range.lower
                val upper = range.upper
                val fraction = brightnessValue / 100f
                val value = lower + (upper - lower) * fraction
                tv_value_brightness.text = brightnessValue.toString()
                // toInt truncates toward zero; with a range of -3 to 3, progress 10 gives -2.4,
                // and index -2 is sent.
                mCamera.cameraControl.setExposureCompensationIndex(value.toInt())
            }
        })

        // tap to focus
        preview_view.setOnTouchListener { _, event ->
            when (event.action) {
                // ACTION_DOWN is consumed so that the matching ACTION_UP is delivered to this
                // listener; other actions return false.
                MotionEvent.ACTION_DOWN -> {}
                MotionEvent.ACTION_UP -> {
                    // The factory converts the view-space tap coordinates into a normalized
                    // metering point for focus and metering.
                    val factory = preview_view.meteringPointFactory
                    val point: MeteringPoint =
                        factory.createPoint(event.x, event.y)
                    val action: FocusMeteringAction =
                        FocusMeteringAction.Builder(point).build()
                    camera.cameraControl.startFocusAndMetering(action)
                }
                else -> return@setOnTouchListener false
            }

            return@setOnTouchListener true
        }

        // Set last, after the listener is attached, so the stored value is shown on the seek bar
        // when the camera is bound or rebound.
        vsb_brightness.progress = brightnessValue
    }

    private fun processImage(imageProxy: ImageProxy) {
        // Drops any detection still queued, so only the newest frame's task waits on the handler.
        mHandler.removeCallbacksAndMessages(null)
        mHandler.post(DetectDocTask(imageProxy))
    }

    /**
     * Shared between the capture click and its callbacks, which dismiss it on success, on a null
     * result, or on error.
     */
    var mWaitingDialog: MaterialDialog? = null
    var angle = 0

    //handle image analysis
    inner class DetectDocTask(private val imageProxy: ImageProxy) : Runnable {
        override fun run() {
            imageProxy.image?.let {
                if (it.format == ImageFormat.YUV_420_888) {
                    val bitmap = Bitmap.createBitmap(it.width, it.height, Bitmap.Config.ARGB_8888)
                    converter.yuvToRgb(it, bitmap)
                    val boundingRect = DetectBox.findCorners(bitmap, angle)
                    // The proxy is closed once conversion and corner detection are done, letting
                    // the analysis use case deliver its next frame.
                    imageProxy.close()
                    // Posted again so that the new bounding rect is applied after the current run
                    // returns.
                    mHandler.post {
                        scan_view.boundingRect = boundingRect
                    }
                } else {
                    imageProxy.close()
                }
            }
        }
    }

    /**
     * Rotates the saved JPEG in place using getJpegOrientation, then builds a Frame from the
     * current time, the document id, mDoc.count() at call time, 0, and the file path.
     */
    inner class SavingAndRotateTask(val file: File, val angle: Int) : Callable<Frame?> {
        override fun call(): Frame {
            //rotate image
            Utils.rotateAndSaveMat(file.absolutePath, getJpegOrientation(angle))
            return Frame(System.currentTimeMillis(), mDoc.id, mDoc.count(), 0, file.absolutePath)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            // Pages move through a chain of screens: the crop result opens the editor, and the
            // editor's result is added to mDoc.
            when(requestCode) {
                REQUEST_CROP_FRAME -> {
                    data?.let {
                        val cropped = JsonUtil.getPack(it.getStringExtra("frame"), Frame::class.java)
                        EditDocFrameActivity.start(this, cropped, REQUEST_EDIT_FRAME)
                    }
                }

                REQUEST_EDIT_FRAME -> {
                    data?.let {
                        val edited = JsonUtil.getPack(it.getStringExtra("frame"), Frame::class.java)
                        // The edited frame is recorded in the document before the UI is refreshed
                        // and the camera reset, so the page count and thumbnail include it.
                        mDoc.captured(edited)
                        updateUI()
                        resetCamera()

                        // save document
                        mAuto?.let { auto ->
                            MainDocActivity.saveDocs(this, auto, mDoc)
                        }
                    }
                }

                REQUEST_EDIT_DOC -> {
                    data?.let {
                        // The frames screen returns a whole document under "doc", which replaces
                        // mDoc instead of being merged into it.
                        mDoc = JsonUtil.getPack(it.getStringExtra("doc"), Document::class.java)
                        updateUI()
                        resetCamera()

                        // save document
                        mAuto?.let { auto ->
                            MainDocActivity.saveDocs(this, auto, mDoc)
                        }
                    }
                }
            }
        } else {
            // When a crop or edit is cancelled, the files of the returned frame are deleted,
            // provided a "frame" extra is present.
            if (requestCode == REQUEST_CROP_FRAME || requestCode == REQUEST_EDIT_FRAME) {
                // delete mats
                data?.let {
                    val frame = JsonUtil.getPack(it.getStringExtra("frame"), Frame::class.java)
                    Utils.deleteFiles(frame)
                }
            }
        }
    }

    /**
     * Set only by onPause, so the first onResume does not rebind; startCamera handles the initial
     * bind.
     */
    var stopped = false
    override fun onResume() {
        // Rebinds only when the provider exists and the camera was unbound by a pause.
        cameraProvider?.takeIf { stopped }?.let {
            bindPreview(it)
            stopped = false
        }
        super.onResume()
    }

    override fun onPause() {
        cameraProvider?.unbindAll()
        stopped = true
        super.onPause()
    }

    /**
     * Maps display rotation to degrees: ROTATION_0 maps to 90, ROTATION_90 to 0, ROTATION_180 to
     * 270, and ROTATION_270 to 180.
     */
    private val DEFAULT_ORIENTATIONS = SparseIntArray()
    init {
        DEFAULT_ORIENTATIONS.append(Surface.ROTATION_0, 90)
        DEFAULT_ORIENTATIONS.append(Surface.ROTATION_90, 0)
        DEFAULT_ORIENTATIONS.append(Surface.ROTATION_180, 270)
        DEFAULT_ORIENTATIONS.append(Surface.ROTATION_270, 180)
    }

    internal fun getJpegOrientation(cameraOrientation: Int): Int {
        val deviceOrientation = windowManager.defaultDisplay.rotation
        val surfaceRotation = DEFAULT_ORIENTATIONS.get(deviceOrientation)
        // Adding 270 modulo 360 gives 0, 270, 180 and 90 for ROTATION_0, 90, 180 and 270, so the
        // result depends only on the display rotation.
        return (surfaceRotation + 270) % 360
    }

    private fun done() {
        val resp = Intent()
        // The document is returned as JSON with RESULT_OK; onBackPressed sends the same extra with
        // RESULT_CANCELED, so the caller receives the document in both cases.
        resp.putExtra("doc", JsonUtil.toJson(mDoc))
        setResult(Activity.RESULT_OK, resp)
        finish()
    }

    override fun onBackPressed() {
        val resp = Intent()
        resp.putExtra("doc", JsonUtil.toJson(mDoc))
        setResult(Activity.RESULT_CANCELED, resp)
        super.onBackPressed()
    }

    /**
     * The request codes tell apart the crop, edit-frame and edit-document results in
     * onActivityResult.
     */
    companion object {
        private const val REQUEST_CAMERA_PERMISSION = 100
        private const val REQUEST_CROP_FRAME = 101
        private const val REQUEST_EDIT_FRAME = 102
        private const val REQUEST_EDIT_DOC = 103

        /**
         * The document is always passed as the "document" extra, while "automotive" is added only
         * when a pack is given.
         */
        fun start(context: AppCompatActivity, automotivePack: AutomotivePack?, doc: Document, requestCode: Int) {
            val intent = Intent(context, RenleDorActivity::class.java)
            intent.putExtra("document", JsonUtil.toJson(doc))
            automotivePack?.let {
                intent.putExtra("automotive", JsonUtil.toJson(it))
            }

            context.startActivityForResult(intent, requestCode)
        }
    }
}
