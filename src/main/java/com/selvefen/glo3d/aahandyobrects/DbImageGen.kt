/*
 * VT rows supply an id prefix, a folder name and an image count; gen numbers the images of each
 * row from 1 to the count, builds a pack per image and sends the folder-to-id map as JSON to the
 * chunked logger.
 */
package com.selvefen.glo3d.aahandyobrects

import com.selvefen.glo3d.datapack.DbImagePack
import com.selvefen.glo3d.utils.JsonUtil
import java.util.Formatter

// Builds the virtual floor image packs per folder and logs them as JSON
object DbImageGen{
    /**
     * p is the id prefix, f is both the folder name and the title text, and c is how many images
     * the folder holds.
     */
    enum class VT(val p: String, val f:String, val c: Int)
    {
        A("vf_asph_", "Asphalt", 21),
        B("vf_conc_", "Concrete", 59),
        C("vf_meta_", "Metal", 4),
        D("vf_ptrnl_", "Pattern", 9),
        E("vf_wood_", "Wood", 7)
    }
    fun gen(){
        val map = HashMap<String, HashMap<String, DbImagePack>>()
        for(type in VT.values()){
            val mapFolder = HashMap<String, DbImagePack>()
            for(i in 1..type.c){
                val pack = DbImagePack(DbImagePack.Companion.DbImageType.VF)
                // Pads the index to three digits, so for A and i = 7 the id is vf_asph_007, the
                // thumbnail is thumb_vf_asph_007.jpg and the title is Asphalt 007.
                val f = Formatter().format("%03d", i)
                pack.id = "${type.p}$f"
                pack.filename = "${pack.id}.jpg"
                pack.folderName = type.f
                pack.thumbFilename = "thumb_${pack.filename}"
                pack.title = "${type.f} $f"
                mapFolder["${pack.id}"] = pack
            }
            map[type.f] = mapFolder
        }

        LLog.longLog("virtual-floor", "${JsonUtil.toJson(map)}")
    }
}
