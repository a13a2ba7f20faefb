/*
 * Groups captured frames under a random UUID string id, and equality compares only that id.
 */
package com.renledor.data

import java.util.UUID

class Document {
    var id: String = UUID.randomUUID().toString()
    var name: String? = null
    var dateTime = 0L
    var frames = mutableListOf<Frame>()

    fun count() = frames.size


    /**
     * Returns the frame with the highest index, not the last one added, and returns null when
     * there are no frames.
     */
    fun getRecent(): Frame? {
        return if (frames.size > 0) frames.maxByOrNull { it.index } else null
    }

    fun captured(frame: Frame) {
        this.frames.add(frame)
    }

    override fun equals(other: Any?): Boolean {
        val compared = other as Document
        return id == compared.id
    }
}
