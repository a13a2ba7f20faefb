/*
 * Collects a VIN, stock number and car type for an undercarriage capture, then checks them against
 * the database before returning a capture pack to the calling screen. Values come from typing,
 * barcode scans, a model search screen or a pack passed in at launch, and are read back from the
 * views whenever needed. Starting a capture runs a chain of single database reads, each reporting
 * through callbacks. It first looks for an existing capture, then, if a user setting demands it,
 * checks the listing by VIN and then by stock number. The result goes back as JSON in the "pack"
 * extra with RESULT_OK.
 */
package com.selvefen.glo3d.automotive.undercarriage.glover

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.InputFilter
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.afollestad.materialdialogs.MaterialDialog
import com.selvefen.glo3d.R
import com.selvefen.glo3d.SensitivePermit
import com.selvefen.glo3d.activity.ScreenOnActivity
import com.selvefen.glo3d.automotive.modelsearch.ModelSearchActivity
import com.selvefen.glo3d.automotive.pack.UndercarriageVidPack
import com.selvefen.glo3d.automotive.undercarriage.glover.utils.UnderCrgDialog
import com.selvefen.glo3d.automotive.vin.barcodex.BarcodeReader
import com.selvefen.glo3d.datapack.ModelPack
import com.selvefen.glo3d.dialog.ListDialog
import com.selvefen.glo3d.firebase.db.DbRef
import com.selvefen.glo3d.utils.JsonUtil
import com.selvefen.glo3d.utils.PrefManager
import com.selvefen.glo3d.utils.Utility
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener

class UnderCrgVinStockActivity : ScreenOnActivity() {

    lateinit var tvCarType: TextView
    lateinit var etVin: EditText
    private lateinit var tvScanVin: TextView
    lateinit var etStock: EditText
    private lateinit var tvScanStockNumber: TextView
    private lateinit var btnStartCapture: Button
    lateinit var mDlgHlp: UnderCrgDialog
    lateinit var mPref: PrefManager

    /**
     * States passed through the validation callbacks. Checking is sent at once, before the async
     * read starts, so a loading dialog can show. The other values are final outcomes of one
     * lookup.
     */
    enum class ValidateData {
        NotValid, Error, UnderCrgExist, UnderCrgNotExist,
        ModelVinExist, ModelVinNotExist,
        ModelStockNotExist, ModelStockExist, Checking
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_under_crg_vin_stock)
        mPref = PrefManager(this)
        mDlgHlp = UnderCrgDialog(this)
        setupUI()

        // Present when the caller passed a pack through start(). Its stored car type key is turned
        // into a display title, because the rest of the screen works with titles.
        intent.getStringExtra("pack")?.let {
            JsonUtil.getPack(it, UndercarriageVidPack::class.java).let { pack ->
                tvCarType.text = carTypeTitle(pack.carType)
                etStock.setText(pack.stockNumber)
                etVin.setText(pack.vin)
            }
        }
    }

    private fun setupUI() {
        tvCarType = findViewById(R.id.tv_car_type)
        etVin = findViewById(R.id.et_vin_number)
        etVin.filters = arrayOf(InputFilter.AllCaps()) //All vin letters are uppercase
        tvScanVin = findViewById(R.id.btn_scan_vin)
        etStock = findViewById(R.id.et_stock_number)
        tvScanStockNumber = findViewById(R.id.btn_scan_stock)
        btnStartCapture = findViewById(R.id.btn_start_capture)

        // Camera permission is asked for on each tap before the scanner opens. The request code
        // tells onActivityResult which field gets the scanned value.
        tvScanVin.setOnClickListener {
            SensitivePermit(this).cameraPermit(object : SensitivePermit.Companion.IPermissionListener {
                override fun onPermissionResult(isGranted: Boolean) {
                    if (isGranted)
                        BarcodeReader.start(this@UnderCrgVinStockActivity, REQUEST_VIN_BARCODE_DETECTOR)
                }
            })
        }
        tvScanStockNumber.setOnClickListener {
            SensitivePermit(this).cameraPermit(object : SensitivePermit.Companion.IPermissionListener {
                override fun onPermissionResult(isGranted: Boolean) {
                    if (isGranted)
                        BarcodeReader.start(this@UnderCrgVinStockActivity, REQUEST_STOCK_BARCODE_DETECTOR)
                }
            })
        }
        btnStartCapture.setOnClickListener {
            validateVinStock()
        }
        findViewById<View>(R.id.btn_search).setOnClickListener {
            ModelSearchActivity.start(this, REQUEST_SEARCH_MODEL)
        }
        // The list shows the CAR_TYPES titles, and the chosen title goes straight into the text
        // view. getCarTypeId later maps that title back to its key.
        findViewById<View>(R.id.container_car_type).setOnClickListener {
            ListDialog(this, ArrayList<String>().apply { addAll(CAR_TYPES.values) }).apply {
                setListener { _, _, _, item ->
                    tvCarType.text = item
                }
            }.show("Car Type")
        }
    }

    /**
     * Handles the outcomes of the chained lookups. validDlg keeps the last dialog shown so the
     * success branches can dismiss the loading dialog before finishing.
     */
    private fun validateVinStock() {
        var validDlg : MaterialDialog? = null
        validateOnCapturedUnderCrg { validateData, pack ->
            when (validateData) {
                ValidateData.Checking ->
                    validDlg = mDlgHlp.showLoading("Searching on captured undercarriages")
                ValidateData.Error ->
                    validDlg = mDlgHlp.showMessage("Error", "Somethings went wrong, please try again!", "Ok")
                ValidateData.NotValid -> {
                    validDlg = mDlgHlp.showMessage("Info Not Valid", "You need to enter either VIN or Stock Number before starting!", "Ok")
                }
                ValidateData.UnderCrgExist -> {
                    // The dialog lists the VIN, then the stock number if the pack has one, and
                    // otherwise its capture date. For example, VIN "1ABC" with an empty stock
                    // number gives "1ABC\nCaptured On <date>".
                    val msg = pack!!.vin + (if(pack!!.stockNumber.isNotEmpty()) "\n${pack.stockNumber}" else "\nCaptured On ${Utility.fullDate(pack.createTs)}")
                    validDlg = mDlgHlp.showMessage("Duplicate Capture",
                        "You already have a captured undercarriage with the same VIN or Stock Number.\nWould you like to delete existing one and capture it again?\n$msg",
                        "Recapture", "Cancel")
                        { action ->
                            if (action == UnderCrgDialog.ActionRequest.Confirm) {
                                // On Recapture, the fields are reset to the existing capture's
                                // values, and then that same pack, not a new one, is returned.
                                etVin.setText(pack.vin)
                                etStock.setText(pack.stockNumber)
                                tvCarType.text = carTypeTitle(pack.carType)
                                startCaptureDuplicate(pack)
                            }
                        }
                }
                ValidateData.UnderCrgNotExist -> {
                    // When non-inventory capture is allowed, no listing check is made and a
                    // capture starts as soon as no earlier capture matches.
                    if (!mPref.generalUserSettings.isNonInvCaptureDisabled)
                        startCapture()
                    else {
                        validateVinOnModels { validateData ->
                            when (validateData) {
                                ValidateData.Error ->
                                    validDlg = mDlgHlp.showMessage("Error", "Somethings went wrong, please try again!", "Ok")
                                ValidateData.Checking -> {
                                    validDlg = mDlgHlp.showLoading("Searching Vin on listing")
                                }
                                ValidateData.ModelVinExist -> {
                                    // Closes the "Searching Vin on listing" loading dialog before
                                    // the activity finishes.
                                    validDlg?.dismiss()
                                    startCapture()
                                }
                                ValidateData.ModelVinNotExist -> {
                                    // When the VIN is not in the listing, the stock number gets a
                                    // second chance.
                                    validateStockOnModels { validateData ->
                                        when (validateData) {
                                            ValidateData.Error ->
                                                validDlg = mDlgHlp.showMessage("Error", "Somethings went wrong, please try again!", "Ok")
                                            ValidateData.Checking ->
                                                validDlg = mDlgHlp.showLoading("Searching StockNumber on listing")
                                            ValidateData.ModelStockExist -> {
                                                validDlg?.dismiss()
                                                startCapture()
                                            }
                                            ValidateData.ModelStockNotExist -> {
                                                validDlg = mDlgHlp.showMessage("Car Unit Not Found",
                                                    "We couldn't find any car units with this information. Please verify the VIN/Stock Number and try again.\n${getVin()}\n${getStockNumber()}",
                                                    "Ok")
                                            }
                                            else -> {}
                                        }
                                    }
                                }
                                else -> {}
                            }
                        }
                    }
                }
                else -> {}
            }
        }
    }

    /**
     * The VIN takes priority. If it is not empty, the query is by "vin" alone and the stock number
     * is ignored. For example, an empty VIN and stock "A12" query "stockNumber" = "A12". If both
     * are empty, NotValid is reported and no read happens.
     */
    private fun validateOnCapturedUnderCrg(callback: (ValidateData, UndercarriageVidPack?) -> Unit) {
        if (getVin().isEmpty() && getStockNumber().isEmpty())
            callback(ValidateData.NotValid, null)
        else {
            callback(ValidateData.Checking, null)
            val param = if (getVin().isEmpty()) "stockNumber" else "vin"
            (if (getVin().isEmpty()) getStockNumber() else getVin()).let {value ->
                DbRef.getInstance().getUndercarriageRef(param, value).addListenerForSingleValueEvent(object : ValueEventListener {
                    override fun onDataChange(dataSnapshot: DataSnapshot) {
                        if (dataSnapshot.exists()) {
                            val pack = UndercarriageVidPack()
                            // Only the first matching capture is used when several share the
                            // value.
                            dataSnapshot.children.first().let {
                                pack.fillFromDataSnapshot(it)
                            }
                            callback(ValidateData.UnderCrgExist, pack)
                        }
                        else callback(ValidateData.UnderCrgNotExist, null)
                    }
                    override fun onCancelled(databaseError: DatabaseError) {
                        callback(ValidateData.Error, null)
                    }
                })
            }

        }
    }

    /**
     * Reads models matching the VIN and fills a pack from the first child, if there is one. An
     * empty VIN always gives ModelVinNotExist, whatever the read returns. An unfilled pack counts
     * as found only if isValid() accepts it.
     */
    fun validateVinOnModels(callback: (ValidateData) -> Unit) {
        callback(ValidateData.Checking)
        DbRef.getInstance().getModelByVinRef(getVin()).addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                val pack = ModelPack()
                dataSnapshot.children.firstOrNull()?.let {
                    pack.fillFromDataSnapshot(it)
                }
                if (getVin().isNotEmpty() && pack.isValid())
                    callback(ValidateData.ModelVinExist)
                else
                    callback(ValidateData.ModelVinNotExist)
            }
            override fun onCancelled(databaseError: DatabaseError) {
                callback(ValidateData.Error)
            }
        })
    }

    /**
     * Reads the whole models node and compares each valid model's customFields["stock_number"]
     * with the typed stock number, stopping at the first match. The time taken grows with the
     * number of models stored. An empty stock number always ends as ModelStockNotExist.
     */
    fun validateStockOnModels(callback: (ValidateData) -> Unit) {
        callback(ValidateData.Checking)
        DbRef.getInstance().getModelsRef().addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                var validateData = ValidateData.ModelStockNotExist
                for (snapshot in dataSnapshot.children) {
                    val pack = ModelPack()
                    pack.fillFromDataSnapshot(snapshot)
                    if (getStockNumber().isNotEmpty() && pack.isValid() && pack.customFields["stock_number"] == getStockNumber()) {
                        validateData = ValidateData.ModelStockExist
                        break
                    }
                }
                callback(validateData)
            }

            override fun onCancelled(databaseError: DatabaseError) {
                callback(ValidateData.Error)
            }
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled or failed results leave all fields as they were.
        if (resultCode != Activity.RESULT_OK) return

        when (requestCode) {
            REQUEST_VIN_BARCODE_DETECTOR,
            REQUEST_STOCK_BARCODE_DETECTOR -> {
                if (data != null){
                    // Both scan requests read the same "vin_number" extra, and the request code
                    // decides which field receives it.
                    data.getStringExtra("vin_number")?.let {
                        if (requestCode == REQUEST_VIN_BARCODE_DETECTOR)
                            etVin.setText(it)
                        else
                            etStock.setText(it)
                    }
                }
            }

            REQUEST_SEARCH_MODEL -> {
                if (data != null) {
                    data.getStringExtra("model_pack")?.let { json ->
                        JsonUtil.getPack(json, ModelPack::class.java).let {
                            tvCarType.text = carTypeTitle(it.carType)
                            // The search result supplies the stock number from the "stock_number"
                            // attribute and the VIN from pin.
                            etStock.setText(it.getAttr("stock_number"))
                            etVin.setText(it.pin)
                        }
                    }
                }
            }
        }
    }

    /**
     * Read fresh from the views on each call, so every lookup and capture uses the current text.
     */
    fun getVin(): String = etVin.editableText.toString() ?: ""
    fun getStockNumber(): String = etStock.editableText.toString() ?: ""
    /**
     * Reverse lookup from the displayed title to its key, for example "Pickup Truck" gives
     * "pickupTruck". When no title matches, first() throws on the empty key set and "suv" is
     * returned.
     */
    private fun getCarTypeId() : String {
        return try {
            CAR_TYPES.filter { mapItem ->
                mapItem.value == tvCarType.text.toString()
            }.keys.first()
        } catch (e: Exception) {
            "suv"
        }
    }

    /**
     * Map lookup from a stored key to its title. A key missing from CAR_TYPES returns null, which
     * leaves the text view empty.
     */
    fun carTypeTitle(key: String) : String? {
        return try {
            CAR_TYPES[key]
        } catch (e: Exception) {
            "SUV"
        }
    }

    /**
     * Builds a new pack from the current fields and the car type key, then hands it to the caller
     * through setResult before finishing.
     */
    fun startCapture() {
        mDlgHlp.dismiss()
        val pack = UndercarriageVidPack()
        pack.vin = getVin()
        pack.stockNumber = getStockNumber()
        pack.carType = getCarTypeId()
        Intent().apply {
            putExtra("pack", JsonUtil.toJson(pack))
            setResult(Activity.RESULT_OK, this)
            finish()
        }
    }

    /**
     * Returns the existing capture pack unchanged, so the caller can identify the capture being
     * redone.
     */
    fun startCaptureDuplicate(pack: UndercarriageVidPack) {
        mDlgHlp.dismiss()
        Intent().apply {
            putExtra("pack", JsonUtil.toJson(pack))
            setResult(Activity.RESULT_OK, this)
            finish()
        }
    }

    companion object {
        /**
         * Request codes must differ so that onActivityResult can route each result.
         */
        private const val REQUEST_VIN_BARCODE_DETECTOR = 1000
        private const val REQUEST_STOCK_BARCODE_DETECTOR = 1001
        private const val REQUEST_SEARCH_MODEL = 1002
        /**
         * Keys are what packs store, and values are the titles shown in the picker and text view.
         */
        private val CAR_TYPES = hashMapOf(
            "largeSedan" to "Large Sedan",
            "smallSedan" to "Small/Medium Sedan",
            "hatchback" to "Hatchback/Cross Over",
            "suv" to "SUV",
            "coupe" to "Coupe",
            "minivan" to "Minivan",
            "pickupTruck" to "Pickup Truck",
            "sport" to "Sport")

        /**
         * The pack is optional, and without it the screen opens with empty fields. The caller
         * receives the outcome in its own onActivityResult under this request code.
         */
        fun start(context: AppCompatActivity, pack: UndercarriageVidPack?, requestCode: Int) {
            Intent(context, UnderCrgVinStockActivity::class.java).apply {
                pack?.let { putExtra("pack", JsonUtil.toJson(it)) }
                context.startActivityForResult(this, requestCode)
            }
        }
    }

    override fun onBackPressed() {
        // Back navigation needs confirmation in a dialog, and only Confirm calls super. Leaving
        // this way sets no result, so the caller gets RESULT_CANCELED.
        mDlgHlp.showHome { if (it == UnderCrgDialog.ActionRequest.Confirm) super.onBackPressed() }
    }
}
