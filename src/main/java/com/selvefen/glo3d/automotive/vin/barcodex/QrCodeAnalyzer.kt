/*
 * Sends each CameraX analysis frame to ML Kit for barcodes of every format and passes the results
 * to the supplied callback. Unlike the analyzer inside BarcodeReader, it saves nothing. The
 * callback is invoked directly from the completion listener, and the frame is closed right after
 * so the next one can be analysed.
 */
package com.selvefen.glo3d.automotive.vin.barcodex

import android.annotation.SuppressLint
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage

class QrCodeAnalyzer(private val onQrCodesDetected: (qrCodes: List<Barcode>) -> Unit) : ImageAnalysis.Analyzer {

    /**
     * Accepts only quarter-turn angles. For example, 180 returns 2, and any other value throws
     * IllegalArgumentException out of analyze.
     */
    private fun rotationDegreesToFirebaseRotation(degrees: Int): Int {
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
            val inputImage = InputImage.fromMediaImage(mediaImage, image.imageInfo.rotationDegrees)

            val options = BarcodeScannerOptions.Builder()
                .setBarcodeFormats(Barcode.FORMAT_ALL_FORMATS)
                .build()

            // A fresh client is created for each frame and closed once its task completes.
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

                    // Called on every successful scan, even when the list is empty, and always
                    // before the frame is closed.
                    onQrCodesDetected(barcodes.getResult())

                    image.image?.close()
                    image.close()
                }
                .addOnFailureListener {
                    it.printStackTrace()

                    image.image?.close()
                    image.close()
                }
        }
    }
}
