/*
 * Abstract base activity for screens that follow the camera's state. It registers itself with
 * InstaCameraManager for camera change callbacks in onCreate, and unregisters and calls
 * clearCameraConnection in onDestroy. The status and connect-error callbacks do nothing here, so
 * subclasses override the ones they need. Subclasses also get a capture-parameter builder filled
 * from the connected camera's current values, and a single waiting dialog.
 */
package com.selvefen.glo3d.automotive.pano360.insta360

import android.os.Bundle

import com.afollestad.materialdialogs.MaterialDialog
import com.arashivision.sdkcamera.camera.InstaCameraManager
import com.arashivision.sdkcamera.camera.callback.ICameraChangedCallback
import com.arashivision.sdkmedia.player.capture.CaptureParamsBuilder
import com.selvefen.glo3d.automotive.pano360.BaseNetworkActivity
import com.selvefen.glo3d.dialog.DialogHelper

abstract class ObserveCameraActivity : BaseNetworkActivity(), ICameraChangedCallback {
    protected var mDlgWaiting: MaterialDialog?=null

    override fun onCameraStatusChanged(enabled: Boolean) { }

    override fun onCameraConnectError(errorCode: Int) { }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        InstaCameraManager.getInstance().registerCameraChangedCallback(this)
    }

    /**
     * Each value is read from the camera manager at the moment of the call, so call this after the
     * camera has connected.
     */
    protected fun createParams(): CaptureParamsBuilder? {
        return CaptureParamsBuilder()
            .setCameraType(InstaCameraManager.getInstance().cameraType)
            .setMediaOffset(InstaCameraManager.getInstance().mediaOffset)
            .setMediaOffsetV2(InstaCameraManager.getInstance().mediaOffsetV2)
            .setMediaOffsetV3(InstaCameraManager.getInstance().mediaOffsetV3)
            .setCameraSelfie(InstaCameraManager.getInstance().isCameraSelfie)
            .setGyroTimeStamp(InstaCameraManager.getInstance().gyroTimeStamp)
            .setBatteryType(InstaCameraManager.getInstance().batteryType)
    }

    protected fun showLoading() {
        // Any earlier dialog is dismissed before a new one is made, so at most one waiting dialog
        // is held.
        mDlgWaiting?.dismiss()
        mDlgWaiting = DialogHelper.showWaitingDialog(this,"Please Wait","In Progress")
    }

    /**
     * The dialog reference is kept after dismissing, and a later showLoading dismisses it again
     * before replacing it.
     */
    protected fun dismissLoading() { mDlgWaiting?.dismiss() }

    override fun onDestroy() {
        super.onDestroy()
        InstaCameraManager.getInstance().unregisterCameraChangedCallback(this);
        clearCameraConnection()
    }
}
