/*
 * Shows and collects the specification fields for one vehicle pack during a capture workflow.
 * onCreate reads the pack from the intent and starts watching the database connection flag. It
 * then shows a waiting dialog and loads the field template for the pack's vertical. Once the
 * template arrives, edit mode copies the saved values into the fields; otherwise triggerDecoder
 * picks a stock lookup through the web API, a VIN decode, or nothing. Each decode path ends in
 * initUI, which dismisses the dialog and fills the views and adapter. Next writes the adapter's
 * values back into the pack and advances the workflow, while back returns it to the previous step.
 */
package com.selvefen.glo3d.automotive.specs

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.MaterialDialog
import com.selvefen.glo3d.R
import com.selvefen.glo3d.SensitivePermit
import com.selvefen.glo3d.activity.ScreenOnActivity
import com.selvefen.glo3d.automotive.pack.AutomotivePack
import com.selvefen.glo3d.automotive.workflow.WorkFlowState
import com.selvefen.glo3d.automotive.workflow.WorkFlowUtils
import com.selvefen.glo3d.datapack.ChromeVINDecipher
import com.selvefen.glo3d.datapack.ModelDecodedVINPack
import com.selvefen.glo3d.datapack.ModelPack
import com.selvefen.glo3d.datapack.ModelTemplatePack
import com.selvefen.glo3d.datapack.ResultVINDecoder
import com.selvefen.glo3d.dialog.DialogHelper
import com.selvefen.glo3d.dto.DecodedModel
import com.selvefen.glo3d.ext.hideKeyboard
import com.selvefen.glo3d.firebase.db.DbInteractor
import com.selvefen.glo3d.firebase.db.DbRef
import com.selvefen.glo3d.firebase.db.DbVerticals
import com.selvefen.glo3d.utils.JsonUtil
import com.selvefen.glo3d.utils.PrefManager
import com.selvefen.glo3d.utils.Utility
import com.selvefen.glo3d.webapi.IWebApiCallback
import com.selvefen.glo3d.webapi.WebApiInteractor
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener

class AutomotiveSpecsActivity : ScreenOnActivity() {

    private lateinit var tv_status: TextView
    private lateinit var atv_name: AutoCompleteTextView
    private lateinit var tv_vin: TextView
    private lateinit var tv_stock: TextView
    private lateinit var btn_next: Button
    private lateinit var btn_back: Button

    private lateinit var mAutoPack: AutomotivePack
    private lateinit var mPref: PrefManager

    private lateinit var mAutomotiveSpecAdapter: AutomotiveSpecsAdapter

    /**
     * Holds the visible spec fields; the decoders write values into it before initUI hands its
     * fields to the adapter, and loadVerticalSpecs replaces it whenever specs are reloaded.
     */
    private lateinit var mModelTemplate: ModelTemplatePack
    /**
     * Written only by the connection listener and read by callVINDecipher to choose between
     * decoding and the offline dialog; it stays false until the first connection value arrives.
     */
    private var isConnected: Boolean = false

    private var mWaitingDialog: MaterialDialog? = null

    private var mConnectionListener: ValueEventListener? = null

    private var isEditMode: Boolean = false

    companion object {
        /**
         * Asks for camera permission first, and only when it is granted serializes the pack to
         * JSON and launches the screen; a denial launches nothing.
         */
        fun start(
            context: AppCompatActivity,
            automotivePack: AutomotivePack,
            isEditMode: Boolean
        ) {
            SensitivePermit(context).cameraPermit(object : SensitivePermit.Companion.IPermissionListener {
                override fun onPermissionResult(isGranted: Boolean) {
                    if (isGranted) {
                        val startIntent = Intent(context, AutomotiveSpecsActivity::class.java)
                        startIntent.putExtra("automotive_pack", JsonUtil.toJson(automotivePack))
                        startIntent.putExtra("is_edit_mode", isEditMode)
                        context.startActivity(startIntent)
                    }
                }
            })
        }
    }

    init{
        mModelTemplate = ModelTemplatePack()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_automotive_specs)

        setupToolbar()

        mPref = PrefManager(this)

        // The pack arrives as JSON under the same "automotive_pack" key that start writes.
        mAutoPack = JsonUtil.getPack(intent.getStringExtra("automotive_pack"), AutomotivePack::class.java)
        isEditMode = intent.getBooleanExtra("is_edit_mode", false)

        setupUI()

        // show waiting dialog to fetch vin specs
        mWaitingDialog = DialogHelper.showWaitingDialog(this, "Processing", getString(R.string.please_wait_dots))

        // The listener is kept so onDestroy can detach it; a missing value counts as disconnected.
        mConnectionListener = DbRef.getInstance().connectionRef.addValueEventListener(object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                isConnected = dataSnapshot.getValue(Boolean::class.java) ?: false
            }

            override fun onCancelled(databaseError: DatabaseError) {
                isConnected = false
            }
        })

        // Runs after setupUI, so the adapter and views exist before any load result calls initUI.
        loadVerticalSpecs()
    }

    override fun onDestroy() {
        // Detaches the connection listener so it stops updating this activity after it is
        // destroyed.
        mConnectionListener?.let { DbRef.getInstance().connectionRef.removeEventListener(it) }
        super.onDestroy()
    }

    private fun loadVerticalSpecs() {
        mModelTemplate = ModelTemplatePack() // clear previous specs when vertical changes
        // fetch vertical specs
        val verticalSpecsRef = DbVerticals(mAutoPack.verticalType).verticalSpecsTemplate
        // A one-shot read whose result goes to mCustomFieldListener.
        verticalSpecsRef.addListenerForSingleValueEvent(mCustomFieldListener)
    }

    private val mCustomFieldListener = object : ValueEventListener {

        // Fills the template, drops deleted or hidden fields, then sorts the rest by inputOrder,
        // so fields with orders 3, 1, 2 are shown as 1, 2, 3.
        override fun onDataChange(dataSnapshot: DataSnapshot) {
            mModelTemplate.fillFromDataSnapshot(dataSnapshot)

            mModelTemplate.fields = mModelTemplate.fields.filter { !it.isDeleted && !it.isHidden }.toMutableList()
            mModelTemplate.fields.sortBy { it.inputOrder }

            // In edit mode the saved values are matched to fields by id and no decoder runs; a
            // field with no saved match gets "".
            if (isEditMode) {
                mModelTemplate.fields.forEach { specField ->
                    specField.defaultValue = mAutoPack.carSpecs.find { it.id == specField.id }?.defaultValue?: ""
                }
                initUI()
            } else {
                triggerDecoder()
            }
        }

        override fun onCancelled(databaseError: DatabaseError) {
            // If the template read is cancelled, the screen closes without moving the workflow.
            finish()
        }
    }

    /**
     * Only binds views and listeners; data reaches them later in initUI.
     */
    private fun setupUI() {
        tv_status = findViewById(R.id.tv_status)
        atv_name = findViewById(R.id.atv_name)

        tv_vin = findViewById(R.id.tv_vin)
        tv_stock = findViewById(R.id.tv_stock)
        btn_next = findViewById(R.id.btn_next)
        btn_back = findViewById(R.id.btn_back)

        // car specs list
        val mLayoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        mAutomotiveSpecAdapter = AutomotiveSpecsAdapter(this)
        findViewById<RecyclerView>(R.id.recycler_car_specs).apply {
            layoutManager = mLayoutManager
            itemAnimator = DefaultItemAnimator()
            adapter = mAutomotiveSpecAdapter
        }

        btn_back.setOnClickListener { onBackPressed() }
        btn_next.setOnClickListener {
            hideKeyboard()
            // Clearing first means a repeated press replaces the specs rather than appending
            // duplicates; each value is also stored as a suggestion under its field id.
            mAutoPack.carSpecs.clear()
            mAutomotiveSpecAdapter.getFilledData().forEach { specs ->
                mPref.addAutomotivePropSuggestions(specs.id, specs.defaultValue)
                mAutoPack.carSpecs.add(specs)
            }
            mAutoPack.name = atv_name.editableText?.toString()
            WorkFlowUtils(this, mAutoPack.verticalType).startNextStep(mAutoPack, WorkFlowState.CarSpecs)
            finish()
        }

        tv_status.setOnClickListener {
            // The dialog edits a temporary ModelPack holding the current status, and the callback
            // copies that status back and restyles the label.
            val model = ModelPack().apply { this.status = mAutoPack.status }
            DialogHelper.showChangeModelStatusDialog(this, model) { _, _, _, _ ->
                mAutoPack.status = model.status
                tv_status.text = Utility.getSoldStyle(mAutoPack.status)
            }
        }

        // Tapping the VIN or stock label returns to the previous workflow step, the same as back.
        tv_vin.setOnClickListener { onBackPressed() }
        tv_stock.setOnClickListener { onBackPressed() }
    }

    /**
     * Every load path ends here, whether decoding succeeded, failed or was skipped.
     */
    private fun initUI() {
        mWaitingDialog?.dismiss()

        // An empty description is filled from the current vertical's default description marked
        // isDefault, or "" when none is marked.
        if(mAutoPack.desc.isNullOrEmpty()) {
            mAutoPack.desc = mPref.getCurrentVerticalSettings().defaultDescriptions.find {
                it.isDefault
            }?.content ?: ""
        }

        tv_status.text = Utility.getSoldStyle(mAutoPack.status)
        tv_vin.text = Utility.getTextLabeled("VIN", mAutoPack.vinNumber)
        tv_stock.text = Utility.getTextLabeled("Stock Number", mAutoPack.stockNumber)
        atv_name.setText(mAutoPack.name)

        // Each field's unit is looked up by field id in the user's default units.
        mModelTemplate.fields.forEach { model ->
            model.unit = mPref.getGeneralUserSettings().defaultUnits[model.id]
        }
        // The stock_number field always shows the pack's stock number, overriding any decoded
        // value.
        mModelTemplate.fields.find { it.id == "stock_number" }?.defaultValue = mAutoPack.stockNumber

        mAutomotiveSpecAdapter.addItems(mModelTemplate.fields)

        // Recapture packs skip the screen: performClick runs the back or next handler at once, so
        // edit mode goes back and a new capture goes forward with the values just filled.
        if (mAutoPack.isRecapture) {
            if (isEditMode) {
                btn_back.performClick()
            } else {
                btn_next.performClick()
            }
        }
    }

    private fun setupToolbar() {
        supportActionBar!!.apply {
            setHomeButtonEnabled(true)
            setDisplayHomeAsUpEnabled(true)
            setHomeAsUpIndicator(R.drawable.ic_arrow_left_white_24dp)
        }
        title = "Specs"
    }

    /**
     * Only the home/up item is handled, and it takes the same path as the back button.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                return true
            }
        }
        return false
    }

    override fun onBackPressed() {
        // The workflow opens the previous step before this screen finishes.
        WorkFlowUtils(this, mAutoPack.verticalType).startPrevStep(mAutoPack, WorkFlowState.CarSpecs)
        super.onBackPressed()
    }

    /**
     * The order matters: with the isArrow setting on, the stock lookup runs even when a VIN is
     * present, and Retry in the offline dialog comes back through here.
     */
    private fun triggerDecoder() {
        when {
            // GLO decode via the web API
            mPref.getUser()!!.inboundSettings!!.isArrow -> gloDecode()
            // decode the VIN when one was entered
            mAutoPack.vinNumber.isNullOrEmpty().not() -> callVINDecipher(mAutoPack.isAdvanceVinDecipherEnabled)
            // no actions required
            else -> initUI()
        }
    }

    /**
     * Offline, it either skips decoding or asks the user; online, it uses the database request and
     * response flow when advanced decoding is on, and the web API otherwise.
     */
    private fun callVINDecipher(isAdvanceVINDecipher: Boolean) {
        // Internet Connection is not present
        if (isConnected.not()) {
            // check if "don't check vin" is selected
            val dontCheckInternet = mPref.getBoolValue("dont_check_vin_decipher_internet")
            // A previously ticked "don't check" box under the same key as the dialog skips
            // decoding and shows the fields undecoded.
            if (dontCheckInternet) {
                initUI()
            } else {
                mWaitingDialog?.dismiss()
                // Retry reruns triggerDecoder, which reads isConnected again as last set by the
                // connection listener.
                DialogHelper.showAlertCheckBoxDialog(this, "dont_check_vin_decipher_internet",
                    "Network Error", "Please connect to the internet if you wish to populate the VIN specs.",
                    "Retry", "Cancel",
                    MaterialDialog.SingleButtonCallback { _, _ ->
                        triggerDecoder()
                    },
                    MaterialDialog.SingleButtonCallback { _, _ ->
                        initUI()
                    })
            }
        } else if(isAdvanceVINDecipher) { // decode vin using Chrome
            // The listener is attached to the request child before the request is written, so
            // every update to that child reaches it.
            val requestChildName = DbInteractor.getInstance().advanceVinDecipherRequestId
            val requestListener = object: ValueEventListener {
                // Each update rebuilds decodedVINPack with the current time, and the listener
                // stays attached until the pack reports fail or done.
                override fun onDataChange(dataSnapshot: DataSnapshot) {
                    mAutoPack.decodedVINPack = ModelDecodedVINPack().apply {
                        this.fillFromDataSnapshot(dataSnapshot)
                        this.timestamp = System.currentTimeMillis()
                    }

                    // On failure it stops listening and shows the fields undecoded; when done, it
                    // reads the decoded data stored for this VIN.
                    if (mAutoPack.decodedVINPack?.isFail == true) {
                        DbRef.getInstance().advanceVinDecipherRequestRef.child(requestChildName)
                            .removeEventListener(this)
                        initUI()
                    }
                    if (mAutoPack.decodedVINPack?.isDone == true) {
                        DbRef.getInstance().advanceVinDecipherRequestRef.child(requestChildName)
                            .removeEventListener(this)
                        readChromeData(mAutoPack.vinNumber)
                    }
                }

                override fun onCancelled(databaseError: DatabaseError) {
                    DbRef.getInstance().advanceVinDecipherRequestRef.child(requestChildName)
                        .removeEventListener(this)
                    initUI()
                }
            }
            DbRef.getInstance().advanceVinDecipherRequestRef.child(requestChildName)
                .addValueEventListener(requestListener)

            // Writes the request for this VIN under the child being watched.
            DbInteractor.getInstance()
                .setAdvanceVinDecipherRequest(requestChildName, "", mAutoPack.vinNumber)
        }
        // decode vin using GLO
        else {
            // Only the first result's features are copied into the pack, and the result fills the
            // template specs; a null or empty result goes straight to initUI with nothing filled.
            WebApiInteractor.getInstance().decodeVin(mAutoPack.vinNumber, object: IWebApiCallback<ResultVINDecoder?> {
                override fun onSuccess(result: ResultVINDecoder?) {
                    result?.takeIf { it.results.isNotEmpty() }?.let {
                        val decodedVin = it.results[0]
                        decodedVin.fillFeatures(mAutoPack.decipheredVINFeatures)
                        it.fillSpecs(mModelTemplate)
                    }
                    initUI()
                }

                override fun onFailure(message: String?) {
                    initUI()
                }
            })
        }
    }

    /**
     * A single read of the decoded data for the VIN fills the template specs and the pack's
     * features, then shows them; a cancelled read shows the fields undecoded.
     */
    private fun readChromeData(vin: String?) {
        val listener = object: ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                val model = ChromeVINDecipher().apply { this.fillFromDataSnapshot(dataSnapshot) }
                model.fillSpecs(mModelTemplate)
                model.fillFeatures(mAutoPack.decipheredVINFeatures)
                initUI()
            }

            override fun onCancelled(databaseError: DatabaseError) {
                initUI()
            }
        }
        DbRef.getInstance().getChromeVinDecipherRef(vin).addListenerForSingleValueEvent(listener)
    }

    private fun gloDecode() {
        // Looks up the stock number for the signed-in user's id.
        WebApiInteractor.getInstance()
            .gloDecode(mPref.getUser()!!.id, mAutoPack.stockNumber,
                object : IWebApiCallback<DecodedModel?> {
                override fun onSuccess(result: DecodedModel?) {
                    // A null result gives a null location, which counts as a mismatch unless the
                    // user's location is null too; a mismatch offers only a button that goes back.
                    val location = result?.specifications?.get("location")
                    if (location != mPref.getUser()!!.inboundSettings.location) {
                        mWaitingDialog?.dismiss()
                        DialogHelper.showAlertDialog(this@AutomotiveSpecsActivity,
                                "Stock Mismatch",
                                "The stock number you entered does not belong to your branch. It is associated with $location branch.",
                                "Edit Stock",
                                null,
                                MaterialDialog.SingleButtonCallback { _, _ ->
                                    onBackPressed()
                                })

                    } else if (checkVertical(result?.category)) {
                        // When the category matches, each field takes the value under its id, null
                        // where absent, and the description and listing URL are overwritten. When
                        // it differs, checkVertical reloads the template and this callback stops;
                        // the reload returns through triggerDecoder.
                        mModelTemplate.fields.forEach { specField ->
                            specField.defaultValue = result?.specifications?.get(specField.id)
                        }
                        mAutoPack.desc = result?.description
                        mAutoPack.listingUrl = result?.listingUrl
                        initUI()
                    }
                }

                override fun onFailure(message: String?) {
                    mWaitingDialog?.dismiss()
                    // The Capture button continues without decoded data; when non-inventory
                    // capture is disabled, the positive button is null, leaving only Edit Stock.
                    var errorMessage = ""
                    var positiveButtonText: String? = "Capture"
                    if (mPref.getGeneralUserSettings().isNonInvCaptureDisabled) {
                        errorMessage =
                            "Stock number not found in your listing. Please review entered stock number and try again!"
                        positiveButtonText = null
                    } else {
                        errorMessage =
                            "Stock number not found in your listing. Would you like to continue capturing?"
                    }

                    DialogHelper.showAlertDialog(this@AutomotiveSpecsActivity,
                            "Stock Not Found",
                            errorMessage,
                            positiveButtonText,
                            "Edit Stock",
                            MaterialDialog.SingleButtonCallback { _, _ ->
                                initUI()
                            },
                            MaterialDialog.SingleButtonCallback { _, _ ->
                                onBackPressed()
                            })
                }
            })
    }

    /**
     * With pack vertical "A" and category "B", the pack switches to "B", specs reload and the
     * result is false; a null category or a matching one returns true.
     */
    private fun checkVertical(category: String?): Boolean {
        category?.let {
            if (mAutoPack.verticalType != category) {
                mAutoPack.verticalType = category
                loadVerticalSpecs()
                return false
            }
        }
        return true
    }
}
