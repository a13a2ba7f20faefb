/*
 * Groups a category title with its list of background images.
 */
package com.selvefen.glo3d.datapack

class DbImageCategoryPack {
    var title: String? = ""
    var bgImages = arrayListOf<DbImagePack>()
}
