/*
 * Collects a free-text instruction for a background-removal order on a model and returns it to the
 * caller as a JSON ProfessionalBGRemoval in the activity result. The model arrives as JSON in the
 * "model" extra, and its professionalBGRemovalCost becomes the order amount. On confirm, the
 * result is set first. A waiting dialog then runs for a fixed delay, its dismissal shows a
 * confirmation alert, and dismissing that alert finishes the activity. Only the start overload
 * that uses startActivityForResult lets the caller receive this result.
 */
package com.selvefen.glo3d.activity.edit

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.MenuItem
import android.widget.Button
import android.widget.EditText

import com.selvefen.glo3d.R
import com.selvefen.glo3d.activity.ScreenOnActivity
import com.selvefen.glo3d.datapack.ModelPack
import com.selvefen.glo3d.datapack.ProfessionalBGRemoval
import com.selvefen.glo3d.dialog.DialogHelper
import com.selvefen.glo3d.firebase.db.DbInteractor
import com.selvefen.glo3d.utils.JsonUtil

class OrderBGRemovalActivity : ScreenOnActivity() {

    private lateinit var mDb: DbInteractor
    private lateinit var mModelPack: ModelPack
    private var isOriginal = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_order_bg_removal)
        val modelStr = intent?.getStringExtra("model")
        // The parsed pack is kept for the click handler, which reads the order amount from it.
        mModelPack = JsonUtil.getPack(modelStr, ModelPack::class.java)

        // Falls back to false when the extra is absent or the intent is null.
        isOriginal = intent?.getBooleanExtra("is_original", false) ?: false
        mDb = DbInteractor.getInstance()

        setupToolbar()
        bindViews()
    }

    private fun bindViews() {
        val btnConfirmOrder = findViewById<Button>(R.id.btn_confirm_order)

        btnConfirmOrder.text = "Save changes and Confirm order"

        btnConfirmOrder.setOnClickListener {
            val instruction =
                findViewById<EditText>(R.id.et_instruction).editableText.toString()

            val pro = ProfessionalBGRemoval()
            pro.instruction = instruction
            pro.orderedRes = ""
            // The price comes from the model pack passed in by the caller, not from this screen.
            pro.amount = mModelPack.professionalBGRemovalCost
            // Wall-clock time in epoch milliseconds, taken at the moment confirm is tapped.
            pro.timestamp = System.currentTimeMillis()

            val intent = Intent()
            intent.putExtra("professional_bg_removal", JsonUtil.toJson(pro))
            // The result is set before the dialogs, so it is already in place when orderSubmitted
            // finally calls finish(). Leaving through the home arrow before confirming sets no
            // RESULT_OK.
            setResult(Activity.RESULT_OK, intent)

            val dialog = DialogHelper.showWaitingDialog(this, "Submit order", getString(R.string.please_wait_dots))
            // The listener is attached before the delayed dismiss is posted, so the dismissal
            // always continues into orderSubmitted.
            dialog.setOnDismissListener { orderSubmitted() }
            // Dismisses after 1200 ms on the looper of the thread running the click, which is the
            // main thread.
            Handler().postDelayed({ DialogHelper.dismissDialog(dialog) }, 1200)
        }
    }

    /**
     * This is the last step of the confirm chain: closing the alert by any means ends the
     * activity.
     */
    private fun orderSubmitted() {
        DialogHelper.showAlertDialog(this,
            null,
            "Your order is placed. You should expect the result back in 48 hours.",
            "OK"
        )
            .setOnDismissListener { finish() }

    }

    private fun setupToolbar() {
        // Requires the theme to supply an action bar; the non-null assertion throws otherwise.
        val ab = supportActionBar!!
        ab.setHomeButtonEnabled(true)
        ab.setDisplayHomeAsUpEnabled(true)
        ab.setHomeAsUpIndicator(R.drawable.ic_arrow_left_white_24dp)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Home closes the screen and leaves whatever result was set earlier, if any.
        if (item.itemId == android.R.id.home) finish()
        return true
    }

    companion object {
        /**
         * Use this overload when the caller needs the order back; the result arrives under
         * requestCode.
         */
        fun start(context: Activity, requestCode: Int, modelPack: ModelPack, isOriginal: Boolean) {
            val intent = Intent(context, OrderBGRemovalActivity::class.java)
            intent.putExtra(
                "model", JsonUtil.toJson(
                    modelPack
                )
            )
            intent.putExtra("is_original", isOriginal)
            context.startActivityForResult(intent, requestCode)
        }

        /**
         * Starts without a result channel and always passes is_original as false.
         */
        fun start(context: Context, modelPack: ModelPack) {
            val intent = Intent(context, OrderBGRemovalActivity::class.java)
            intent.putExtra(
                "model", JsonUtil.toJson(
                    modelPack
                )
            )
            intent.putExtra("is_original", false)
            context.startActivity(intent)
        }
    }
}
