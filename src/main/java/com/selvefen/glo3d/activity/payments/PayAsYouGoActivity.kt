/*
 * Shows the signed-in user's credit balance as total, used and remaining, plus a ring showing the
 * share used. onCreate opens a waiting dialog and subscribes to the user node. Each user update is
 * checked, cached in preferences and used to resubscribe to that user's profile node. Each profile
 * update recomputes the figures and redraws the screen, which also dismisses the dialog. onDestroy
 * removes both listeners, and a failed or invalid load closes the screen.
 */
package com.selvefen.glo3d.activity.payments

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.afollestad.materialdialogs.MaterialDialog
import com.selvefen.glo3d.PaymentHlp
import com.selvefen.glo3d.R
import com.selvefen.glo3d.datapack.ProfilePack
import com.selvefen.glo3d.datapack.UserPack
import com.selvefen.glo3d.dialog.DialogHelper
import com.selvefen.glo3d.firebase.db.DbRef
import com.selvefen.glo3d.utils.PrefManager
import com.selvefen.glo3d.utils.Utility
import com.selvefen.glo3d.view.CircularProgressBar
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.Query
import com.google.firebase.database.ValueEventListener

class PayAsYouGoActivity : AppCompatActivity() {
    /**
     * Created in setupUI and dismissed both in initUI and in finish. Listeners can call finish, so
     * setupUI must run before any subscription.
     */
    private lateinit var dlgWaiting: MaterialDialog
    private lateinit var mPrefMgr: PrefManager

    private lateinit var cpbAvailableCredits: CircularProgressBar
    private lateinit var tvTotalCredits: TextView
    private lateinit var tvUsedCredits: TextView
    private lateinit var tvRemainCredits: TextView

    /**
     * Replaced on every user snapshot. It is always set before mProfileRef exists, so initUI can
     * read it.
     */
    private lateinit var mUserPack: UserPack
    /**
     * Replaced on every profile snapshot. initUI runs only after this is filled.
     */
    private lateinit var mProfilePack: ProfilePack

    /**
     * Held only so onDestroy can remove the listener.
     */
    private lateinit var mUserRef: Query
    private lateinit var mProfileRef: Query

    companion object {
        fun start(context: Context) {
            context.startActivity(Intent(context, PayAsYouGoActivity::class.java))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pay_as_you_go)

        mPrefMgr = PrefManager(this)

        setupToolbar()
        setupUI()

        // The subscription is made after setupUI, so the dialog and views exist before any
        // callback arrives.
        mUserRef = DbRef.getInstance().userRef.apply { addValueEventListener(mUserListener) }
    }

    override fun finish() {
        // Dismissing the dialog first keeps it from staying attached to the closing window.
        DialogHelper.dismissDialog(dlgWaiting)
        super.finish()
    }

    override fun onDestroy() {
        mUserRef.removeEventListener(mUserListener)
        // mProfileRef is only set after the first valid user snapshot, hence the isInitialized
        // check.
        if (::mProfileRef.isInitialized) mProfileRef.removeEventListener(mProfileListener)
        super.onDestroy()
    }

    /********************************
     * setup toolbar
     */
    private fun setupToolbar() {
        with(supportActionBar!!) {
            setHomeButtonEnabled(true)
            setDisplayHomeAsUpEnabled(true)
            setHomeAsUpIndicator(R.drawable.ic_arrow_left_white_24dp)
        }
        title = "Pay as you go"
    }

    /************************************************
     * process back button presss
     *
     * menu item
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finish()
                return true
            }
        }

        return false
    }


    /*
     * setup UI
     */
    private fun setupUI() {
        dlgWaiting = DialogHelper.showWaitingDialog(this, "Loading", "Please wait...")

        cpbAvailableCredits = findViewById(R.id.cpb_available_credits)
        tvTotalCredits = findViewById(R.id.tv_total_credits)
        tvUsedCredits = findViewById(R.id.tv_used_credits)
        tvRemainCredits = findViewById(R.id.tv_remain_credits)
    }

    /**
     * Runs on every profile update. It recomputes the values and sets the button listeners again,
     * each replacing the one before.
     */
    private fun initUI() {
        DialogHelper.dismissDialog(dlgWaiting)
        //update credits
        val totalCredit = mUserPack.membership.totalCredits
        val usedCredit = mProfilePack.creditsCounter
        // For example, total 10 and used 4 give remain 6. The result goes negative if used exceeds
        // total.
        val remainCredit = totalCredit - usedCredit

        val tvTotalCreditsVal = Utility.getTabCaption(totalCredit.toString(), "Total")
        val tvUsedCreditsVal = Utility.getTabCaption(usedCredit.toString(), "Used")
        val tvRemainCreditsVal = Utility.getTabCaption(remainCredit.toString(), "Remain")


        tvTotalCredits.text = tvTotalCreditsVal
        tvUsedCredits.text = tvUsedCreditsVal
        tvRemainCredits.text = tvRemainCreditsVal

        cpbAvailableCredits.setStrokeWidth(14)
        // Shows the share already used, so 4 used of 10 gives 40. The guard returns 0 when total
        // is 0, which avoids a division by zero.
        cpbAvailableCredits.progress = if (totalCredit > 0) (usedCredit * 100 / totalCredit) else 0
        // The ring text shows remaining over total, such as "6/10", while the arc shows the used
        // share.
        cpbAvailableCredits.text = "$remainCredit/$totalCredit"
        cpbAvailableCredits.showProgressText(true)


        findViewById<Button>(R.id.btn_what_is_credit).setOnClickListener {
            CreditDefinitionActivity.start(this)
        }
        findViewById<Button>(R.id.btn_buy_credits).setOnClickListener {
            PaymentHlp(this).payFor(PaymentHlp.PLANE_PAY_AS_YOU_GO, PaymentHlp.PERIOD_ANNUALLY)
        }
        findViewById<Button>(R.id.btn_purchase_history).setOnClickListener {
            PaymentTransactionsActivity.start(this)
        }
    }

    /*
     * process load user pack
     *
     * value event listener
     */
    private val mUserListener = object : ValueEventListener {
        override fun onDataChange(dataSnapshot: DataSnapshot) {
            // A fresh pack per snapshot keeps fields from an earlier snapshot from carrying over.
            mUserPack = UserPack()
            mUserPack.fillFromDataSnapshot(dataSnapshot)

            // An invalid user closes the screen before anything is cached or subscribed.
            if (!mUserPack.isValid()) {
                finish()
                return
            }

            mPrefMgr.updateUser(mUserPack)

            // Removing the earlier profile listener keeps only one active when user data changes
            // more than once, possibly with a different id.
            if (this@PayAsYouGoActivity::mProfileRef.isInitialized) {
                mProfileRef.removeEventListener(mProfileListener)
            }
            mProfileRef = DbRef.getInstance().getProfileRef(mUserPack.id).apply {
                addValueEventListener(mProfileListener)
            }
        }

        override fun onCancelled(databaseError: DatabaseError) {
            // The error is logged and the screen closes, so the waiting dialog never stays up.
            Log.e("load_user", databaseError.message)
            finish()
        }
    }

    private val mProfileListener = object : ValueEventListener {
        override fun onDataChange(dataSnapshot: DataSnapshot) {
            // A new pack per snapshot, then a full redraw with the latest user pack.
            mProfilePack = ProfilePack()
            mProfilePack.fillFromDataSnapshot(dataSnapshot)

            initUI()
        }

        override fun onCancelled(databaseError: DatabaseError) {
            // A failed profile load closes the screen without logging.
            finish()
        }
    }
}
