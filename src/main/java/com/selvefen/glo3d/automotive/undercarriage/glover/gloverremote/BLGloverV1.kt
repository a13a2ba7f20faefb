/*
 * Drives a Bluetooth remote through a single shared instance that sends fixed four-byte frames via
 * a BLManager and reports connection progress to a GloverRemoteListener. The companion's init must
 * run before getInstance, which otherwise throws IllegalStateException. Each command method sends
 * a "_1" frame, sleeps on the calling thread, then sends the matching "_2" frame. Connecting
 * starts discovery; BLManager calls back into the Listener overrides here, and onDevicesFound
 * chooses the device whose name matches, gives it the stored pin and asks the callback to connect.
 */
package com.selvefen.glo3d.automotive.undercarriage.glover.gloverremote

import android.content.Context
import com.selvefen.glo3d.automotive.undercarriage.glover.RemoteDevice

class BLGloverV1(
    private val context: Context,
    private val name: String,
    private val pin: String,
) : BLManager.Listener {

    companion object {

        /**
         * Holds the one shared object; calling init again replaces it with a new object that has
         * its own BLManager.
         */
        private var instance: BLGloverV1? = null

        fun isInitiated(): Boolean = instance != null

        fun getInstance(): BLGloverV1 = checkNotNull(instance)

        fun init(context: Context, name: String, pin: String) {
            instance = BLGloverV1(context, name, pin)
        }
    }

    private var listener: GloverRemoteListener? = null
    /**
     * Built with the application context and this object as listener, so every BLManager event
     * arrives in the override methods below.
     */
    private val mBlManager: BLManager = BLManager(context.applicationContext, this)

    /**
     * Frames are used in pairs: a command sends the "_1" array first and the "_2" array of the
     * same number after a pause.
     */
    val SR1_1 = byteArrayOf(
        0xA0.toByte(), 0x01.toByte(), 0x01.toByte(), 0xA2.toByte()
    )
    val SR1_2 = byteArrayOf(
        0xA0.toByte(), 0x01.toByte(), 0x00.toByte(), 0xA1.toByte()
    )

    val SR2_1 = byteArrayOf(
        0xA0.toByte(), 0x02.toByte(), 0x01.toByte(), 0xA3.toByte()
    )
    val SR2_2 = byteArrayOf(
        0xA0.toByte(), 0x02.toByte(), 0x00.toByte(), 0xA2.toByte()
    )

    val SR3_1 = byteArrayOf(
        0xA0.toByte(), 0x03.toByte(), 0x01.toByte(), 0xA4.toByte()
    )
    val SR3_2 = byteArrayOf(
        0xA0.toByte(), 0x03.toByte(), 0x00.toByte(), 0xA3.toByte()
    )

    val SR4_1 = byteArrayOf(
        0xA0.toByte(), 0x04.toByte(), 0x01.toByte(), 0xA5.toByte()
    )
    val SR4_2 = byteArrayOf(
        0xA0.toByte(), 0x04.toByte(), 0x00.toByte(), 0xA4.toByte()
    )

    @Throws(InterruptedException::class)
    fun cms1() {
        mBlManager.send(SR1_1)
        // Blocks the calling thread for 100 ms between the two frames, so these methods should not
        // run on a thread that must stay responsive.
        Thread.sleep(100)
        mBlManager.send(SR1_2)
    }

    @Throws(InterruptedException::class)
    fun cms2() {
        mBlManager.send(SR2_1)
        Thread.sleep(100)
        mBlManager.send(SR2_2)
    }

    @Throws(InterruptedException::class)
    fun cmdRunOrPause() {
        mBlManager.send(SR3_1)
        Thread.sleep(100)
        mBlManager.send(SR3_2)
    }

    @Throws(InterruptedException::class)
    fun cmdRunAndRevers() {
        mBlManager.send(SR4_1)
        Thread.sleep(100)
        mBlManager.send(SR4_2)
    }

    /**
     * Sends the SR4 pair and then the SR3 pair with 50 ms gaps, so the caller is blocked for about
     * 150 ms in all.
     */
    @Throws(InterruptedException::class)
    fun cmdChangeDirection() {
        mBlManager.send(SR4_1)
        Thread.sleep(50)
        mBlManager.send(SR4_2)
        Thread.sleep(50)
        mBlManager.send(SR3_1)
        Thread.sleep(50)
        mBlManager.send(SR3_2)
    }

    fun setListener(listener: GloverRemoteListener?) {
        this.listener = listener
    }

    fun isGloverConnected() = mBlManager.isConnected()

    fun getBluetoothAdapter() = mBlManager.getBluetoothAdapter()

    /**
     * Does nothing when already connected; otherwise the outcome arrives later through
     * onDevicesFound or onNoDevicesFound.
     */
    fun connectToGloverRemote() {
        if (mBlManager.isConnected()) {
            return
        } else {
            mBlManager.doDiscovery()
        }
    }

    fun stop() {
        mBlManager.stop()
    }

    override fun onBluetoothNotEnabled() {}

    override fun onBluetoothNotSupported() {}

    override fun onConnecting(device: RemoteDevice) {}

    /**
     * Discovery is cancelled once a link is made, after the listener has been told.
     */
    override fun onConnected(device: RemoteDevice) {
        listener?.onGloverConnected(device)
        mBlManager.cancelDiscovery()
    }

    override fun onConnectionFailed(device: RemoteDevice) {}

    /**
     * Listener callbacks in this class pass a RemoteDevice built from empty strings instead of a
     * real device record.
     */
    override fun onDisconnected() {
        listener?.onGloverDisconnected(RemoteDevice("", "", ""))
    }

    override fun onDiscoveryStarted() {
        listener?.onGloverSearching(RemoteDevice("", "", ""))
    }

    override fun onDiscoveryFinished() {}

    /**
     * Only the first device whose name equals the configured name is used, and the stored pin is
     * written into it before connectTo; with no match the listener hears onGloverNotFound.
     */
    override fun onDevicesFound(deviceList: List<RemoteDevice>, connectionCallback: BLManager.ConnectionCallback) {
        deviceList.firstOrNull { name == it.name }?.let {
            it.pin = pin
            connectionCallback.connectTo(it)
        } ?: run {
            listener?.onGloverNotFound(RemoteDevice("", "", ""))
        }
    }

    override fun onNoDevicesFound() {
        listener?.onGloverNotFound(RemoteDevice("", "", ""))
    }

    override fun onDataReceived(data: Int) {}
}
