/*
 * Describes a stored background image of one DbImageType, filled from Firebase and turned into
 * storage paths. fullPath joins the type's storage folder, the folder name and the file name.
 * getFullPath and getNewAspect can add an aspect-ratio suffix before the extension. The companion
 * supplies a default image for three of the types and a per-user path. Equality and hashing use
 * only id.
 */
package com.selvefen.glo3d.datapack

import com.selvefen.glo3d.firebase.AuthRef
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.Exclude

class DbImagePack(val type: DbImageType) : DataPack() {
    companion object {
        fun defaultVTT(): DbImagePack = DbImagePack(DbImageType.VTT).apply {
            folderName = "Indoor"
            filename = "vt_i_01.jpg"
            thumbFilename = "thumb_vt_i_01.jpg"
            title = "Indoor 01"
        }
        fun defaultVF(): DbImagePack = DbImagePack(DbImageType.VF).apply {
            folderName = "Turntable"
            filename = "vf_turntable_005.jpg"
            thumbFilename = "thumb_vf_turntable_005.jpg"
            title = "Turntable 005"
        }
        fun defaultBI(): DbImagePack = DbImagePack(DbImageType.BI).apply {
            folderName = "Buildings_Interiors"
            filename = "bi_07.jpg"
            thumbFilename = "thumb_bi_07.jpg"
            title = "Buildings Interiors 07"
        }

        /**
         * Puts the file under the current user's id rather than under a type folder.
         */
        fun getFullPathFromFilename(filename: String?) = "Backgrounds/${AuthRef.getInstance().userId}/$filename"

        /**
         * Strips any existing ratio suffix first so suffixes never stack: "a_4_3.jpg" with 1.5
         * becomes "a.jpg", then "a_3_2.jpg". Only the exact values 1.333, 1.5 and 1.778 add a
         * suffix; any other ratio returns the stripped path.
         */
        fun getNewAspect(fullPath: String?, aspectRatio: Double): String? {
            val fileFullPath = fullPath?.replace("_4_3", "")?.replace("_3_2", "")?.replace("_16_9", "")

            return when (aspectRatio) {
                1.333 -> fileFullPath?.replace(".", "_4_3.")
                1.5 -> fileFullPath?.replace(".", "_3_2.")
                1.778 -> fileFullPath?.replace(".", "_16_9.")
                else -> fileFullPath
            }
        }

        enum class DbImageType(val title: String, val storageFolder: String, val databaseNode: String) {
            BI("Background Images", "BackgroundImages", "gBackgrounds"),
            VTT("Virtual Turntables", "VirtualTurntables", "gVirtualTurntables"),
            VF("Virtual Floors", "VirtualFloors", "gVirtualFloors"),
            PR("Promotional", "Promotionals", "gPromotionals")
        }
    }

    var id: String? = ""
    var folderName: String? = ""
    var filename: String? = ""
    var thumbFilename: String? = ""
    var title: String? = ""
    var order = 0

    override fun fillFromDataSnapshot(snapshot: DataSnapshot) {
        id = tryParsString(snapshot.child("id").value)
        filename = tryParsString(snapshot.child("filename").value)
        folderName = tryParsString(snapshot.child("folderName").value)
        thumbFilename = tryParsString(snapshot.child("thumbFilename").value)
        title = tryParsString(snapshot.child("title").value)
        order = tryParsInt(snapshot.child("order").value)
    }


    /**
     * With type VTT, folder "Indoor" and file "vt_i_01.jpg" this gives
     * "Backgrounds/VirtualTurntables/Indoor/vt_i_01.jpg".
     */
    @get:Exclude
    val fullPath: String get() = "Backgrounds/${type.storageFolder}/$folderName/$filename"

    /**
     * BI and VF ignore the ratio; the other types get a suffix, so the path above with 1.5 ends in
     * "vt_i_01_3_2.jpg".
     */
    @Exclude
    fun getFullPath(aspectRatio: Double): String = when (type) {
        DbImageType.BI, DbImageType.VF -> fullPath
        else -> when (aspectRatio) {
            1.333 -> fullPath.replace(".", "_4_3.")
            1.5 -> fullPath.replace(".", "_3_2.")
            1.778 -> fullPath.replace(".", "_16_9.")
            else -> fullPath
        }
    }

    /**
     * Two packs with the same id are equal whatever their type or file, and hashCode follows the
     * same rule.
     */
    @Exclude
    override fun equals(other: Any?): Boolean = other is DbImagePack && id == other.id

    @Exclude
    override fun hashCode(): Int = id?.hashCode() ?: 0

    @Exclude
    override fun isValid(): Boolean = true
}
