/*
 * Runs the shared startup sequence for activities that talk to a 360 camera over Wi-Fi, and
 * reports each stage to subclass hooks. checkPermissions asks for the location permission. A grant
 * leads to checkGPS, which calls onEverythingReady when GPS is on. Otherwise a YES/NO dialog is
 * shown, and coming back from the location settings screen runs checkGPS again through
 * onActivityResult. checkToAutoConnect looks up a remembered SSID and password for a camera type,
 * then either connects through mNetworkManager or calls onWiFiAvailable directly. mNetworkManager
 * is only created in onCreate, so connecting or disconnecting needs onCreate to have run first.
 */
package com.selvefen.glo3d.automotive.pano360

import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import androidx.appcompat.app.AppCompatActivity
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.MaterialDialog.SingleButtonCallback
import com.selvefen.glo3d.SensitivePermit
import com.selvefen.glo3d.SensitivePermit.Companion.IPermissionListener
import com.selvefen.glo3d.activity.ScreenOnActivity
import com.selvefen.glo3d.dialog.DialogHelper
import com.selvefen.glo3d.utils.PrefManager
import com.thanosfisherman.wifiutils.WifiConnectorBuilder
import com.thanosfisherman.wifiutils.WifiUtils
import com.thanosfisherman.wifiutils.wifiConnect.ConnectionErrorCode
import com.thanosfisherman.wifiutils.wifiConnect.ConnectionSuccessListener
import com.thanosfisherman.wifiutils.wifiDisconnect.DisconnectionErrorCode
import com.thanosfisherman.wifiutils.wifiDisconnect.DisconnectionSuccessListener

abstract class BaseNetworkActivity : ScreenOnActivity() {

    /**
     * Holds the GPS prompt now on screen, so that a repeated enableLoc can dismiss it before
     * showing a new one.
     */
    private var mGPSDlg: MaterialDialog? = null
    abstract fun onPermissionDenied()
    abstract fun onWiFiAvailable()
    abstract fun onWiFiUnavailable()
    abstract fun onEverythingReady()
    /**
     * Set in onCreate; reading it earlier throws UninitializedPropertyAccessException.
     */
    protected lateinit var mNetworkManager: WifiConnectorBuilder.WifiUtilsBuilder

    companion object {
        /**
         * Request code that routes the result of the location settings screen back to checkGPS.
         */
        private const val REQUEST_ENABLE_GPS = 666

        /**
         * The camera type travels as its title under "camera_type", which NetworkActivity reads
         * back, falling back to Theta360 when the extra is missing.
         */
        fun startNetworkSettings(context: AppCompatActivity, cameraType: Camera360Type, requestCode: Int) {
            val intent = Intent(context, NetworkActivity::class.java)
            intent.putExtra("camera_type", cameraType.title)
            context.startActivityForResult(intent, requestCode)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mNetworkManager = WifiUtils.withContext(applicationContext)
    }

    protected fun checkPermissions() {
        SensitivePermit(this).locationPermit(object : IPermissionListener {
            override fun onPermissionResult(isGranted: Boolean) {
                // A denied permission ends the flow through onPermissionDenied, which is also
                // reached through the NO button of the GPS dialog.
                if (!isGranted) {
                    onPermissionDenied()
                    return
                }

                checkGPS()
            }
        })
    }

    ///////////////////////////// Misc functions for global settings ////////////////////////////////////
    private fun checkGPS() {
        // Only the GPS provider counts here; network-based location being on still leads to the
        // prompt.
        val manager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val isGPSEnable = manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
        if (!isGPSEnable) {
            enableLoc()
        } else {
            onEverythingReady()
        }
    }

    private fun enableLoc() {
        val activity = this
        val yesCallback = SingleButtonCallback { dialog, which ->
            dialog.dismiss()
            // onActivityResult ignores the result code and re-reads the GPS state. If the user
            // comes back with GPS still off, the prompt appears again.
            Handler().postDelayed({ activity.startActivityForResult(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), REQUEST_ENABLE_GPS) }, 1000)
        }

        val noCallback = SingleButtonCallback { dialog, which ->
            dialog.dismiss()
            // Choosing NO ends the flow the same way a denied permission does, after the same
            // one-second delay.
            Handler().postDelayed({ activity.onPermissionDenied() }, 1000)
        }

        // Dialog work is posted to the UI thread, and any earlier prompt is dismissed first so
        // that only the latest one stays open.
        runOnUiThread {
            if (mGPSDlg != null) mGPSDlg!!.dismiss()
            mGPSDlg = DialogHelper.showAlertDialog(activity, null, "The GPS function is not turned on at the device.\nDo you want to open the settings screen and turn on GPS?", "YES", "NO", yesCallback, noCallback)
        }
    }


    // Open communication with camera
    protected fun checkToAutoConnect(camera360Type: Camera360Type) {
        // The camera type's title is the preference key for the remembered SSID, and that SSID is
        // in turn the key for its password.
        val prefManager = PrefManager(this)
        val ssid = prefManager.getValue(camera360Type.title)
        val pass = prefManager.getNetworkPassword(ssid)

        // Both values are asserted non-null, so a null from PrefManager throws. An empty SSID or
        // password, for example the "" that NetworkActivity stores when auto-connect is unchecked,
        // skips connecting and reports onWiFiAvailable at once.
        if (ssid!!.isNotEmpty() && pass!!.isNotEmpty()) connectToWiFi(ssid, pass)
        else onWiFiAvailable()
    }

    /**
     * The attempt gives up after 30000 ms (30 s) and then reports through failed.
     */
    protected open fun connectToWiFi(ssid: String, pass: String) {
        mNetworkManager
            .connectWith(ssid, pass)
            .setTimeout(30000)
            .onConnectionResult(object : ConnectionSuccessListener {
                override fun success() {
                    // Results that arrive while the activity is finishing are dropped. Otherwise
                    // the hooks run on the UI thread because they touch the UI.
                    if (!isFinishing) runOnUiThread { onWiFiAvailable() }
                }

                override fun failed(errorCode: ConnectionErrorCode) {
                    if (!isFinishing) runOnUiThread { onWiFiUnavailable() }
                }
            })
            .start()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only the GPS settings request is handled here, and the GPS state is re-read from
        // LocationManager instead of using resultCode.
        when (requestCode) {
            REQUEST_ENABLE_GPS -> checkGPS()
        }
    }

    protected fun clearCameraConnection() {
        // Both outcomes are ignored, so callers get no signal about whether the disconnect worked.
        mNetworkManager.disconnect(object : DisconnectionSuccessListener {
            override fun success() {}
            override fun failed(errorCode: DisconnectionErrorCode) {}
        })
    }
}
