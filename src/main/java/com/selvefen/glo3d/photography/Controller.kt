/*
 * Sets up and drives a Camera2 session through top-level functions that all read and write one
 * shared PhotoCamParams. startBackgroundThread must run before setUpCameraOutputs, because the
 * capture ImageReader's listener is bound to cp.handler. setUpCameraOutputs picks the capture and
 * preview sizes, and configureTransform then uses cp.previewSize to fit the preview into the view.
 * initPreviewBuilder fills the preview request from cp and UIParams, and
 * previewBuilder2CaptureBuilder copies those settings into the still-capture request. closeCamera
 * and stopBackgroundThread release what the setup functions created.
 */
package com.selvefen.glo3d.photography

import android.app.Activity
import android.content.res.Configuration
import android.graphics.Matrix
import android.graphics.RectF
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraMetadata
import android.hardware.camera2.CaptureRequest
import android.media.ImageReader
import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import android.view.Surface
import android.widget.Toast
import com.selvefen.glo3d.photography.cam.PreviewDimension
import com.selvefen.glo3d.photography.cam.chooseLargest
import com.selvefen.glo3d.photography.cam.chooseOptimalSize3
import com.selvefen.glo3d.photography.view.AspectRatioTextureView

/**
 * Maps the current ISO to an integer percentage, measured from the range's lower bound up to half
 * its upper bound. For example, a range of 100..3200 and an ISO of 800 give 100*700/1500 = 46. Any
 * exception gives 0, including division by zero when upper/2 equals lower.
 */
fun getISOPresent(cp: PhotoCamParams):Int{
    return try {
        100 * (cp.valueISO - cp.isoRange.lower) / (cp.isoRange.upper / 2 - cp.isoRange.lower)
    } catch (e: Exception) {
        0
    }
}

/**
 * Maps the exposure compensation onto 0..100 across the full range, using integer division. For
 * example, a range of -12..12 and a value of 0 give 100*12/24 = 50. An empty range (upper equal to
 * lower) divides by zero and returns 0.
 */
fun getBrightnessPresent(cp: PhotoCamParams):Int{
    return try {
        100 * (cp.valueExposureCompensation - cp.exposureCompensationRange.lower) / (cp.exposureCompensationRange.upper - cp.exposureCompensationRange.lower)
    } catch (e: Exception) {
        0
    }
}

/**
 * Adding 270 before taking the result mod 360 is the same as subtracting 90, but keeps the result
 * non-negative when both terms are non-negative. A missing characteristics object counts as a
 * sensor orientation of 0.
 */
fun getJpegOrientation(activity : Activity, cp: PhotoCamParams): Int {

    val deviceOrientation = activity.windowManager.defaultDisplay.rotation
    val sensorOrientation =
        cp.characteristics?.get(CameraCharacteristics.SENSOR_ORIENTATION) ?: 0

    return (sensorOrientation +
            Orientation.ORIENTATIONS.get(deviceOrientation) +
            270) % 360
}

/** Starts a background thread and its [Handler]. */
fun startBackgroundThread(cp:PhotoCamParams){
    // cp.handler is bound to this thread's looper, so the image callbacks registered later run off
    // the UI thread.
    cp.handlerThread = HandlerThread("manual_automotive_capture")
    cp.handlerThread!!.start()
    cp.handler = Handler(cp.handlerThread!!.looper)
}

/**
 * Stop the background thread and its [Handler].
 */

fun stopBackgroundThread(cp:PhotoCamParams){
    // quitSafely lets messages already queued finish, and join then waits for the thread to end.
    // The fields are cleared only if join is not interrupted.
    cp.handlerThread?.quitSafely()
    try {
        cp.handlerThread?.join()
        cp.handlerThread = null
        cp.handler = null
    } catch (e: InterruptedException) {
        Log.e("stopBackgroundThread",e.message.toString())
    }
}


/**
 * Sets up member variables related to camera.
 */
fun setUpCameraOutputs(activity: Activity, textureView: AspectRatioTextureView, cp: PhotoCamParams, width:Int, height:Int) {
    try {
        try {
            // The characteristics map read below is used only after initializeCameras has run with
            // cp.camera. A null camera or a null map throws NullPointerException, which the outer
            // catch turns into a toast and finishing the activity.
            initializeCameras(activity, cp.camera!!, cp)
            val map = cp.characteristics?.get(
                CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
            val outputSizes = map!!.getOutputSizes(cp.imageFormat)
            // The capture size is the largest output for cp.imageFormat that matches
            // cp.outputAspectRatio, and the reader is sized to it. With maxImages set to 2, no
            // more than two frames can be held at once before they are closed.
            cp.captureSize = chooseLargest(outputSizes.toList(),cp.outputAspectRatio)
            map.getOutputStallDuration(cp.imageFormat, cp.captureSize)
            cp.imageReader = ImageReader.newInstance(cp.captureSize.width, cp.captureSize.height,
                cp.imageFormat, 2)
                .apply {
                    setOnImageAvailableListener(ImageAvailableListener(activity, cp),
                        cp.handler)
                }

            val previewDimension = PreviewDimension(activity, cp.sensorOrientation)
            val validSize = previewDimension.maxPreviewSize
            val fixedPreviewSize = previewDimension.getRotatedSize(width, height)

            // The preview size is chosen from SurfaceTexture outputs, using the view size rotated
            // for the sensor orientation, capped by the display's maximum preview size and matched
            // to the capture size.
            cp.previewSize = chooseOptimalSize3(map.getOutputSizes(SurfaceTexture::class.java),
                fixedPreviewSize.width, fixedPreviewSize.height, validSize.width, validSize.height,
                cp.captureSize)

            val orientation = activity.resources.configuration.orientation
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                textureView.setAspectRatio(activity,cp,true)
            } else {
                textureView.setAspectRatio(activity,cp,false)
            }
        } catch (e: CameraAccessException) {
            Log.e("setUpCameraOutputs",e.toString())
        }
    } catch (e: CameraAccessException) {
        Log.e("manual_auto_capture",e.toString())
    } catch (e: NullPointerException) {
        Toast.makeText(activity,"Con not open the camera!",0).show()
        activity.finish()
    }
}


/**
 * Configures the necessary [Matrix] transformation to `textureView`.
 * This method should be called after the camera preview size is determined in
 * setUpCameraOutputs and also the size of `textureView` is fixed.
 *
 * @param viewWidth  The width of `textureView`
 * @param viewHeight The height of `textureView`
 */
fun configureTransform(activity:Activity ,textureView: AspectRatioTextureView, cp: PhotoCamParams, viewWidth: Int, viewHeight : Int) {
    @Suppress("DEPRECATION")
    val rotation = activity.windowManager.defaultDisplay.rotation
    val matrix = Matrix()
    val viewRect = RectF(0f, 0f, viewWidth.toFloat(), viewHeight.toFloat())
    // The buffer rect swaps previewSize's width and height, so that in landscape rotations it can
    // be centred over the view and compared with it.
    val bufferRect = RectF(0f, 0f, cp.previewSize.height.toFloat(), cp.previewSize.width.toFloat())
    val centerX = viewRect.centerX()
    val centerY = viewRect.centerY()
    if (Surface.ROTATION_90 == rotation || Surface.ROTATION_270 == rotation) {
        bufferRect.offset(centerX - bufferRect.centerX(), centerY - bufferRect.centerY())
        matrix.setRectToRect(viewRect, bufferRect, Matrix.ScaleToFit.FILL)
        // The scale is the larger of the two ratios, so the preview fills the view and the
        // overflow is cropped. For example, a 1920x1080 view with a 1440x1080 preview gives
        // max(1.0, 1.333) = 1.333.
        val scale = Math.max(viewHeight.toFloat() / cp.previewSize.height,
            viewWidth.toFloat() / cp.previewSize.width)
        with(matrix) {
            postScale(scale, scale, centerX, centerY)
            // Surface.ROTATION_90 is 1 and ROTATION_270 is 3, so this rotates by -90 and +90
            // degrees respectively.
            postRotate((90 * (rotation - 2)).toFloat(), centerX, centerY)
        }
    } else if (Surface.ROTATION_180 == rotation) {
        matrix.postRotate(180f, centerX, centerY)
    }
    textureView.setTransform(matrix)
}

/** Close the camera */
fun closeCamera(cp: PhotoCamParams) {
    try {
        // Holding the open/close lock stops the session, device and reader from being torn down
        // while another holder of the lock is using them. The lock is released in finally.
        cp.cameraOpenCloseLock.acquire()
        cp.cameraCaptureSession?.close()
        cp.cameraCaptureSession = null
        cp.cameraDevice?.close()
        cp.cameraDevice = null
        cp.imageReader?.close()
        cp.imageReader = null
    } catch (e: InterruptedException) {
        throw RuntimeException("Interrupted while trying to lock camera closing.", e)
    } finally {
        cp.cameraOpenCloseLock.release()
    }
}

fun initPreviewBuilder(cp :PhotoCamParams, ui: UIParams){
    cp.previewBuilder?.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO)
    cp.previewBuilder?.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE)
    // Uses the last entry of cp.fps; an empty list would throw here.
    cp.previewBuilder?.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE,cp.fps.last())
    // In semi-auto mode, auto-exposure is switched off so that the manual exposure time and ISO
    // from cp take effect.
    if(cp.isSemiAutoControl){
        //ISO和ET
        //1.AE=OFF
        cp.previewBuilder?.set(CaptureRequest.CONTROL_AE_MODE,
            CaptureRequest.CONTROL_AE_MODE_OFF )
        //2.设置ET
        cp.previewBuilder?.set(CaptureRequest.SENSOR_EXPOSURE_TIME, cp.valueAETime)
        //3.设置ISO
        cp.previewBuilder?.set(CaptureRequest.SENSOR_SENSITIVITY, cp.valueISO)
    }else{
        // With auto-exposure on, exposure compensation is applied only when the UI supports
        // brightness; otherwise the builder keeps whatever value it already had.
        cp.previewBuilder?.set(CaptureRequest.CONTROL_AE_MODE,
            CaptureRequest.CONTROL_AE_MODE_ON)

        if(ui.supportBrightness){
            cp.previewBuilder?.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, cp.valueExposureCompensation)
        }
    }


    // HDR scene mode is set only when it is both supported and enabled. Otherwise the scene mode
    // already in the builder is left unchanged.
    if(cp.isHDRSupport && cp.isHDROn){
        cp.previewBuilder?.set(CaptureRequest.CONTROL_SCENE_MODE,CaptureRequest.CONTROL_SCENE_MODE_HDR)
    }


    // Torch on or off
    if(cp.isTorchOn) cp.previewBuilder?.set(CaptureRequest.FLASH_MODE,CaptureRequest.FLASH_MODE_TORCH)
    else cp.previewBuilder?.set(CaptureRequest.FLASH_MODE,CaptureRequest.FLASH_MODE_OFF)

}


/**
 * Copies the preview request's settings into the capture request key by key, so a still photo
 * matches what the preview shows. Any key the preview never set is copied as null.
 */
fun previewBuilder2CaptureBuilder(activity: Activity, cp :PhotoCamParams, ui: UIParams) {

    cp.captureBuilder?.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO)
    cp.captureBuilder?.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE,
        cp.previewBuilder?.get(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE))
    // JPEG orientation is not taken from the preview. It is worked out fresh from the display
    // rotation at capture time.
    cp.captureBuilder?.set(CaptureRequest.JPEG_ORIENTATION, getJpegOrientation(activity,cp))
    cp.captureBuilder?.set(CaptureRequest.CONTROL_AWB_MODE,
        cp.previewBuilder?.get(CaptureRequest.CONTROL_AWB_MODE))
    cp.captureBuilder?.set(CaptureRequest.CONTROL_AE_MODE,
        cp.previewBuilder?.get(CaptureRequest.CONTROL_AE_MODE))
    cp.captureBuilder?.set(CaptureRequest.SENSOR_EXPOSURE_TIME,
        cp.previewBuilder?.get(CaptureRequest.SENSOR_EXPOSURE_TIME))
    cp.captureBuilder?.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION,
        cp.previewBuilder?.get(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION))
    cp.captureBuilder?.set(CaptureRequest.CONTROL_AF_MODE,
        cp.previewBuilder?.get(CaptureRequest.CONTROL_AF_MODE))
    cp.captureBuilder?.set(CaptureRequest.LENS_FOCUS_DISTANCE,
        cp.previewBuilder?.get(CaptureRequest.LENS_FOCUS_DISTANCE))
    cp.captureBuilder?.set(CaptureRequest.SENSOR_SENSITIVITY,
        cp.previewBuilder?.get(CaptureRequest.SENSOR_SENSITIVITY))
    cp.captureBuilder?.set(CaptureRequest.CONTROL_AF_REGIONS,
        cp.previewBuilder?.get(CaptureRequest.CONTROL_AF_REGIONS))
    cp.captureBuilder?.set(CaptureRequest.CONTROL_AE_REGIONS,
        cp.previewBuilder?.get(CaptureRequest.CONTROL_AE_REGIONS))
    cp.captureBuilder?.set(CaptureRequest.SCALER_CROP_REGION,
        cp.previewBuilder?.get(CaptureRequest.SCALER_CROP_REGION))
    cp.captureBuilder?.set(CaptureRequest.CONTROL_SCENE_MODE,
        cp.previewBuilder?.get(CaptureRequest.CONTROL_SCENE_MODE))
    cp.captureBuilder?.set(CaptureRequest.FLASH_MODE,
        cp.previewBuilder?.get(CaptureRequest.FLASH_MODE))
}

/**
 * Logs a one-line summary of the builder's 3A, exposure and scene settings at error level. A null
 * builder prints null for every field.
 */
fun log(tag:String,b: CaptureRequest.Builder?){

    Log.e(tag,"AWB::" + b?.get(CaptureRequest.CONTROL_AWB_MODE).toString() +
            ", AE::"+ b?.get(CaptureRequest.CONTROL_AE_MODE).toString() +
            ", ET::"+ b?.get(CaptureRequest.SENSOR_EXPOSURE_TIME).toString() +
            ", AEE::"+ b?.get(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION).toString() +
            ", AF::"+  b?.get(CaptureRequest.CONTROL_AF_MODE).toString() +
            ", SS::"+  b?.get(CaptureRequest.SENSOR_SENSITIVITY).toString() +
            ", AFR::"+  b?.get(CaptureRequest.CONTROL_AF_REGIONS) +
            ", AER::"+  b?.get(CaptureRequest.CONTROL_AE_REGIONS)+
            ", SM::"+  b?.get(CaptureRequest.CONTROL_SCENE_MODE).toString())
}
