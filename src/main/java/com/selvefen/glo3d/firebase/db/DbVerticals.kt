/*
 * Maps a vertical name to database references taken from the DbRef singleton, and a null or empty
 * name falls back to the car defaults. Shared templates come straight from DbRef, while the
 * vertical-specific getters choose a key first. Every getter calls DbRef.getInstance() again on
 * each access, so nothing is cached here.
 */
package com.selvefen.glo3d.firebase.db

import com.google.firebase.database.DatabaseReference

class DbVerticals(val vertical: String?) {

    /**
     * Spec template
     */
    val allSpecsTemplate : DatabaseReference
        get() = DbRef.getInstance().allSpecsRef

    /**
     * Hotspot Template
     */
    val allHsTemplate
        get() = DbRef.getInstance().allHotspotTemplateRef

    /**
     * Feature Report Template
     */
    val allFeatureTemplate
        get() = DbRef.getInstance().allFeatureReportReferenceRef

    val generalUserSettings
        get() = DbRef.getInstance().generalUserSettingRef

    val verticalSettings
        get() = if (isCars) {
            // For cars, including a null or empty vertical, the general user settings reference is
            // returned instead of a per-vertical one.
            DbRef.getInstance().generalUserSettingRef
        } else {
            DbRef.getInstance().getVerticalSettingRef(vertical)}


    // Function forms of the two properties, as some callers use them.
    @JvmName("kGetVerticalSettings") fun getVerticalSettings() = verticalSettings
    @JvmName("kGetVerticalFeatureTemplate") fun getVerticalFeatureTemplate() = verticalFeatureTemplate

    val verticalsSettings
        get() = DbRef.getInstance().verticalsSettingRef

    val verticalFeatureTemplate : DatabaseReference
        get() {
            // Null or empty becomes the key "cars"; any other name passes through unchanged.
            val key = if (vertical == null || vertical.isEmpty())
                "cars"
            else
                vertical
            return DbRef.getInstance().getVerticalFeatureReportReferenceRef(key)
        }

    val verticalSubcategory : DatabaseReference
        get() {
            val vertical = if (vertical == null || vertical.isEmpty()) "cars" else vertical
            return DbRef.getInstance().getVerticalSubcategoryReferenceRef(vertical)
        }

    fun getVerticalHotspotTemplate(isRightHandDrive: Boolean) : DatabaseReference {
        val vertical = if (vertical == null || vertical.isEmpty()) "cars" else vertical
        // Example: a null vertical with isRightHandDrive true gives "carUK"; "boats" gives "boats"
        // whatever the flag.
        val key = when {
            vertical != "cars"         -> vertical
            !isRightHandDrive          -> "carUS"
            else                       -> "carUK"
        }
        return DbRef.getInstance().getVerticalHotspotTemplateRef(key)
    }

    val verticalSpecsTemplate : DatabaseReference
        get() {
            // Unlike the other getters, cars map to "defaultTemplate" here rather than "cars".
            val key = if (isCars) {
                "defaultTemplate"
            } else {
                vertical
            }
            return DbRef.getInstance().getVerticalSpecsRef(key)
        }

    val allSubcategory : DatabaseReference
        get() = DbRef.getInstance().allVerticalSubcategoryReferenceRef

    /**
     * True for null, empty or exactly "cars"; the comparison is case-sensitive.
     */
    private val isCars: Boolean
        get() = vertical == null || vertical.isEmpty() || vertical == "cars"
}
