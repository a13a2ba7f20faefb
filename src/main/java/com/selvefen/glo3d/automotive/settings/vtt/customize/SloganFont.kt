/*
 * Slogan typefaces, each tied to the asset path of its font file.
 */
package com.selvefen.glo3d.automotive.settings.vtt.customize

enum class SloganFont(val fontPath: String) {
    Arial("fonts/arial.ttf"),
    Eras("fonts/erasbd.ttf"),
    Colonna("fonts/colonna.ttf"),
    Constantia("fonts/constantia.ttf"),
    Cooper("fonts/cooper.ttf"),
    Freestyle("fonts/freestyle.ttf"),
    Monotype("fonts/monotype.ttf"),
}
