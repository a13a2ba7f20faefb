package com.selvefen.glo3d.socialvid

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.InputFilter
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.selvefen.glo3d.R
import com.selvefen.glo3d.SensitivePermit
import com.selvefen.glo3d.activity.ScreenOnActivity
import com.selvefen.glo3d.automotive.vin.barcodex.BarcodeReader
import com.selvefen.glo3d.automotive.vin.ocr.ValidateVin
import com.selvefen.glo3d.datapack.SocialType
import com.selvefen.glo3d.dialog.DialogHelper

/**
 * Asks for the VIN and/or stock number of the car a Car Specific video is about, then starts the
 * recording with them. Uses the undercarriage VIN/stock screen's layout without its car type and
 * model search.
 */
class VinStockNumActivity : ScreenOnActivity() {

    private lateinit var etVin: EditText
    private lateinit var etStock: EditText

    /**
     * Set once the recording screen has been asked for; the next onStop (that screen covering
     * this one) closes this one, so finishing the recording returns to the caller.
     */
    private var recordingRequested = false

    companion object {
        private const val REQUEST_VIN_BARCODE_DETECTOR = 1000
        private const val REQUEST_STOCK_BARCODE_DETECTOR = 1001

        fun start(context: AppCompatActivity) {
            context.startActivity(Intent(context, VinStockNumActivity::class.java))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_under_crg_vin_stock)
        title = "Car Specific"

        etVin = findViewById(R.id.et_vin_number)
        etVin.filters = arrayOf(InputFilter.AllCaps()) // VIN letters are uppercase
        etStock = findViewById(R.id.et_stock_number)
        findViewById<View>(R.id.container_car_type).visibility = View.GONE
        findViewById<View>(R.id.btn_search).visibility = View.GONE

        findViewById<TextView>(R.id.btn_scan_vin).setOnClickListener {
            scanBarcode(REQUEST_VIN_BARCODE_DETECTOR)
        }
        findViewById<TextView>(R.id.btn_scan_stock).setOnClickListener {
            scanBarcode(REQUEST_STOCK_BARCODE_DETECTOR)
        }
        findViewById<Button>(R.id.btn_start_capture).apply {
            text = "Record Video"
            setOnClickListener { validateAndRecord() }
        }
    }

    private fun scanBarcode(requestCode: Int) {
        SensitivePermit(this).cameraPermit(object : SensitivePermit.Companion.IPermissionListener {
            override fun onPermissionResult(isGranted: Boolean) {
                if (isGranted) BarcodeReader.start(this@VinStockNumActivity, requestCode)
            }
        })
    }

    /**
     * Either field is enough. A VIN failing the check-digit test is shown for confirmation, since
     * VINs from outside North America need not carry a check digit.
     */
    private fun validateAndRecord() {
        val vin = etVin.editableText.toString().trim()
        val stock = etStock.editableText.toString().trim()
        when {
            vin.isEmpty() && stock.isEmpty() ->
                DialogHelper.showAlertDialog(this, "Info Not Valid",
                    "You need to enter either VIN or Stock Number before starting!", "Ok")

            vin.isNotEmpty() && !ValidateVin(vin).isValid ->
                DialogHelper.showAlertDialog(this, "VIN Not Valid",
                    "Please make sure your VIN is correct.\n$vin", "Continue", "Edit") { dialog, _ ->
                    dialog.dismiss()
                    record(vin, stock)
                }

            else -> record(vin, stock)
        }
    }

    private fun record(vin: String, stock: String) {
        recordingRequested = true
        SocialVidActivity2.start(this, SocialType.CarSpecificVideo, vin, stock)
    }

    override fun onStop() {
        super.onStop()
        if (recordingRequested) finish()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode != Activity.RESULT_OK) return
        // The barcode reader returns its text under "vin_number" for both fields.
        data?.getStringExtra("vin_number")?.let {
            when (requestCode) {
                REQUEST_VIN_BARCODE_DETECTOR -> etVin.setText(it)
                REQUEST_STOCK_BARCODE_DETECTOR -> etStock.setText(it)
            }
        }
    }
}
