/*
 * Screen for managing the custom fields of the user's default model template. On create it reads
 * the shared car-spec catalogue once, and only after that succeeds does it read the user's
 * template. It then fills the list with the template's non-deleted fields, in input order. Adding
 * a field, or deleting and editing one from a row's popup, updates the list and writes through
 * DbInteractor at once. Leaving the screen saves the units of fields that have one to preferences
 * and to user settings, then closes after a fixed delay.
 */
package com.selvefen.glo3d.automotive.settings.specs

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.MenuItem
import android.view.View
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.afollestad.materialdialogs.MaterialDialog
import com.selvefen.glo3d.R
import com.selvefen.glo3d.activity.ScreenOnActivity
import com.selvefen.glo3d.adapter.ModelCustomFieldAdapter
import com.selvefen.glo3d.datapack.ModelCustomFieldPack
import com.selvefen.glo3d.datapack.ModelTemplatePack
import com.selvefen.glo3d.datapack.UnitPack
import com.selvefen.glo3d.dialog.DialogHelper
import com.selvefen.glo3d.dialog.ListDialog
import com.selvefen.glo3d.firebase.AuthRef
import com.selvefen.glo3d.firebase.db.DbInteractor
import com.selvefen.glo3d.firebase.db.DbRef
import com.selvefen.glo3d.utils.PrefManager
import com.selvefen.glo3d.utils.Utility
import com.selvefen.glo3d.view.recycle.SimpleItemTouchHelperCallback
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import com.yalantis.ucrop.view.popup.PopupBuilder
import com.yalantis.ucrop.view.popup.PopupItem

class AutomotiveSpecsSetting : ScreenOnActivity() {

    /**
     * Filled by mCarSpecTemplateListener with every car spec offered by the catalogue;
     * mModelTemplate holds the user's own template, loaded after it.
     */
    private val mCarSpecTemplate = ModelTemplatePack()
    private val mModelTemplate = ModelTemplatePack()
    private lateinit var mPrefMgr: PrefManager
    private lateinit var mModelCustomFieldAdapter: ModelCustomFieldAdapter
    /**
     * Null until initUI runs; the drag listener uses a safe call, so a drag before then does
     * nothing.
     */
    private var mItemTouchHelper: ItemTouchHelper? = null

    companion object {

        fun start(context: AppCompatActivity) {
            val intent = Intent(context, AutomotiveSpecsSetting::class.java)
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_automotive_specs_setting)

        mPrefMgr = PrefManager(this)
        setupToolbar()

        // A single-value read, so later changes to the catalogue are not picked up while the
        // screen is open.
        DbRef.getInstance().carSpecsTemplateRef.addListenerForSingleValueEvent(mCarSpecTemplateListener)

        // Runs before either read returns, so the list starts empty behind the empty-list view.
        initUI()
    }

    private fun setupToolbar() {
        supportActionBar!!.setHomeButtonEnabled(true)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setHomeAsUpIndicator(R.drawable.ic_arrow_left_white_24dp)
        title = "Car Specs"
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                // This return leaves onOptionsItemSelected directly, so the back handling in
                // onBackPressed also runs for the toolbar arrow.
                return true
            }
            else ->
                false
        }
    }

    private fun initUI() {
        findViewById<View>(R.id.v_empty_list).visibility = View.VISIBLE
        val context = this
        val mLayoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        mModelCustomFieldAdapter = ModelCustomFieldAdapter(context, 1, 1)
        val recyclerCarSpecs = findViewById<RecyclerView>(R.id.recycler_car_specs)
        recyclerCarSpecs.layoutManager = mLayoutManager
        recyclerCarSpecs.itemAnimator = DefaultItemAnimator()
        recyclerCarSpecs.addItemDecoration(DividerItemDecoration(context, DividerItemDecoration.VERTICAL))
        recyclerCarSpecs.adapter = mModelCustomFieldAdapter
        mModelCustomFieldAdapter.setCustomFieldActionListener { ibMore, modelCustomFieldPack ->
            showPopup(ibMore, modelCustomFieldPack)
        }
        // The lambda reads mItemTouchHelper when a drag starts, not now, so assigning it two lines
        // later is enough.
        mModelCustomFieldAdapter.setOnStartDragListener { viewHolder -> mItemTouchHelper?.startDrag(viewHolder) }
        val callback = SimpleItemTouchHelperCallback(mModelCustomFieldAdapter)
        mItemTouchHelper = ItemTouchHelper(callback)
        mItemTouchHelper!!.attachToRecyclerView(recyclerCarSpecs)

        findViewById<View>(R.id.ll_add_field).setOnClickListener { view ->
            if (mModelCustomFieldAdapter.itemCount >= 40) {
                DialogHelper.showAlertDialog(this, "Custom fields", "You can not set more than 40 custom fields.", "Ok")
            } else {
                val listDialog = ListDialog(this, "Add Car Spec", "Add Custom Field")
                // Index 0 is the first option, "Add Car Spec"; any other index is treated as "Add
                // Custom Field".
                listDialog.setListener(ListDialog.OnListDialogItemListener { _, _, which, text ->
                    if (which == 0) {
                        // car spec

                        val names = ArrayList<String>()
                        // Only specs the adapter does not already report as present are offered,
                        // so a spec cannot be picked twice from here.
                        for (carSpecPack in mCarSpecTemplate.fields) {
                            if (!mModelCustomFieldAdapter.exist(carSpecPack)) {
                                names.add(carSpecPack.title)
                            }
                        }

                        // With every catalogue spec already listed, an alert is shown instead of
                        // an empty picker.
                        if (names.isEmpty()) {
                            DialogHelper.showAlertDialog(this, "Car Specs", "You have all car specs already", "Got It")
                        } else {
                            val dialog = ListDialog(this, names)
                            dialog.setListener(ListDialog.OnListDialogItemListener { _, _, _, s ->
                                for (carSpecPack in mCarSpecTemplate.fields) {
                                    if (carSpecPack.title == s) {
                                        // Car specs pass false and keep the catalogue's own order,
                                        // while free fields below pass true and the current row
                                        // count.
                                        val pack = DbInteractor.getInstance().addCustomFieldToTemplate(
                                                carSpecPack.id, carSpecPack.title, carSpecPack.mappingKey, false, carSpecPack.validationRule, carSpecPack.order)
                                        mModelCustomFieldAdapter.addNewItem(pack)
                                        mModelTemplate.fields.add(pack)
                                    }
                                }
                            })
                            dialog.show("Select Car Spec")
                        }
                    } else {
                        DialogHelper.showNewCustomFieldDialog(this) { title, defaultValue ->
                            val dbInteractor = DbInteractor.getInstance()
                            // No id and the row count as the order, so the new field sorts after
                            // the existing rows; with 5 rows its order is 5.
                            val pack = dbInteractor.addCustomFieldToTemplate(null, title, "", true, "", mModelCustomFieldAdapter.itemCount)
                            pack.defaultValue = defaultValue
                            // The add call takes no default value, so it is set on the returned
                            // pack and written in a second update.
                            dbInteractor.updateCustomFieldFromTemplate(pack)
                            mModelCustomFieldAdapter.addItem(pack)
                            mModelTemplate.fields.add(pack)
                        }
                    }
                })
                listDialog.show("Add New Field")
            }
        }
    }

    private fun showPopup(ibMore: View, modelCustomFieldPack: ModelCustomFieldPack) {

        val context = this
        // Negative distance between the anchor width in dp and 124; an anchor 48 dp wide gives |48
        // − 124| = 76, so yOffset is −76.
        val yOffset = (Math.abs(Utility.pxToDp(context, ibMore.width) - 124) * -1).toInt()

        val items = ArrayList<PopupItem>()
        items.add(PopupItem(0, -1, "Delete", true))
        items.add(PopupItem(1, -1, "Edit", true))
        PopupBuilder.withContext(context)
                .withLayout(120, yOffset, -4)
                .withAnchor(ibMore)
                .withItems(items)
                .withListener { popup, item ->
                    popup.dismiss()
                    // A disabled item is mapped to −1, which no branch of the when below matches,
                    // so tapping it only closes the popup.
                    item.id = if (item.isEnable) item.id else -1
                    when (item.id) {
                        0 -> onCustomFieldDeleteRequest(modelCustomFieldPack)
                        1 -> onCustomFieldEditRequest(modelCustomFieldPack)
                    }
                }.build().show()
    }

    fun onCustomFieldDeleteRequest(modelCustomFieldPack: ModelCustomFieldPack) {
        // Nothing changes until the positive button is pressed; then the row is removed from the
        // list and the field deleted from the stored template.
        DialogHelper.showAlertDialog(this, getString(R.string.warning),
                "This action will remove \"" + modelCustomFieldPack.title + "\" field from models in your account.",
                getString(R.string.delete), getString(R.string.cancel), MaterialDialog.SingleButtonCallback { materialDialog, action ->
            mModelCustomFieldAdapter.removeItem(modelCustomFieldPack)
            DbInteractor.getInstance().deleteCustomFieldFromTemplate(modelCustomFieldPack)
            materialDialog.dismiss()
        })
    }

    fun onCustomFieldEditRequest(modelCustomFieldPack: ModelCustomFieldPack) {
        // The edit dialog opens only after this warning is confirmed, and the new title and
        // default value are written onto the same pack the row shows.
        DialogHelper.showAlertDialog(this, getString(R.string.warning),
                "This action will edit \"" + modelCustomFieldPack.title + "\" field in all photos in your account.",
                getString(R.string.edit), getString(R.string.cancel), MaterialDialog.SingleButtonCallback { _, _ ->
            DialogHelper.showEditCustomFieldDialog(this, modelCustomFieldPack) { title, defaultValue ->
                modelCustomFieldPack.title = title
                modelCustomFieldPack.defaultValue = defaultValue
                mModelCustomFieldAdapter.updateItem(modelCustomFieldPack)
                DbInteractor.getInstance().updateCustomFieldFromTemplate(modelCustomFieldPack)
            }
        })
    }

    override fun onBackPressed() {
        // Kept open until the delayed callback below dismisses it.
        val waitingDialog = DialogHelper.showWaitingDialog(this, "Saving", "Please wait...")

        // Keyed by field id; fields without a unit are left out, so their saved unit is dropped on
        // the next load.
        val units: HashMap<String, UnitPack> = HashMap()
        mModelTemplate.fields.filter  { it.hasUnit() }
                .forEach {
                    units[it.id] = it.unit
                }

        val userSettings = mPrefMgr.userSettings
        userSettings.defaultUnits = units
        // Assigned back so the changed settings go through the preference setter; changing the
        // returned object alone is not relied on.
        mPrefMgr.userSettings = userSettings

        // The same map is written to the remote user settings under "defaultUnits".
        DbInteractor.getInstance().updateUserSetting("defaultUnits", units)
        // The screen closes after a fixed 1000 ms and does not observe whether the remote write
        // has finished.
        Handler(Looper.getMainLooper()).postDelayed({
            waitingDialog.dismiss()
            Toast.makeText(this, "Changes saved.", Toast.LENGTH_SHORT).show()
            finish()
        }, 1000)
    }

    private val mCarSpecTemplateListener = object : ValueEventListener {

        override fun onDataChange(dataSnapshot: DataSnapshot) {
            // Each child of the catalogue snapshot becomes one pack.
            for (snapshot in dataSnapshot.children) {
                val pack = ModelCustomFieldPack()
                pack.fillFromDataSnapshot(snapshot)
                mCarSpecTemplate.fields.add(pack)
            }
            // Started only here, so needToInit in the next listener always compares against the
            // full catalogue.
            DbRef.getInstance().getDefaultModelTemplateRef(AuthRef.getInstance().userId)
                    .addListenerForSingleValueEvent(mCustomFieldListener)
        }

        override fun onCancelled(databaseError: DatabaseError) {
            // A failed or denied read closes the screen, and the template read is never started.
            finish()
        }
    }

    private val mCustomFieldListener = object : ValueEventListener {

        override fun onDataChange(dataSnapshot: DataSnapshot) {
            mModelTemplate.fillFromDataSnapshot(dataSnapshot)

            // The write goes to the database only; mModelTemplate itself is not reloaded here, so
            // the list shows the fields read above.
            if (mModelTemplate.needToInit(mCarSpecTemplate)) {
                DbInteractor.getInstance().updateCustomFieldFromCarSpecs(mCarSpecTemplate)
            }

            if (mModelTemplate.fields.size > 1) {
                // Rows are shown by inputOrder, so the adapter order matches the order passed when
                // fields were added.
                mModelTemplate.fields.sortBy { it.inputOrder }
            }

            for (customField in mModelTemplate.fields) {
                if (!customField.isDeleted) {
                    // Restores the unit saved on the last exit by field id; a field with no entry
                    // gets null.
                    customField.unit = mPrefMgr.userSettings.defaultUnits[customField.id]
                    mModelCustomFieldAdapter.addItem(customField)
                }
            }

            // Hidden even when every field is deleted and no row was added.
            findViewById<View>(R.id.v_empty_list).visibility = View.GONE
        }

        override fun onCancelled(databaseError: DatabaseError) {
            finish()
        }
    }
}
