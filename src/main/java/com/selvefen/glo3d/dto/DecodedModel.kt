/*
 * Mutable holder for decoded model data, in which every field may be null.
 */
package com.selvefen.glo3d.dto

data class DecodedModel(
    var category:String?,
    var stock_number:String?,
    var status:String?,
    var invCondition:String?,
    var description:String?,
    var specifications:HashMap<String,String>?,
    var listingUrl:String?)
