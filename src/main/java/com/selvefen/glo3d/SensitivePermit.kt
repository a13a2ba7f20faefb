/*
 * Asks the user for runtime permissions through the TedPermission library and reports each outcome
 * as one boolean to an IPermissionListener. Each request method builds a PermissionListener that
 * forwards granted as true and denied as false, sets the permissions and sometimes a denied
 * message, then calls check(), so the answer arrives through the callback rather than as a return
 * value. The location request first checks for an existing grant and then shows an explanation
 * dialog before any system prompt. The Bluetooth request answers true at once before Android 12.
 * isNetworkPermitted is the one synchronous check and returns its answer directly.
 */
package com.selvefen.glo3d

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

import androidx.core.content.ContextCompat

import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.selvefen.glo3d.dialog.DialogHelper
import com.gun0912.tedpermission.PermissionListener
import com.gun0912.tedpermission.normal.TedPermission

/**
 * The stored context is used only by locationPermit, for its grant check and dialog, and by
 * isNetworkPermitted; the TedPermission requests do not take it.
 */
class SensitivePermit(val context: Context) {

    companion object {
        /**
         * The single callback shared by every request here: true means the request was granted,
         * and false covers a denial, the Deny button or a cancelled location dialog.
         */
        interface IPermissionListener {
            fun onPermissionResult(isGranted: Boolean)
        }
    }

    fun storagePermit(listener: IPermissionListener) {
        val permissionListener = object : PermissionListener {
            override fun onPermissionGranted() {
                listener.onPermissionResult(true)
            }

            // The list of denied permissions is dropped, so a caller cannot tell which of the
            // requested permissions was refused.
            override fun onPermissionDenied(deniedPermissions: MutableList<String>) {
                listener.onPermissionResult(false)
            }
        }
        // The builder is kept in a variable because the permissions it asks for depend on the SDK
        // level checked below.
        val tedPermission = TedPermission.create()
            .setPermissionListener(permissionListener)
            .setDeniedMessage("To run Glo3d effectively, it's necessary to provide Read and Write permissions for Images and Videos. Please enable these permissions by going to\n [Settings] > [Permissions].")
        // Android 13+ replaces the storage permissions with granular media permissions
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Only read media permissions are asked on these versions; no write permission is
            // requested.
            tedPermission.setPermissions(
                Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_MEDIA_VIDEO
            )
        } else {
            // Below Android 13, write and read external storage are asked together, so refusing
            // either one yields false.
            tedPermission.setPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE
            )
        }
        // The request is sent only here, after one branch has set the permissions, and the result
        // comes back later through permissionListener.
        tedPermission.check()
    }


    /**
     * Camera and microphone go out in one request, so a single result answers for both.
     */
    fun cameraAndMicPermit(listener: IPermissionListener) {
        val permissionListener = object : PermissionListener {
            override fun onPermissionGranted() {
                listener.onPermissionResult(true)
            }

            override fun onPermissionDenied(deniedPermissions: MutableList<String>) {
                listener.onPermissionResult(false)
            }
        }
        TedPermission.create()
            .setPermissionListener(permissionListener)
            .setDeniedMessage("If you deny the \"Camera\" and \"Record Audio\" permissions, you won't be able to record video. Please enable the \"Camera\" and \"Record Audio\" permissions by going to\n [Settings] > [Permissions].")
            .setPermissions(
                android.Manifest.permission.CAMERA,
                android.Manifest.permission.RECORD_AUDIO
            )
            .check()
    }

    /**
     * Camera alone, for still capture; micPermit is the audio-only counterpart, and
     * cameraAndMicPermit asks for both at once.
     */
    fun cameraPermit(listener: IPermissionListener) {
        val permissionListener = object : PermissionListener {
            override fun onPermissionGranted() {
                listener.onPermissionResult(true)
            }

            override fun onPermissionDenied(deniedPermissions: MutableList<String>) {
                listener.onPermissionResult(false)
            }
        }
        TedPermission.create()
            .setPermissionListener(permissionListener)
            .setDeniedMessage("If you deny the \"Camera\" permission, you won't be able to capture images. Please enable the \"Camera\" permission by going to\n [Settings] > [Permissions].")
            .setPermissions(android.Manifest.permission.CAMERA)
            .check()
    }


    fun micPermit(listener: IPermissionListener) {
        val permissionListener = object : PermissionListener {
            override fun onPermissionGranted() {
                listener.onPermissionResult(true)
            }

            override fun onPermissionDenied(deniedPermissions: MutableList<String>) {
                listener.onPermissionResult(false)
            }
        }
        TedPermission.create()
            .setPermissionListener(permissionListener)
            .setDeniedMessage("If you deny the \"Microphone\" permission, you won't be able to use this feature. Please enable the \"Microphone\" permission by going to\n [Settings] > [Permissions].")
            .setPermissions(android.Manifest.permission.RECORD_AUDIO)
            .check()
    }

    fun isNetworkPermitted(): Boolean {
        // Returns at once without any prompt by comparing the grant state of ACCESS_NETWORK_STATE
        // for the calling process or this app with PERMISSION_GRANTED.
        return context.checkCallingOrSelfPermission(android.Manifest.permission.ACCESS_NETWORK_STATE) ==
                PackageManager.PERMISSION_GRANTED
    }


    fun locationPermit(listener: IPermissionListener) {
        // An existing fine location grant skips both the explanation dialog and TedPermission.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
            == PackageManager.PERMISSION_GRANTED
        ) {
            // On this path the callback runs before locationPermit returns, while on the other
            // paths it arrives after the user answers.
            listener.onPermissionResult(true)
            return
        }

        // The explanation dialog comes before the system prompt, and the runtime request starts
        // only from Accept; Deny or dismissing the dialog answers false.
        DialogHelper.showAlertDialog(context,
            "Location Permission",
            "To make it easier to connect to the 360 camera, you need to grant location permission. the location is only accessed when the app is running and Glo3d use this permission to find near by Wi-Fi and Bluetooth.",
            "Accept", "Deny",
            { _: MaterialDialog, _: DialogAction ->
                val permissionListener = object : PermissionListener {
                    override fun onPermissionGranted() {
                        listener.onPermissionResult(true)
                    }

                    override fun onPermissionDenied(deniedPermissions: MutableList<String>) {
                        listener.onPermissionResult(false)
                    }
                }
                // No denied message is set for location, unlike the storage, camera and microphone
                // requests.
                TedPermission.create()
                    .setPermissionListener(permissionListener)
                    .setPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
                    .check()
            },
            { _: MaterialDialog, _: DialogAction -> listener.onPermissionResult(false) })
            .setOnCancelListener { listener.onPermissionResult(false) }
    }


    fun bluetoothPermit(listener: IPermissionListener) {
        // Runtime Bluetooth permissions exist only from Android 12 on
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            listener.onPermissionResult(true)
            return
        }
        val permissionListener = object : PermissionListener {
            override fun onPermissionGranted() {
                listener.onPermissionResult(true)
            }

            override fun onPermissionDenied(deniedPermissions: MutableList<String>) {
                listener.onPermissionResult(false)
            }
        }
        // Both Bluetooth permissions are asked together with no denied message, and refusing
        // either one returns false.
        TedPermission.create()
            .setPermissionListener(permissionListener)
            .setPermissions(
                Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT,
            )
            .check()
    }
}
