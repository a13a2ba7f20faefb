/*
 * Turns incoming FCM messages into a system notification and passes refreshed tokens on for
 * registration. onMessageReceived chooses a path by whether the message carries a data map: data
 * messages pass user, model and action fields to sendNotification, while plain messages pass only
 * title and body. sendNotification picks the target activity from the action and attaches the
 * fields as extras on data messages only. It then wraps the intent in a pending intent, fetches an
 * optional large icon over HTTP and posts the notification. The notification and the pending
 * intent both use the fixed id 0, so each new message replaces the previous one.
 */
package com.selvefen.glo3d.firebase.notification

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.RingtoneManager
import android.net.Uri

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import com.selvefen.glo3d.R
import com.selvefen.glo3d.activity.ViewActivity
import com.selvefen.glo3d.activity.other.OtherMainActivity
import com.selvefen.glo3d.firebase.AuthRef
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import java.net.HttpURLConnection
import java.net.URL

class GFMessagingService : FirebaseMessagingService() {

    companion object {
        private const val TAG = "Glo3DFCMService"
    }

    /**
     * Any non-empty data payload takes the data path even when a notification block is also
     * present; title and body still come from that block.
     */
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        if (remoteMessage.data.isNotEmpty()) {
            handleDataNotification(remoteMessage)
        } else {
            handleNotification(remoteMessage)
        }
    }

    private fun handleDataNotification(rm: RemoteMessage) {
        // Falls back to "Glo3d" for title and body when the message has no notification block, as
        // in a data-only message.
        val title: String = rm.notification?.title ?: "Glo3d"
        val body: String = rm.notification?.body ?: "Glo3d"
        val userId: String? = rm.data["userId"]
        val modelId: String? = rm.data["modelId"]
        val action: String? = rm.data["action"]
        val imageUrl: Uri? = rm.notification?.imageUrl
        sendNotification(
            title, body, isDataNotification = true, imageUri = imageUrl,
            userId = userId, modelId = modelId, action = action
        )
    }

    private fun handleNotification(rm: RemoteMessage) {
        val title: String = rm.notification?.title ?: "Glo3d"
        val body: String = rm.notification?.body ?: "Glo3d"
        sendNotification(title, body)
    }

    private fun sendNotification(
        title: String, body: String, isDataNotification: Boolean = false,
        imageUri: Uri? = null,
        userId: String? = null, modelId: String? = null, action: String? = null) {
        // Action "follow" opens OtherMainActivity and "like" or "comment" opens ViewActivity; any
        // other value, including null, gives an implicit intent with the action "VIEW".
        val intent = when(action) {
            "follow" -> Intent(this, OtherMainActivity::class.java)
            "like", "comment" -> Intent(this, ViewActivity::class.java)
            else -> Intent("VIEW")
        }
        // Extras are added only for data messages, so a plain message opens its target with no
        // context; owner_id is the signed-in user's id at the moment of posting.
        if (isDataNotification) {
            intent.putExtra("open_from_notification", true)
            intent.putExtra("user_id", userId)
            intent.putExtra("owner_id", AuthRef.getInstance().userId)
            intent.putExtra("model_id", modelId)
            intent.putExtra("action", action)
        }

        // Request code 0 with FLAG_UPDATE_CURRENT makes every notification reuse one pending
        // intent and overwrite its extras, and FLAG_ONE_SHOT lets that intent fire only once.
        val pendingIntent =
                PendingIntent.getActivity(this@GFMessagingService, 0 , intent, PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_UPDATE_CURRENT)

        val defaultNotificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)

        val notificationBuilder = NotificationCompat.Builder(this@GFMessagingService)
        notificationBuilder.setSmallIcon(R.mipmap.ic_notify)
        notificationBuilder.setContentTitle(title)
        notificationBuilder.setContentText(body)
        notificationBuilder.setAutoCancel(true)
        notificationBuilder.setSound(defaultNotificationSound)
        notificationBuilder.setContentIntent(pendingIntent)
        // A missing URL or a failed download gives a null bitmap, which leaves the notification
        // without a large icon.
        notificationBuilder.setLargeIcon(getBitmapFromUrl(imageUri?.toString()))
        // Because id 0 is fixed, a newer message replaces the one already shown instead of
        // stacking beside it.
        NotificationManagerCompat.from(this@GFMessagingService).also {
            it.notify(0, notificationBuilder.build())
        }
    }

    /**
     * Downloads and decodes the image synchronously. A null URL makes the URL constructor throw,
     * and every exception, including network and decode failures, is printed and turned into null;
     * once a connection is opened, it is disconnected on every path.
     */
    private fun getBitmapFromUrl(imageUrl: String?): Bitmap? {
        return try {
            val url = URL(imageUrl)
            val connection = url.openConnection() as HttpURLConnection
            try {
                connection.doInput = true
                connection.connect()
                connection.inputStream.use { input ->
                    BitmapFactory.decodeStream(input)
                }
            } finally {
                connection.disconnect()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    /**
     * Called when FCM issues a new token; RegisterFcmToken skips the token if it is already stored
     * or if no user is logged in.
     */
    override fun onNewToken(token: String) {
        RegisterFcmToken(applicationContext).sendRegistrationToServer(token)
    }
}
