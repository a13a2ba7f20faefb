/*
 * Reads the numbered JSON asset files in turn and opens two levels of nested JSON in each, where
 * every inner value is one model's JSON. Gson maps each model to Model, and its type check picks
 * the text file that gets one line for it. SaveManager supplies those files in the download
 * location. A running count of matched models is logged at the end.
 */
package com.selvefen.glo3d.aahandyobrects

import android.content.Context
import android.util.Log
import com.selvefen.glo3d.utils.SaveManager
import com.google.gson.Gson
import java.io.IOException
import org.json.JSONObject

object ModelFinder {
    const val FILE_COUNT = 8
    const val FILE_SRC = "gModel0"
    const val FILE_DST = "model.txt"

    /**
     * Sizes the buffer with available(), fills it with a single read and decodes the bytes with
     * the platform default charset.
     */
    private fun assetJSONFile(filename: String, context: Context): String {
        val manager = context.assets
        val file = manager.open(filename)
        val formArray = ByteArray(file.available())
        file.read(formArray)
        file.close()
        return String(formArray)
    }

    fun start(context: Context){
        var count = 0

        // Runs i from 1 to FILE_COUNT inclusive, so the names are FILE_SRC plus i: gModel01.json
        // up to gModel08.json.
        for(i in 1 until FILE_COUNT+1){
            Log.e("start", "file $i")
            val m = HashMap<String, String>()
            val json = assetJSONFile("$FILE_SRC$i.json", context)
            val jObj = JSONObject(json)
            val keys = jObj.keys()
            while(keys.hasNext()){
                val key = keys.next()
                val value = jObj.getString(key)
                m[value] = value

                // Each top-level value must itself be a JSON object string; a value that isn't
                // throws JSONException, which ends start.
                val jObj2 = JSONObject(value)
                val keys2 = jObj2.keys()
                while(keys2.hasNext()){
                    val key2 = keys2.next()
                    val value2 = jObj2.getString(key2)
                    var model: Model? = null
                    // Inner values that Gson can't map are skipped silently and leave model null.
                    try{
                        model = Gson().fromJson(value2, Model::class.java)
                    } catch (e: java.lang.Exception){}
                    if(model != null){
                        // One line per model: owner id, model id and frame rate separated by
                        // spaces, then a share address built from shortId.
                        val s = "${model.ownerId} ${model.id} ${model.frameRate} https://glo3d.net/${model.shortId}\n"
                        // The three checks differ only in the type string, so a model lands in at
                        // most one file and count rises once per match.
                        if(model.isTimeLapse()){
                            count++
                            writeToFile(context, s, "timelapse.txt")
                        } else if(model.isManualTurntable()){
                            count++
                            writeToFile(context, s, "manual_turntable.txt")
                        } else if(model.isMotorizeTurntable()){
                            count++
                            writeToFile(context, s, "motorize_turntable.txt")
                        }
                    }
                }
            }
            Log.e("finish", "file $i")
        }
        Log.e("finish", "total model ::: $count")
    }

    /**
     * Appends rather than overwrites, so running start again adds duplicate lines; an IOException
     * is logged and the loop goes on.
     */
    private fun writeToFile(context: Context, data: String, filename: String) {
        try {
            val file = SaveManager(context).getFileFromDownload(filename)!!
            file.appendText(data)
        } catch (e: IOException) {
            Log.e("Exception", "File write failed: $e")
        }
    }

    /**
     * Gson fills these fields by name; a model with no isComputerGenerated field keeps the false
     * default.
     */
    class Model{
        var ownerId: String? = null
        var id: String? = null
        var shortId: String? = null
        var frameRate: Int? = null
        var isComputerGenerated = false
        var type: String? = null

        /**
         * Besides the type string, a model needs isComputerGenerated false, frameRate above 0 and
         * non-empty id, ownerId and shortId; a "timelapse" model with frameRate 0 fails.
         */
        fun isTimeLapse(): Boolean{
            return !isComputerGenerated && frameRate  != null &&
                    frameRate!! > 0 && !id.isNullOrEmpty() && !ownerId.isNullOrEmpty() &&
                    !shortId.isNullOrEmpty() && type == "timelapse"
        }

        fun isManualTurntable(): Boolean{
            return !isComputerGenerated && frameRate  != null &&
                    frameRate!! > 0 && !id.isNullOrEmpty() && !ownerId.isNullOrEmpty() &&
                    !shortId.isNullOrEmpty() && type == "manualTurntable"
        }

        fun isMotorizeTurntable(): Boolean{
            return !isComputerGenerated && frameRate  != null &&
                    frameRate!! > 0 && !id.isNullOrEmpty() && !ownerId.isNullOrEmpty() &&
                    !shortId.isNullOrEmpty() && type == "motorizeTurntable"
        }
    }
}
