/*
 * Wraps a single BLE remote device: it configures the shared BleManager, lets BleConnectionManager
 * search for and connect to the device, then sends text commands and forwards replies to a
 * GloverRemoteListener. Scan and connect events pass through the anonymous connection listener,
 * which updates the held device record and GATT characteristics before notifying the listener.
 * After a connection the write and notify characteristics are looked up, and notifications are
 * subscribed. Command methods depend on that lookup having run, and replies and write failures
 * reach the listener on the UI thread unless the activity is finishing.
 */
package com.selvefen.glo3d.automotive.undercarriage.glover.gloverremote

import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService

import androidx.appcompat.app.AppCompatActivity

import com.clj.fastble.BleManager
import com.clj.fastble.callback.BleNotifyCallback
import com.clj.fastble.callback.BleWriteCallback
import com.clj.fastble.data.BleDevice
import com.clj.fastble.exception.BleException
import com.clj.fastble.utils.BleLog
import com.selvefen.glo3d.automotive.undercarriage.glover.RemoteDevice

class BLGloverV3(private val activity: AppCompatActivity, private val remoteDevice0: RemoteDevice) {

    companion object {
        private const val WAITING_SECS: Long = 30000

        private const val SERVICE_UUID = "6E400001-B5A3-F393-E0A9-E50E24DCCA9E"

        private const val WRITE_UUID = "6E400002-B5A3-F393-E0A9-E50E24DCCA9E"

        private const val NOTIFY_UUID = "6E400003-B5A3-F393-E0A9-E50E24DCCA9E"
    }

    /**
     * Working copy of the device record; scan and connect results overwrite its name and address,
     * and every listener callback receives this object.
     */
    private var mUpdatedRemoteDevice: RemoteDevice
    private var bleDevice: BleDevice? = null
    private var bleGattService: BluetoothGattService? = null
    private var bleWriteCharacteristic: BluetoothGattCharacteristic? = null
    private var bleNotifyCharacteristic: BluetoothGattCharacteristic? = null
    private var listener: GloverRemoteListener? = null
    private var mBleConnectionManager: BleConnectionManager

    /**
     * BleManager is a process-wide singleton, so these settings apply to every user of it:
     * reconnect count 3 with interval 5000, connect timeout 20000 and operation timeout 5000.
     */
    init {
        BleLog.isPrint = true
        BleManager.getInstance().init(activity.application)

        BleManager.getInstance()
            .setReConnectCount(3, 5000)
            .setConnectOverTime(20000)
            .setOperateTimeout(5000)

        // A new RemoteDevice is built so later name and address updates never alter the caller's
        // remoteDevice0.
        mUpdatedRemoteDevice = RemoteDevice(
            remoteDevice0.name, remoteDevice0.address, remoteDevice0.pin
        )

        // Translates connection events into GloverRemoteListener calls, always passing
        // mUpdatedRemoteDevice rather than the event's own device argument.
        this.mBleConnectionManager = BleConnectionManager(
            activity,
            object : BleConnectionManager.BleConnectionListener {
                override fun onBleSearching(bleDevice: RemoteDevice) {
                    listener?.onGloverSearching(mUpdatedRemoteDevice)
                }

                override fun onBleConnecting(bleDevice: RemoteDevice) {
                    listener?.onGloverConnecting(mUpdatedRemoteDevice)
                }

                // updateRemoteDevice must run before initNotify, because initNotify reads
                // bleNotifyCharacteristic, which is only set when the connected flag is true.
                override fun onBleConnected(bleDevice: BleDevice?) {
                    updateRemoteDevice(bleDevice, true)
                    listener?.onGloverConnected(mUpdatedRemoteDevice)
                    initNotify()

                }

                override fun onBleNotFound(bleDevice: RemoteDevice?) {
                    listener?.onGloverNotFound(mUpdatedRemoteDevice)
                }

                // A found device is recorded without a GATT lookup and a connection is started at
                // once; the lookup happens later in onBleConnected.
                override fun onBleFound(bleDevice: BleDevice?) {
                    updateRemoteDevice(bleDevice, false)
                    connectToGloverRemote()
                }

                override fun onBleConnectFailed(bleDevice: RemoteDevice) {
                    listener?.onGloverNotFound(mUpdatedRemoteDevice)
                }

                override fun onBleDisconnected(bleDevice: BleDevice?) {
                    listener?.onGloverDisconnected(mUpdatedRemoteDevice)
                }

                override fun onBluetoothNotEnabled() {
                    listener?.onBluetoothNotEnabled()
                }
            })
    }

    /**
     * Builds the command text as the command code, a space and the duration; for example, a
     * duration of 5 becomes "<cmd> 5".
     */
    fun driveForward(duration: Int) {
        write(
            GLCommand.DriveForward,
            "${GLCommand.DriveForward.cmd} $duration"
        )
    }

    fun driveRevers(duration: Int) {
        write(
            GLCommand.DriveRevers,
            "${GLCommand.DriveRevers.cmd} $duration"
        )
    }

    fun park() {
        write(
            GLCommand.Park,
            "${GLCommand.Park.cmd}"
        )
    }

    fun statusRequest() {
        write(
            GLCommand.StatusRequest,
            "${GLCommand.StatusRequest.cmd}"
        )
    }

    fun setListener(listener: GloverRemoteListener?) {
        this.listener = listener
    }

    /**
     * Matches on name or MAC, so any connected device that shares only the name also counts as
     * connected.
     */
    fun isGloverConnected(): Boolean {
        return BleManager.getInstance().allConnectedDevice.any {
            it.name == mUpdatedRemoteDevice.name || it.mac == mUpdatedRemoteDevice.address
        }
    }

    fun connectToGloverRemote() {
        mBleConnectionManager.connectTo(mUpdatedRemoteDevice)
    }

    /**
     * Sends the UTF-8 bytes of cmd to the write characteristic found at connection time. gcmd is
     * used only to tell the listener which command got no response.
     */
    private fun write(gcmd: GLCommand, cmd: String) {
        BleManager.getInstance().write(
            bleDevice,
            "${bleWriteCharacteristic!!.service.uuid}",
            "${bleWriteCharacteristic!!.uuid}",
            1, cmd.toByteArray(), true,
            object : BleWriteCallback() {
                // A successful write does nothing visible; the reply arrives through the notify
                // callback instead.
                override fun onWriteSuccess(current: Int, total: Int, justWrite: ByteArray) {
                    // send data success
                    activity.apply {
                        if (isFinishing) return
                        runOnUiThread {
                        }
                    }
                }

                // Failures are reported on the UI thread and dropped once the activity is
                // finishing, so the listener is not called after teardown.
                override fun onWriteFailure(exception: BleException) {
                    activity.apply {
                        if (isFinishing) return
                        runOnUiThread {
                            listener?.onGloverNotResponse(mUpdatedRemoteDevice, gcmd)
                        }
                    }
                }
            })
    }

    /**
     * Subscribes to the notify characteristic; subscription success and failure are ignored.
     */
    private fun initNotify() {
        BleManager.getInstance().notify(
            bleDevice,
            "${bleNotifyCharacteristic!!.service.uuid}",
            "${bleNotifyCharacteristic!!.uuid}",
            object : BleNotifyCallback() {
                override fun onNotifySuccess() {
                }

                override fun onNotifyFailure(exception: BleException) {

                }

                // Each notification is decoded as a String in the platform default charset and
                // handed to the listener on the UI thread.
                override fun onCharacteristicChanged(data: ByteArray) {
                    activity.apply {
                        if (isFinishing) return
                        runOnUiThread {
                            listener?.onGloverResponse(
                                mUpdatedRemoteDevice,
                                String(data)
                            )
                        }
                    }
                }
            })
    }

    /**
     * The name is kept when the scanned device has none, but the address is always replaced with
     * its MAC. UUIDs are compared case-insensitively, and if the service is absent both
     * characteristics become null.
     */
    private fun updateRemoteDevice(device: BleDevice?, isConnected: Boolean) {
        bleDevice = device
        bleDevice?.let {
            it.name?.let { name -> mUpdatedRemoteDevice.name = name }
            mUpdatedRemoteDevice.address = it.mac
        }
        if (isConnected) {
            val gatt = BleManager.getInstance().getBluetoothGatt(bleDevice)
            bleGattService = gatt.services.firstOrNull {
                SERVICE_UUID.equals(it.uuid.toString(), true)
            }

            bleWriteCharacteristic = bleGattService?.characteristics?.firstOrNull {
                WRITE_UUID.equals(it.uuid.toString(), true)
            }

            bleNotifyCharacteristic = bleGattService?.characteristics?.firstOrNull {
                NOTIFY_UUID.equals(it.uuid.toString(), true)
            }
        }
    }


    /**
     * Disconnects and clears the characteristic callbacks only while the device is connected;
     * otherwise it does nothing.
     */
    fun stop() {
        if (BleManager.getInstance().isConnected(bleDevice)) {
            BleManager.getInstance().disconnect(bleDevice)
            BleManager.getInstance().clearCharacterCallback(bleDevice)
        }
    }
}
