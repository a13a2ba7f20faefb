package com.selvefen.glo3d.automotive.vin

import androidx.appcompat.app.AppCompatActivity
import com.selvefen.glo3d.automotive.pack.AutomotivePack
import com.selvefen.glo3d.automotive.specs.AutomotiveSpecsActivity
import com.selvefen.glo3d.automotive.workflow.RecaptureActivity
import com.selvefen.glo3d.automotive.workflow.WorkFlowState
import com.selvefen.glo3d.automotive.workflow.WorkFlowUtils
import com.selvefen.glo3d.datapack.ModelPack

/**
 * Starts a new capture of an existing model. The user picks the steps to redo; a model found
 * without a capture, or matched by the VIN or stock number just entered, goes through the whole
 * workflow again on the model's own id.
 */
class RecaptureManager(
    private val context: AppCompatActivity,
    private val autoPack: AutomotivePack?,
    private val source: RequestSource
) {

    enum class RequestSource {
        RecaptureByUser,
        RecaptureDetectBySystem,
        StockEnteredManually
    }

    fun recaptureRequest(model: ModelPack) {
        if (source == RequestSource.RecaptureByUser) {
            RecaptureActivity.start(context, model)
            return
        }

        val flowUtils = WorkFlowUtils(context, model.verticalType)
        flowUtils.init { success ->
            if (!success) return@init
            val pack = flowUtils.instance(model)
            // What was entered on the VIN screen stays with the new capture.
            autoPack?.let {
                pack.vinNumberImagePath = it.vinNumberImagePath
                pack.vinNumberType = it.vinNumberType
                pack.isNewCar = it.isNewCar
            }
            if (source == RequestSource.StockEnteredManually) {
                // Goes on from the VIN step as a new capture would; the VIN screen closes.
                flowUtils.startNextStep(pack, WorkFlowState.Vin)
                context.finish()
            } else {
                // Opened over the calling screen, as for a model that was never captured.
                AutomotiveSpecsActivity.start(context, pack, false)
            }
        }
    }
}
