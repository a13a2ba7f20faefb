/*
 * A named remote device with an optional address and a pin. It counts as paired only when the
 * address is non-null and non-empty.
 */
package com.selvefen.glo3d.automotive.undercarriage.glover

data class RemoteDevice(var name: String, var address: String?, var pin: String) {
        val isPaired: Boolean
                get() = address != null && address!!.isNotEmpty()
}
