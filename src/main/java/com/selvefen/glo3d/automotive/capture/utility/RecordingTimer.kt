/*
 * Measures recording time that can be paused and resumed, calling onTick about every
 * intervalMillis through a Handler tied to the creating thread's Looper. start and resume set base
 * so that now minus base leaves out paused time, then post a message. handleMessage computes
 * elapsedTimeMillis, calls onTick and reposts itself while the timer is running and not paused.
 * pause keeps the elapsed time and drops pending messages, and stop clears the state.
 */
package com.selvefen.glo3d.automotive.capture.utility

import android.os.Handler
import android.os.Message
import android.os.SystemClock

abstract class RecordingTimer(val intervalMillis: Long) {
    private val MSG = 1

    var elapsedTimeMillis = 0L

    private var base = 0L
    private var pausedTime = 0L

    var isRunning = false
    var isPaused = false

    abstract fun onTick(elapsedTime: Long)

    /**
     * handleMessage and reset lock the timer instance; start, stop, pause and resume do not.
     */
    private val handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            synchronized(this@RecordingTimer) {
                if (this@RecordingTimer.isRunning && !this@RecordingTimer.isPaused) {
                    elapsedTimeMillis = SystemClock.elapsedRealtime() - base
                    this@RecordingTimer.onTick(elapsedTimeMillis)

                    sendMessageDelayed(
                        obtainMessage(MSG),
                        intervalMillis
                    )
                }
            }
        }
    }

    fun start() {
        if (!isRunning) {
            isRunning = true
            base = SystemClock.elapsedRealtime() - pausedTime

            handler.let {
                it.sendMessage(it.obtainMessage(MSG))
            }
        }
    }

    fun stop() {
        isRunning = false
        isPaused = false
        pausedTime = 0
        handler.removeMessages(MSG)
    }

    /**
     * Leaves isRunning and pending messages alone, so a running timer keeps ticking, now counted
     * from zero.
     */
    fun reset() {
        synchronized(this) {
            base = SystemClock.elapsedRealtime()
            elapsedTimeMillis = 0
            pausedTime = 0
            isPaused = false
        }
    }

    fun pause() {
        if (isRunning && !isPaused) {
            isPaused = true
            pausedTime = SystemClock.elapsedRealtime() - base
            handler.removeMessages(MSG)
        }
    }

    fun resume() {
        if (isPaused) {
            isPaused = false
            // Example: paused with 4000 ms elapsed and resumed at realtime 10000 gives base 6000,
            // so the next tick reports 4000.
            base = SystemClock.elapsedRealtime() - pausedTime

            handler.let {
                it.sendMessage(it.obtainMessage(MSG))
            }
        }
    }
}
