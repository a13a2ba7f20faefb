package com.selvefen.glo3d.utils

import android.util.Log
import com.google.gson.Gson
import com.google.gson.JsonParseException
import java.lang.reflect.Type

/**
 * Gson round trips for packs passed through intents, bundles and preferences. Java calls go
 * through JsonUtil.Companion.
 */
class JsonUtil {
    companion object {
        private const val TAG = "JsonUtil"
        private val gson = Gson()

        fun toJson(obj: Any?): String = gson.toJson(obj)

        /**
         * The pack, or null when the text is null, empty or not valid JSON for the class. The
         * result is typed like the class so Kotlin callers can assign it directly; Java callers
         * check it for null.
         */
        fun <T> getPack(json: String?, classOfT: Class<T>): T {
            return try {
                gson.fromJson(json, classOfT)
            } catch (e: JsonParseException) {
                Log.e(TAG, "getPack ${classOfT.simpleName}: ${e.message}")
                @Suppress("UNCHECKED_CAST")
                null as T
            }
        }

        /**
         * A list read with a TypeToken list type, e.g. object : TypeToken<ArrayList<X>>() {}.type.
         * Null, empty or unparsable text gives a new empty ArrayList, so the result is never null
         * and stays an ArrayList.
         */
        fun <T> getPacks(json: String?, type: Type): List<T> {
            val list: List<T>? = try {
                gson.fromJson(json, type)
            } catch (e: JsonParseException) {
                Log.e(TAG, "getPacks $type: ${e.message}")
                null
            }
            return list ?: ArrayList()
        }
    }
}
