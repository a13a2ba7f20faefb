/*
 * Describes one captured page and can be serialized; id defaults to the creation time in
 * milliseconds.
 */
package com.renledor.data

import java.io.Serializable

class Frame(
    var id: Long = System.currentTimeMillis(),
    var docId: String,
    var index: Int,
    var angle: Int,
    var uri: String,
    var editedUri: String? = null,
    var croppedUri: String? = null
) : Serializable
