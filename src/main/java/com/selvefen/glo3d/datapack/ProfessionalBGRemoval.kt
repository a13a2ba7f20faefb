/*
 * Holds an order record read from Firebase under the keys named in the companion. isValid accepts
 * the record only when amount is positive.
 */
package com.selvefen.glo3d.datapack

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.Exclude

class ProfessionalBGRemoval: DataPack() {
    var orderedRes: String? = null
    var timestamp = 0L

    var instruction: String? = null


    var amount = 0f

    /**
     * The initial amount of 0, or any negative amount, makes the record invalid.
     */
    @Exclude
    override fun isValid(): Boolean = amount > 0f

    override fun fillFromDataSnapshot(snapshot: DataSnapshot) {
        orderedRes = tryParsString(snapshot.child(ORDER_RES).value)
        timestamp = tryParsLong(snapshot.child(TIMESTAMP).value)

        instruction = tryParsString(snapshot.child(INSTRUCTION).value)

        amount = tryParsFloat(snapshot.child(AMOUNT).value)
    }

    /**
     * fillFromDataSnapshot reads these child keys. The property names match them, so Firebase
     * writes use the same keys.
     */
    companion object {
        const val ORDER_RES = "orderedRes"
        const val TIMESTAMP = "timestamp"
        const val INSTRUCTION = "instruction"
        const val AMOUNT = "amount"
    }
}
