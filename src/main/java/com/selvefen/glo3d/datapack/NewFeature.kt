/*
 * Turns feature-announcement records from a Firebase Realtime Database snapshot into plain
 * objects. NewFeaturePack reads its own fields first. It then builds one ActionButtonPack per
 * child of actionButtons and one ContentPack per child of contents, and each fills itself from its
 * child snapshot. Both lists are then sorted by order. isValid accepts a pack only if its isActive
 * flag is set, while buttons and content items always report valid.
 */
package com.selvefen.glo3d.datapack

import com.selvefen.glo3d.R
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.Exclude

object NewFeature {

    class NewFeaturePack : DataPack() {
        /**
         * Type.value is the string expected in the type field, but fillFromDataSnapshot stores the
         * raw string without checking it against this enum.
         */
        enum class Type(val value: String) { NewFeature("new_feature") }

        var actionButtons = ArrayList<ActionButtonPack>()
        var contents = ArrayList<ContentPack>()
        var description = ""
        var id = ""
        @JvmField
        var isActive = false
        var order = 0
        var title = ""
        var type = ""

        override fun fillFromDataSnapshot(snapshot: DataSnapshot) {
            isActive = tryParsBool(snapshot.child("isActive").value, false)
            description = tryParsString(snapshot.child("description").value, "")
            id = tryParsString(snapshot.child("id").value, "")
            order = tryParsInt(snapshot.child("order").value, 0)
            title = tryParsString(snapshot.child("title").value, "")
            type = tryParsString(snapshot.child("type").value, "")

            // Children are appended to the existing list, so filling the same pack twice keeps the
            // earlier buttons as well.
            snapshot.child("actionButtons").children?.forEach { actionButtonSnapshot ->
                actionButtons.add(
                    ActionButtonPack().apply {
                        fillFromDataSnapshot(actionButtonSnapshot)
                    }
                )
            }

            if (actionButtons.size > 1) {
                // sortBy is stable, so two buttons that both have order 0 keep their snapshot
                // order.
                actionButtons.sortBy { it.order }
            }

            snapshot.child("contents").children?.forEach { contentSnapshot ->
                contents.add(
                    ContentPack().apply {
                        fillFromDataSnapshot(contentSnapshot)
                    }
                )
            }

            if (contents.size > 1) {
                contents.sortBy { it.order }
            }
        }

        @Exclude
        override fun isValid(): Boolean {
            return isActive
        }
    }

    class ActionButtonPack : DataPack() {
        enum class Action(val value: String) {
            Cancel("cancel"),
            Booking("booking"),
            RemindMe("remindMe")
        }

        /**
         * Each color pairs the stored string with an Android color resource id.
         */
        enum class Color(val value: String, val color: Int) {
            Primary("primary", R.color.primary),
            Disabled("disabled", R.color.gray_light2),
            Secondary("secondary", R.color.accent)
        }

        enum class Style(val value: String) {
            Flat("flat-button"),
            Raised("raised-button"),
            Stroked("stroked-button")
        }

        var action = ""
        var buttonType = ""
        var color = ""
        var id = ""
        var order = 0
        var text = ""
        var url = ""

        override fun fillFromDataSnapshot(snapshot: DataSnapshot) {
            action = tryParsString(snapshot.child("action").value, "")
            buttonType = tryParsString(snapshot.child("buttonType").value, "")
            color = tryParsString(snapshot.child("color").value, "")
            id = tryParsString(snapshot.child("id").value, "")
            text = tryParsString(snapshot.child("text").value, "")
            url = tryParsString(snapshot.child("url").value, "")
            order = tryParsInt(snapshot.child("order").value, 0)
        }

        @Exclude
        override fun isValid(): Boolean {
            return true
        }
    }

    class ContentPack : DataPack() {
        var fullPath = ""
        /**
         * The getter is excluded, so the derived thumbnail is never written back to the database.
         */
        @get:Exclude
        var thumbnail = ""
        var id = ""
        var order = 0
        var title = ""
        var type = ""
        var url = ""

        override fun fillFromDataSnapshot(snapshot: DataSnapshot) {
            id = tryParsString(snapshot.child("id").value, "")
            order = tryParsInt(snapshot.child("order").value, 0)
            title = tryParsString(snapshot.child("title").value, "")
            type = tryParsString(snapshot.child("type").value, "")
            url = tryParsString(snapshot.child("url").value, "")
            fullPath = tryParsString(snapshot.child("fullPath").value, "")

            // Matching ignores case, so a type of "IMAGE" uses fullPath as the thumbnail. Any type
            // other than image or youtube leaves the thumbnail untouched.
            if ("image".equals(type, true)) {
                thumbnail = fullPath
            } else if ("youtube".equals(type, true)) {
                // Any exception while extracting the video id or building the URL is swallowed, so
                // a malformed url leaves the thumbnail unchanged and the fill still completes.
                try {
                    thumbnail = VidYoutubePack.getYouTubeThumbUrl(VidYoutubePack.getYouTubeId(url))
                } catch (e: Exception) {
                    // thumbnail stays as it was when the video id can't be resolved
                }
            }
        }

        @Exclude
        override fun isValid(): Boolean {
            return true
        }

    }
}
