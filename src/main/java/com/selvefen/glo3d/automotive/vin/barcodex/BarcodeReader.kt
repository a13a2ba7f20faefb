/*
 * Runs a full-screen back-camera scanner that reads a barcode of any format and returns its raw
 * value to the calling activity. The start helper asks for camera permission and then launches the
 * screen for a result. onCreate wires the views and defers startCamera, which binds preview,
 * capture and analysis to the activity lifecycle and then hands CameraControl to initController
 * for zoom and tap-to-focus. ML Kit scans each analysis frame. When it finds barcodes, QrSaver
 * saves the middle half of that frame as a JPEG to mFilename and only then calls back, and the
 * callback sets the result extras and finishes. The zoom level persists through PrefManager.
 */
package com.selvefen.glo3d.automotive.vin.barcodex

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.ImageFormat
import android.graphics.Rect
import android.graphics.YuvImage
import android.os.Bundle
import android.os.Handler
import android.view.MotionEvent
import android.view.View
import android.widget.SeekBar
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.core.AspectRatio
import androidx.camera.core.CameraControl
import androidx.camera.core.CameraSelector
import androidx.camera.core.FocusMeteringAction
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import com.selvefen.glo3d.R
import com.selvefen.glo3d.SensitivePermit
import com.selvefen.glo3d.activity.ScreenOnActivity
import com.selvefen.glo3d.activity.scan.OnSeekBarChange
import com.selvefen.glo3d.utils.PrefManager
import com.selvefen.glo3d.utils.SaveManager
import com.selvefen.glo3d.view.GTextView
import com.selvefen.glo3d.view.VerticalSeekBar
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer

class BarcodeReader : ScreenOnActivity() {

    companion object {
        /**
         * Launches the scanner only if camera permission is granted. Otherwise nothing starts and
         * no result is delivered. The outcome reaches the caller's onActivityResult under
         * requestCode, with the extras vin_number and image_path.
         */
        fun start(context: AppCompatActivity, requestCode: Int) {
            SensitivePermit(context).cameraPermit(object : SensitivePermit.Companion.IPermissionListener {
                override fun onPermissionResult(isGranted: Boolean) {
                    if (isGranted) {
                        val intent = Intent(context, BarcodeReader::class.java)
                        context.startActivityForResult(intent, requestCode)
                    }
                }
            })
        }
    }

    /**
     * Target path for the saved frame, resolved once in onCreate. QrSaver writes to this path and
     * it is returned as the image_path extra, so the file is written before the result is sent.
     */
    private lateinit var mFilename: String

    private lateinit var mPrefMgr: PrefManager

    private lateinit var previewView: PreviewView
    private lateinit var vsbZoom: VerticalSeekBar
    private lateinit var tvZoomValue: GTextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_camera_x)

        mPrefMgr = PrefManager(this)

        mFilename = SaveManager(this).getFile("vin_number_pic", ".jpg")

        previewView = findViewById(R.id.preview_view)
        vsbZoom = findViewById(R.id.vsb_zoom)
        tvZoomValue = findViewById(R.id.tv_value_zoom)
        tvZoomValue.text = "0"
        vsbZoom.incBounds()

        val prg_bar = findViewById<View>(R.id.prg_bar)
        // Stays hidden until QrSaver starts handling a detected frame.
        prg_bar.visibility = View.INVISIBLE
        // post defers camera setup until the preview view is attached, so its surface provider and
        // metering point factory are usable.
        previewView.post {
            startCamera()
        }

    }

    private fun startCamera() {

        val cameraProviderFuture = ProcessCameraProvider.getInstance(this)

        val cameraSelector = CameraSelector.Builder()
            .requireLensFacing(CameraSelector.LENS_FACING_BACK)
            .build()

        val preview = Preview.Builder()
            .setTargetAspectRatio(AspectRatio.RATIO_16_9)
            .build()
        preview.setSurfaceProvider(previewView.surfaceProvider)

        val imageCapture = ImageCapture.Builder()
            .setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
            .setTargetAspectRatio(AspectRatio.RATIO_16_9)
            .build()


        // The executor
        val executor = ContextCompat.getMainExecutor(this)

        // Create the analyser and set it (requires executor)
        val analyzerConfig = ImageAnalysis.Builder().build()
        // Analysis runs on the main executor, so this callback, QrSaver and finish all run on the
        // UI thread. Each non-null barcode in the list produces a result intent carrying its raw
        // value and the saved image path.
        analyzerConfig.setAnalyzer(executor, GloQrCodeAnalyzer() { qrCodes ->
            qrCodes?.forEach { qrCode ->
                if (qrCode != null) {
                    val intent = Intent()
                    intent.putExtra("vin_number", qrCode.rawValue)
                    intent.putExtra("image_path", mFilename)

                    setResult(RESULT_OK, intent)
                    finish()
                }
            }
        })

        cameraProviderFuture.addListener({

            val cameraProvider = cameraProviderFuture.get()
            // Clears any earlier bindings so the three use cases can be bound afresh to this
            // activity's lifecycle.
            cameraProvider.unbindAll()
            val camera = cameraProvider.bindToLifecycle(this, cameraSelector, preview, imageCapture, analyzerConfig)

            val cameraControl = camera.cameraControl

            // Zoom and focus controls are wired only here because CameraControl exists only once a
            // camera has been bound.
            initController(cameraControl)

        }, executor)
    }

    private fun initController(cameraControl: CameraControl) {
        vsbZoom.setOnSeekBarChangeListener(object : OnSeekBarChange() {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {

                // Progress 100 is ignored, so linear zoom stays within 0 to 0.99. For example,
                // progress 50 sets zoom 0.5 and stores 50 as the preferred level.
                if (progress < 100) {
                    mPrefMgr.barcodeZoomLevel = progress
                    tvZoomValue.text = progress.toString()
                    cameraControl.setLinearZoom(progress / 100.0F);
                }
            }

        })

        previewView.setOnTouchListener { view, motionEvent ->

            when (motionEvent.action) {
                // Consuming DOWN lets the view receive the matching UP.
                MotionEvent.ACTION_DOWN -> true
                MotionEvent.ACTION_UP -> {

                    // Tap-to-focus turns the touch position, in view coordinates, into a metering
                    // point for focus and exposure.
                    val factory = previewView.meteringPointFactory
                    val point = factory.createPoint(motionEvent.x, motionEvent.y)
                    val action = FocusMeteringAction.Builder(point).build()
                    cameraControl.startFocusAndMetering(action)

                    true
                }

                else -> false
            }
        }

        // The saved level is set after the listener is attached. A value that differs from the
        // current progress therefore runs onProgressChanged, which applies the zoom and updates
        // the label.
        val value = mPrefMgr.barcodeZoomLevel
        vsbZoom.progress = value
    }

    inner class GloQrCodeAnalyzer(private val onQrCodesDetected: (qrCodes: List<Barcode?>?) -> Unit) : ImageAnalysis.Analyzer {

        /**
         * Converts a [Int] rotation degrees to [Int] one for Firebase vision image declaration.
         * If [degrees] is not correct its throws [IllegalArgumentException].
         */
        private fun rotationDegreesToFirebaseRotation(degrees: Int): Int {
            // Each quarter turn counts as one step. For example, 90 returns 1 and 270 returns 3.
            return when (degrees) {
                0 -> 0
                90 -> 1
                180 -> 2
                270 -> 3
                else -> throw IllegalArgumentException("Not supported")
            }
        }

        @SuppressLint("UnsafeExperimentalUsageError")
        override fun analyze(image: ImageProxy) {

            // Only validates the rotation; throws for unsupported values
            rotationDegreesToFirebaseRotation(image.imageInfo.rotationDegrees)

            val mediaImage = image.image
            if (mediaImage != null) {
                // The frame's rotation degrees are passed to ML Kit so it decodes the barcode
                // upright.
                val inputImage = InputImage.fromMediaImage(mediaImage, image.imageInfo.rotationDegrees)

                val options = BarcodeScannerOptions.Builder()
                    .setBarcodeFormats(Barcode.FORMAT_ALL_FORMATS)
                    .build()

                // A new scanner client is created for each frame and closed as soon as its task
                // completes.
                val scanner = BarcodeScanning.getClient(options)

                scanner.process(inputImage)
                    .addOnCompleteListener { barcodes ->
                        scanner.close()
                        if (!barcodes.isSuccessful) return@addOnCompleteListener

                        barcodes.getResult()?.forEach { qrCode ->
                            val boundingBox = qrCode.boundingBox
                            val cornerPoints = qrCode.cornerPoints
                            val rawValue = qrCode.rawValue
                        }

                        val result = barcodes.getResult()
                        // When at least one barcode is found, saving and the callback are deferred
                        // to QrSaver, which then closes the frame. Otherwise the frame is closed
                        // here so CameraX can deliver the next one.
                        if (result != null && result.isNotEmpty()) {
                            val handler = Handler(getMainLooper())
                            val area = findViewById<View>(R.id.view_vin_number_area)
                            handler.post(QrSaver(image, previewView, area, barcodes.getResult()))
                        } else {
                            image.image?.close()
                            image.close()
                        }
                    }
                    .addOnFailureListener {
                        it.printStackTrace()

                        image.image?.close()
                        image.close()
                    }
            }
        }

        /**
         * Runnable that turns the analysed frame into a JPEG file at mFilename, releases the frame
         * and then reports the barcodes. The callback runs only after the file is written.
         */
        inner class QrSaver(
            private val image: ImageProxy,
            private val textureView: View,
            private val area: View,
            private val qrCodes: List<Barcode?>?
        ) :
            Runnable {

            override fun run() {
                Handler(getMainLooper()).post {
                    findViewById<View>(R.id.prg_bar).visibility = View.VISIBLE
                }

                // Builds an NV21 byte array by concatenating all of plane 0 (luma) with the bytes
                // of plane 2, which are taken as interleaved VU chroma.
                val yBuffer: ByteBuffer = image.planes[0].buffer // Y
                val vuBuffer: ByteBuffer = image.planes[2].buffer // VU

                val ySize = yBuffer.remaining()
                val vuSize = vuBuffer.remaining()

                val nv21 = ByteArray(ySize + vuSize)

                yBuffer.get(nv21, 0, ySize)
                vuBuffer.get(nv21, ySize, vuSize)

                val yuvImage = YuvImage(nv21, ImageFormat.NV21, image.width, image.height, null)
                val out = ByteArrayOutputStream()
                // Keep only the middle half of the frame
                val croppedImage = yuvImage.height / 4
                // The crop rectangle spans full width and rows height/4 to 3·height/4, encoded at
                // quality 100. For example, 1080 rows gives top 270 and bottom 810.
                yuvImage.compressToJpeg(Rect(0, croppedImage, yuvImage.width, croppedImage * 3), 100, out)
                val imageBytes = out.toByteArray()
                val bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size)
                val saver = SaveManager(this@BarcodeReader)

                saver.saveBitmap(bitmap, mFilename)

                // The frame is released only after its bytes have been copied and encoded.
                image.image?.close()
                image.close()

                // The barcodes are reported last, so finish() in the callback runs only after the
                // file exists.
                onQrCodesDetected(qrCodes)

            }
        }
    }
}
