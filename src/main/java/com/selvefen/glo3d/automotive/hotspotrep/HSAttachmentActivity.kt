/*
 * Runs one close-up hotspot capture step for a vehicle, exterior or interior, chosen by a
 * WorkFlowState ordinal passed in the intent together with the AutomotivePack as JSON. onCreate
 * builds the ordered hotspot list for that mode and picks the index to resume at. It then shows a
 * waiting dialog while a single Firebase read of the vertical's feature template fills mFeatures
 * and flags linked hotspots as auto-detected. The fragment is installed only after that read
 * succeeds or is cancelled. Public getters expose the current hotspot, and prevHS/nextHS move
 * through the list; nextHS writes captured filenames back into the pack, and stepping past the
 * last hotspot hands off to the next workflow step.
 */
package com.selvefen.glo3d.automotive.hotspotrep

import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.Window
import android.view.WindowManager

import androidx.appcompat.app.AppCompatActivity

import com.afollestad.materialdialogs.MaterialDialog
import com.selvefen.glo3d.R
import com.selvefen.glo3d.activity.ScreenOnActivity
import com.selvefen.glo3d.automotive.capture.utility.IVolumeButtonListener
import com.selvefen.glo3d.automotive.pack.AutomotivePack
import com.selvefen.glo3d.automotive.pack.FeatureCategoryPack
import com.selvefen.glo3d.automotive.pack.FeaturePack
import com.selvefen.glo3d.automotive.workflow.WorkFlowState
import com.selvefen.glo3d.automotive.workflow.WorkFlowUtils
import com.selvefen.glo3d.datapack.HotspotPack
import com.selvefen.glo3d.datapack.UserSettingPack
import com.selvefen.glo3d.dialog.DialogHelper
import com.selvefen.glo3d.firebase.db.DbVerticals
import com.selvefen.glo3d.utils.JsonUtil
import com.selvefen.glo3d.utils.PrefManager
import com.selvefen.glo3d.utils.SaveManager
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener

class HSAttachmentActivity : ScreenOnActivity() {
    companion object {
        /**
         * Both starters put the pack under "automotive_pack" and the mode ordinal under "mode",
         * the same keys onCreate reads back.
         */
        fun startExterior(context: AppCompatActivity, automotivePack: AutomotivePack) {
            val intent = Intent(context, HSAttachmentActivity::class.java)
            intent.putExtra("automotive_pack", JsonUtil.toJson(automotivePack))
            intent.putExtra("mode", WorkFlowState.ExCloseup.ordinal)
            context.startActivity(intent)
        }

        fun startInterior(context: AppCompatActivity, automotivePack: AutomotivePack) {
            val intent = Intent(context, HSAttachmentActivity::class.java)
            intent.putExtra("automotive_pack", JsonUtil.toJson(automotivePack))
            intent.putExtra("mode", WorkFlowState.InCloseUp.ordinal)
            context.startActivity(intent)
        }
    }

    private lateinit var mSaveMgr: SaveManager
    private lateinit var mFileMg: HotspotFileMgr
    private lateinit var mAutoPack: AutomotivePack

    /**
     * Holds a WorkFlowState ordinal that step uses to index values(); it falls back to exterior
     * when the extra is missing.
     */
    private var mMode = WorkFlowState.ExCloseup.ordinal
    /**
     * Indexes hotspots and is also the slot number handed to HotspotFileMgr, so a hotspot's list
     * position and its file path stay tied together.
     */
    private var mHSCurrIndex = 0
    private var mWaitingDialog: MaterialDialog? = null
    private val mFeatures: ArrayList<FeaturePack> = ArrayList()
    private lateinit var mPrefMgr: PrefManager
    /**
     * Walks every category and keeps only active features of active categories that the user
     * settings do not hide. Each kept feature is tagged with its category title and gets its text
     * in the capture language, or an empty string when that language has none.
     */
    private val mFeatureReportReferenceListener = object : ValueEventListener {

        override fun onDataChange(dataSnapshot: DataSnapshot) {
            val language = mPrefMgr.generalUserSettings.captureLanguage
            val userSettingPack: UserSettingPack = mPrefMgr.currentVerticalSettings
            dataSnapshot.children.forEach {
                val featureCategoryPack = FeatureCategoryPack()
                featureCategoryPack.fillFromDataSnapshot(it)

                if (featureCategoryPack.isActive) {
                    val featurelist = featureCategoryPack.featureList
                    featurelist.forEach { feature ->
                        val isHide = userSettingPack.featureReportSetting[feature.id] == true

                        if (feature.isActive && !isHide) {
                            feature.featureType = featureCategoryPack.title
                            feature.textContent = feature.textContents[language.id].orEmpty()
                            feature.contentType = "plane"
                            mFeatures.add(feature)

                            // With advanced VIN decipher on, a feature matches
                            // decipheredVINFeatures by chromeMappingKey, otherwise by its own id;
                            // for example, an id present in that list gives true.
                            var autoDetected = false
                            if (mAutoPack.isAdvanceVinDecipherEnabled) {
                                if (mAutoPack.decipheredVINFeatures.indexOf(feature.chromeMappingKey) > -1) autoDetected = true
                            } else {
                                if (mAutoPack.decipheredVINFeatures.indexOf(feature.id) > -1) autoDetected = true
                            }

                            // initHS has already filled hotspots for the current mode, so only
                            // hotspots of this step can be flagged; a feature whose linked id
                            // matches nothing changes no hotspot.
                            var hs: HotspotPack? = hotspots.find {
                                it.id == feature.linkedHotspotReferenceId
                            }
                            hs?.autoDetected = autoDetected
                        }
                    }
                }
            }
            // Passing null makes initUI always install the fragment here, once the features are
            // ready.
            initUI(null)
            mWaitingDialog?.dismiss()
        }

        // On a failed read the UI still opens, with no features and no auto-detected flags.
        override fun onCancelled(databaseError: DatabaseError) {
            initUI(null)
            mWaitingDialog?.dismiss()
        }
    }

    private val step: WorkFlowState
        get() = WorkFlowState.values()[mMode]

    /**
     * Only the list for the current mode is ever filled; the hotspots getter selects it.
     */
    private val interiors = ArrayList<HotspotPack>()
    private val exteriors = ArrayList<HotspotPack>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_hotspot_attachment)
        mAutoPack = JsonUtil.getPack(intent.getStringExtra("automotive_pack"), AutomotivePack::class.java)
        mMode = intent.getIntExtra("mode", WorkFlowState.ExCloseup.ordinal)

        mPrefMgr = PrefManager(this)
        mSaveMgr = SaveManager(this)
        // The flag tells the file manager whether this is the exterior step.
        mFileMg = HotspotFileMgr(mSaveMgr, step == WorkFlowState.ExCloseup)

        // Must run before the feature read is started, because the listener looks hotspots up in
        // this list.
        initHS()

        mWaitingDialog = DialogHelper.showWaitingDialog(this, "Detecting features", "Please wait...") { _, _ ->
            initUI(savedInstanceState)
        }

        // A single-value read fetches the template once and gets no later updates.
        DbVerticals(mAutoPack.verticalType).verticalFeatureTemplate.addListenerForSingleValueEvent(mFeatureReportReferenceListener)
    }

    /**
     * When state is being restored, the fragment manager re-adds the existing fragment, so
     * replacing only on null avoids installing a second one.
     */
    private fun initUI(savedInstanceState: Bundle?) {
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().replace(R.id.container, HSAttachmentFrag2.newInstance(mPrefMgr, mAutoPack.isRightHandDrive, mAutoPack.aspectRatio)).commit()
        }
    }

    private fun initHS() {
        if (!mPrefMgr.currentVerticalSettings.isInteriorCaptureDisabled) {
            // A "2d" interior adds a synthetic master hotspot at position 0, which shifts every
            // source hotspot and its file slot up by one.
            val is2Dinterior = "2d" == mPrefMgr.currentVerticalSettings.interiorCaptureType
            if (is2Dinterior) {
                val interior2dHotspot = HotspotPack()
                interior2dHotspot.id = "master_interior_2d"
                interior2dHotspot.cameraType = "ultra-wide"
                interior2dHotspot.textContent = "2D Interior"
                interiors.add(0, interior2dHotspot)
            }
        }
        // Inactive hotspots are dropped and the rest are put in their order field's sequence
        // before they get positions.
        sourceHotspots()!!
                .filter {
                    it.isActive
                }
                .sortedBy {
                    it.order
                }
                .forEach { hotspotPack ->
                    // index is the position this hotspot takes in hotspots, after the 2D master
                    // if there is one.
                    val index = hotspots.size
                    // resume after the last hotspot that already has a file
                    if (hotspotPack.filename!!.isEmpty()) {
                        // A slot whose hotspot has no filename loses any leftover file, so
                        // updateAndSave will not record a stale capture for it.
                        mFileMg.getFilePath(index).delete()
                    } else {
                        // Ends as one past the last hotspot that already has a filename.
                        mHSCurrIndex = index + 1
                    }
                    hotspotPack.contentType = "image"
                    hotspotPack.icon = "image"

                    hotspots.add(hotspotPack)
                }
        // Restarts at 0 when every hotspot already has a file. With 5 hotspots and files on 0..2,
        // capture resumes at 3. With files on 0..4, 5 ≥ 5 resets it to 0.
        if (mHSCurrIndex >= hotspots.size) {
            mHSCurrIndex = 0
        }
    }

    public val interiorOutline: String?
        get() = mAutoPack.carKindPack?.interiorSilhouette

    /**
     * True only on the interior step while the synthetic 2D master hotspot is shown.
     */
    public val isMasterInterior: Boolean
        get() = step == WorkFlowState.InCloseUp && currentHotspot.id == "master_interior_2d"

    private fun sourceHotspots(): ArrayList<HotspotPack>? {
        return if (step == WorkFlowState.ExCloseup) {
            mAutoPack.carKindPack?.exteriors
        } else {
            mAutoPack.carKindPack?.interiors
        }
    }

    private val hotspots: ArrayList<HotspotPack>
        get() {
            return if (step == WorkFlowState.ExCloseup) {
                exteriors
            } else {
                interiors
            }
        }

    val currentHotspot: HotspotPack
        get() = hotspots[mHSCurrIndex]

    /**
     * The path comes from the file manager's slot for the index, not from the hotspot's stored
     * filename.
     */
    public val currentHotspotFilePath: String
        get() = mFileMg.getFilePath(mHSCurrIndex).absolutePath

    public val hsHint: String
        get() {
            val stepTitle = if (step == WorkFlowState.ExCloseup) {
                "Exteriors"
            } else {
                "Interiors"
            }

            // For example, the third of 7 exteriors gives "Exteriors (3/7)".
            return "$stepTitle (${mHSCurrIndex + 1}/${hotspots.size})"
        }


    public val isAlreadyCaptured: Boolean
        get() = mAutoPack.capturedGalleries.contains(currentHotspot.id)

    fun hasPrev(): Boolean {
        return mHSCurrIndex > 0
    }

    fun hasNext(): Boolean {
        return (mHSCurrIndex < hotspots.size - 1)
    }

    /**
     * Unlike nextHS, stepping back saves nothing.
     */
    fun prevHS(): Boolean {
        if (mHSCurrIndex > 0) {
            mHSCurrIndex--
            return true
        }
        return false
    }

    /**
     * With 4 hotspots at index 3, this saves, starts the next workflow step, finishes the activity
     * and returns false.
     */
    fun nextHS(): Boolean {
        if (mHSCurrIndex < hotspots.size - 1) {
            mHSCurrIndex++

            updateAndSave()
            return true
        } else {
            updateAndSave()
            val wfUtils = WorkFlowUtils(this, mAutoPack.verticalType)
            wfUtils.startNextStep(mAutoPack, step)
            this.finish()

            return false
        }

    }

    /**
     * Checks every slot. Where a file exists, its name goes into interior2DFilename for the master
     * hotspot, or else onto the pack's hotspot with the same id, along with isHidden. Slots
     * without a file leave earlier filenames untouched. It then stores the current hotspot id and
     * persists the pack through setAutoStep.
     */
    private fun updateAndSave() {
        for (index in 0.until(hotspots.size)) {
            if (mFileMg.getFilePath(index).exists()) {
                val hotspot = hotspots[index]

                if (hotspot.id == "master_interior_2d") {
                    mAutoPack.interior2DFilename = mFileMg.getFilename(index)
                } else {
                    // The lookup is by id in the pack's own list, so the filename lands in the
                    // data that setAutoStep writes.
                    sourceHotspots()
                            ?.firstOrNull {
                                it.id == hotspot.id
                            }
                            ?.apply {
                                filename = mFileMg.getFilename(index)
                            }
                            ?.apply {
                                isHidden = hotspot.isHidden
                            }
                }
            }

        }
        // A null id is stored as an empty string.
        mAutoPack.currentHSId = currentHotspot.id ?: ""
        val sm = PrefManager(this)
        sm.setAutoStep(mAutoPack)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Volume keys go to the hosted fragment when it implements IVolumeButtonListener and are
        // consumed; otherwise default handling applies.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            val fragment = supportFragmentManager.findFragmentById(R.id.container)
            if (fragment is IVolumeButtonListener) {
                (fragment as IVolumeButtonListener).onVolumeButtonPressed(keyCode)
                return true
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Back cancels the step without calling updateAndSave, so captures made since the last nextHS
     * are not written to the pack here.
     */
    override fun onBackPressed() {
        val wfUtils = WorkFlowUtils(this, mAutoPack.verticalType)
        wfUtils.cancelStep(mAutoPack, step)
        super.onBackPressed()
    }
}
