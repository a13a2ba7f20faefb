/*
 * Lets the user edit the promotional photos in their user settings and the view step at which
 * those photos appear, then save the changes. A single read of the user-setting database node
 * fills two packs: mUserSetting, which every edit changes, and mOrgUserSetting, the last saved
 * state kept for comparison. Photos picked from the device are copied to a local file and uploaded
 * to storage before they join the list, while photos from the database image chooser are added
 * directly. The adapter reports edits, deletions and reorders through the listener callbacks,
 * which keep mUserSetting in step, and saving makes the original a deep copy of the edited
 * settings.
 */
package com.selvefen.glo3d.automotive.settings.promotional

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.RadioButton
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager

import com.afollestad.materialdialogs.MaterialDialog
import com.selvefen.glo3d.R
import com.selvefen.glo3d.activity.ScreenOnActivity
import com.selvefen.glo3d.automotive.common.FullScreenImageDialog2
import com.selvefen.glo3d.automotive.pack.PromotionalPhotoPack
import com.selvefen.glo3d.automotive.settings.dbimage.DbImageActivity
import com.selvefen.glo3d.datapack.DbImagePack
import com.selvefen.glo3d.datapack.UserSettingPack
import com.selvefen.glo3d.dialog.DialogHelper
import com.selvefen.glo3d.dialog.ListDialog
import com.selvefen.glo3d.firebase.AuthRef
import com.selvefen.glo3d.firebase.StorageRef
import com.selvefen.glo3d.firebase.db.DbInteractor
import com.selvefen.glo3d.firebase.db.DbRef
import com.selvefen.glo3d.utils.JsonUtil
import com.selvefen.glo3d.utils.PrefManager
import com.selvefen.glo3d.utils.SaveManager
import com.selvefen.glo3d.utils.Utility
import com.selvefen.glo3d.view.recycle.ItemTouchHelperAdapter
import com.selvefen.glo3d.view.recycle.OnStartDragListener
import com.selvefen.glo3d.view.recycle.RecyclerViewEmpSupport
import com.selvefen.glo3d.view.recycle.SimpleItemTouchHelperCallback
import com.google.android.material.textfield.TextInputLayout
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import com.google.gson.reflect.TypeToken

import java.io.File

/**
 * Passes itself to the adapter in initUI as the item listener, so changes made in the list come
 * back through the override methods below.
 */
class PromotionalSettingActivity : ScreenOnActivity(), PromotionalPhotoAdapter.PromotionalPhotoItemListener {

    private lateinit var mSaveMgr: SaveManager
    private lateinit var mPMgr: PrefManager
    /**
     * Working copy: every UI change writes here, and save() sends it as the new state.
     */
    private var mUserSetting = UserSettingPack()
    /**
     * Baseline compared with mUserSetting in onBackPressed; it only changes on load and in save().
     */
    private var mOrgUserSetting = UserSettingPack()
    /**
     * Assigned only in initUI, which runs after the settings read returns, so any use before then
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var adapter: PromotionalPhotoAdapter
    private lateinit var et_promotional_step: EditText
    private lateinit var rb_beginning: RadioButton
    private lateinit var rb_end: RadioButton
    private lateinit var rb_custom: RadioButton

    private val mUserSettingsListener = object: ValueEventListener {
        override fun onDataChange(dataSnapshot: DataSnapshot) {
            // Filling both packs from the same snapshot makes their JSON match in onBackPressed
            // until the user changes something.
            mUserSetting.fillFromDataSnapshot(dataSnapshot)
            mOrgUserSetting.fillFromDataSnapshot(dataSnapshot)
            mPMgr.setUserSettings(mUserSetting)
            // Both copies are sorted by order.
            if (mUserSetting.promotionImages.size > 1) {
                mUserSetting.promotionImages.sortBy { it.order }
                mOrgUserSetting.promotionImages.sortBy { it.order }
            }
            // initUI creates the adapter, so it must run before addItems; it also shows the empty
            // view, which the next lines hide again.
            initUI()
            adapter.addItems(mUserSetting.promotionImages)
            findViewById<View>(R.id.v_empty_list).visibility = View.GONE
        }

        // Without the settings there is nothing to edit, so a cancelled or failed read closes the
        // screen.
        override fun onCancelled(databaseError: DatabaseError) {finish()}
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_automotive_promotional_photos)

        mSaveMgr = SaveManager(this)
        mPMgr = PrefManager(this)
        setupToolbar()
        setupUI()
        // A single-value read: the screen is filled once, and later remote changes are not
        // reflected here.
        DbRef.getInstance().userSettingRef.addListenerForSingleValueEvent(mUserSettingsListener)
    }

    private fun setupToolbar() {
        // The double-bang requires the activity theme to supply an action bar.
        val actionBar = supportActionBar!!
        actionBar.setHomeButtonEnabled(true)
        actionBar.setDisplayHomeAsUpEnabled(true)
        actionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_left_white_24dp)
        title = "Promotional Photos"
    }

    private fun setupUI() {
        et_promotional_step = findViewById(R.id.et_promotional_step)
        rb_custom = findViewById(R.id.rb_custom)
        rb_beginning = findViewById(R.id.rb_beginning)
        rb_end = findViewById(R.id.rb_end)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_save, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true;
        } else if (item.itemId == R.id.action_save) {
            // Passing false saves but keeps the screen open.
            save(false)
            return true;
        }
        return false
    }

    private fun initUI() {
        findViewById<View>(R.id.v_empty_list).visibility = View.VISIBLE
        val recyclerView = findViewById<RecyclerViewEmpSupport>(R.id.recycler)
        val mLayoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        adapter = PromotionalPhotoAdapter(this, this)
        recyclerView.layoutManager = mLayoutManager
        recyclerView.itemAnimator = DefaultItemAnimator()
        recyclerView.addItemDecoration(DividerItemDecoration(this, DividerItemDecoration.VERTICAL))
        recyclerView.adapter = adapter
        // The touch helper forwards swipe and move events to the adapter, and the adapter starts
        // drags through mDragStartListener set just below.
        val callback = SimpleItemTouchHelperCallback(adapter as ItemTouchHelperAdapter)
        val mItemTouchHelper = ItemTouchHelper(callback)
        mItemTouchHelper.attachToRecyclerView(recyclerView)
        adapter.mDragStartListener = OnStartDragListener { viewHolder -> mItemTouchHelper.startDrag(viewHolder) }

        val fab_add_promotional_photo = findViewById<View>(R.id.fab_add_promotional_photo)
        fab_add_promotional_photo.setOnClickListener {
            val listDialog = ListDialog(this, "From Device Gallery", "From Glo3d Gallery")
            // Index 0 is the first entry, the device gallery; any other index opens the database
            // image chooser, whose result returns under REQUEST_CHOOSE_GLO_GALLERY_PHOTOS.
            listDialog.setListener { _, _, i, _ ->  if (i == 0) {
                    choicePhotos()
                } else {
                    DbImageActivity.start(this, DbImagePack.Companion.DbImageType.PR,
                        REQUEST_CHOOSE_GLO_GALLERY_PHOTOS)
                } }
            listDialog.show("Add Promotional Photo")
        }
        // Runs before the radio listeners are attached, so restoring a saved step such as 7 checks
        // rb_custom without the listener resetting the step to 3.
        setUpPromotionalStepUI()
        rb_beginning.setOnCheckedChangeListener(radioBtnListener)
        rb_end.setOnCheckedChangeListener(radioBtnListener)
        rb_custom.setOnCheckedChangeListener(radioBtnListener)
        et_promotional_step.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                // Fires on every edit, including the setText calls in the radio listener and
                // setUpPromotionalStepUI, which write the same step back.
                mUserSetting.promotionalViewStep = Utility.parsInt(s.toString()) }
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {} })
    }

    // Step 0 shows the photos at the beginning, 1000 at the end, anything between is a custom step
    private val radioBtnListener = CompoundButton.OnCheckedChangeListener { buttonView, b ->
        if (b) {
            // Setting the other buttons to unchecked calls this listener again with b false, which
            // the outer check ignores, so the three buttons act as one group.
            var num = 0
            when (buttonView.id) {
                R.id.rb_beginning -> {
                    num = 0
                    et_promotional_step.visibility = View.INVISIBLE
                    rb_beginning.isChecked = true
                    rb_end.isChecked = false
                    rb_custom.isChecked = false
                }
                R.id.rb_end -> {
                    num = 1000
                    et_promotional_step.visibility = View.INVISIBLE
                    rb_beginning.isChecked = false
                    rb_end.isChecked = true
                    rb_custom.isChecked = false
                }
                R.id.rb_custom -> {
                    // Choosing custom starts at step 3; the setText below shows "3" in the now
                    // visible field.
                    num = 3
                    et_promotional_step.visibility = View.VISIBLE
                    rb_custom.isChecked = true
                    rb_beginning.isChecked = false
                    rb_end.isChecked = false
                }
            }
            mUserSetting.promotionalViewStep = num
            et_promotional_step.setText(mUserSetting.promotionalViewStep.toString())
        }
    }

    private fun setUpPromotionalStepUI() {
        // Only steps 1 to 999 count as custom; for example 0 checks rb_beginning, 1000 checks
        // rb_end, and 5 checks rb_custom and shows the field. A negative value or one above 1000
        // checks no button.
        val isCustomChecked = 1 <= mUserSetting.promotionalViewStep && mUserSetting.promotionalViewStep < 1000

        if (isCustomChecked) {
            et_promotional_step.visibility = View.VISIBLE
        } else {
            et_promotional_step.visibility = View.INVISIBLE
        }
        et_promotional_step.setText(mUserSetting.promotionalViewStep.toString())
        rb_custom.isChecked = isCustomChecked
        rb_beginning.isChecked = mUserSetting.promotionalViewStep == 0
        rb_end.isChecked = mUserSetting.promotionalViewStep == 1000
    }

    private fun choicePhotos() {
        val intent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        // For a matching manufacturer, compared ignoring case, the intent becomes
        // ACTION_GET_CONTENT with an image type; either way the result arrives under
        // REQUEST_PICK_PHOTOS.
        if ("Samsung".equals(Build.MANUFACTURER, ignoreCase = true)) {
            intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*")
            intent.action = Intent.ACTION_GET_CONTENT
        }
        startActivityForResult(intent, REQUEST_PICK_PHOTOS)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled picker or chooser adds nothing.
        if (resultCode != Activity.RESULT_OK) {
            return
        }
        when (requestCode) {
            REQUEST_PICK_PHOTOS -> {
                // autoDismiss(false) keeps the dialog open, so an empty title shows an error on
                // the field instead of closing it; dismissal is done by hand in each button
                // handler.
                val builder = MaterialDialog.Builder(this)
                    .title("Promotional Photo Title")
                    .customView(R.layout.dialog_simple_edit_text, true)
                    .positiveText(R.string.save)
                    .autoDismiss(false)
                    .negativeText(android.R.string.cancel)
                    .onPositive { dialog, _ ->
                        val et = dialog.customView!!.findViewById<EditText>(R.id.edit_text)
                        val name = et.text?.toString()
                        if (TextUtils.isEmpty(name)) {
                            et.error = "Please enter title"
                        } else {
                            dialog.dismiss()
                            // data is the picker result captured from onActivityResult; its URI is
                            // read in saveProPhoto.
                            saveProPhoto(name!!, data)
                        }
                    }
                    .onNegative { dialog, _ -> dialog.dismiss() }
                val dg = builder.build()
                // The shared dialog layout is adapted here: the field is cleared and focused, its
                // hint is set, and the extra hint view is hidden.
                val et = dg.customView!!.findViewById<EditText>(R.id.edit_text)
                et.setText("")
                et.requestFocus()
                dg.customView!!.findViewById<TextInputLayout>(R.id.text_input_layout).hint = "Title"
                dg.customView!!.findViewById<View>(R.id.tv_hint).visibility = View.GONE
                dg.show()
            }

            REQUEST_CHOOSE_GLO_GALLERY_PHOTOS -> {
                // A missing extra is passed on as an empty string.
                val packStr = data?.getStringExtra("db_image_pack") ?: ""
                val dbImagePack = JsonUtil.getPack(packStr, DbImagePack::class.java)
                val ppp = PromotionalPhotoPack()
                ppp.id = DbInteractor.getInstance().newPromotionalPhotoId
                // The stored path depends on the settings' defaultFixedAspectRatio.
                ppp.fullPath = dbImagePack.getFullPath(mUserSetting.defaultFixedAspectRatio)
                ppp.isDisabled = false
                ppp.title = dbImagePack.title ?: ""
                // The new photo's order equals the current item count, so with 3 photos it gets
                // order 3 and sorts last.
                ppp.order = adapter.itemCount
                // No upload happens here, so the photo joins both the settings list and the
                // adapter at once.
                mUserSetting.promotionImages.add(ppp)
                adapter.addItem(ppp)
            }
        }
    }

    private fun saveProPhoto(name: String, data: Intent?) {
        val ppp = PromotionalPhotoPack()
        ppp.id = DbInteractor.getInstance().newPromotionalPhotoId
        // The file name comes from the new id and is used both for the local copy and as the
        // storage object name.
        val filename = "${ppp.id}.jpg"
        ppp.fullPath = PromotionalPhotoPack.getFullPath(filename)
        ppp.isDisabled = false
        ppp.title = name
        ppp.order = adapter.itemCount

        val originalUri = data?.data
        val destination = mSaveMgr.getFileFromInt(filename).absolutePath
        // The copy must finish before the upload, since uploadImage reads the file at destination.
        mSaveMgr.copyFile(this, originalUri, destination)
        uploadImage(destination, filename, ppp)
    }

    private fun uploadImage(source: String, saveName: String, ppp: PromotionalPhotoPack) {
        val waitingDialog = DialogHelper.showWaitingDialog(this, "Please wait...", "Saving image...")
        val ref = StorageRef.getInstance().getPromotionalPhoto(AuthRef.getInstance().userId, saveName)
        // The photo is added to the list and adapter only after the upload succeeds; on failure
        // only a toast appears and no pack is added.
        ref.putFile(Uri.fromFile(File(source))).addOnCompleteListener { task ->
            runOnUiThread {
                if (task.isSuccessful) {
                    mUserSetting.promotionImages.add(ppp)
                    adapter.addItem(ppp)
                } else {
                    Toast.makeText(this, "Failed to save Photo!", Toast.LENGTH_LONG).show()
                }
                waitingDialog.dismiss()
            }
        }
    }

    override fun onPackUpdate(updatedPpp: PromotionalPhotoPack, isDisable: Boolean) {
        // Finds the pack by id and copies each field into it, so the instance held in mUserSetting
        // gets the change; an unknown id changes nothing.
        mUserSetting.promotionImages.firstOrNull { it.id == updatedPpp.id }?.let { ppp ->
                ppp.id = updatedPpp.id
                ppp.fullPath = updatedPpp.fullPath
                ppp.isDisabled = updatedPpp.isDisabled
                ppp.title = updatedPpp.title
                ppp.order = updatedPpp.order
            }
    }

    override fun onPackDeleted(ppp: PromotionalPhotoPack) {
        // The photo is removed from the adapter and the settings list only after the user
        // confirms.
        DialogHelper.showAlertDialog(this, "Delete",
            "Are you sure you want to delete ${ppp.title}?", "Delete", "Cancel") { _, _ ->
            adapter.delete(ppp)
            mUserSetting.promotionImages.remove(ppp)
        }
    }

    override fun onOrderChange(items: ArrayList<PromotionalPhotoPack>) {
        // Each pack takes the order of the same-id item in the adapter's list, and a pack missing
        // from that list gets 0; for example, dragging the third photo to the top could give it
        // order 0 and shift the others.
        mUserSetting.promotionImages.forEach { ppp ->
             ppp.order = items.firstOrNull { ppp.id == it.id }?.order ?: 0
        }
    }

    override fun onPackClick(ppp: PromotionalPhotoPack) {
        // The full-screen view opens only when the file exists locally under ppp.filename;
        // otherwise only a toast shows.
        if (mSaveMgr.isFileExist(ppp.filename)) {
            FullScreenImageDialog2(ppp.filename, ppp.title, "", this).show()
        } else {
            Toast.makeText(this, "Please wait\nLoading...", Toast.LENGTH_SHORT).show()
        }
    }

    override fun onBackPressed() {
        // Comparing the JSON forms means any field change, including order, title or the view
        // step, counts as unsaved.
        if (JsonUtil.toJson(mOrgUserSetting) != JsonUtil.toJson(mUserSetting)) {
            val mMaterialDialog = MaterialDialog.Builder(this)
                .title("Save")
                .content("Would you like to leave without saving the changes?")
                .positiveText("Save").negativeText("Do Not Save").neutralText("Cancel")
                .onPositive { _, _ -> save(true) }.onNegative { dialog, _ -> dialog.dismiss()
                    // "Do Not Save" leaves and drops the edits; "Cancel" just closes the prompt.
                    finish() }.onNeutral { dialog, _ -> dialog.dismiss() } .build()
            mMaterialDialog.show()
        } else {
            finish()
        }
    }

    fun save(isFinish: Boolean) {
        val waitingDialog = DialogHelper.showWaitingDialog(this@PromotionalSettingActivity, "Saving", "Please wait...")

        // Receives the baseline and the edited settings before the baseline is overwritten below;
        // after that step the two would match.
        DbInteractor.getInstance().updatePromotionalPhotos(mOrgUserSetting, mUserSetting)
        mOrgUserSetting.promotionImages.clear()
        mOrgUserSetting.promotionImages.addAll(mUserSetting.promotionImages)
        // Deep copies keep later edits to mUserSetting's packs from also changing the baseline.
        setAsNewList(mOrgUserSetting.promotionImages)

        // The step is copied too, so onBackPressed sees no difference right after a save.
        mOrgUserSetting.promotionalViewStep = mUserSetting.promotionalViewStep

        val handler = Handler(Looper.getMainLooper())
        // The waiting dialog closes and the toast shows after a fixed one-second delay on the main
        // thread; isFinish decides whether the screen then closes.
        handler.postDelayed({
            waitingDialog.dismiss()
            Toast.makeText(this@PromotionalSettingActivity, "Changes saved.", Toast.LENGTH_SHORT).show()
            if (isFinish) { finish() }
        }, 1000)
    }

    // Replaces the list content with deep copies so the original setting no longer shares packs
    fun setAsNewList(src: ArrayList<PromotionalPhotoPack>) {
        // Serialising before clearing matters: clearing first would leave nothing to copy back.
        val json = JsonUtil.toJson(src)
        src.clear()
        val type = object : TypeToken<ArrayList<PromotionalPhotoPack>>() {}.type
        src.addAll(JsonUtil.getPacks<PromotionalPhotoPack>(json, type))
    }

    companion object {

        /**
         * These codes tell onActivityResult which of its two paths to take.
         */
        const val REQUEST_PICK_PHOTOS = 100
        const val REQUEST_CHOOSE_GLO_GALLERY_PHOTOS = 101
        /**
         * Opens this screen from the given activity.
         */
        fun start(context: AppCompatActivity) {
            context.startActivity(Intent(context, PromotionalSettingActivity::class.java))
        }
    }
}
