/*
 * Calls onTick with the time elapsed since start, first immediately and then every intervalMillis,
 * using a self-rescheduling Handler message on the thread that created the timer.
 */
package com.selvefen.glo3d.automotive.capture.camera

import android.os.Handler
import android.os.Message
import android.os.SystemClock

abstract class RecordingTimer(val intervalMillis: Long) {
    private val MSG = 1
    private var base: Long = 0
    var elapsedTimeMillis: Long = 0

    abstract fun onTick(elapsedTime: Long)

    private val handler = object : Handler() {

        override fun handleMessage(msg: Message) {
            synchronized(this@RecordingTimer) {
                elapsedTimeMillis = SystemClock.elapsedRealtime() - base
                onTick(elapsedTimeMillis)
                this.sendMessageDelayed(this.obtainMessage(MSG), intervalMillis)
            }
        }
    }

    fun start() {
        base = SystemClock.elapsedRealtime()
        handler.sendMessage(handler.obtainMessage(MSG))
    }

    /**
     * Only drops pending ticks; base is kept, and start sets it again.
     */
    fun stop() = handler.removeMessages(MSG)

    /**
     * Rebases without stopping, so the next tick counts from now.
     */
    fun reset() = synchronized(this) {
        base = SystemClock.elapsedRealtime()
        elapsedTimeMillis = 0
    }

}
