/*
 * Mutable record of a model's ids and permission state, all nullable.
 */
package com.selvefen.glo3d.dto

data class Model(var modelId:String?,
                 var permissionState:String?,
                 var shortId:String?,
                 var userId:String?)
