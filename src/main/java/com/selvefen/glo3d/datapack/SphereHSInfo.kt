/*
 * Carries a latitude, a longitude and a zoom as one immutable value.
 */
package com.selvefen.glo3d.datapack

data class SphereHSInfo(
    val lat: Float,
    val lng: Float,
    val zoom: Float
)
