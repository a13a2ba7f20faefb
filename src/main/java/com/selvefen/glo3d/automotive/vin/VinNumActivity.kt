/*
 * Collects a vehicle's VIN and stock number for an automotive capture workflow and checks them
 * against the database before moving to the next workflow step. Values can be typed, read by a
 * text recognizer or barcode reader, or dictated. onCreate decodes the pack from the intent,
 * initUI binds views and watchers, and setupUI restores the saved values and wires the buttons.
 * Next runs checkVin, which queries by VIN first and falls back to a scan of all models by stock
 * number. A match owned by the signed-in user goes through showExistModels and possibly
 * startRecapture; otherwise nextStep writes the values into the pack and hands it to
 * WorkFlowUtils, while the shared waitingDialog spans these asynchronous callbacks.
 */
package com.selvefen.glo3d.automotive.vin

import com.selvefen.glo3d.activity.textrecognize.TextRecognizeActivity
import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.TextUtils
import android.text.TextWatcher
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import com.selvefen.glo3d.R
import com.selvefen.glo3d.activity.ViewActivity
import com.selvefen.glo3d.automotive.common.VoiceCommandActivity
import com.selvefen.glo3d.automotive.pack.AutomotivePack
import com.selvefen.glo3d.automotive.vin.barcodex.BarcodeReader
import com.selvefen.glo3d.automotive.workflow.WorkFlowState
import com.selvefen.glo3d.automotive.workflow.WorkFlowUtils
import com.selvefen.glo3d.datapack.ModelPack
import com.selvefen.glo3d.dialog.DialogHelper
import com.selvefen.glo3d.dto.Model
import com.selvefen.glo3d.ext.getColorCompat
import com.selvefen.glo3d.ext.hideKeyboard
import com.selvefen.glo3d.firebase.AuthRef
import com.selvefen.glo3d.firebase.db.DbRef
import com.selvefen.glo3d.utils.JsonUtil
import com.selvefen.glo3d.utils.PrefManager
import com.selvefen.glo3d.utils.SaveManager
import com.selvefen.glo3d.utils.Utility
import com.selvefen.glo3d.view.IconEditText
import com.google.android.material.textfield.TextInputLayout
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import com.afollestad.materialdialogs.MaterialDialog
import java.io.File
import java.util.Locale

/**
 * The speech callbacks at the bottom (onTextRecognizerStarted, onTextRecognizerStopped,
 * onTextRecognized) override VoiceCommandActivity and feed the VIN field.
 */
class VinNumActivity : VoiceCommandActivity() {

    companion object {
        /**
         * Request codes that tell the two scanner activities apart when their results arrive in
         * onActivityResult.
         */
        val REQUEST_VIN_TEXT_DETECTOR = 10
        val REQUEST_VIN_BARCODE_DETECTOR = 11

        /**
         * Serializes the pack to JSON under "automotive_pack", the same key onCreate reads back
         * with JsonUtil.getPack.
         */
        fun start(context: AppCompatActivity, automotivePack: AutomotivePack) {
            val startIntent = Intent(context, VinNumActivity::class.java)
            startIntent.putExtra("automotive_pack", JsonUtil.toJson(automotivePack))
            context.startActivity(startIntent)
        }
    }

    private lateinit var mPref: PrefManager
    private lateinit var mAutoPack: AutomotivePack
    private lateinit var tv_vin_hint: TextView
    private lateinit var et_stock_number: IconEditText
    private lateinit var et_vin_number: IconEditText
    private lateinit var btn_next: Button
    private lateinit var btn_back: Button
    /**
     * Nullable because it exists only while a database check or download runs; startRecapture
     * dismisses the old dialog before replacing it.
     */
    private var waitingDialog: MaterialDialog? = null
    private lateinit var tv_automotive_used: TextView
    private lateinit var tv_automotive_new: TextView
    private lateinit var til_vin_number: TextInputLayout
    private lateinit var iv_vin_barcode_detector: ImageView
    private lateinit var ll_vin_barcode_detector: CardView
    private lateinit var ll_vin_speech_to_text: CardView
    private lateinit var iv_vin: ImageView
    private lateinit var tv_hint: TextView
    private lateinit var til_stock_number: TextInputLayout

    /**
     * The label follows the vertical settings' right-hand-drive flag, not
     * mAutoPack.isRightHandDrive, which only mirrors the barcode icon.
     */
    private fun getVinTitle(): String {
        return if (mPref.currentVerticalSettings.isRightHandDrive) "Chassis Number" else "VIN"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_automotive_vin_number)
        // Must be decoded before initUI and setupUI, because the watchers, the condition tabs and
        // the field values all read mAutoPack.
        mAutoPack = JsonUtil.getPack(intent.getStringExtra("automotive_pack"), AutomotivePack::class.java)

        // Created before setupToolbar because getVinTitle reads the vertical settings from it.
        mPref = PrefManager(this)
        setupToolbar()
        initUI()
        setupUI()
    }

    private fun setupToolbar() {
        supportActionBar!!.setHomeButtonEnabled(true)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setHomeAsUpIndicator(R.drawable.ic_arrow_left_white_24dp)
        title = getVinTitle()
    }

    /**
     * The home arrow goes through onBackPressed so the autoStep reset there also applies.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return false
    }

    private fun initUI() {
        et_vin_number = findViewById(R.id.et_vin_number)
        et_stock_number = findViewById(R.id.et_stock_number)
        til_stock_number = findViewById(R.id.til_stock_number)
        tv_vin_hint = findViewById(R.id.tv_vin_hint)
        btn_next = findViewById(R.id.btn_next)
        btn_back = findViewById(R.id.btn_back)
        til_vin_number = findViewById(R.id.til_vin_number)
        iv_vin_barcode_detector = findViewById(R.id.iv_vin_barcode_detector)
        tv_automotive_used = findViewById(R.id.tv_automotive_used)
        tv_automotive_new = findViewById(R.id.tv_automotive_new)
        ll_vin_barcode_detector = findViewById(R.id.ll_vin_barcode_detector)
        ll_vin_speech_to_text = findViewById(R.id.ll_vin_speech_to_text)
        iv_vin = findViewById(R.id.iv_vin)
        tv_hint = findViewById(R.id.tv_hint)
        til_stock_number.visibility = View.VISIBLE
        et_vin_number.enableClearTextIcon()

        // AllCaps only uppercases input; the I/Q/O substitutions happen later in getCorrectVin.
        et_vin_number.filters = arrayOf<InputFilter>(InputFilter.AllCaps())
        et_vin_number.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            // Any edit marks the VIN as manual, including setText from a scanner result, so
            // onTextVinNumberResult sets the scanner type only after calling setText.
            override fun afterTextChanged(s: Editable?) {
                mAutoPack.vinNumberType = AutomotivePack.AUTOMOTIVE_VIN_MANUAL
                if (s != null) {
                    // A standard VIN has 17 characters
                    if (s.length != 17 &&
                        s.isNotEmpty() && !mAutoPack.isVinCorrectionDisabled
                    ) {
                        // The warning appears only for a non-empty value whose length is not 17
                        // while correction is enabled; for example, 16 characters show it, while 0
                        // or 17 hide it.
                        tv_vin_hint.visibility = View.VISIBLE
                        tv_vin_hint.text = "Please make sure your VIN is correct."
                    } else {
                        tv_vin_hint.visibility = View.INVISIBLE
                    }
                }
                // Each watcher looks only at its own field, so the label reflects whichever field
                // changed last; clearing the stock number shows "Skip" even when a VIN is typed.
                btn_next.text = if (s!= null && s.isEmpty()) "Skip" else "Next"
            }

        })


        et_stock_number.enableClearTextIcon()
        et_stock_number.filters = arrayOf<InputFilter>(InputFilter.AllCaps())
        et_stock_number.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(s: Editable?) {
                btn_next.text = if (s!= null &&s.isEmpty()) "Skip" else "Next"
            }

        })


        til_vin_number.hint =getVinTitle()
        // The barcode icon is mirrored horizontally for right-hand-drive packs.
        if (!mAutoPack.isRightHandDrive) {
            iv_vin_barcode_detector.rotationY = 0f
        } else {
            iv_vin_barcode_detector.rotationY = 180f
        }
        // Initial label; setupUI's setText calls then fire the watchers, which set it again from
        // the restored values.
        btn_next.text = "Skip"

        // One listener for both condition tabs: isNewCar becomes true only when the tapped view is
        // the "new" tab, and any other tap means used.
        val clickListener = View.OnClickListener { v ->
            mAutoPack.isNewCar = v.id == R.id.tv_automotive_new
            onAutoConditionChanged()
        }

        tv_automotive_used.setOnClickListener(clickListener)
        tv_automotive_new.setOnClickListener(clickListener)
    }

    /**
     * Styles the two tabs as a selection: the chosen one gets the primary circle background and
     * white text, and the other gets background resource 0 (none) and gray text.
     */
    private fun onAutoConditionChanged() {

        if (mAutoPack.isNewCar) {
            tv_automotive_used.setBackgroundResource(0)
            tv_automotive_used.setTextColor(getColorCompat(R.color.gray_primary))
            tv_automotive_new.setBackgroundResource(R.drawable.bg_circle_primary)
            tv_automotive_new.setTextColor(getColorCompat(R.color.white))
        } else {
            tv_automotive_used.setTextColor(getColorCompat(R.color.white))
            tv_automotive_used.setBackgroundResource(R.drawable.bg_circle_primary)
            tv_automotive_new.setBackgroundResource(0)
            tv_automotive_new.setTextColor(getColorCompat(R.color.gray_primary))
        }

    }

    private fun setupUI() {
        // Resets the image preview, the hint and the type to manual, which also clears the pack's
        // stored VIN image path, before the saved values are restored.
        onTextVinNumberResult("", "", "", AutomotivePack.AUTOMOTIVE_VIN_MANUAL)
        // This setText fires the VIN watcher, which sets the type to manual and updates the
        // warning and the button label.
        et_vin_number.setText(mAutoPack.vinNumber)
        et_stock_number.setText(mAutoPack.stockNumber)
        ll_vin_barcode_detector.setOnClickListener {
            hideKeyboard()
            BarcodeReader.start(this, REQUEST_VIN_BARCODE_DETECTOR)
        }


        ll_vin_speech_to_text.setOnClickListener {
            hideKeyboard()
            startListenForSpeechToText()
        }

        findViewById<View>(R.id.ll_vin_text_detector).setOnClickListener {
            hideKeyboard()
            TextRecognizeActivity.start(this, REQUEST_VIN_TEXT_DETECTOR)
        }

        btn_back.setOnClickListener {
            onBackPressed()
        }

        btn_next.setOnClickListener {
            checkVin()
        }


        onAutoConditionChanged()
    }


    /**
     * Shows the VIN or the error message, never both. With an error, the field is cleared and the
     * message goes to tv_hint.
     */
    private fun onTextVinNumberResult(vinNumber: String, imagePath: String, errorMessage: String, type: String) {
        iv_vin.visibility = View.GONE
        if (TextUtils.isEmpty(errorMessage)) {
            et_vin_number.setText(vinNumber)
            tv_hint.visibility = View.INVISIBLE
        } else {
            et_vin_number.setText("")
            tv_hint.visibility = View.VISIBLE
            tv_hint.text = errorMessage
        }
        // decodeFile returns null for an empty, missing or undecodable path, so the preview stays
        // hidden in those cases.
        val imgFilePath = BitmapFactory.decodeFile(imagePath)
        if (imgFilePath != null) {
            iv_vin.visibility = View.VISIBLE
            iv_vin.setImageBitmap(imgFilePath)
        }
        // Assigned after setText so the watcher's manual type is overwritten by the caller's type.
        mAutoPack.vinNumberImagePath = imagePath
        mAutoPack.vinNumberType = type


    }

    /**
     * Flow: with both fields empty it goes straight to nextStep with no dialog. With only a stock
     * number it checks the stock number. Otherwise it looks up the VIN and falls back to the stock
     * number when no valid model matches and one was entered.
     */
    private fun checkVin() {
        val stockNumber = et_stock_number.editableText.toString()
        val vinNumber = getCorrectVin()

        if (vinNumber.isEmpty() && stockNumber.isEmpty()) {
            nextStep()
        } else {
            waitingDialog = DialogHelper.showWaitingDialog(this, "Waiting", "Checking VIN...")
            if (vinNumber.isEmpty()) {
                checkStockNumber(stockNumber)
            } else {
                // Reads once; only the first child of the result is examined.
                DbRef.getInstance().getModelByVinRef(vinNumber).addListenerForSingleValueEvent(object : ValueEventListener {
                    // A failed query does not block the user; the flow proceeds as if no duplicate
                    // exists.
                    override fun onCancelled(p0: DatabaseError) {
                        waitingDialog?.dismiss()
                        nextStep()

                    }

                    override fun onDataChange(p0: DataSnapshot) {
                        val model = ModelPack()
                        p0.children.firstOrNull()?.apply { model.fillFromDataSnapshot(this) }
                        if (model.isValid) {
                            waitingDialog?.dismiss()
                            showExistModels(Model(model.id, model.permissionState, model.shortId, model.ownerId), vinNumber, true)
                        } else {
                            if (stockNumber.isNotEmpty())
                                checkStockNumber(stockNumber)
                            else {
                                waitingDialog?.dismiss()
                                nextStep()
                            }
                        }

                    }
                })
            }
        }
    }

    private fun checkStockNumber(stockNumber: String) {
        waitingDialog?.setContent("Checking Stock Number...")
        // Downloads the entire models node and compares each model's customFields["stock_number"]
        // with exact string equality; the first valid match wins.
        DbRef.getInstance().getModelsRef().addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onCancelled(p0: DatabaseError) {
                waitingDialog?.dismiss()
                nextStep()

            }

            override fun onDataChange(p0: DataSnapshot) {
                // Dismissed before the loop because both outcomes either open a dialog or leave
                // the screen.
                waitingDialog?.dismiss()
                for (snapShot in p0.children) {
                    val model = ModelPack()
                    model.fillFromDataSnapshot(snapShot)
                    if (model.isValid && model.customFields["stock_number"] == stockNumber) {
                        showExistModels(Model(model.id, model.permissionState, model.shortId, model.ownerId), stockNumber, false)
                        return
                    }
                }
                nextStep()

            }
        })
    }

    /**
     * Only models whose user is the signed-in user count as duplicates; others continue via
     * nextStep. With isNonInvCaptureDisabled set, recapture starts without asking.
     */
    private fun showExistModels(modelPack: Model, text: String, isVin: Boolean) {
        if (modelPack.userId == AuthRef.getInstance().userId) {
            if (mPref.generalUserSettings.isNonInvCaptureDisabled) {
                startRecapture(modelPack)
            } else {
                val title = if (isVin) "VIN" else "Stock Number"
                // Recapture downloads and recaptures the model, and Cancel only dismisses, leaving
                // the user on this screen. View opens ViewActivity when the model's user matches
                // the signed-in user, otherwise the listing's public page by shortId.
                DialogHelper.showAlertDialog(this, "Duplicate $title",
                    "You already have a listing with the same $title.\nWould you like to edit capture?\n$title: $text", "Recapture", "Cancel", "View",
                    { _, _ ->
                        startRecapture(modelPack)
                    }, { dialog, _ ->
                        dialog.dismiss()
                    }, { _, _ ->
                        if (AuthRef.getInstance().userId == modelPack.userId) ViewActivity.start(this, modelPack.userId, modelPack.modelId)
                        else Utility.openUrl(this, "https://www.listing-viewer.example/${modelPack.shortId}")
                    })
            }

        } else {
            nextStep()
        }
    }

    /**
     * With isNonInvCaptureDisabled on and the inbound Arrow flag off, this only reports "not
     * found" and stays. In that mode, only an owned match reached through startRecapture leads on.
     */
    private fun nextStep() {
        hideKeyboard()
        if(mPref.generalUserSettings.isNonInvCaptureDisabled && !mPref.user.inboundSettings.isArrow) {
            DialogHelper.showAlertDialog(
                this, "Car Unit Not Found",
                "We couldn't find any car units with this information. Please verify the VIN/Stock Number and try again.",
                "Ok"
            )

            return 
        }
        // The VIN is re-read and corrected here, so edits made after the lookup are what get
        // saved.
        mAutoPack.vinNumber = getCorrectVin()

        if (mAutoPack.vinNumberImagePath.isNotEmpty()) {
            // Moves the scanner image into the app's storage under a millisecond-timestamp .jpg
            // name and points the pack at the new path.
            val vinImgFile = SaveManager(this).getFileFromInt("${System.currentTimeMillis()}.jpg")
            File(mAutoPack.vinNumberImagePath).renameTo(vinImgFile)
            mAutoPack.vinNumberImagePath = vinImgFile.absolutePath
        }
        mAutoPack.addStockNumber(et_stock_number.editableText.toString())
        val workFlowUtils = WorkFlowUtils(this, mAutoPack.verticalType)
        // WorkFlowState.Vin tells the workflow which step just finished; finish removes this
        // screen so Back does not return here.
        workFlowUtils.startNextStep(mAutoPack, WorkFlowState.Vin)
        finish()

    }

    private fun getCorrectVin(): String {
        return if (!mAutoPack.isVinCorrectionDisabled) {
            et_vin_number.editableText.toString().uppercase(Locale.getDefault()).replace("I", "1").replace("Q", "9").replace("O", "0").replace(" ", "").trim()
        } else
            et_vin_number.editableText.toString().trim()


    }

    /**
     * Any open dialog is dismissed first so only one waiting dialog shows. The full model is
     * loaded by user and model id; isModelProcessing can stop the flow, otherwise RecaptureManager
     * takes over with the manual-stock source.
     */
    private fun startRecapture(modelPack: Model) {
        waitingDialog?.dismiss()
        waitingDialog = DialogHelper.showWaitingDialog(this, "Waiting", "Downloading information...")
        DbRef.getInstance().getModelRef(modelPack.userId, modelPack.modelId).addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onCancelled(p0: DatabaseError) {
                waitingDialog?.dismiss()
                DialogHelper.showAlertDialog(this@VinNumActivity, "Error",
                    "Couldn't find your model!\nPlease try again!", "Ok")

            }

            override fun onDataChange(p0: DataSnapshot) {
                waitingDialog?.dismiss()
                val model = ModelPack()
                model.fillFromDataSnapshot(p0)
                if (DialogHelper.isModelProcessing(this@VinNumActivity, model)) return
                RecaptureManager(this@VinNumActivity, mAutoPack, RecaptureManager.RequestSource.StockEnteredManually).recaptureRequest(model)
            }
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Result code 2000 is checked before RESULT_OK for any request; it only shows a toast and
        // leaves the fields untouched.
        if (resultCode == 2000) {
            Toast.makeText(this, "Settings saved.", Toast.LENGTH_SHORT).show()
            return
        }
        // A cancelled or failed scan runs the reset path, which empties the VIN field even if the
        // user had typed a value before opening the scanner.
        if (resultCode != Activity.RESULT_OK) {
            onTextVinNumberResult("", "", "", AutomotivePack.AUTOMOTIVE_VIN_MANUAL)
            return
        }
        when (requestCode) {
            REQUEST_VIN_TEXT_DETECTOR -> {

                var vinNumber = data?.getStringExtra("vin_number") ?: ""
                // Removes one leading "I" only; for example, "IABC123" becomes "ABC123".
                if (vinNumber.startsWith("I")) {
                    vinNumber = vinNumber.removeRange(0, 1)
                }

                val imagePath = data?.getStringExtra("image_path") ?: ""
                val errorMessage = data?.getStringExtra("error_message") ?: ""
                onTextVinNumberResult(vinNumber, imagePath, errorMessage, AutomotivePack.AUTOMOTIVE_VIN_NUMBER)
            }


            REQUEST_VIN_BARCODE_DETECTOR -> {
                val imagePath = data?.getStringExtra("image_path") ?: ""
                var vinNumber = (data?.getStringExtra("vin_number") ?: "")
                if (vinNumber.startsWith("I")) {
                    vinNumber = vinNumber.removeRange(0, 1)
                }

                // A comma-separated barcode payload keeps only the part before the first comma;
                // for example, "ABC123,XYZ" gives "ABC123". No error message is passed, so barcode
                // results never show tv_hint.
                val vin = if (vinNumber.contains(",")) vinNumber.split(",")[0] else vinNumber
                onTextVinNumberResult(vin, imagePath, "", AutomotivePack.AUTOMOTIVE_VIN_BARCODE)
            }
        }

    }

    override fun onBackPressed() {
        hideKeyboard()
        // Clears the stored autoStep before leaving, both for the system Back action and for the
        // toolbar and on-screen back buttons.
        mPref.autoStep = null
        super.onBackPressed()
    }

    /**
     * The field hint shows the listening state while speech recognition runs;
     * onTextRecognizerStopped restores the VIN title.
     */
    override fun onTextRecognizerStarted() {
        til_vin_number.hint = "Listening..."
    }

    override fun onTextRecognizerStopped() {
        til_vin_number.hint = getVinTitle()
    }

    /**
     * Dictated text is appended to the current value with spaces stripped, so a VIN can be spoken
     * in pieces; for example, "1 H G" appends "1HG".
     */
    override fun onTextRecognized(result: String) {
        val oldVin = et_vin_number.text.toString()
        et_vin_number.setText("$oldVin${result.replace(" ", "")}")
    }

}
