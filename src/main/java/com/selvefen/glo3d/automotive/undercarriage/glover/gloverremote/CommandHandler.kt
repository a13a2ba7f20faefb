/*
 * Sends one GLCommand over the BLManager and repeats it on the main looper until stopped or out of
 * retries. start resets the count and posts an immediate message, and each handled message sends
 * the command and schedules the next one a second later. Callers call stop once an answer arrives,
 * otherwise onCommandFailed fires.
 */
package com.selvefen.glo3d.automotive.undercarriage.glover.gloverremote

import android.os.Handler
import android.os.Looper
import android.os.Message

class CommandHandler(val blManager: BLManager, val callback: CommandHandlerCallback) {
    interface CommandHandlerCallback {
        fun onCommandFailed(command: GLCommand, count: Int)
    }

    private val SEND_COMMAND = 1
    private val RETRIES_COUNT = 3
    private val COMMAND_RETRY_DELAY = 1000L
    private var command: GLCommand = GLCommand.DriveForward
    private var isWaitingForResponse = false
    private var retriedCount = 0

    @Synchronized
    fun start(command: GLCommand) {
        retriedCount = 0
        this.command = command
        isWaitingForResponse = true
        handler.removeMessages(SEND_COMMAND)
        handler.sendMessage(handler.obtainMessage(SEND_COMMAND))
    }

    fun stop() {
        isWaitingForResponse = false
        handler.removeMessages(SEND_COMMAND)
    }

    private val handler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            synchronized(this@CommandHandler) {
                // With three retries the command goes out at 0, 1 and 2 seconds. The message at 3
                // seconds finds the count at 3, stops and reports failure with 3.
                if (retriedCount >= RETRIES_COUNT) {
                    stop()
                    callback.onCommandFailed(command, retriedCount)
                } else if (isWaitingForResponse) {
                    retriedCount++
                    sendCommand()
                    sendMessageDelayed(obtainMessage(SEND_COMMAND), COMMAND_RETRY_DELAY)
                }
            }
        }
    }

    private fun sendCommand() {
        blManager.send(command.cmd)
    }
}
