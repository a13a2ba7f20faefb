/*
 * Lets the user edit a model's VIN, stock number, name, description, status and custom fields.
 * start refuses inbound packs and otherwise passes the pack to onCreate as a JSON extra. onCreate
 * decodes the pack, binds and fills the views, then shows a waiting dialog while the user's
 * default template is read once; mCustomFieldListener fills the adapter from that template. Save
 * runs checkVin, then checkStockNumber, then save; each check may query the database first and can
 * stop with an alert. save rebuilds the pack's custom fields only from the adapter, so
 * stock-number edits reach the pack only through the adapter.
 */
package com.selvefen.glo3d.activity.edit

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.MaterialDialog
import com.selvefen.glo3d.R
import com.selvefen.glo3d.activity.ScreenOnActivity
import com.selvefen.glo3d.automotive.featurerep.FeatureRepEditActivity
import com.selvefen.glo3d.automotive.settings.desc.DefaultDescActivity
import com.selvefen.glo3d.automotive.specs.AutomotiveSpecsAdapter
import com.selvefen.glo3d.datapack.ModelCustomFieldPack
import com.selvefen.glo3d.datapack.ModelPack
import com.selvefen.glo3d.datapack.ModelTemplatePack
import com.selvefen.glo3d.dialog.DialogHelper
import com.selvefen.glo3d.firebase.AuthRef
import com.selvefen.glo3d.firebase.db.DbInteractor
import com.selvefen.glo3d.firebase.db.DbRef
import com.selvefen.glo3d.utils.JsonUtil
import com.selvefen.glo3d.utils.PrefManager
import com.selvefen.glo3d.utils.Utility
import com.selvefen.glo3d.view.IconEditText
import com.google.android.material.tabs.TabLayout
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import java.util.Collections

class EditModelInfoActivity : ScreenOnActivity() {
    private lateinit var etVin: IconEditText
    private lateinit var etStockNumber: IconEditText
    private lateinit var etName: IconEditText
    private lateinit var etDescription: IconEditText
    private lateinit var mCustomFieldAdapter: AutomotiveSpecsAdapter
    private lateinit var recyclerCustomField: RecyclerView
    /**
     * Stays null until onCreate shows the dialog; mCustomFieldListener dismisses it once the
     * template rows are in the adapter.
     */
    private var mWaitingDialog: MaterialDialog? = null

    private lateinit var tvStatus: TextView
    private lateinit var vAddFields: LinearLayout

    /**
     * Decoded in onCreate before setupUI and initUI run, because initUI reads it at once to fill
     * the views.
     */
    private lateinit var mModelPack: ModelPack
    /**
     * Filled by mCustomFieldListener; its fields become the adapter's rows.
     */
    private val mModelTemplate = ModelTemplatePack()

    companion object {
        const val REQUEST_CODE_DEFAULT_DESC = 100

        // For an inbound pack only a read-only alert appears and no activity is started. Otherwise
        // the whole pack travels as a JSON string under "model_pack".
        fun start(context: Context, modelPack: ModelPack) {
            if (modelPack.isInbound) {
                DialogHelper.showAlertDialog(context, "Read Only Info", "You can't edit Inbound model info!", "Got It!")
                return
            }
            val intent = Intent(context, EditModelInfoActivity::class.java)
            intent.putExtra("model_pack", JsonUtil.toJson(modelPack))
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_model_info)
        // Must come before initUI, which reads mModelPack, and initUI must come before the
        // template read, because the listener adds rows to mCustomFieldAdapter.
        mModelPack = JsonUtil.getPack(intent.getStringExtra("model_pack"), ModelPack::class.java)
        setupUI()
        initUI()
        mWaitingDialog = DialogHelper.showWaitingDialog(this, "Loading", getString(R.string.please_wait_dots))
        val userId = AuthRef.getInstance().userId
        // Single-value read: the listener runs once, and the adapter stays empty until it does.
        DbRef.getInstance().getDefaultModelTemplateRef(userId).addListenerForSingleValueEvent(mCustomFieldListener)
    }

    private fun setupUI() {
        recyclerCustomField = findViewById(R.id.recycler_custom_field)
        etVin = findViewById(R.id.et_vin)
        etStockNumber = findViewById(R.id.et_stock_number)
        etName = findViewById(R.id.et_name)
        etDescription = findViewById(R.id.et_description)
        tvStatus = findViewById(R.id.tv_status)
        vAddFields = findViewById(R.id.ll_add_fields)
    }

    private fun initUI() {
        val layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        mCustomFieldAdapter = AutomotiveSpecsAdapter(this)
        recyclerCustomField.layoutManager = layoutManager
        recyclerCustomField.itemAnimator = DefaultItemAnimator()
        recyclerCustomField.adapter = mCustomFieldAdapter

        etVin.setText(mModelPack.pin.toString())
        // The filter is installed after setText, so the stored VIN is shown as it is and only text
        // typed later is made uppercase.
        etVin.filters = arrayOf<InputFilter>(InputFilter.AllCaps())

        etStockNumber.setText(mModelPack.getAttr("stock_number").toString())
        etStockNumber.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // Each edit is handed to the adapter under the "stock_number" key, since save
                // takes custom fields from the adapter and never reads this view.
                mCustomFieldAdapter.update("stock_number", s?.toString() ?: "")
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })
        etName.setText(mModelPack.name.toString())
        etDescription.setText(mModelPack.description.toString())
        tvStatus.text = Utility.getSoldStyle(mModelPack.status)

        vAddFields.setOnClickListener {
            // The cap counts every row in the adapter, template rows included; with 40 rows the
            // alert shows and no dialog opens.
            if (mCustomFieldAdapter.itemCount >= 40){
                DialogHelper.showAlertDialog(this, "Custom fields", "You can not set more than 40 custom fields.", "Ok")
                return@setOnClickListener
            }
            // The new row is built with the current item count as the last argument, and the
            // dialog's second value becomes its defaultValue before it is added to the adapter.
            DialogHelper.showNewCustomFieldDialog(this) { s, s1 ->
                mCustomFieldAdapter.addItem(
                    DbInteractor.getInstance().addCustomFieldToTemplate(null, s, "", true, "", mCustomFieldAdapter.itemCount).also { it.defaultValue = s1 }
                )
            }
        }

        findViewById<View>(R.id.tv_select_desc).setOnClickListener {
            // REQUEST_CODE_DEFAULT_DESC is the request code that onActivityResult checks.
            DefaultDescActivity.start(this, mModelPack.verticalType, REQUEST_CODE_DEFAULT_DESC)
        }

        tvStatus.setOnClickListener {
            // The status dialog works on a scratch pack holding only the status. The value is
            // copied back to mModelPack only inside the callback, so closing the dialog without a
            // choice leaves it unchanged.
            val modelPack = ModelPack().also {
                it.status = mModelPack.status
            }
            DialogHelper.showChangeModelStatusDialog(this, modelPack) { dialog, item, which, text ->
                mModelPack.status = modelPack.status
                tvStatus.text = Utility.getSoldStyle(mModelPack.status)
            }
        }

        val tabLayout = findViewById<TabLayout>(R.id.tab_filter)
        val tabOne = tabLayout.newTab()
        tabOne.text = "Edit Info"
        tabLayout.addTab(tabOne, true)
        val tabTwo = tabLayout.newTab()
        tabTwo.text = "Feature Report"
        tabLayout.addTab(tabTwo)
        val tabThree = tabLayout.newTab()
        tabThree.text = "More Info"
        tabLayout.addTab(tabThree)
        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(p0: TabLayout.Tab?) {
                // Choosing "Feature Report" closes this screen without saving and opens the
                // feature report editor with the same pack.
                if (p0?.position == 1) {
                    finish()
                    FeatureRepEditActivity.start(this@EditModelInfoActivity, mModelPack)
                } else if (p0?.position == 2) {
                    DialogHelper.showModelInfoDialog(this@EditModelInfoActivity, mModelPack)
                    // Going back to tab 0 keeps "Edit Info" highlighted and lets "More Info" be
                    // selected again, since reselecting a tab does not call onTabSelected.
                    tabLayout.getTabAt(0)?.select()
                }
            }

            override fun onTabReselected(p0: TabLayout.Tab?) {}
            override fun onTabUnselected(p0: TabLayout.Tab?) {}
        })

        findViewById<View>(R.id.btn_cancel).setOnClickListener {
            finish()
        }

        findViewById<View>(R.id.btn_save).setOnClickListener {
            // Saving always goes through the duplicate checks first; save runs only after they
            // pass.
            checkVin()
        }
    }

    private val mCustomFieldListener: ValueEventListener = object : ValueEventListener {
        override fun onDataChange(dataSnapshot: DataSnapshot) {
            val prefManager = PrefManager(this@EditModelInfoActivity)
            mModelTemplate.fillFromDataSnapshot(dataSnapshot)
            val fields: MutableList<ModelCustomFieldPack> = mModelTemplate.fields
            // Sorts in ascending order value, for example orders 2, 0, 1 become 0, 1, 2, so rows
            // appear in template order.
            if (fields.size > 1) {
                Collections.sort(fields) { left: ModelCustomFieldPack, right: ModelCustomFieldPack -> left.order.compareTo(right.order) }
            }
            for (pack: ModelCustomFieldPack in mModelTemplate.fields) {
                // Deleted template fields get no row, so save drops any value they held in
                // customFields.
                if (pack.isDeleted){
                    continue
                }
                // The row starts with this model's stored value for the field id; an id the model
                // lacks gives the map's missing-key result.
                pack.defaultValue = mModelPack.customFields[pack.id]
                val userSettings = prefManager.userSettings
                // The unit comes from the locally saved user settings for this field id, not from
                // the template.
                pack.unit = userSettings.getUnit(pack.id)
                mCustomFieldAdapter.addItem(pack)
            }
            mWaitingDialog?.dismiss()
        }

        override fun onCancelled(databaseError: DatabaseError) {
            // If the template read fails, the screen closes and nothing is edited.
            finish()
        }
    }

    private fun checkVin() {
        val vin = etVin.editableText.toString()
        val sn = etStockNumber.editableText.toString()
        val oldVin = mModelPack.pin
        val oldStockNumber = mModelPack.getAttr("stock_number")
        // Nothing changed that needs a duplicate check
        if ((vin.isEmpty() || vin == oldVin) && (sn.isEmpty() || sn == oldStockNumber)) {
            save()
            return
        }
        if (vin.isNotEmpty() && vin != oldVin) {
            // Only the first child of the VIN query is read; if it makes a valid pack, the alert
            // shows and nothing is saved.
            DbRef.getInstance().getModelByVinRef(vin).addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onDataChange(snapshot: DataSnapshot) {
                    val m = ModelPack()
                    snapshot.children.firstOrNull()?.let { m.fillFromDataSnapshot(it) }
                    if (m.isValid){
                        DialogHelper.showAlertDialog(this@EditModelInfoActivity, "Duplicate VIN", "You already have a listing with the same VIN.\nVIN: $vin", "Got It")
                    }else{
                        // The VIN is free, so the stock number is checked next with the same
                        // values read at the start.
                        checkStockNumber(sn, oldStockNumber)
                    }
                }

                override fun onCancelled(error: DatabaseError) {

                }
            })
        }else{
            checkStockNumber(sn, oldStockNumber)
        }
    }

    /**
     * An empty or unchanged stock number saves at once. Otherwise every model under the models
     * reference is loaded and scanned, and the first valid one whose "stock_number" custom field
     * equals sn stops the save.
     */
    private fun checkStockNumber(sn: String, oldSn: String){
        if (sn.isEmpty() || sn == oldSn) {
            save()
        }else{
            DbRef.getInstance().getModelsRef().addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onDataChange(snapshot: DataSnapshot) {
                    var isDuplicate = false
                    for (child in snapshot.children){
                        val m = ModelPack()
                        m.fillFromDataSnapshot(child)
                        if (m.isValid && m.customFields["stock_number"] == sn){
                            isDuplicate = true
                            break
                        }
                    }
                    if (isDuplicate){
                        DialogHelper.showAlertDialog(this@EditModelInfoActivity, "Duplicate Stock Number", "You already have a listing with the same Stock Number.\nStock Number: $sn", "Got It")
                    }else{
                        save()
                    }
                }

                override fun onCancelled(error: DatabaseError) {

                }
            })
        }
    }

    fun save() {
        // VIN, name and description are taken from the views as they are now, while status was
        // already set on the pack by the status dialog.
        mModelPack.pin = etVin.editableText.toString()
        mModelPack.name = etName.editableText.toString()
        mModelPack.description = etDescription.editableText.toString()
        // Clearing first means only fields returned by getFilledData survive; anything else the
        // pack held in customFields is removed.
        mModelPack.customFields.clear()
        for (item in mCustomFieldAdapter.getFilledData()){
            mModelPack.customFields[item.id] = item.defaultValue
        }
        // The screen closes right after the update call, so it does not wait for any result.
        DbInteractor.getInstance().updateModelInfo(mModelPack)
        finish()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a result for REQUEST_CODE_DEFAULT_DESC with RESULT_OK is used; it replaces the
        // description in both the pack and the text field.
        if (requestCode == REQUEST_CODE_DEFAULT_DESC && resultCode == Activity.RESULT_OK) {
            mModelPack.description = data?.getStringExtra("default_desc")
            etDescription.setText(mModelPack.description.toString())
        }
    }
}
