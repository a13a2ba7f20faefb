/*
 * Holds a VIN decoding response and copies its values into a model template's fields as default
 * values. Every field except the engine field takes its default from mapData, which starts empty.
 */
package com.selvefen.glo3d.datapack

data class ResultVINDecoder(
    val Count: Int? = null,
    val Message: String? = null,
    val SearchCriteria: String? = null,
    val Results: ArrayList<VinDecoded> = ArrayList()
) {

    lateinit var mapData: HashMap<String, String>

    // The decoded results under the name Java-style callers use.
    @get:JvmName("kGetResults")
    val results: ArrayList<VinDecoded> get() = Results

    init {
        mapData = hashMapOf()
    }

    fun fillSpecs(modelTemplate: ModelTemplatePack) {
        for (packField: ModelCustomFieldPack in modelTemplate.fields) {

            if ("EngineCylinders" == packField.mappingKey) {
                packField.defaultValue = ""

                // Needs at least one result, because an empty Results list makes this index throw.
                // With 6 cylinders and 300 HP, the field reads "6 cyl, 300 HP".
                val engineCylinders = Results[0].EngineCylinders
                if (engineCylinders != null) packField.defaultValue += engineCylinders + " cyl"

                val engineHP = Results[0].EngineHP
                if (engineHP != null) packField.defaultValue += ", " + engineHP + " HP"

                continue
            }

            // A mapping key that is missing from mapData leaves the field with an empty default.
            packField.defaultValue = mapData.get(packField.mappingKey) ?: ""
        }
    }

}
