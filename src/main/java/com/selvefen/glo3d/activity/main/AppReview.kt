/*
 * Decides when to show a feedback-and-review dialog to MainActivity's user, based on their model
 * count and stored ask history, and later requests review credits from the web API.
 * checkForAskingReview reads needToAskReview and, when it allows, builds the dialog. The dialog
 * goes from a rating question either to a comment form or to a Play Store prompt. Opening the
 * store sets a stored left-for-feedback flag, which checkForAddCredits turns into a credit request
 * until the server confirms it. One AppReview is kept per process through create, and the isShown
 * and isAddCreditsCalled flags carry over when a new MainActivity instance takes over.
 */
package com.selvefen.glo3d.activity.main

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.afollestad.materialdialogs.MaterialDialog
import com.selvefen.glo3d.R
import com.selvefen.glo3d.dialog.DialogHelper
import com.selvefen.glo3d.firebase.AuthRef
import com.selvefen.glo3d.firebase.db.DbInteractor
import com.selvefen.glo3d.utils.PrefManager
import com.selvefen.glo3d.utils.Utility
import com.selvefen.glo3d.webapi.ApiResponse
import com.selvefen.glo3d.webapi.IWebApiCallback
import com.selvefen.glo3d.webapi.WebApiInteractor

class AppReview private constructor(val activity: MainActivity) {

    /**
     * Up to 3 asks per cycle of 20 models, so asking stops after 60 models, with at least one day
     * between asks.
     */
    private val CYCLE_COUNT = 3
    private val CYCLE_MODEL_COUNT = 20
    private val TOTAL_CYCLE_COUNT = CYCLE_MODEL_COUNT * CYCLE_COUNT
    private val CYCLE_GAP_DAYS = 1

    internal val mPref = PrefManager(activity)
    /**
     * Bound to the main looper, so the delayed dialog updates below run on the UI thread.
     */
    private val handler = Handler(Looper.getMainLooper())

    private var isShown = false

    private var isAddCreditsCalled = false

    /**
     * Tries the Play Store app URI first and falls back to the web page if no app handles it.
     * Either path sets left-for-feedback, which later makes checkForAddCredits request the credit.
     */
    private val mOpenPlayStoreListener = View.OnClickListener {
        val uri = Uri.parse("market://details?id=" + activity.applicationContext.packageName)
        val goToMarket = Intent(Intent.ACTION_VIEW, uri)
        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY or
                Intent.FLAG_ACTIVITY_MULTIPLE_TASK or
                Intent.FLAG_ACTIVITY_NEW_DOCUMENT)
        try {
            activity.startActivity(goToMarket)
            mPref.setLeftForFeedback(true)
        } catch (e: ActivityNotFoundException) {
            val intent = Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=" + activity.applicationContext.packageName))
            activity.startActivity(intent)
            mPref.setLeftForFeedback(true)
        }
    }


    /**
     * Always returns true, so the caller marks the dialog as shown once it is built and displayed.
     */
    private fun showFeedbackAndReview(): Boolean {
        val materialDialog = MaterialDialog.Builder(activity)
                .title("Feedback and Review")
                .customView(R.layout.dialog_feedback, true)
                .cancelable(false)
                .build()

        val tvMessage = materialDialog.customView!!.findViewById<TextView>(R.id.tv_message)
        val etComment = materialDialog.customView!!.findViewById<EditText>(R.id.et_comment)
        val btnPositive = materialDialog.customView!!.findViewById<Button>(R.id.btn_positive)
        val btnNegative = materialDialog.customView!!.findViewById<Button>(R.id.btn_negative)
        val llLoading = materialDialog.customView!!.findViewById<View>(R.id.ll_loading)

        // Only this path records the ask through updateAskedFeedback. Sending a comment or leaving
        // a review just closes the dialog.
        val onMaybeLaterListener = View.OnClickListener {
            mPref.updateAskedFeedback()
            materialDialog.dismiss()
        }

        val onSendCommentListener : View.OnClickListener = View.OnClickListener {
            val comment = etComment.editableText.toString()
            // Comments shorter than 3 characters are rejected in the field, and the dialog stays
            // open.
            if (comment.length < 3){
                etComment.error = "Please leave a comment!"
                return@OnClickListener
            }
            llLoading.visibility = View.VISIBLE
            // Feedback is sent 1750 ms after the loading view appears, and the dialog closes in
            // the same step.
            handler.postDelayed({
                DbInteractor.getInstance().sendFeedback(mPref.user,comment,mPref.deviceName,true)
                materialDialog.dismiss()
            },1750)
        }

        //Listener to leave a review on the platstore
        val onLeaveReview = View.OnClickListener {
            materialDialog.dismiss()
            mOpenPlayStoreListener.onClick(it)
        }

        // After 750 ms, turns the rating step into the review prompt and rebinds both buttons.
        val onGreatListener = View.OnClickListener {
            llLoading.visibility = View.VISIBLE
            handler.postDelayed({
                etComment.visibility = View.GONE
                llLoading.visibility = View.GONE
                tvMessage.text = ("We're happy you've had a positive experience!\n" +
                        "It would help us a lot if you left a review in the Google Play Store. As a thank you, we will add a $50 credit to your account.")
                btnPositive.text = "Leave a Review"
                btnNegative.text = "Maybe Later"
                btnPositive.setOnClickListener(onLeaveReview)
                btnNegative.setOnClickListener(onMaybeLaterListener)
            },750)
        }

        // After 750 ms, shows the comment field and rebinds the positive button to send it.
        val onNotGreatListener = View.OnClickListener {
            llLoading.visibility = View.VISIBLE
            handler.postDelayed({
                etComment.visibility = View.VISIBLE
                llLoading.visibility = View.GONE
                tvMessage.text = ("Please let us know how we can improve.\n" +
                        "Any feedback would be greatly appreciated.")
                btnPositive.text = "Send Comment"
                btnNegative.text = "Maybe Later"
                btnPositive.setOnClickListener(onSendCommentListener)
                btnNegative.setOnClickListener(onMaybeLaterListener)
            },750)
        }

        etComment.visibility = View.GONE
        llLoading.visibility = View.GONE
        tvMessage.text = ("Congratulations on your ${mPref.userProfile.modelsCounter}th capture!\n" +
                "How's your experience been with Glo3d?")
        btnPositive.text = "Great :)"
        btnNegative.text = "Not so Great :("
        btnPositive.setOnClickListener(onGreatListener)
        btnNegative.setOnClickListener(onNotGreatListener)

        materialDialog.show()

        return true
    }

    private val needToAskReview: Boolean
        get() {
            // Users who already sent feedback, already went to the store, or have fewer than 20
            // models are never asked.
            return if (mPref.user.isSentFeedback || mPref!!.leftForFeedback() || mPref!!.userProfile.modelsCounter < CYCLE_MODEL_COUNT) {
                false
            } else if (mPref!!.userProfile.modelsCounter > CYCLE_MODEL_COUNT - 1 && mPref!!.askedFeedbackDate < CYCLE_GAP_DAYS) {
                true
            } else if (mPref!!.userProfile.modelsCounter > TOTAL_CYCLE_COUNT) {
                false
            } else {

                // This getter has a side effect: the ask count is reset when the model count is a
                // multiple of 20, such as 20, 40 or 60. So at 40 models a count that reached 3
                // earlier no longer blocks the check below.
                if (mPref!!.userProfile.modelsCounter % CYCLE_MODEL_COUNT == 0) {
                    mPref!!.resetAskedFeedbackCount()
                }

                // For example, 45 models with the last ask today gives a gap of 0 days, so the
                // result is false even if few asks were made.
                val isValidGap = Utility.getDaysDiff(mPref!!.askedFeedbackDate) >= CYCLE_GAP_DAYS
                val isValidCount = mPref!!.askedFeedbackCount < CYCLE_COUNT

                isValidGap && isValidCount
            }
        }

    fun checkForAskingReview() {
        // isShown stops a second dialog for as long as this instance, or one created from it,
        // lives.
        if (!isShown && needToAskReview) {
            isShown = showFeedbackAndReview()
        }
    }

    fun checkForAddCredits() {
        // isAddCreditsCalled is never cleared in this class. After a failure, the request repeats
        // only when create builds an AppReview with no earlier instance to copy from, as in a new
        // process.
        if (mPref.leftForFeedback() && !isAddCreditsCalled) {
            isAddCreditsCalled = true
            val dlg = DialogHelper.showWaitingDialog(activity, null, "Adding Credits..")
            val idToken = ""
            callAddCredits(idToken, dlg)
        }
    }

    private fun callAddCredits(token: String, dlg: MaterialDialog?) {

        WebApiInteractor.getInstance().requestForReviewFreeCredits(token, mPref.user.email, AuthRef.getInstance().userId, object : IWebApiCallback<ApiResponse> {
            override fun onSuccess(result: ApiResponse?) {
                if (dlg != null) dlg!!.dismiss()
                // Only a successful response clears left-for-feedback. Any other result leaves it
                // set, so a later check can request the credit again.
                if (result != null && result!!.isSuccessful) {
                    mPref.setLeftForFeedback(false)
                    DialogHelper.showAlertDialog(activity, null, "Thank you for the Review. $50 credit has been added to your account.", "Close")
                }else{
                    showError("We can't connect to the server. We will try it in the next run.")
                }
            }

            override fun onFailure(message: String?) {
                if (dlg != null) dlg!!.dismiss()
                showError("We can't connect to the server. We will try it in the next run.")
            }
        })
    }

    internal fun showError(message: String) {
        DialogHelper.showAlertDialog(activity, "Error", message, "Close")
    }

    companion object {

        private var instance: AppReview? = null

        /**
         * The cached instance is reused for the same activity. For a different MainActivity, a new
         * one is built and the flags are copied, so the dialog and credit request are not
         * repeated.
         */
        fun create(activity: MainActivity): AppReview {
            val old = instance
            if (old == null || old.activity !== activity) {
                instance = AppReview(activity).also {
                    if (old != null) {
                        it.isShown = old.isShown
                        it.isAddCreditsCalled = old.isAddCreditsCalled
                    }
                }
            }
            return instance!!
        }
    }
}
