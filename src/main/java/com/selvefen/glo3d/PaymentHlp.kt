package com.selvefen.glo3d

import android.content.Context

class PaymentHlp(val context: Context) {

    companion object {
        /**
         * The three %s are filled in order: token, plan, then period. The last two are joined by a
         * dash, e.g. pro-Monthly.
         */
        private val PAY_PTN =
            "https://payments.example/paypalApp/braintree?idToken=%s&membership=%s-%s"
        val PLANE_PLUS = "plus"
        val PLANE_PRO = "pro"
        val PLANE_BUSINESS = "business"
        val PLANE_PAY_AS_YOU_GO = "payAsYouGo"
        val PLANE_FREE = "free"
        val PLANE_TRIAL = "14-days-trial"
        val PLANE_TRIAL2 = "trial"
        val PERIOD_ANNUALLY = "Annually"
        val PERIOD_MONTHLY = "Monthly"
    }
}
