/*
 * Registers the device's FCM token under the current user's "notificationIds" node at most once
 * per token: registerToken fetches the token asynchronously, and sendRegistrationToServer filters
 * it and writes it.
 */
package com.selvefen.glo3d.firebase.notification

import android.content.Context

import com.selvefen.glo3d.firebase.AuthRef
import com.selvefen.glo3d.firebase.db.DbRef
import com.selvefen.glo3d.utils.PrefManager
import com.google.firebase.iid.FirebaseInstanceId

class RegisterFcmToken(val context: Context) {
    fun registerToken() {
        FirebaseInstanceId.getInstance().instanceId.addOnCompleteListener {
            // A failed fetch is ignored and never retried.
            if (it.isSuccessful) {
                val token = it.result?.token
                sendRegistrationToServer(token)
                return@addOnCompleteListener
            } else {
                return@addOnCompleteListener
            }
        }
    }

    fun sendRegistrationToServer(token: String?) {
        // Skips the write when the token equals the one recorded in PrefManager, or when no user
        // is logged in. push() creates a new child key on every write, so this check is what keeps
        // repeat entries out.
        if (PrefManager(context).fcmTokenRegistered == token
            || !AuthRef.getInstance().isLogin()) {
            return
        }

        DbRef.getInstance().userRef.child("notificationIds").push().setValue(token)
        PrefManager(context).fcmTokenRegistered = token
    }
}
