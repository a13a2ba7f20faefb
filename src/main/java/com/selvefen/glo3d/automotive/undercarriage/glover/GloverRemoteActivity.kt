/*
 * Runs a connection flow for a Glover remote: a location permission request, then a Bluetooth
 * permission request, then a GPS check, and only then a BLGloverV3 scan and connect. onCreate must
 * run first, because it builds the dialog helper, the preferences and the BLGloverV3 object that
 * the later steps use. Listener callbacks then show loading, retry or settings dialogs. A
 * successful connection saves the device back to the preferences. Battery voltage replies become a
 * percent passed to an overridable hook.
 */
package com.selvefen.glo3d.automotive.undercarriage.glover

import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log

import com.selvefen.glo3d.SensitivePermit
import com.selvefen.glo3d.activity.ScreenOnActivity
import com.selvefen.glo3d.automotive.undercarriage.glover.gloverremote.BLGloverV3
import com.selvefen.glo3d.automotive.undercarriage.glover.gloverremote.GLCommand
import com.selvefen.glo3d.automotive.undercarriage.glover.gloverremote.GloverRemoteListener
import com.selvefen.glo3d.automotive.undercarriage.glover.utils.UnderCrgDialog
import com.selvefen.glo3d.automotive.undercarriage.glover.utils.UnderCrgDialog.ActionRequest.Confirm
import com.selvefen.glo3d.utils.PrefManager
import com.selvefen.glo3d.utils.Utility

/**
 * Subclasses call findGlover to start the flow and may override onGloverBatteryChanged. The
 * activity registers itself as the listener of its own BLGloverV3 instance.
 */
open class GloverRemoteActivity : ScreenOnActivity(), GloverRemoteListener {

    protected lateinit var mDlgHlp: UnderCrgDialog

    protected lateinit var mBLGlover: BLGloverV3
    protected lateinit var mPrefMgr: PrefManager
    protected lateinit var mGloverSettings: GloverSettings

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        mDlgHlp = UnderCrgDialog(this)
        mPrefMgr = PrefManager(this)
        mGloverSettings = mPrefMgr.getGloverSettings()

        // The device passed in comes from the saved settings, which onGloverConnected overwrites
        // on every successful connection.
        mBLGlover = BLGloverV3(this, mGloverSettings.glover).also {
            it.setListener(this)
        }
    }

    protected fun findGlover() {
        checkForegroundPermissions()
    }

    /**
     * Each step runs only when the previous permission is granted. A denial ends the chain
     * quietly, with no dialog and no finish.
     */
    private fun checkForegroundPermissions(){
        SensitivePermit(this).locationPermit(object : SensitivePermit.Companion.IPermissionListener {
            override fun onPermissionResult(isGranted: Boolean) {
                if (isGranted){
                    bluetoothPermission()
                }
            }
        })
    }

    private fun bluetoothPermission(){
        SensitivePermit(this).bluetoothPermit(object : SensitivePermit.Companion.IPermissionListener {
            override fun onPermissionResult(isGranted: Boolean) {
                if (isGranted){
                    checkGPS()
                }
            }
        })
    }

    /**
     * A disabled GPS provider brings up a dialog. Confirm opens the location settings, whose
     * result comes back through onActivityResult. Any other answer finishes the activity.
     */
    private fun checkGPS() {
        val activity = this
        val lm = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        if (!lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            runOnUiThread {
                activity.mDlgHlp.showMessage("Turn on GPS", "Please turn on your location service.", "Open Settings", "Cancel") { actionRequest: UnderCrgDialog.ActionRequest ->
                    if (actionRequest == UnderCrgDialog.ActionRequest.Confirm) {
                        val intent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                        activity.startActivityForResult(intent, REQUEST_ENABLE_GPS)
                    } else {
                        activity.finish()
                    }
                }
            }
        } else {
            // scan and connect to BLE Glover
            mBLGlover.connectToGloverRemote()
        }
    }


    /**
     * Returning from the Bluetooth settings goes through onActivityResult back into checkGPS, so
     * the GPS check and the connect attempt both run again.
     */
    override fun onBluetoothNotEnabled() {
        val activity = this
        mDlgHlp.showMessage("Turn on Bluetooth", "Please turn on your Bluetooth device.", "Open Settings", "Cancel") { actionRequest: UnderCrgDialog.ActionRequest ->
            if (actionRequest == Confirm) {
                val intent = Intent(Settings.ACTION_BLUETOOTH_SETTINGS)
                activity.startActivityForResult(intent, REQUEST_ENABLE_BLE)
            } else {
                activity.finish()
            }
        }
    }

    override fun onGloverResponse(device: RemoteDevice, response: String) {
        Log.d("onDataReceived", response)
        // Only replies starting with V= are parsed. For example, V=4.0 gives (4.0 - 3.3) * 100 /
        // 1.4 = 50. The result is a Double that toInt truncates, and it is not clamped, so
        // voltages outside 3.3 to 4.7 give values below 0 or above 100.
        if (response.startsWith("V=")) {
            val v = Utility.parsFloat(response.replace("V=", ""))
            val batt = (v - 3.3f) * 100f / 1.4
            onGloverBatteryChanged(batt.toInt())
        }
    }

    override fun onGloverNotResponse(device: RemoteDevice, command: GLCommand) {
        Log.d("onDataReceived", command.title)
    }

    override fun onGloverSearching(device: RemoteDevice) {
        mDlgHlp.showLoading("Searching for " + device.name)
    }

    override fun onGloverConnecting(device: RemoteDevice) {
        mDlgHlp.showLoading("Connecting to " + device.name)
    }

    override fun onGloverNotFound(device: RemoteDevice) {
        // Retry restarts the scan directly, without checking permissions or GPS again.
        mDlgHlp.showMessage("Glover", "Glover not found!\nPlease ensure that the Glover is on and nearby.", "Retry", "Cancel") {
            if (it == Confirm) {
                mBLGlover.connectToGloverRemote()
            } else {
                finish()
            }
        }
    }

    /**
     * Saving the device here means the next onCreate hands this device to BLGloverV3.
     */
    override fun onGloverConnected(device: RemoteDevice) {
        mGloverSettings.glover = device
        mPrefMgr.setGloverSettings(mGloverSettings)
        mDlgHlp.dismiss()
    }

    override fun onGloverDisconnected(device: RemoteDevice) {
        // Skips the retry dialog when the activity is already closing.
        if (isFinishing) return
        mDlgHlp.showMessage("Glover", "Glover not found!\nPlease ensure that the Glover is on and nearby", "Retry", "Cancel") {
            if (it == Confirm) {
                mBLGlover.connectToGloverRemote()
            } else {
                finish()
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == REQUEST_ENABLE_GPS || requestCode == REQUEST_ENABLE_BLE) {
            val activity = this
            // The result code is ignored. The GPS check runs again one second later on the main
            // looper, whatever the user did in the settings screen.
            Handler(Looper.getMainLooper()).postDelayed({ activity.checkGPS() }, 1000)
        }
    }

    override fun onDestroy() {
        // Stops the Glover connection before the activity is torn down.
        mBLGlover.stop()
        super.onDestroy()
    }

    /**
     * Empty by default, so battery replies have no effect unless a subclass overrides this.
     */
    protected open fun onGloverBatteryChanged(percent:Int){

    }

    /**
     * Request codes that onActivityResult matches to re-run checkGPS.
     */
    internal val REQUEST_ENABLE_GPS = 9000
    val REQUEST_ENABLE_BLE = 9001
}
