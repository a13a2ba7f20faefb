/*
 * Builds the feature report for an AutomotivePack passed in as JSON, during a workflow. init
 * decodes the pack and loads the features for its vertical type. priInitFeature sets each
 * feature's checked state, file and content type from the pack's saved report entries, captured
 * features, deciphered VIN features and linked hotspot images, then calls updateFeature to write
 * the feature back into featureReportHotspots. done and back pass the pack to WorkFlowUtils to
 * move to the next step or cancel the FeatureReport step, then close the screen.
 */
package com.selvefen.glo3d.automotive.featurerep

import android.content.Intent
import android.text.TextUtils
import androidx.appcompat.app.AppCompatActivity
import com.selvefen.glo3d.SubscriptionWarningHlp
import com.selvefen.glo3d.automotive.pack.AutomotivePack
import com.selvefen.glo3d.automotive.pack.FeaturePack
import com.selvefen.glo3d.automotive.workflow.WorkFlowState
import com.selvefen.glo3d.automotive.workflow.WorkFlowUtils
import com.selvefen.glo3d.datapack.HotspotPack
import com.selvefen.glo3d.utils.JsonUtil

class FeatureRepActivity : BaseFeatureRepActivity() {

    /**
     * Every other override reads this, so init must assign it before any of them runs.
     */
    private lateinit var mAutoPack: AutomotivePack

    override fun init() {
        // The key matches the one that start writes.
        mAutoPack = JsonUtil.getPack(intent.getStringExtra("automotive_pack"), AutomotivePack::class.java)
        title = "Feature Report"
        loadFeatures(mAutoPack.verticalType)
    }

    override fun priInitFeature(pack: FeaturePack) {
        val feature = mAutoPack.featureReportHotspots.find { it.id == pack.id }
        // A feature with no saved entry is checked only if its id is in capturedFeatures.
        pack.isChecked = feature?.isChecked == true || mAutoPack.capturedFeatures.contains(pack.id)
        pack.filename = feature?.filename ?: ""
        // With no saved entry, the content type defaults to "plane".
        pack.contentType = feature?.contentType ?: "plane"
        if (mAutoPack.isAdvanceVinDecipherEnabled) {
            // The advanced decipher mode matches VIN features on chromeMappingKey instead of id.
            // Both branches can only turn a check on, never off.
            pack.isChecked = pack.isChecked || mAutoPack.decipheredVINFeatures.indexOf(pack.chromeMappingKey) > -1
        } else {
            pack.isChecked = pack.isChecked || mAutoPack.decipheredVINFeatures.indexOf(pack.id) > -1
        }
        // A feature linked to a hotspot with a captured image uses that image
        if (!TextUtils.isEmpty(pack.linkedHotspotReferenceId)) {
            // Only "exterior" and "interior" choose a list. Any other location leaves hotspot
            // null, and the pack keeps what was set above.
            val hotspot: HotspotPack? = if (pack.location == "exterior") {
                mAutoPack.carKindPack?.exteriors?.find { it.id == pack.linkedHotspotReferenceId }
            } else if (pack.location == "interior") {
                mAutoPack.carKindPack?.interiors?.find { it.id == pack.linkedHotspotReferenceId }
            } else null
            if (hotspot?.filename?.isNotBlank() == true) {
                pack.contentType = "image"
                pack.filename = hotspot.filename!!
                pack.isChecked = true
            }
        }
        updateFeature(pack)
    }

    override fun updateFeature(pack: FeaturePack) {
        val feature = mAutoPack.featureReportHotspots.find { it.id == pack.id }
        if (feature == null)
            mAutoPack.featureReportHotspots.add(pack)
        else {
            feature.filename = pack.filename
            feature.isChecked = pack.isChecked
            // The slot gets the caller's pack object itself, so later edits to that pack show up
            // in the list.
            mAutoPack.featureReportHotspots[mAutoPack.featureReportHotspots.indexOf(feature)] = pack
        }
        // An unchecked feature is dropped from both lists. On the next load it is found in
        // neither, so it stays unchecked unless a VIN match or a linked hotspot image checks it.
        if (!pack.isChecked) {
            mAutoPack.featureReportHotspots.remove(pack)
            mAutoPack.capturedFeatures.remove(pack.id)
        }
    }

    override fun done() {
        // The pack, with its updated report lists, goes on to the next workflow step.
        WorkFlowUtils(this, mAutoPack.verticalType).startNextStep(mAutoPack, WorkFlowState.FeatureReport)
        finish()
    }

    override fun back() {
        WorkFlowUtils(this, mAutoPack.verticalType).cancelStep(mAutoPack, WorkFlowState.FeatureReport)
        finish()
    }

    override fun aspectRatio(): Double {
        return mAutoPack.aspectRatio
    }

    companion object {
        fun start(context: AppCompatActivity, automotivePack: AutomotivePack) {
            // If the subscription check fails, nothing is started.
            if (!SubscriptionWarningHlp(context).isValidToRegisterFeatureReport(true)) return

            val intent = Intent(context, FeatureRepActivity::class.java)
            intent.putExtra("automotive_pack", JsonUtil.toJson(automotivePack))
            context.startActivity(intent)
        }
    }
}
