/*
 * Wraps a database reference and declares a callback that receives a possibly null timestamp.
 */
package com.selvefen.glo3d.firebase

import com.google.firebase.database.DatabaseReference

class ServerTime (private val db: DatabaseReference) {

    interface OnTimeRetrievedListener {

        fun onTimeRetrieved(timestamp: Long?)
    }

}
