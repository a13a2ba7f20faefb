/*
 * Shows a spherical panorama for one hotspot of a model and lets the user move into nested
 * panoramas, read hotspot content or, in edit mode, add and change hotspots. `start` passes the
 * model and a parent hotspot pack as JSON extras. `onContentViewCreated` builds the overlay UI and
 * reads those extras. `downloadPanorama` fetches the image and hands it to `loadPanorama`, which
 * sets the camera and title. Hotspots are then rebuilt from `modelPack` filtered by the current
 * parent's id. `stackParents` records the panoramas entered, so back navigation can return to
 * them. When the user leaves, `done` returns the edited model as JSON in the result intent.
 */
package com.tortelio.adnv

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.selvefen.glo3d.R
import com.selvefen.glo3d.datapack.HotspotPack
import com.selvefen.glo3d.datapack.ModelPack
import com.selvefen.glo3d.datapack.SphereHSInfo
import com.selvefen.glo3d.dialog.ColorPickerDialog
import com.selvefen.glo3d.dialog.DialogHelper
import com.selvefen.glo3d.firebase.DownloadModelListener
import com.selvefen.glo3d.firebase.StorageRef
import com.selvefen.glo3d.firebase.db.DbInteractor
import com.selvefen.glo3d.utils.JsonUtil
import com.selvefen.glo3d.utils.SaveManager
import com.selvefen.glo3d.utils.Utility
import com.selvefen.glo3d.view.hotspot.HotspotDialogAttachment
import com.selvefen.glo3d.view.hotspot.HotspotTextView
import com.selvefen.glo3d.view.hotspot.IHotspotContentChange
import com.selvefen.glo3d.view.popup.PopupBuilder
import com.selvefen.glo3d.view.popup.PopupItem
import com.tortelio.PLImage
import com.tortelio.PLSpherical2Panorama
import com.tortelio.PLView
import com.tortelio.hotspots.PLIHotspot
import com.tortelio.transitions.PLTransitionBlend
import com.tortelio.utils.PLUtils

import java.util.Stack

@SuppressLint("NewApi")
class SphereActivity : PLView() {
    /**
     * Model being viewed and edited, replaced from the "model" extra and returned whole by `done`.
     */
    internal var modelPack: ModelPack = ModelPack()
    /**
     * Pack of the panorama on screen; its id selects which hotspots are shown and counted, and it
     * changes as the user enters or leaves nested panoramas.
     */
    internal lateinit var parentHotspotPack: HotspotPack
    internal lateinit var childHotspotPack: HotspotPack


    internal lateinit var mainView: ViewGroup
    internal lateinit var hotspotTextView: HotspotTextView
    /**
     * Panoramas entered before the current one, most recent on top; `onBackPressed` pops it before
     * it ever finishes the activity.
     */
    private var stackParents = Stack<HotspotPack>()

    private lateinit var saveMgr: SaveManager
    private lateinit var btnClose: ImageButton
    private lateinit var tvTitle: TextView
    private lateinit var loading: View

    private lateinit var btnBack: ImageButton
    private lateinit var dummyAnchor: View

    /**
     * Read from the "is_edit_mode" extra; decides whether a hotspot click opens the edit menu or
     * shows the content.
     */
    internal var isEditMode = false
    /**
     * Hotspot chosen in the edit menu; the dialog callbacks and `onActivityResult` act on it
     * later, so it must be set before a file is picked.
     */
    private var mInProcessHotspotPack: HotspotPack? = null

    private val mIconHelper = SphereHotspotIconHelper(this, this)
    private var mHotspotImageAttachment: Uri? = null
    /**
     * On a save, finds the hotspot whose pack id matches and swaps its texture for a fresh icon,
     * so a content change shows up at once.
     */
    private val mHotspotAttachmentResultListener = object : IHotspotContentChange {
        override fun onHotspotContentSaved(
            isSuccess: Boolean,
            modelPack: ModelPack,
            hotspotPack: HotspotPack
        ) {
            val hotspots = ArrayList<PLIHotspot>()
            panorama.getHotspots(hotspots)
            hotspots.forEach {
                val data = it.data as HotspotPack
                if (data.id == hotspotPack.id) {
                    it.removeAllTextures()
                    it.addImage(mIconHelper.getPLImage(hotspotPack))
                }
            }
        }

        override fun onHotspotContentCanceled(
            isSuccess: Boolean,
            modelPack: ModelPack,
            hotspotPack: HotspotPack
        ) {

        }
    }


    /**
     * Cleared by `insertHotspot` once a hotspot has been placed.
     */
    internal var addHotspotMode = false


    companion object {
        /**
         * Sends the model and parent pack as JSON strings and starts the activity for a result, so
         * the caller gets back the model that `done` puts under "model".
         */
        fun start(
            context: AppCompatActivity,
            modelPack: ModelPack,
            parentHotspotPack: HotspotPack,
            isEditMode: Boolean,
            requestCode: Int
        ) {
            val i = Intent(context, SphereActivity::class.java)
            i.putExtra("is_edit_mode", isEditMode)
            i.putExtra("model", JsonUtil.toJson(modelPack))
            i.putExtra("parent_hotspot", JsonUtil.toJson(parentHotspotPack))
            context.startActivityForResult(i, requestCode)

        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setListener(PLViewListenerImpl(this))
    }

    override fun onContentViewCreated(contentView: View?): View {
        mainView = layoutInflater.inflate(R.layout.dialog_full_screem_sphere, null) as ViewGroup
        hotspotTextView = HotspotTextView(this)
        hotspotTextView.addTo(mainView)
        // Puts the panorama view at index 0 so it draws beneath the inflated buttons, title and
        // text popup.
        mainView.addView(contentView, 0)

        saveMgr = SaveManager(this)

        tvTitle = mainView.findViewById(R.id.tv_title)
        loading = mainView.findViewById(R.id.loading_view)
        btnClose = mainView.findViewById(R.id.ib_close)
        btnBack = mainView.findViewById(R.id.ib_back)
        dummyAnchor = mainView.findViewById(R.id.dummy_anchor)

        mainView.findViewById<View>(R.id.btn_current_view_default).setOnClickListener {
            setCurrentViewAsDefault()
        }
        mainView.findViewById<View>(R.id.btn_current_zoom_default).setOnClickListener {
            setCurrentZoomAsDefault()
        }



        btnBack.setOnClickListener {
            onBackPressed()
        }
        btnClose.setOnClickListener {
            done()
        }

        // Extras are read only after the views exist, because `downloadPanorama` and its callbacks
        // use `loading`, `tvTitle` and `hotspotTextView`.
        isEditMode = intent?.getBooleanExtra("is_edit_mode", false) ?: false
        modelPack = JsonUtil.getPack(intent?.getStringExtra("model"), ModelPack::class.java)
        parentHotspotPack = JsonUtil.getPack(intent?.getStringExtra("parent_hotspot"), HotspotPack::class.java)

        downloadPanorama(parentHotspotPack)

        loading.visibility = View.GONE
        mainView.findViewById<View>(R.id.tv_edit_mode_hint).visibility =
            if (isEditMode) View.VISIBLE else View.INVISIBLE
        mainView.findViewById<View>(R.id.btn_current_view_default).visibility =
            if (isEditMode) View.VISIBLE else View.INVISIBLE
        mainView.findViewById<View>(R.id.btn_current_zoom_default).visibility =
            if (isEditMode) View.VISIBLE else View.INVISIBLE

        // Hands the composed `mainView`, not the bare panorama view, to the base class as the
        // screen content.
        return super.onContentViewCreated(mainView)
    }

    /**
     * Hides the button, then may reveal it twice; the check for a non-"default" parent runs last,
     * so inside a nested panorama the button always reads "Front Seat View" and goes back.
     */
    private fun handleTopButtonView() {
        val topButton = mainView.findViewById<Button>(R.id.btn_back_seat_view)
        topButton.visibility = View.GONE
        val hotspots = modelPack.hotspots.filter { it.parentId == parentHotspotPack.id }
        val topButtonPack = hotspots.find { it.isTopButton }

        if (topButtonPack != null && !isEditMode) {
            topButton.visibility = View.VISIBLE
            topButton.text = topButtonPack.textContent
            topButton.setOnClickListener {
                showHotspotData(topButtonPack)
            }
        }
        if (parentHotspotPack.parentId != "default") {
            topButton.visibility = View.VISIBLE
            topButton.text = "Front Seat View"
            topButton.setOnClickListener {
                onBackPressed()
            }
        }
    }

    /**
     * Runs on the UI thread because it touches views; when processing ends it hides the spinner
     * and rebuilds hotspots for the current parent.
     */
    internal fun onProcessingPanorama(isEnded: Boolean) {
        this@SphereActivity.runOnUiThread {
            loading.visibility = if (isEnded) View.GONE else View.VISIBLE
            if (isEnded) {
                reloadPanoramaHotspots()
            }
        }
    }

    /**
     * The panorama is loaded only inside `onFinish`; a count of zero or less shows a toast and
     * leaves the current panorama as it was.
     */
    private fun downloadPanorama(parent: HotspotPack) {
        StorageRef.getInstance().downloadAttachment(
            true, activity, modelPack,
            parent.filename,
            object : DownloadModelListener {
                override fun onProgress(frameRate: Int, frameNumber: Int, progress: Double, error: Boolean) {
                }

                override fun onFinish(downloadFileCount: Int) {
                    if (downloadFileCount <= 0) {
                        Toast.makeText(activity, "Error while downloading panorama!", Toast.LENGTH_SHORT).show()
                        return
                    }
                    loadPanorama(parent.filename!!, parent)
                }
            })
    }

    /**
     * The view is locked while the new panorama is built and unlocked right after the blend
     * transition is started.
     */
    private fun loadPanorama(filename: String, pack: HotspotPack) {
        hotspotTextView.hide()
        setupPanoramaAttachment(pack)
        setLocked(true)
        val spherical2Panorama = PLSpherical2Panorama()
        val bitmap = saveMgr.getBitmapFromDownload(filename)
        val scaledBitmap = PLUtils.getScaledBitmap(bitmap, 2048, false)
        spherical2Panorama.setImage(PLImage(scaledBitmap, false))
        // A pack that was left by entering a nested sphere has `info`, so coming back restores the
        // exact pitch and yaw instead of the saved defaults.
        if (pack.info == null) {
            spherical2Panorama.camera.lookAt(pack.defaultLatitude, pack.defaultLongitude)
        } else {
            spherical2Panorama.camera.lookAt(pack.info!!.lat!!, pack.info!!.lng!!)
        }
        // Inertia and scrolling are turned off before `reset()` and the 2-second blend transition.
        inertiaEnabled = false
        scrollingEnabled = false
        reset()
        startTransition(PLTransitionBlend(2f), spherical2Panorama)
        setLocked(false)

        PLUtils.getDisplayPPI()
        spherical2Panorama.camera.fovSensitivity

        // Default zoom maps to field of view in steps of 6; for example, with `fovMax` 90 and
        // `defaultZoom` 5 the field of view becomes 90 - 30 = 60.
        if (pack.info == null) {
            spherical2Panorama.camera.fov = camera.fovMax - pack.defaultZoom * 6
        } else {
            spherical2Panorama.camera.fov = pack.info!!.zoom!!
        }

        handleTopButtonView()
    }

    /**
     * The title is hidden only when both text and URL are empty; a URL adds a tappable " More..."
     * suffix.
     */
    private fun setupPanoramaAttachment(pack: HotspotPack) {
        tvTitle.visibility = if (TextUtils.isEmpty(pack.textContent)
            && TextUtils.isEmpty(pack.urlContent)
        ) View.GONE else View.VISIBLE

        val tc = pack.textContent ?: ""
        var spannableString: SpannableString = SpannableString(tc)
        if (!TextUtils.isEmpty(pack.urlContent)) {
            // The span starts at `tc.length`, so it covers the leading space; for text "Seat"
            // (length 4) the string "Seat More..." has 12 characters and the span is 4 to 12.
            spannableString = SpannableString("$tc More...")
            spannableString.setSpan(
                ForegroundColorSpan(Color.parseColor("#a9a9a9")),
                tc.length, spannableString.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )

            spannableString.setSpan(
                RelativeSizeSpan(1.15f), tc.length, spannableString.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )

            tvTitle.setOnClickListener {
                Utility.openUrl(this, pack.urlContent!!)
            }
        } else {
            // Clears any URL listener left from a previous panorama so tapping the title does
            // nothing.
            tvTitle.setOnClickListener(null)
        }
        tvTitle.setText(spannableString)
    }

    /**
     * Rebuilds every hotspot from scratch, using its position in the filtered list as the index
     * and storing the pack in `data` so click handlers can read it back.
     */
    internal fun reloadPanoramaHotspots() {
        panorama.removeAllHotspots()
        modelPack.sphereHotspots.filter { it.parentId == parentHotspotPack.id }
            .forEachIndexed { index, hotspotPack ->
                val hotspot = mIconHelper.getPLHotspot(index.toLong(), hotspotPack)
                hotspot.data = hotspotPack
                panorama.addHotspot(hotspot)
            }

    }

    /**
     * The 12-hotspot limit counts only the current parent's entries in `sphereHotspots`; at 12 an
     * alert is shown on the UI thread and nothing is added.
     */
    internal fun insertHotspot(latitude: Float, longitude: Float) {
        addHotspotMode = false
        val hotspots = modelPack.sphereHotspots.filter { it.parentId == parentHotspotPack.id }
        if (hotspots.size >= 12) {
            this@SphereActivity.runOnUiThread {
                DialogHelper.showAlertDialog(this@SphereActivity, "Hotspot", "You can not set more than 12 hotspots.", "Ok")
            }
            return
        }
        val hp = HotspotPack()
        hp.id = DbInteractor.getInstance().getNewHotspotId(modelPack.ownerId, modelPack.id)
        hp.parentId = parentHotspotPack.id!!
        hp.latitude = latitude
        hp.longitude = longitude
        hp.contentType = "plane"
        // The index is the current number of hotspots on the panorama, so the new one follows the
        // existing ones.
        val hotspot = mIconHelper.getPLHotspot(panorama.hotspotsLength().toLong(), hp)
        panorama.addHotspot(hotspot)
        modelPack.hotspots.add(hp)
        // The new pack is already in the model, so the menu that opens acts on a stored hotspot.
        onEditHotspot(hotspot)
    }

    internal fun handleHotspotClick(hotspot: PLIHotspot) {
        if (isEditMode) {
            onEditHotspot(hotspot)
        } else {
            showHotspotData(hotspot.data as HotspotPack)
        }
    }


    /**
     * A "sphere" hotspot replaces the panorama: the current camera pitch, yaw and fov are saved
     * into the old parent's `info` before it is pushed. Any other content is shown in the text
     * popup at the view's pivot point.
     */
    private fun showHotspotData(data: HotspotPack) {
        this@SphereActivity.runOnUiThread {
            if (data.contentType == "sphere") {
                parentHotspotPack.info = SphereHSInfo(camera.pitch, camera.yaw, camera.fov)
                stackParents.push(parentHotspotPack)
                parentHotspotPack = data
                downloadPanorama(parentHotspotPack)
            } else {
                hotspotTextView.show(modelPack, data, 0f, mainView.pivotX, mainView.pivotY)
            }
        }
    }

    /**
     * The menu offers either "Attach Content" when text, URL and file name are all empty, or View
     * and Edit otherwise; Change Color and Delete are always added.
     */
    private fun onEditHotspot(hotspot: PLIHotspot) {
        val hp = hotspot.data as HotspotPack
        mInProcessHotspotPack = hp

        val items = ArrayList<PopupItem>()

        // Menu ids: 0 attach, 1 view, 2 edit, 3 delete content, 4 change color, 5 delete hotspot
        if (TextUtils.isEmpty(mInProcessHotspotPack!!.textContent)
            && TextUtils.isEmpty(mInProcessHotspotPack!!.urlContent)
            && TextUtils.isEmpty(mInProcessHotspotPack!!.filename)
        ) {
            items.add(PopupItem(0, -1, "Attach Content", true))
        } else {
            items.add(PopupItem(1, -1, "View Content", true))
            items.add(PopupItem(2, -1, "Edit Content", true))
        }

        items.add(PopupItem(4, -1, "Change Color", true))
        val deleteItem = PopupItem(5, -1, "Delete Hotspot", true)
        // Fixed ARGB text color used to mark the destructive item.
        deleteItem.textColor = 0xFFF6402C.toInt()
        items.add(deleteItem)

        val window = PopupBuilder.withContext(activity)
            .withLayout(160, 2, 0)
            .withAnchor(dummyAnchor)
            .withItems(items)
            .withListener { dialog, item ->
                dialog.dismiss()
                // Disabled items close the popup and do nothing else.
                if (!item.isEnable) return@withListener

                when (item.id) {
                    // Attaching and editing open the same attachment dialog on the pack; its save
                    // result goes through the shared listener that refreshes the icon.
                    0, 2 -> {
                        val fd = HotspotDialogAttachment(this, modelPack, mInProcessHotspotPack!!, null)
                        fd.mHotspotContentChange = mHotspotAttachmentResultListener
                        fd.show()
                    }
                    1 -> {
                        val hotspot = hotspot.data as HotspotPack
                        showHotspotData(hotspot)
                    }
                    3 -> {
                        DialogHelper.showAlertDialog(
                            activity,
                            "Delete content",
                            "Are you sure you want to delete attached content?",
                            "yes",
                            "no",
                            { dialog, which ->
                                DialogHelper.dismissDialog(dialog)
                                // Clears all three content fields, then reports a save so the icon
                                // is redrawn the same way as after an edit.
                                mInProcessHotspotPack!!.textContent = ""
                                mInProcessHotspotPack!!.urlContent = ""
                                mInProcessHotspotPack!!.filename = ""
                                mHotspotAttachmentResultListener.onHotspotContentSaved(
                                    true,
                                    modelPack,
                                    mInProcessHotspotPack!!
                                )
                            })
                    }

                    4 -> {
                        val colorPickerDialog = ColorPickerDialog(activity, mInProcessHotspotPack!!)
                        colorPickerDialog.setListener(object : ColorPickerDialog.IColorPickerListener {
                            override fun onColorSelected(hotspotPack: HotspotPack, color: Int, argb: IntArray) {
                                // Stores indices 1 to 3 of `argb`, skipping index 0; for example
                                // [255, 10, 20, 30] becomes "10,20,30".
                                hotspotPack.color = "${argb[1]},${argb[2]},${argb[3]}"
                                val bitmap = SphereHotspotIconHelper(this@SphereActivity, this@SphereActivity).getIcon(hotspotPack)
                                hotspot.removeAllTextures()
                                hotspot.addImage(PLImage(bitmap, false))
                            }
                        })
                        colorPickerDialog.show()
                    }

                    5 -> {
                        DialogHelper.showAlertDialog(
                            activity,
                            "Delete hotspot",
                            "Are you sure you want to delete this hotspot?",
                            "yes",
                            "no",
                            { dialog, which ->
                                DialogHelper.dismissDialog(dialog)
                                // Removes the hotspot from both the panorama and the model so it
                                // does not come back on the next `reloadPanoramaHotspots`, then
                                // clears the in-process pack.
                                panorama.removeHotspot(hotspot)
                                modelPack.hotspots.remove(mInProcessHotspotPack)
                                mInProcessHotspotPack = null
                            })
                    }
                }

            }.build()
        // The popup may be built off the UI thread, so showing it is posted to the UI thread.
        this@SphereActivity.runOnUiThread { window.show() }
    }

    /**
     * Only successful results that the attachment dialog claims as its own are handled. A new
     * dialog is built for the in-process pack and receives the picked Uri, reporting back through
     * the same listener.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode != RESULT_OK) return

        if (HotspotDialogAttachment.isYourRequest(requestCode)) {
            val fd = HotspotDialogAttachment(this@SphereActivity, modelPack, mInProcessHotspotPack!!, null)
            fd.mHotspotContentChange = mHotspotAttachmentResultListener
            fd.onPickedFile(requestCode, data?.data)
        }
    }

    /**
     * `first` throws `NoSuchElementException` if the model has no hotspot with the current
     * parent's id. The values are written both to the model's entry and to `parentHotspotPack`,
     * which may be a separate object read from JSON.
     */
    private fun setCurrentViewAsDefault() {
        val hotspot = modelPack.hotspots.first { it.id == parentHotspotPack.id }
        hotspot.defaultLatitude = camera.pitch
        modelPack.hotspots.first { it.id == parentHotspotPack.id }.defaultLongitude = camera.yaw
        parentHotspotPack.defaultLatitude = camera.pitch
        parentHotspotPack.defaultLongitude = camera.yaw
        Toast.makeText(this, "Default view changed", Toast.LENGTH_SHORT).show()
        Log.d("setCurrentViewAsDefault", "lat: " + parentHotspotPack.defaultLatitude + " , lng: " + parentHotspotPack.defaultLongitude)
    }

    private fun setCurrentZoomAsDefault() {
        // Inverse scale of `loadPanorama` in steps of 6 from `fovMin`; for example, with `fovMin`
        // 30 and fov 60 the value is 10 - 5 = 5.
        val percentage = 10 - (camera.fov - camera.fovMin) / 6
        val hotspot = modelPack.hotspots.first { it.id == parentHotspotPack.id }
        hotspot.defaultZoom = percentage
        parentHotspotPack.defaultZoom = percentage
        Toast.makeText(this, "Default zoom changed", Toast.LENGTH_SHORT).show()
        Log.d("zoom", "s:$percentage")
    }

    /**
     * Inside a nested panorama, back returns to the previous one and downloads its image again; at
     * the top level it ends the activity with a result.
     */
    override fun onBackPressed() {
        if (stackParents.size > 0) {
            parentHotspotPack = stackParents.pop()
            downloadPanorama(parentHotspotPack)
        } else {
            done()
        }
    }

    /**
     * Serializes the whole model, with all hotspot edits and defaults, as the OK result for the
     * caller of `start`.
     */
    private fun done() {
        val data = Intent()
        data.putExtra("model", JsonUtil.toJson(modelPack))
        intent = data
        setResult(Activity.RESULT_OK, data)
        finish()
    }

}
