/*
 * Base activity that links the phone to the camera through InstaCameraManager and starts a
 * recording on it. Connecting goes over the camera's WiFi (join the network with the stored name
 * and pin, then open the camera) or over a BLE scan and connect, chosen by CAMERA_CONNETION_TYPE.
 * Every failure shows a Retry / Go Home dialog through mDlgHlp, and Retry re-enters the step that
 * failed. The camera-changed callback is registered in onCreate and removed in onDestroy and
 * goHome. goHome tears down whichever link the constant selects and then finishes the activity.
 */
package com.selvefen.glo3d.automotive.undercarriage.glover

import android.os.Bundle
import android.util.Log
import com.arashivision.sdkcamera.camera.InstaCameraManager
import com.arashivision.sdkcamera.camera.callback.ICameraChangedCallback
import com.arashivision.sdkcamera.camera.callback.ICameraOperateCallback
import com.arashivision.sdkcamera.camera.callback.ICaptureStatusListener
import com.arashivision.sdkcamera.camera.callback.IScanBleListener
import com.clj.fastble.data.BleDevice
import com.selvefen.glo3d.automotive.undercarriage.glover.utils.UnderCrgDialog
import com.thanosfisherman.wifiutils.WifiConnectorBuilder
import com.thanosfisherman.wifiutils.WifiUtils
import com.thanosfisherman.wifiutils.wifiConnect.ConnectionErrorCode
import com.thanosfisherman.wifiutils.wifiConnect.ConnectionSuccessListener
import com.thanosfisherman.wifiutils.wifiDisconnect.DisconnectionErrorCode
import com.thanosfisherman.wifiutils.wifiDisconnect.DisconnectionSuccessListener

/**
 * Abstract, and implements ICaptureStatusListener, so it can pass itself to
 * setCaptureStatusListener when recording starts.
 */
abstract class UnderCrgObserveCameraActivity : GloverRemoteActivity(), ICameraChangedCallback, ICaptureStatusListener {

    /**
     * Set in onCreate, so any use before onCreate throws UninitializedPropertyAccessException.
     */
    private lateinit var mNetworkManager: WifiConnectorBuilder.WifiUtilsBuilder

    /**
     * Mutable state that subclasses own, since nothing in this class reads or writes these two
     * fields.
     */
    protected var mCaptureStatus = CaptureStatus()
    protected var mHardwareStatus = HardwareStatus()

    /**
     * Because filePaths is an Array, the generated equals and hashCode compare it by reference,
     * not by content.
     */
    data class CaptureStatus(
            var isRecording: Boolean = false,
            var filePaths: Array<String>? = null,
            var isStartFromFront: Boolean = false,
            var isCaptureRequested: Boolean = false,
            var isStopRequested: Boolean = false,
            var saveCapture: Boolean = false,
            var gloverBatteryPercent: Int = 0,
            var InstaBatteryPercent: Int = 0,
            var vidLength: Long = 0L)

    data class HardwareStatus(
            var gloverBatteryPercent: Int = 0,
            var instaBatteryPercent: Int = 0)


    // 2 = connect over WiFi, anything else = connect over BLE
    private val CAMERA_CONNETION_TYPE = 2

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Built from the application context, which outlives this activity.
        mNetworkManager = WifiUtils.withContext(applicationContext)
        // From here on, onCameraStatusChanged and onCameraConnectError are delivered to this
        // activity until it unregisters.
        InstaCameraManager.getInstance().registerCameraChangedCallback(this)


    }

    override fun onDestroy() {
        InstaCameraManager.getInstance().unregisterCameraChangedCallback(this)
        // Clears the listener set in startCapture, so capture events stop reaching a destroyed
        // activity.
        InstaCameraManager.getInstance().setCaptureStatusListener(null)
        super.onDestroy()
    }

    /**
     * Switches the camera mode, and only after the SDK reports success does it configure exposure
     * and start recording. If the switch fails, Retry runs this whole method again. A broken link
     * sends the user through tryConnectToCamera instead.
     */
    protected fun startRecordingAfterSwitchToFrontLens() {

        mDlgHlp.showLoading("Configuring Camera...")
        InstaCameraManager.getInstance().switchCameraMode(
                3,
                1,
                object : ICameraOperateCallback {
                    override fun onSuccessful() {
                        startCapture()
                    }

                    override fun onFailed() {
                        mDlgHlp.showMessage("Error", "Camera configuring has failed!", "Retry", "Go Home") {
                            if (it == UnderCrgDialog.ActionRequest.Confirm)
                                startRecordingAfterSwitchToFrontLens()
                            else
                                goHome()
                        }
                    }

                    override fun onCameraConnectError() {
                        mDlgHlp.showMessage("Error", "Camera connection is broken!", "Reconnect", "Go Home") {
                            if (it == UnderCrgDialog.ActionRequest.Confirm)
                                tryConnectToCamera()
                            else
                                goHome()
                        }
                    }

                    private fun startCapture() {
                        mDlgHlp.showLoading("Starting Capture...")
                        autoConfigCamera()
                        // The qualified this is needed because a plain this here is the anonymous
                        // callback object, not the activity.
                        InstaCameraManager.getInstance().setCaptureStatusListener(this@UnderCrgObserveCameraActivity)
                        // The listener is set before recording starts so that status events from
                        // the very start of the recording are received.
                        InstaCameraManager.getInstance().startNormalRecord()
                    }

                })

    }


    /**
     * Returns at once when the SDK already reports a connection type other than -1, so a repeated
     * Reconnect does not open a second link.
     */
    protected fun tryConnectToCamera() {
        // -1 means no camera is connected yet
        if (InstaCameraManager.getInstance().cameraConnectedType != -1)
            return


        if (CAMERA_CONNETION_TYPE == 2)
            connectToWiFi()
        else
            connectToBle()
    }

    /**
     * Works in two passes. When the phone is not yet on the camera's network, it joins with the
     * stored pin and a 30000 ms timeout. On success it calls itself again, and that second pass
     * takes the first branch and opens the camera.
     */
    fun connectToWiFi() {

        mDlgHlp.showLoading("Connecting to ${mGloverSettings.camera.name}")

        val name = mGloverSettings.camera.name
        val pin = mGloverSettings.camera.pin

        if (mNetworkManager.isWifiConnected(name)) {
            // The loading dialog stays up until onCameraStatusChanged reports enabled.
            InstaCameraManager.getInstance().openCamera(2)
        } else {
            mNetworkManager.connectWith(name, pin).setTimeout(30000L).onConnectionResult(object : ConnectionSuccessListener {

                override fun success() {
                    mDlgHlp.dismiss()
                    connectToWiFi()
                }

                override fun failed(errorCode: ConnectionErrorCode) {
                    mDlgHlp.showMessage("Camera", "Camera not found!\n" +
                            "Please ensure that ${mGloverSettings.camera.name} is on and wait 2 minuets then try again.", "Retry", "Go Home") {
                        if (it == UnderCrgDialog.ActionRequest.Confirm)
                            connectToWiFi()
                        else
                            goHome()
                    }
                }
            }).start()
        }
    }

    /**
     * Refuses to scan while the phone is still joined to the camera's WiFi, and offers a retry of
     * this check.
     */
    private fun connectToBle() {


        if (mNetworkManager.isWifiConnected(mGloverSettings.camera.name)) {
            mDlgHlp.showMessage(mGloverSettings.camera.name, "Please disconnect from the camera's WiFi, then try again.",
                    "Retry", "Go Home") {
                if (it == UnderCrgDialog.ActionRequest.Confirm)
                    connectToBle()
                else
                    goHome()
            }

        } else {
            // The BLE name is the camera name with every ".OSC" removed, so "CAM123.OSC" becomes
            // "CAM123".
            val camName = mGloverSettings.camera.name.replace(".OSC", "")
            mDlgHlp.showLoading("Searching for ${camName}")

            // The listener is set before startBleScan is called so that no scan event is missed.
            InstaCameraManager.getInstance().setScanBleListener(object : IScanBleListener {
                override fun onScanStartSuccess() {

                }

                override fun onScanStartFail() {
                    cameraBleConnectingFailed()
                }

                override fun onScanning(bleDevice: BleDevice) {

                }

                // Clears the listener and stops the scan before connecting. A null list or no
                // device whose name matches exactly both lead to the failure dialog.
                override fun onScanFinish(deviceList: List<BleDevice>?) {
                    InstaCameraManager.getInstance().setScanBleListener(null)
                    InstaCameraManager.getInstance().stopBleScan()
                    val bleDevice = deviceList?.find { camName == it.name }
                    if (bleDevice == null)
                        cameraBleConnectingFailed()
                    else
                        InstaCameraManager.getInstance().connectBle(bleDevice)
                }

            })
            InstaCameraManager.getInstance().startBleScan(20000)
        }
    }

    /**
     * Retry calls connectToBle directly, which skips the connected-type check in
     * tryConnectToCamera.
     */
    private fun cameraBleConnectingFailed() {
        mDlgHlp.showMessage("Camera", "Camera not found!\n" +
                "Please ensure that ${mGloverSettings.camera.name} is on and wait 2 minuets then try again.", "Retry", "Go Home") {
            if (it == UnderCrgDialog.ActionRequest.Confirm)
                connectToBle()
            else
                goHome()
        }
    }

    /**
     * Only enabled == true dismisses. A false value leaves any dialog that is showing in place.
     */
    override fun onCameraStatusChanged(enabled: Boolean) {
        if (enabled)
            mDlgHlp.dismiss()
    }

    override fun onCameraConnectError(errorCode: Int) {
        Log.d("onCameraConnectError", errorCode.toString())
        mDlgHlp.showMessage("Error", "Camera connection is broken!", "Reconnect", "Go Home") {
            if (it == UnderCrgDialog.ActionRequest.Confirm)
                tryConnectToCamera()
            else
                goHome()
        }
    }

    /**
     * Applies exposure mode, EV and white balance in that order, sleeping 10 ms after each step on
     * the calling thread. An exception skips the settings that remain but is swallowed, so
     * startNormalRecord still runs afterwards.
     */
    protected fun autoConfigCamera() {
        try {
            val camFunMode = InstaCameraManager.getInstance().videoFunctionMode
            InstaCameraManager.getInstance().setExposureMode(camFunMode, 0)
            Thread.sleep(10)
            InstaCameraManager.getInstance().setExposureEV(camFunMode, 0.0f)
            Thread.sleep(10)
            InstaCameraManager.getInstance().setWhiteBalance(camFunMode, 0)
            Thread.sleep(10)

        } catch (e: Exception) {

        }

    }

    /**
     * The activity unregisters first, so connect errors raised during teardown no longer reach it.
     */
    protected fun goHome() {
        InstaCameraManager.getInstance().unregisterCameraChangedCallback(this)


        mBLGlover.stop()

        if (CAMERA_CONNETION_TYPE == 2)
            // finish runs from both the success and the failure callback, so the activity always
            // closes, but only after the disconnect attempt reports back.
            mNetworkManager.disconnect(object : DisconnectionSuccessListener {
                override fun success() {
                    finish()
                }

                override fun failed(errorCode: DisconnectionErrorCode) {
                    finish()
                }
            })

        else {
            // In the BLE branch the scan is stopped and the link dropped synchronously before
            // finish.
            InstaCameraManager.getInstance().setScanBleListener(null)
            InstaCameraManager.getInstance().stopBleScan()
            InstaCameraManager.getInstance().disconnectBle()
            finish()
        }
    }
}
