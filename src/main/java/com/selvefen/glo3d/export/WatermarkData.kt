/*
 * Carries watermark settings; the one-argument constructor marks text as present, while the image
 * fields stay unset.
 */
package com.selvefen.glo3d.export

class WatermarkData {
    var hasText   = false
    var hasImage  = false
    var textContent  : String? = null
    var imageContent : String? = null

    constructor()

    constructor(textContent: String) {
        this.hasText     = true
        this.textContent = textContent
    }
}
