package com.selvefen.glo3d.socialvid

import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.selvefen.glo3d.R
import com.selvefen.glo3d.activity.ScreenOnActivity
import com.selvefen.glo3d.datapack.SocialType
import com.selvefen.glo3d.datapack.SocialVidPack
import com.selvefen.glo3d.socialvid.dialog.SaveSocialDialog
import com.selvefen.glo3d.utils.JsonUtil
import com.selvefen.glo3d.utils.PrefManager
import com.selvefen.glo3d.utils.SaveManager
import com.selvefen.glo3d.utils.Utility
import com.selvefen.glo3d.view.IconEditText

import java.io.File

import se.warting.signatureview.views.SignaturePad

/**
 * Collects a customer's name, date and signature, saves a snapshot of the form as an image and
 * passes it with the raw media file to SaveSocialDialog.
 */
class ConsentActivity : ScreenOnActivity() {
    private lateinit var socialType: SocialType
    /**
     * Path of the raw media file; it is deleted whenever the user backs out, but kept when the
     * dialog finishes without cancelling.
     */
    private lateinit var rawFullPathFile: String

    private var signaturePad: SignaturePad? = null

    private lateinit var saveMgr: SaveManager
    lateinit var mPref: PrefManager

    private lateinit var lConsentContent: LinearLayout
    private lateinit var tvAuthorizing: TextView

    private lateinit var etFullName: IconEditText
    private lateinit var etDate: IconEditText
    private lateinit var etSignatureDesc: IconEditText

    companion object {
        /**
         * Passes the social type as its ordinal, which onCreate turns back into the enum.
         */
        fun start(context: AppCompatActivity, filename: String, socialType: SocialType) {
            val intent = Intent(context, ConsentActivity::class.java)
            intent.putExtra("filename", filename)
            intent.putExtra("social_type", socialType.ordinal)
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val index = intent.getIntExtra("social_type", 0)
        // An ordinal outside the enum's range throws here; a missing extra falls back to the first
        // value.
        socialType = SocialType.values()[index]
        rawFullPathFile = intent.getStringExtra("filename") ?: ""

        setContentView(R.layout.activity_consent)

        mPref = PrefManager(this)
        saveMgr = SaveManager(this)

        setupToolbar()
        loadUi()
    }

    private fun setupToolbar() {
        val ab = supportActionBar!!
        ab.setHomeButtonEnabled(true)
        ab.setDisplayHomeAsUpEnabled(true)
        ab.setHomeAsUpIndicator(R.drawable.ic_arrow_left_white_24dp)
        title = "Consent"
    }

    private fun loadUi() {
        lConsentContent = findViewById(R.id.consent_content)

        etFullName = findViewById(R.id.et_full_name)
        etDate = findViewById(R.id.et_date)

        tvAuthorizing = findViewById(R.id.tv_authorizing_hint)

        signaturePad = findViewById(R.id.signature_pad)

        etSignatureDesc = findViewById(R.id.et_signature_desc)

        // Reads the dealership name from the stored user settings, so the consent text follows the
        // current dealer.
        tvAuthorizing.text = "I am authorizing " + mPref.generalUserSettings.dealerInfo.dealershipName + " and its staff to post this video/picture to their social media."
        etFullName.enableClearTextIcon()
        etDate.enableClearTextIcon()
        etDate.setText(Utility.getSimpleDateTime())

        etSignatureDesc.setDrawableClickListener {
            when (it) {
                // Tapping the left icon of the signature field clears the pad; other icons do
                // nothing.
                IconEditText.DrawablePosition.LEFT -> signaturePad?.clear()
                else -> {}
            }
        }

        findViewById<View>(R.id.btn_back).setOnClickListener {
            onBackPressed()
        }

        findViewById<View>(R.id.btn_done).setOnClickListener {
            // Save a snapshot of the consent form
            lConsentContent.isDrawingCacheEnabled = true
            // Builds the cache from the whole consent layout, so the name, date, text and
            // signature all end up in one image.
            lConsentContent.buildDrawingCache(true)

            // Copies the cache before it is disabled, because disabling the drawing cache discards
            // the cached bitmap.
            val bitmap = Bitmap.createBitmap(lConsentContent.drawingCache)
            lConsentContent.isDrawingCacheEnabled = false

            // A fixed file name, so each saved consent overwrites the one before.
            val saveFile = saveMgr.getFileFromInt("tmp_customer_consent.jpg")
            saveMgr.saveBitmap(bitmap, saveFile.absolutePath)

            // Frees the copy once saveBitmap has returned.
            bitmap.recycle()

            // Show save dialog
            val dialog = SaveSocialDialog(socialType)
            dialog.setContents(saveFile, File(rawFullPathFile), null, null)

            dialog.show(supportFragmentManager, object : SaveSocialDialog.SaveSocialListener {
                override fun onJobFinished(isCanceled: Boolean, socialVidPack: SocialVidPack?, shareRequested: Boolean) {
                    dialog.dismiss(supportFragmentManager)

                    if (isCanceled) {
                        // Cancelling goes through onBackPressed, which also deletes the raw media
                        // file.
                        onBackPressed()
                    }
                    else {
                        if (shareRequested) {
                            // When sharing is requested, the pack is stored as JSON under this
                            // preference key, where other code can read it after this screen
                            // finishes.
                            mPref.setValue("request_share_social_pack", JsonUtil.toJson(socialVidPack))
                        }
                        // Ends without deleting the raw file, which the saved pack may still refer
                        // to.
                        finish()
                    }
                }
            })
        }
    }

    override fun onBackPressed() {
        // Remove the raw media file
        File(rawFullPathFile).delete()
        super.onBackPressed()
    }
}
