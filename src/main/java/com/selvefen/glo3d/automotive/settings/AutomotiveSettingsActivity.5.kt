package com.selvefen.glo3d.automotive.settings

import android.content.Context
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.text.SpannableString
import android.text.style.RelativeSizeSpan
import android.widget.Switch
import android.widget.TextView
import com.selvefen.glo3d.activity.ConnectionActivity
import com.selvefen.glo3d.activity.scan.rc.CameraHelper
import com.selvefen.glo3d.datapack.UserSettingPack
import com.selvefen.glo3d.dialog.DialogHelper

class AutomotiveSettingsActivity : ConnectionActivity() {

    private lateinit var mNewVerticalSetting : UserSettingPack
    private lateinit var tv_360exterior_camera_type : TextView
    private lateinit var switch_heic_enable : Switch
    private lateinit var tv_hdr : TextView
    private lateinit var switch_hdr_enable : Switch

    private fun setup360ExteriorCameraTypeUI() {
        val cameraManager = getSystemService(Context.CAMERA_SERVICE) as CameraManager
        try {
            val cameraHelper = CameraHelper(cameraManager)
            val cameraInfo = cameraHelper.properCamera(mNewVerticalSetting.ex360CameraType)
            // Stores the resolved camera's type, so the setting matches the camera actually
            // chosen. Any failure leaves the setting and label unchanged.
            this.mNewVerticalSetting.ex360CameraType = cameraInfo.cameraType.title
            tv_360exterior_camera_type.text = cameraInfo.cameraType.displayTitle
        }
        catch (e : Exception){

        }
    }

    private fun useWebApp () {
        DialogHelper.showAlertDialog (this,
                null,
                "Please use the web application to change this setting.",
                "Got It!")
    }

    private fun initHDRUI() {
        val cameraManager = this.getSystemService(Context.CAMERA_SERVICE) as CameraManager
        val deviceSupported = try {
            // Only camera "0" is checked, and any lookup failure counts as unsupported.
            val cc = cameraManager.getCameraCharacteristics("0")
            // 18 is CONTROL_SCENE_MODE_HDR
            cc.get(CameraCharacteristics.CONTROL_AVAILABLE_SCENE_MODES)?.contains(18) ?: false
        } catch (e: Exception) {
            false
        }
        // True only when the saved setting leaves HDR on and the camera offers the HDR scene mode;
        // this drives the switch's checked state.
        val disable = !mNewVerticalSetting.isHdrDisable && deviceSupported

        if (deviceSupported)
            tv_hdr.text = "Spin Photo HDR"
        else {
            val s = "Spin Photo HDR\nYour device doesn't support HDR mode"
            val str = SpannableString(s)
            // Offset 14 is the length of "Spin Photo HDR", so only the newline and the notice
            // after it are shown at 0.8x size.
            str.setSpan(RelativeSizeSpan(0.8f), 14, s.length, 0)
            tv_hdr.text = str
        }
        switch_hdr_enable.isEnabled = deviceSupported
        switch_hdr_enable.isChecked = disable
        // An unsupported device always stores HDR as disabled, whatever was saved before.
        mNewVerticalSetting.isHdrDisable = !disable
    }


}
