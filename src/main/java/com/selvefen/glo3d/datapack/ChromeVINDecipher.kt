/*
 * Flattens a two-level Firebase snapshot into a map keyed "parent/child", then reads that map back
 * either to set template field defaults or to list the keys whose value is true.
 */
package com.selvefen.glo3d.datapack

import com.google.firebase.database.DataSnapshot

class ChromeVINDecipher {
    var items: HashMap<String, Any?> = hashMapOf()

    fun hasItem(key: String) : Boolean = items.containsKey(key)
    fun <T> getValue(key: String) : T? {
        return if (hasItem(key)) {
            try {
                items[key] as T
            } catch (e: Exception) {
                null
            }
        } else null
    }

    /**
     * A child "engine" holding "turbo": true becomes the key "engine/turbo"; null values are
     * skipped, so hasItem is false for them.
     */
    fun fillFromDataSnapshot(snapshot: DataSnapshot) {
        for (dsItem in snapshot.children) {
            for (dsParamItem in dsItem.children) {
                if (dsParamItem.value != null)
                    items["${dsItem.key}/${dsParamItem.key}"] = dsParamItem.value
            }
        }
    }

    fun fillSpecs(modelTemplate: ModelTemplatePack) {
        for (templateField in modelTemplate.fields) {
            if (hasItem(templateField.chromeMappingKey)) {
                getValue<Any?>(templateField.chromeMappingKey)?.let{
                    templateField.defaultValue = it.toString()
                }
            }
        }
    }

    /**
     * Clears output first, so afterwards it holds only the keys whose stored value equals the
     * Boolean true, in map iteration order.
     */
    fun fillFeatures(output: ArrayList<String>) {
        output.clear()
        for (item in items) {
            val key = item.key
            if (getValue<Any?>(key) == true) {
                output.add(key)
            }
        }
    }
}
