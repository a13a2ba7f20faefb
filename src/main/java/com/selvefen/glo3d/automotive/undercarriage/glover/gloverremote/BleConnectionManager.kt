/*
 * Connects to a RemoteDevice through the FastBle library and reports progress to a
 * BleConnectionListener. connectTo first checks that the Bluetooth adapter is on and that no
 * device with the same name is already connected. It then arms a 30-second timeout message on a
 * main-looper Handler. If the device is not paired, it scans, stores the matching device's MAC in
 * address and calls connectTo again; otherwise it connects by address. Every scan and connection
 * outcome cancels the pending timeout before calling the listener.
 */
package com.selvefen.glo3d.automotive.undercarriage.glover.gloverremote

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanResult
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.Message

import androidx.appcompat.app.AppCompatActivity

import com.clj.fastble.BleManager
import com.clj.fastble.callback.BleGattCallback
import com.clj.fastble.callback.BleScanCallback
import com.clj.fastble.data.BleDevice
import com.clj.fastble.exception.BleException
import com.selvefen.glo3d.automotive.undercarriage.glover.RemoteDevice

class BleConnectionManager(
    private val activity: AppCompatActivity,
    private val listener: BleConnectionListener
) {
    private val blManager = activity.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager

    /**
     * Every callback has an empty default body, so implementers override only the events they
     * need. RemoteDevice arguments are the caller's request object, while BleDevice arguments come
     * from the library.
     */
    interface BleConnectionListener {
        fun onBleSearching(bleDevice: RemoteDevice) {}
        fun onBleFound(bleDevice: BleDevice?) {}
        fun onBleNotFound(bleDevice: RemoteDevice?) {}
        fun onBleConnected(bleDevice: BleDevice?) {}
        fun onBleDisconnected(bleDevice: BleDevice?) {}
        fun onBleConnecting(bleDevice: RemoteDevice) {}
        fun onBleConnectFailed(bleDevice: RemoteDevice) {}
        fun onBluetoothNotEnabled() {}
    }

    /**
     * Matches by name rather than MAC, so any connected device with an equal name counts; an empty
     * connected list gives false.
     */
    private fun isConnected(bleDevice: RemoteDevice): Boolean {
        val allConnectedDevice = BleManager.getInstance().allConnectedDevice
        return allConnectedDevice.find { it.name == bleDevice.name } != null
    }

    /**
     * Returns silently, with no callback, when the device already counts as connected.
     */
    fun connectTo(bleDevice: RemoteDevice) {
        if (!blManager.adapter.isEnabled) {
            listener.onBluetoothNotEnabled()
            return
        }

        if (isConnected(bleDevice))
            return

        // Removing before posting keeps a single pending timeout, so a repeated call restarts the
        // 30 000 ms window instead of stacking reports.
        mHandler.removeMessages(MSG_NOT_RESPOSE)
        mHandler.sendEmptyMessageDelayed(MSG_NOT_RESPOSE, 30 * 1000)

        if (!bleDevice.isPaired) {
            BleManager.getInstance().scan(object : BleScanCallback() {
                override fun onScanStarted(success: Int) {
                    listener.onBleSearching(bleDevice)
                }

                // A rejected scan is reported the same way as a disabled adapter.
                override fun onScanReject() {
                    mHandler.removeMessages(MSG_NOT_RESPOSE)
                    listener.onBluetoothNotEnabled()
                }

                override fun onRawScanResult(callbackType: Int, result: ScanResult?) {
                }

                override fun onScanUpdate(scanResultList: MutableList<BleDevice>?) {
                }

                override fun onScanning(result: BleDevice?) {
                }

                override fun onScanFinished(scanResultList: MutableList<BleDevice>?) {
                    mHandler.removeMessages(MSG_NOT_RESPOSE)
                    // Takes the first scanned device whose name equals the request's; a null or
                    // empty list leads to onBleNotFound.
                    val device = scanResultList?.find { bleDevice.name == it.name }
                    if (device == null)
                        listener.onBleNotFound(bleDevice)
                    else {
                        listener.onBleFound(device)
                        bleDevice.address = device.mac
                        // This call re-runs the enabled and connected checks and arms a fresh
                        // timeout.
                        connectTo(bleDevice)
                    }
                }
            })
        } else {
            // The !! throws if address is null.
            BleManager.getInstance().connect(bleDevice.address!!, object : BleGattCallback() {
                override fun onStartConnect() {
                    listener.onBleConnecting(bleDevice)
                }

                override fun onDisConnected(
                    isActiveDisConnected: Boolean,
                    device: BleDevice?,
                    gatt: BluetoothGatt?,
                    status: Int
                ) {
                    // Each terminal callback clears the timeout so the handler does not also
                    // report not-found.
                    mHandler.removeMessages(MSG_NOT_RESPOSE)
                    listener.onBleDisconnected(device)
                }

                override fun onConnectFail(device: BleDevice?, exception: BleException?) {
                    mHandler.removeMessages(MSG_NOT_RESPOSE)
                    listener.onBleConnectFailed(bleDevice)
                }

                override fun onConnectSuccess(
                    device: BleDevice?,
                    gatt: BluetoothGatt?,
                    status: Int
                ) {
                    mHandler.removeMessages(MSG_NOT_RESPOSE)
                    listener.onBleConnected(device)
                }
            })
        }
    }
    /**
     * Used as the message code, 0, for the timeout message.
     */
    private var MSG_NOT_RESPOSE: Int = 0

    // Reports the device as not found when no scan or connection response arrives in time
    private val mHandler: Handler = object : Handler(Looper.getMainLooper()) {
        // The handler ignores msg.what and passes null because the request object is not kept.
        override fun handleMessage(msg: Message) {
            listener.onBleNotFound(null)
        }
    }
}
