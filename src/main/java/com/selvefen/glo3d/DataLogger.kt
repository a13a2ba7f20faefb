/*
 * Sends app usage events to Firebase Analytics. Each method gets the FirebaseAnalytics instance
 * for the given context, fills a Bundle with parameters and logs one named event. Every event
 * except out_of_models takes plan_name from the membership type stored in PrefManager, read at the
 * moment of the call. The two milestone methods log only when the next count reaches 1, 3 or 10
 * and return silently otherwise. The class keeps no fields, so calls share no state and may come
 * in any order.
 */
package com.selvefen.glo3d

import android.content.Context
import android.os.Bundle

import com.selvefen.glo3d.utils.PrefManager
import com.google.firebase.analytics.FirebaseAnalytics

class DataLogger {
    /**
     * Fires six events once each with fixed sample values; they reach Analytics like real events,
     * and capturedModel may log nothing if the stored counter is not at a milestone.
     */
    fun testAll(context: Context) {
        outOfModel(context, "free", 10, 0)
        openPricing(context)
        openTutorial(context)
        completePurchase(context)
        subscriptionInitiated(context, "pro", "monthly")
        capturedModel(context, "PANORAMA")
    }

    /**
     * The only method that takes the plan from its caller rather than from PrefManager; modelCount
     * and remainDays go out unchanged as ints.
     */
    fun outOfModel(context: Context, plan:String, modelCount: Int, remainDays: Int) {
        val firebaseAnalytics = FirebaseAnalytics.getInstance(context)
        val bundle = Bundle()
        bundle.putInt("model_count", modelCount)
        bundle.putString("plan_name", plan)
        bundle.putInt("remain_days", remainDays)

        firebaseAnalytics.logEvent("out_of_models", bundle)
    }

    fun capturedModel(context: Context, modelType:String) {
        //log 1st, 3rd, 10th models
        val prefManager = PrefManager(context)
        // Treats the stored counter plus one as this model's number, so a stored 2 gives 3 and
        // logs third_model_captured.
        val modelCaptured = prefManager.userProfile.modelsCounter + 1
        val plan = prefManager.membership.membershipType
        // Any other count, such as a stored 4 giving 5, returns from the method before Firebase is
        // touched, so no event is sent.
        val event = when(modelCaptured) {
            1 -> "first_model_captured"
            3 -> "third_model_captured"
            10 -> "tenth_model_capture"
            else -> return
        }
        val firebaseAnalytics = FirebaseAnalytics.getInstance(context)
        val bundle = Bundle()
        bundle.putString("plan_name", plan)
        bundle.putString("model_type", modelType)

        firebaseAnalytics.logEvent(event, bundle)
    }

    fun setPublicModel(context: Context, modelType:String) {
        //log 1st, 3rd, 10th public models
        val prefManager = PrefManager(context)
        // Same milestone scheme as capturedModel but driven by publicModelCount; a stored 9 gives
        // 10 and logs tenth_public_model.
        val modelCaptured = prefManager.userProfile.publicModelCount + 1
        val plan = prefManager.membership.membershipType
        val event = when(modelCaptured) {
            1 -> "first_public_model"
            3 -> "third_public_model"
            10 -> "tenth_public_model"
            else -> return
        }
        val firebaseAnalytics = FirebaseAnalytics.getInstance(context)
        val bundle = Bundle()
        bundle.putString("plan_name", plan)
        bundle.putString("model_type", modelType)

        firebaseAnalytics.logEvent(event, bundle)
    }

    /**
     * openPricing, openTutorial, openPlugin and completePurchase differ only in event name, and
     * each sends plan_name alone.
     */
    fun openPricing(context: Context) {
        val prefManager = PrefManager(context)
        val plan = prefManager.membership.membershipType

        val firebaseAnalytics = FirebaseAnalytics.getInstance(context)
        val bundle = Bundle()
        bundle.putString("plan_name", plan)

        firebaseAnalytics.logEvent("viewed_pricing", bundle)
    }

    fun openTutorial(context: Context) {
        val prefManager = PrefManager(context)
        val plan = prefManager.membership.membershipType

        val firebaseAnalytics = FirebaseAnalytics.getInstance(context)
        val bundle = Bundle()
        bundle.putString("plan_name", plan)

        firebaseAnalytics.logEvent("viewed_tutorial", bundle)
    }

    fun openPlugin(context: Context) {
        val prefManager = PrefManager(context)
        val plan = prefManager.membership.membershipType

        val firebaseAnalytics = FirebaseAnalytics.getInstance(context)
        val bundle = Bundle()
        bundle.putString("plan_name", plan)

        firebaseAnalytics.logEvent("viewed_plugin", bundle)
    }

    /**
     * The plan is read at call time, so calling before or after the stored membership changes
     * decides which plan paid_user carries.
     */
    fun completePurchase(context: Context) {
        val prefManager = PrefManager(context)
        val plan = prefManager.membership.membershipType

        val firebaseAnalytics = FirebaseAnalytics.getInstance(context)
        val bundle = Bundle()
        bundle.putString("plan_name", plan)

        firebaseAnalytics.logEvent("paid_user", bundle)
    }

    /**
     * plan_name holds the current stored membership and init_plan_name the target passed in, so
     * the old and the requested plan travel in one event.
     */
    fun subscriptionInitiated(context: Context, target:String, paymentType:String) {
        val prefManager = PrefManager(context)
        val currentPlan = prefManager.membership.membershipType

        val firebaseAnalytics = FirebaseAnalytics.getInstance(context)
        val bundle = Bundle()
        bundle.putString("plan_name", currentPlan)
        bundle.putString("init_plan_name", target)
        bundle.putString("payment_type", paymentType)

        firebaseAnalytics.logEvent("subscription_initiated", bundle)
    }

}
