package com.selvefen.glo3d

import android.content.Context
import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.auth.GetTokenResult
import com.selvefen.glo3d.firebase.AuthRef
import com.selvefen.glo3d.utils.PrefManager
import com.selvefen.glo3d.utils.Utility

class PaymentHlp(val context: Context) {

    /**
     * Opens the payment page for plan and period, signed with a fresh ID token. Nothing opens
     * when the token cannot be had.
     */
    fun payFor(plan: String, period: String) {
        AuthRef.getInstance().getToken(OnCompleteListener<GetTokenResult> { task ->
            if (task.isSuccessful) {
                Utility.openUrl(context, String.format(PAY_PTN, task.result?.token, plan, period))
            }
        })
    }

    /**
     * Follows the plan card's button caption: pay as you go buys credit, a priced plan is paid
     * for, and a plan without a price opens the contact page.
     */
    fun decideToWhat(price: String?, title: String?, period: String) {
        val plan = title.orEmpty().replace(" ", "")
        when {
            plan.equals(PLANE_PAY_AS_YOU_GO, true) -> payFor(PLANE_PAY_AS_YOU_GO, period)
            (price?.toFloatOrNull() ?: 0f) > 0 -> payFor(plan.lowercase(), period)
            else -> Utility.openUrl(context, "https://vendor.example/contact/")
        }
    }

    /**
     * Credits are sold only to members without a subscription: free, trial and pay as you go.
     */
    fun canBuyCapture(): Boolean {
        val type = PrefManager(context).membership.membershipType
        return listOf(PLANE_FREE, PLANE_TRIAL, PLANE_TRIAL2, PLANE_PAY_AS_YOU_GO).any { it.equals(type, true) }
    }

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
