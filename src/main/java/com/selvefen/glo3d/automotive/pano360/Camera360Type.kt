/*
 * Lists the supported 360 cameras, and each title doubles as a preference key.
 */
package com.selvefen.glo3d.automotive.pano360

enum class Camera360Type(val title: String) {
  Insta360("Insta360"),
  Theta360("Theta360");
}
