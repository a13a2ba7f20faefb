/*
 * Shows a fixed explanation of how credits are charged, with an up arrow that closes the screen.
 * onCreate loads the layout, then sets the toolbar and fills four text views. Three views get
 * plain cost lists. The first gets a paragraph whose contact address is drawn slightly larger and
 * in a set colour through spans.
 */
package com.selvefen.glo3d.activity.payments

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.view.MenuItem
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.selvefen.glo3d.R

class CreditDefinitionActivity : AppCompatActivity() {

    companion object {
        /**
         * Launches the screen with a bare intent, so the screen reads no extras.
         */
        fun start(context: Context) {
            context.startActivity(Intent(context, CreditDefinitionActivity::class.java))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This has to run before setupUI, because findViewById searches the layout set here.
        setContentView(R.layout.activity_credit_definitaion)

        setupToolbar()
        setupUI()
    }

    /********************************
     * setup toolbar
     */
    private fun setupToolbar() {
        // The `!!` throws if the activity theme gives no action bar.
        with(supportActionBar!!) {
            setHomeButtonEnabled(true)
            setDisplayHomeAsUpEnabled(true)
            setHomeAsUpIndicator(R.drawable.ic_arrow_left_white_24dp)
        }
        title = "Credit"
    }

    /************************************************
     * process back button presss
     *
     * menu item
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Only the up arrow is handled here. Every other item returns false, which leaves it to
        // default handling.
        when (item.itemId) {
            android.R.id.home -> {
                finish()
                return true
            }
        }

        return false
    }

    /**********************************
     * setup UI
     */
    private fun setupUI() {
        val tvDefinition1 = findViewById<TextView>(R.id.tv_definition_1)
        val tvDefinition2 = findViewById<TextView>(R.id.tv_definition_2)
        val tvDefinition3 = findViewById<TextView>(R.id.tv_definition_3)
        val tvDefinition4 = findViewById<TextView>(R.id.tv_definition_4)

        tvDefinition2.text = "Each complete 360 photo of a product and background removal costs 2 credit"
        tvDefinition3.text = "Each complete 360 photo of a product and background removal costs 2 credit." +
                "\nInterior 360 Panorama add-on costs additional 1 credit." +
                "\nVideo tour video add-on costs additional 1 credit."
        tvDefinition4.text = "Each complete 360 photo of a product/car and background removal costs 2 credit." +
                "\nInterior 360 Panorama add-on costs additional 1 credit." +
                "\nVideo tour add-on costs additional 1 credit." +
                "\nCondition report add-on for cars costs additional 1 credit." +
                "\nFeature report add-on for cars costs additional 1 credit."

        val hintDefinition1 = "The idea behind our credit system is to charge users based on their volume " +
                "of work and amount of features they need for each product. In each plan we have different " +
                "features that will cost 1 or 2 credits. For a complete list of credit please review each " +
                "plan or contact us at Support@Vendor.example"

        // Spans can only be attached to a SpannableString, not to a plain String.
        val def1Sp = SpannableString(hintDefinition1)
        val supportEmail = "Support@Vendor.example"
        // The address literal must appear word for word in the hint text. If it is absent, indexOf
        // gives -1 and setSpan rejects the range.
        val emailStartAt = hintDefinition1.indexOf(supportEmail)
        // The span covers from emailStartAt up to, but not including, emailStartAt plus the
        // address length. Flag 0 applies the default span behaviour.
        def1Sp.setSpan(RelativeSizeSpan(1.1f), emailStartAt, emailStartAt + supportEmail.length, 0)
        // The same range gets a colour parsed from a hex string. parseColor throws on a malformed
        // string.
        def1Sp.setSpan(ForegroundColorSpan(Color.parseColor("#514faa")), emailStartAt, emailStartAt + supportEmail.length, 0)


        tvDefinition1.text = def1Sp
    }
}
