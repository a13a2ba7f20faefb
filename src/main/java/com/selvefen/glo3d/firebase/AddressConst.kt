/*
 * Groups the fixed service endpoints the app talks to by kind: realtime database instances, the
 * storage root, and cloud function URLs.
 */
package com.selvefen.glo3d.firebase

object AddressConst {

    /**
     * Each constant is a separate database instance, and every URL ends in a slash.
     */
    object Database {

        const val DEFAULT     = "https://sample-project.firebaseio.example/"
        const val INIT        = "https://sample-project-inits.firebaseio.example/"
        const val LOOKUP      = "https://sample-project-lookups.firebaseio.example/"
        const val FEED        = "https://sample-project-feeds.firebaseio.example/"
        const val REPORT      = "https://sample-project-reports.firebaseio.example/"
        const val LOGS        = "https://sample-project-logs.firebaseio.example/"
        const val MARKETPLACE = "https://sample-project-marketplaces.firebaseio.example/"
    }

    /**
     * STORAGE_ROOT is a getter, so the system property is read again on every access and a change
     * takes effect on the next read.
     */
    object Storage {

        /** The system property glo3d.storage.url, when set, replaces it, e.g. to reach a local server. */
        val STORAGE_ROOT: String
            get() = System.getProperty("glo3d.storage.url", "https://firebasestorage.googleapis.com/v0/b/sample-project.appspot.com/o/")
    }

    object Function {

        /**
         * Both are format strings with two %s slots each, filled in order, for example by
         * String.format with the two values.
         */
        const val INVOICE_PATTERN        = "http://sample-project.functions.example/invoice/%s/%s"
        const val FREE_PAYMENT_PATTERN   = "https://sample-project.functions.example/paypalApp/braintree_sandbox?idToken=%s&membership=%s"

        /**
         * These base URLs end in a slash, so relative paths can be appended directly.
         */
        const val SERVICE_GLO       = "https://sample-project.functions.example/"
        const val SERVICE_YOU_TUBE  = "https://www.googleapis.com/youtube/"
    }
}
