/*
 * Reads free-credit review records from a Firebase Realtime Database snapshot into two mutable
 * holders. ReviewPack fills its own scalar fields and then hands its "review" child to a fresh
 * ManagerPack, so one fill call populates both levels. Both types report themselves valid
 * unconditionally. Their derived getters carry Exclude, so Firebase serialization skips them.
 */
package com.selvefen.glo3d.datapack

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.Exclude

object FreeCreditPacks {
    class ManagerPack : DataPack() {
        var accountRef = ""
        var platformName = ""
        var imageFullPath = ""

        @Exclude
        override fun isValid() = true

        override fun fillFromDataSnapshot(snapshot: DataSnapshot) {
            accountRef = tryParsString(snapshot.child("accountRef").value)
            platformName = tryParsString(snapshot.child("platformName").value)
            imageFullPath = tryParsString(snapshot.child("imageFullPath").value)
        }

        /**
         * Maps the stored platformName key to a display label. Any unlisted key, including an
         * empty one, yields an empty string.
         */
        @get:Exclude
        val platform: String get() = when(platformName) {
            "capterra" -> "Capterra"
            "g2" -> "G2"
            "google_business" -> "Google Business"
            "google_play" -> "Google Play"
            "app_store" -> "App Store"
            else -> ""
        }
    }

    class ReviewPack : DataPack() {
        var lastUpdateTs = 0L
        var createTs = 0L
        var credits = 0
        var id = ""
        var ownerEmail = ""
        var ownerId = ""

        var review: ManagerPack? = null

        @Exclude
        override fun isValid() = true

        override fun fillFromDataSnapshot(snapshot: DataSnapshot) {
            lastUpdateTs = tryParsLong(snapshot.child("lastUpdateTs").value)
            createTs = tryParsLong(snapshot.child("createTs").value)
            credits = tryParsInt(snapshot.child("credits").value)
            id = tryParsString(snapshot.child("id").value, "")
            ownerEmail = tryParsString(snapshot.child("ownerEmail").value, "")
            ownerId = tryParsString(snapshot.child("ownerId").value, "")

            // A new ManagerPack replaces any previous one on every fill, even when the "review"
            // child is absent from the snapshot.
            review = ManagerPack().apply { fillFromDataSnapshot(snapshot.child("review")) }
        }
    }
}
