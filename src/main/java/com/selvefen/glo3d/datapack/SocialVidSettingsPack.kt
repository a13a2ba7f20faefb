/*
 * Holds title, description and tag text plus header and footer images, all read from one snapshot.
 * fillFromDataSnapshot loads the three strings and then hands the "imageHeader" and "imageFooter"
 * child nodes to the two ImagePack instances.
 */
package com.selvefen.glo3d.datapack

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.Exclude

class SocialVidSettingsPack : DataPack() {

    var titleText: String = ""
    var descriptionText: String = ""
    var tag: String = ""
    var imageHeader: ImagePack = ImagePack()
    var imageFooter: ImagePack = ImagePack()

    override fun fillFromDataSnapshot(dataSnapshot: DataSnapshot) {
        titleText = tryParsString(dataSnapshot.child("titleText").value)
        descriptionText = tryParsString(dataSnapshot.child("descriptionText").value)
        tag = tryParsString(dataSnapshot.child("tag").value)

        // The ImagePack objects made at construction are filled in place rather than replaced, so
        // callers holding them see the new values.
        imageHeader.fillFromDataSnapshot(dataSnapshot.child("imageHeader"))
        imageFooter.fillFromDataSnapshot(dataSnapshot.child("imageFooter"))
    }

    @Exclude
    override fun isValid(): Boolean {
        // Always valid, since nothing is checked.
        return true
    }

}
