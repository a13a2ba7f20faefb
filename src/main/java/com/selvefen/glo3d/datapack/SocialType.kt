/*
 * Lists the kinds of social content, each with a caption, a type key, a content kind and a file
 * extension.
 */
package com.selvefen.glo3d.datapack

enum class SocialType(
    val caption: String,
    val socialType: String,
    val contentType: String,
    val ext: String,
) {
    GeneralVideo("General", "general", "video", ".mp4"),
    CarSpecificVideo("Car Specific", "carSpecific", "video", ".mp4"),
    HappyCustomerVid("Happy Customer", "happyCustomer", "video", ".mp4"),
    HappyCustomerPic("Happy Customer", "happyCustomer", "image", ".jpg");

    companion object {
        fun getEnum(
            socialType: String?, contentType: String?,
        ): SocialType {
            // Both values must match. An unmatched or null pair falls back to GeneralVideo, while
            // ("happyCustomer", "image") gives HappyCustomerPic.
            for (item in values()) if ((item.socialType == socialType) && (item.contentType == contentType)) return item
            return GeneralVideo
        }
    }

}
