/*
 * Controls a Bluetooth remote for one known RemoteDevice, sending named GLCommand values through a
 * CommandHandler that writes via a BLManager. Connecting goes straight to the device's address
 * when it has one and falls back to discovery by name when it does not. A 30-second timer on the
 * main looper is started when discovery or connecting begins and cleared on connection, on a
 * discovery result or on stop; if it fires, the glover is reported not found. Incoming data stops
 * the pending command and is passed on as text, and command failures are passed on as a missing
 * response.
 */
package com.selvefen.glo3d.automotive.undercarriage.glover.gloverremote

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.selvefen.glo3d.automotive.undercarriage.glover.RemoteDevice

class BLGloverV2(private val context: Context, private val remoteDevice: RemoteDevice) : BLManager.Listener,
    CommandHandler.CommandHandlerCallback {

    companion object {
        /**
         * Despite the name this is 30,000 milliseconds, the unit postDelayed expects.
         */
        private const val WAITING_SECS = 30 * 1000L
    }

    private var listener: GloverRemoteListener? = null
    private val mBlManager: BLManager = BLManager(context.applicationContext, this)
    private val mCommandHandler: CommandHandler = CommandHandler(mBlManager, this)

    private val mHandler = Handler(Looper.getMainLooper())

    // Reports the glover as not found when searching or connecting takes longer than WAITING_SECS
    private val mGloverNotFoundRunnable: Runnable = Runnable { onNoDevicesFound() }

    fun driveForward() = mCommandHandler.start(GLCommand.DriveForward)

    fun driveRevers() = mCommandHandler.start(GLCommand.DriveRevers)

    fun park() = mCommandHandler.start(GLCommand.Park)

    fun statusRequest() = mCommandHandler.start(GLCommand.StatusRequest)

    fun setListener(listener: GloverRemoteListener?) {
        this.listener = listener
    }

    fun isGloverConnected() = mBlManager.isConnected()

    /**
     * A null or empty address means the device has to be found by name through discovery;
     * otherwise BLManager connects to the stored device directly.
     */
    fun connectToGloverRemote() {
        if (mBlManager.isConnected()) {
            return
        } else if (remoteDevice.address.isNullOrEmpty()) {
            mBlManager.doDiscovery()
        } else {
            mBlManager.connect(remoteDevice)
        }
    }

    fun stop() {
        // Clears the pending timeout so a stopped remote cannot later report onGloverNotFound.
        mHandler.removeCallbacks(mGloverNotFoundRunnable)
        mBlManager.stop()
    }

    override fun onBluetoothNotEnabled() {
        listener?.onBluetoothNotEnabled()
    }

    override fun onBluetoothNotSupported() {
    }

    override fun onConnecting(device: RemoteDevice) {
        listener?.onGloverConnecting(device)
        // Restarts the timeout for the connection attempt, since onDevicesFound removed the one
        // set during discovery.
        mHandler.postDelayed(mGloverNotFoundRunnable, WAITING_SECS)
    }

    override fun onConnected(device: RemoteDevice) {
        mHandler.removeCallbacks(mGloverNotFoundRunnable)
        listener?.onGloverConnected(device)
        mBlManager.cancelDiscovery()
    }

    override fun onConnectionFailed(device: RemoteDevice) {
    }

    override fun onDisconnected() {
        listener?.onGloverDisconnected(remoteDevice)
    }

    override fun onDiscoveryStarted() {
        listener?.onGloverSearching(remoteDevice)
        mHandler.postDelayed(mGloverNotFoundRunnable, WAITING_SECS)
    }

    override fun onDiscoveryFinished() {
    }

    override fun onDevicesFound(deviceList: List<RemoteDevice>, connectionCallback: BLManager.ConnectionCallback) {
        mHandler.removeCallbacks(mGloverNotFoundRunnable)
        // Matches on name alone, so a device found by discovery is connected even if its address
        // differs from the stored one.
        deviceList.firstOrNull { remoteDevice.name == it.name }?.let {
            connectionCallback.connectTo(it)
        } ?: run {
            listener?.onGloverNotFound(remoteDevice)
        }
    }

    override fun onNoDevicesFound() {
        // Also reached when the timeout runnable fires, where removing the callbacks has nothing
        // left to remove.
        mHandler.removeCallbacks(mGloverNotFoundRunnable)
        listener?.onGloverNotFound(remoteDevice)
    }

    override fun onDataReceived(data: Int) {
        // Any reply is taken as the answer to the current command and stops the CommandHandler;
        // the int is turned into a one-character string, for example 65 becomes "A".
        mCommandHandler.stop()
        listener?.onGloverResponse(remoteDevice, data.toChar().toString())
    }

    override fun onCommandFailed(command: GLCommand, count: Int) {
        listener?.onGloverNotResponse(remoteDevice, command)
    }
}
