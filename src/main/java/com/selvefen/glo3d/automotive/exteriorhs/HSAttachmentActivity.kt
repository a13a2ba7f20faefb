/*
 * Steps the user through the active hotspots of one mode, exterior or interior, one at a time, and
 * names each capture file by a mode prefix plus the hotspot's index. onCreate decodes the pack
 * from the intent and restores the current index after recreation. It then builds the filtered,
 * ordered working lists before adding the fragment. prevHS and nextHS move the shared index. When
 * nextHS is called on the last hotspot, it writes the captured filenames onto the pack's source
 * hotspots and passes the pack to the next workflow step. The companion launchers open this screen
 * only when the mode has active hotspots; otherwise they show a dialog that moves the workflow on
 * or back.
 */
package com.selvefen.glo3d.automotive.exteriorhs

import android.content.Intent
import android.os.Bundle
import android.view.Window
import android.view.WindowManager

import androidx.appcompat.app.AppCompatActivity

import com.selvefen.glo3d.R
import com.selvefen.glo3d.automotive.AutomotivePack
import com.selvefen.glo3d.automotive.common.Util
import com.selvefen.glo3d.automotive.workflow.WorkFlowManagerActivity
import com.selvefen.glo3d.automotive.workflow.WorkFlowState
import com.selvefen.glo3d.datapack.HotspotPack
import com.selvefen.glo3d.dialog.DialogHelper
import com.selvefen.glo3d.utils.SaveManager

import java.io.File

class HSAttachmentActivity : AppCompatActivity() {

    /**
     * Decoded from the "automotive_pack" extra in onCreate; any getter that reads it must run
     * after that.
     */
    private lateinit var mAutoPack: AutomotivePack

    /**
     * Index into hotspots, shared by getHS, filename and getHSHint, and saved across recreation.
     */
    private var mHSCurrIndex = 0

    private var mMode = MODE_EX

    /**
     * True when rebuilt from saved state, which stops initHS from deleting files captured before
     * the recreation.
     */
    private var mRestored = false

    /**
     * These lists hold the pack's own HotspotPack objects, filtered and sorted, so setting fields
     * on them changes the pack's entries too.
     */
    private val interiors = arrayListOf<HotspotPack>()
    private val exteriors = arrayListOf<HotspotPack>()

    /**
     * Unfiltered list from the pack for the current mode; it is null when carKindPack is null.
     */
    public fun sourceHotspots(): ArrayList<HotspotPack>? {
        return if (mMode == MODE_EX) mAutoPack.carKindPack?.exteriors
        else mAutoPack.carKindPack?.interiors
    }

    public val hotspots: ArrayList<HotspotPack>
        get() = if (mMode == MODE_EX) exteriors
        else interiors

    /**
     * Throws when hotspots is empty; the launchers open this screen only if at least one hotspot
     * is active.
     */
    public fun getHS(): HotspotPack {
        return hotspots[mHSCurrIndex]
    }

    public val filePtn: String
        get() = if (mMode == MODE_EX) PTN_FILENAME_EX
        else PTN_FILENAME_IN

    /**
     * Capture path for the current index; for example, exterior index 2 asks SaveManager for
     * "tmp_hs_ex_2" with ".jpg".
     */
    public val filename: String
        get() = SaveManager(this).getFile(filePtn + mHSCurrIndex, ".jpg")

    /**
     * Shows a one-based position; for example, index 0 of 5 interiors gives "Interiors (1/5)".
     */
    public fun getHSHint(): String {
        return (if (mMode == MODE_EX) "Exteriors"
        else "Interiors") + " (" + (mHSCurrIndex + 1) + "/" + hotspots.size + ")"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // requestWindowFeature has to run before setContentView, or the window rejects it.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )

        setContentView(R.layout.activity_hotspot_attachment)

        val json = intent.getStringExtra("automotive_pack")
        mAutoPack = Util.getPack(json, AutomotivePack::class.java)

        // The getters treat any value other than MODE_EX as interior.
        mMode = intent.getIntExtra("mode", MODE_EX)

        if (savedInstanceState != null) {
            mRestored = true
            mHSCurrIndex = savedInstanceState.getInt(KEY_HS_INDEX, 0)
        }

        initHS()

        // On recreation the framework restores the existing fragment, so adding one only on first
        // creation avoids a duplicate.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.container, HSAttachmentFrag.newInstance())
                .commit()
        }
    }

    private fun initHS() {
        // Throws if carKindPack is null; sorting by order fixes which index, and so which file
        // name, each hotspot gets.
        for (p in mAutoPack.carKindPack!!.exteriors.filter { it.isActive }.sortedBy { it.order }) exteriors.add(
            p
        )
        for (p in mAutoPack.carKindPack!!.interiors.filter { it.isActive }.sortedBy { it.order }) interiors.add(
            p
        )
        // Only the current mode's list is reset.
        for (p in hotspots) {
            p.contentType = "image"
            p.icon = "image"
            p.filename = ""
            p.parentId = ""
        }

        // Remove leftover captures from an earlier session
        if (!mRestored) for (i in 0..<hotspots.size) {
            var file = SaveManager(this).getFile(filePtn + i, ".jpg")
            File(file).delete()
        }
    }

    public fun hasPrev(): Boolean {
        return mHSCurrIndex > 0
    }

    public fun hasNext(): Boolean {
        return mHSCurrIndex < hotspots.size - 1
    }

    public fun prevHS(): Boolean {
        if (hasPrev()) {
            mHSCurrIndex--
            return true
        } else
            return false
    }

    /**
     * Advances and returns true when a next hotspot exists; on the last one it finishes the step
     * and returns false.
     */
    public fun nextHS(): Boolean {
        if (hasNext()) {
            mHSCurrIndex++
            return true
        }

        // Copy the captured files back onto the matching source hotspots
        for (i in 0..<hotspots.size) {
            val file = SaveManager(this).getFile(filePtn + i, ".jpg")
            // Only hotspots with a file on disk are updated, matched by id; filename gets the
            // prefix plus index, without the extension.
            if (File(file).exists()) {
                val p = hotspots[i]
                sourceHotspots()?.firstOrNull { it.id == p.id }?.filename = filePtn + i
                sourceHotspots()?.firstOrNull { it.id == p.id }?.isHidden = p.isHidden
            }
        }

        // Exterior continues to the panorama step, interior to the exterior condition report.
        if (mMode == MODE_EX) {
            WorkFlowManagerActivity.start(this, WorkFlowState.PanoramaPhoto, mAutoPack)
            finish()
        } else {
            WorkFlowManagerActivity.start(this, WorkFlowState.ExConditionReport, mAutoPack)
            finish()
        }
        return false
    }

    /**
     * Back reopens the photo step of the same mode, then finishes this activity.
     */
    override fun onBackPressed() {
        if (mMode == MODE_EX) {
            WorkFlowManagerActivity.start(this, WorkFlowState.ExteriorPhoto, mAutoPack)
        } else {
            WorkFlowManagerActivity.start(this, WorkFlowState.InteriorPhoto, mAutoPack)
        }
        super.onBackPressed()
    }

    override fun onResume() {
        super.onResume()
        // The screen is kept on only while the activity is in the foreground.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    override fun onPause() {
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        super.onPause()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Read back in onCreate so that recreation resumes at the same hotspot.
        outState.putInt(KEY_HS_INDEX, mHSCurrIndex)
    }

    companion object {
        val PTN_FILENAME_EX = "tmp_hs_ex_"
        val PTN_FILENAME_IN = "tmp_hs_in_"
        val MODE_EX = 1
        val MODE_IN = 2
        private const val KEY_HS_INDEX = "hs_curr_index"

        fun startExterior(context: AppCompatActivity, automotivePack: AutomotivePack) {
            // Counts active hotspots with the same filter as initHS; "Next" skips ahead as nextHS
            // would, and "Back" returns as onBackPressed would.
            if ((automotivePack.carKindPack?.exteriors?.filter { it.isActive }?.count() ?: 0) == 0) {
                DialogHelper.showAlertDialog(
                    context, null,
                    "There are no exterior photos to capture!", "Next", "Back",
                    { dialog, which ->
                        WorkFlowManagerActivity.start(
                            context,
                            WorkFlowState.PanoramaPhoto,
                            automotivePack
                        ); context.finish()
                    },
                    { dialog, which ->
                        WorkFlowManagerActivity.start(
                            context,
                            WorkFlowState.ExteriorPhoto,
                            automotivePack
                        ); context.finish()
                    }
                )

            } else {
                val intent = Intent(context, HSAttachmentActivity::class.java)
                intent.putExtra("automotive_pack", Util.toJson(automotivePack))
                intent.putExtra("mode", MODE_EX)
                context.startActivity(intent)
                // Finishing the caller removes it from the back stack, so back navigation goes
                // through onBackPressed here.
                context.finish()
            }
        }

        fun startInterior(context: AppCompatActivity, automotivePack: AutomotivePack) {
            if ((automotivePack.carKindPack?.interiors?.filter { it.isActive }?.count() ?: 0) == 0) {
                DialogHelper.showAlertDialog(
                    context, null,
                    "There are no interior photos to capture!", "Next", "Back",
                    { dialog, which ->
                        WorkFlowManagerActivity.start(
                            context,
                            WorkFlowState.ExConditionReport,
                            automotivePack
                        ); context.finish()
                    },
                    { dialog, which ->
                        WorkFlowManagerActivity.start(
                            context,
                            WorkFlowState.InteriorPhoto,
                            automotivePack
                        ); context.finish()
                    }
                )

            } else {
                val intent = Intent(context, HSAttachmentActivity::class.java)
                intent.putExtra("automotive_pack", Util.toJson(automotivePack))
                intent.putExtra("mode", MODE_IN)
                context.startActivity(intent)
                context.finish()
            }
        }
    }
}
