/*
 * Declares a marker annotation with no parameters that is kept only in source code.
 */
package com.selvefen.glo3d.photography.lib

import kotlin.annotation.AnnotationRetention
import kotlin.annotation.Retention

@Retention(AnnotationRetention.SOURCE)
annotation class YuvType
