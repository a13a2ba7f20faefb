/*
 * Receives connection, reply and no-reply events for a RemoteDevice, plus a Bluetooth-disabled
 * notice. Every method has an empty default body, so implementers override only the events they
 * need.
 */
package com.selvefen.glo3d.automotive.undercarriage.glover.gloverremote

import com.selvefen.glo3d.automotive.undercarriage.glover.RemoteDevice

interface GloverRemoteListener {
    fun onGloverNotFound(device: RemoteDevice) {}
    fun onGloverSearching(device: RemoteDevice) {}
    fun onGloverConnecting(device: RemoteDevice) {}
    fun onGloverConnected(device: RemoteDevice) {}
    fun onGloverResponse(device: RemoteDevice, response: String) {}
    fun onGloverNotResponse(device: RemoteDevice, command: GLCommand) {}
    fun onGloverDisconnected(device: RemoteDevice) {}
    fun onBluetoothNotEnabled() {}
}
