/*
 * Tracks model uploads with two queues: a persisted queue held by PrefManager and an in-memory map
 * of the uploads currently admitted, capped at MAX_UPLOAD_QUEUE. start, startNext and resume
 * schedule an UploadModelJobService1 job only while the in-memory map has room, and addToQueue
 * admits a model only if it is already in the persisted queue. done and stop remove a model from
 * both queues, and every entry point broadcasts a waiting state so views can update.
 */
package com.selvefen.glo3d.service

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.text.TextUtils

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.selvefen.glo3d.datapack.ModelPack
import com.selvefen.glo3d.dto.UploadModelDTO
import com.selvefen.glo3d.firebase.db.DbInteractor
import com.selvefen.glo3d.utils.PrefManager

import java.util.LinkedHashMap
import java.util.concurrent.atomic.AtomicInteger

object UploadManager {
    /**
     * Counter behind getID; it lives only as long as the process.
     */
    private val idCounter = AtomicInteger(0)

    // Key: Model address
    private val mQueue = LinkedHashMap<String, UploadModelDTO>()
    /**
     * With a limit of 1, a single admitted upload makes every size check (1 < 1) fail, so further
     * models wait in the persisted queue.
     */
    private const val MAX_UPLOAD_QUEUE = 1

    fun getID(): Int {
        // Atomic increment keeps ids distinct across threads; the first call returns 1.
        return idCounter.incrementAndGet()
    }

    fun start(context: Context, uploadModelDTO: UploadModelDTO) {
        val pref = PrefManager(context)
        uploadModelDTO.isReadyToUpload = true

        pref.insert(uploadModelDTO)
        pref.setIsNeededToOpenHome(true)

        // Waiting to upload broadcast to update view
        sendBroadcastWaitingToUpload(context, uploadModelDTO.id)

        // The model is already persisted above, so when this check fails it stays queued until
        // startNext or resume schedules it.
        if (mQueue.size < MAX_UPLOAD_QUEUE) {
            UploadModelJobService1.scheduleJob(context, uploadModelDTO, getID())
        }
    }

    fun startNext(context: Context) {
        val pref = PrefManager(context)
        val queue = pref.getUploadModelQueue()
        if (mQueue.size < MAX_UPLOAD_QUEUE && queue != null && queue.isNotEmpty()) {
            // Takes the head of the persisted queue, which relies on that queue keeping its
            // insertion order.
            UploadModelJobService1.scheduleJob(context, queue.first(), getID())
        }
    }

    fun resume(context: Context?, modelPack: ModelPack?) {
        if (context == null || modelPack == null) {
            return
        }

        // Find the model in the Pref queue
        val queue = PrefManager(context).getUploadModelQueue()
        // Matches by id against the persisted queue, so only models already stored by start can be
        // resumed.
        val ump = queue!!.firstOrNull { it.id == modelPack.id }
        if (ump == null) {
            return
        }

        // Waiting to upload broadcast to update view
        sendBroadcastWaitingToUpload(context, ump.id)

        if (mQueue.size < MAX_UPLOAD_QUEUE) {
            UploadModelJobService1.scheduleJob(context, ump, getID())
            return
        }
    }

    fun addToQueue(context: Context?, ump: UploadModelDTO?): Boolean {
        if (ump == null || !ump.isValid() || context == null) {
            return false
        }

        val queue = PrefManager(context).getUploadModelQueue()
        var accepted = false

        // Only models already stored in the Pref queue can be accepted
        for (item in queue) {
            if (item.id == ump.id) {
                // Rejects a second admission of the same id as well as any admission once the cap
                // is reached.
                accepted = mQueue.size < MAX_UPLOAD_QUEUE && mQueue[ump.id] == null
                break
            }
        }
        if (accepted) {
            mQueue[ump.id] = ump
        }
        return accepted
    }

    // Stop uploading immediately and delete the model
    fun stop(context: Context?, id: String) {
        if (context == null || TextUtils.isEmpty(id)) {
            return
        }

        // Logically delete from DB
        DbInteractor.getInstance().deleteLogical(id)
        // The logical DB delete comes first; done then clears only the local queues.
        done(context, id)
    }

    // Uploading done, the queue will be removed, not from DB
    fun done(context: Context?, id: String) {
        if (context == null || TextUtils.isEmpty(id)) {
            return
        }

        val pref = PrefManager(context)

        // Remove from Pref
        val queue = pref.getUploadModelQueue()
        var removable: UploadModelDTO? = null
        // No break, so if ids repeat, the last matching entry is the one deleted.
        for (item in queue) {
            if (item.id == id) {
                removable = item
            }
        }
        if (removable != null) {
            pref.delete(removable)
        }
        removeFromQueue(id)
    }

    fun removeFromQueue(id: String) {
        if (TextUtils.isEmpty(id)) {
            return
        }
        mQueue.remove(id)
        if (mQueue.isEmpty()) {
        }
    }

    /**
     * Checks the persisted queue, not the in-memory map, so a waiting model also counts as queued.
     */
    fun inQueue(context: Context?, address: String): Boolean {
        if (context == null || TextUtils.isEmpty(address))
            return false

        val pref = PrefManager(context)
        val queue = pref.getUploadModelQueue()
        for (item in queue) {
            if (item.id == address) {
                return true
            }
        }
        return false
    }

    fun sendDelayedBroadcast(context: Context, umpId: String) {
        // The no-argument Handler posts to the calling thread's Looper, so this must be called
        // from a thread that has one; the broadcast fires 1.5 s later.
        Handler().postDelayed({
            sendBroadcastWaitingToUpload(context, umpId)
        }, 1500)
    }

    fun sendBroadcastWaitingToUpload(context: Context?, address: String?) {
        if (context == null || address == null) {
            return
        }

        val intent = Intent("action_upload")
        // Strips the "tmp_" prefix so receivers see the address without it.
        intent.putExtra("model_address", address.replace("tmp_", ""))
        intent.putExtra("upload_step", UploadModelJobService1.WAITING_TO_UPLOAD)
        // A progress of -1 goes out with the waiting step instead of a real percentage.
        intent.putExtra("upload_progress", -1f)

        LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
    }
}
