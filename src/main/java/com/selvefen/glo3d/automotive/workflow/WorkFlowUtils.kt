/*
 * Builds and runs a vehicle capture workflow for one screen: it loads the per-vertical capture
 * settings, creates an AutomotivePack whose steps list holds the enabled WorkFlowState ordinals,
 * and moves the user between the step screens. init must call back with true before any instance
 * overload, because it alone sets isInit and cvs. Navigation treats pack.steps only as a set of
 * allowed steps, while getState takes the order from captureStepSetting in mPref. Each move stores
 * the pack and its current step ordinal in mPref.autoStep, which resumeAutomotiveCapture later
 * reads back from pack.step to reopen the same step.
 */
package com.selvefen.glo3d.automotive.workflow

import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import com.selvefen.glo3d.SensitivePermit
import com.selvefen.glo3d.automotive.capture.CaptureAutomotiveOverallActivity
import com.selvefen.glo3d.automotive.capture.CaptureAutomotiveSpinActivity
import com.selvefen.glo3d.automotive.conditionrep.ConditionRepActivity
import com.selvefen.glo3d.automotive.conditionrep.SpinConditionRepActivity
import com.selvefen.glo3d.automotive.conditionrep.nomapping.NoMappingConditionActivity
import com.selvefen.glo3d.automotive.featurerep.FeatureRepActivity
import com.selvefen.glo3d.automotive.hotspotrep.HSAttachmentActivity
import com.selvefen.glo3d.automotive.pack.AutomotivePack
import com.selvefen.glo3d.automotive.pano360.insta360.Insta360Activity
import com.selvefen.glo3d.automotive.pano360.theta360.Theta360Activity
import com.selvefen.glo3d.automotive.specs.AutomotiveSpecsActivity
import com.selvefen.glo3d.automotive.subcategory.VerticalSubcategoryActivity
import com.selvefen.glo3d.automotive.undercarriage.mirror.UndercarriageMirrorActivity
import com.selvefen.glo3d.automotive.vin.VinNumActivity
import com.selvefen.glo3d.automotive.walkarounvideo.WalkaroundVideoActivity
import com.selvefen.glo3d.datapack.ModelCustomFieldPack
import com.selvefen.glo3d.datapack.ModelPack
import com.selvefen.glo3d.datapack.UserSettingPack
import com.selvefen.glo3d.dialog.DialogHelper
import com.selvefen.glo3d.dialog.ListDialog
import com.selvefen.glo3d.firebase.db.DbVerticals
import com.selvefen.glo3d.utils.PrefManager
import com.selvefen.glo3d.utils.Utility
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import com.renledor.activity.MainDocActivity

/**
 * Each method that opens a new screen uses context to start it and, in most branches, finishes
 * context afterwards. captureVerticalType selects which settings DbVerticals loads, and a null
 * value becomes "cars" in the no-argument instance.
 */
class WorkFlowUtils(private val context: AppCompatActivity, private val captureVerticalType: String?)
{
    companion object
    {
        // Lists every available vertical title plus a coloured Cancel entry, and passes the picked
        // VerticalInfo to callback. Cancel passes null.
        fun selectVerticalType(context: AppCompatActivity, general: UserSettingPack, callback: (UserSettingPack.VerticalInfo?) -> Unit)
        {
            val list = ArrayList<SpannableString>();
            for (c in general.availableVerticals)
            {
                list.add(SpannableString(c.value.title));
            }
            val cancelSTR = SpannableString("Cancel");
            cancelSTR.setSpan(ForegroundColorSpan(-1428701), 0, cancelSTR.length, 0);
            list.add(cancelSTR);

            val dialog = ListDialog(context, list);
            dialog.setListener { _, _, _, itemCaption ->
                var selected: UserSettingPack.VerticalInfo? = null;
                // Matching is by title text, so Cancel or an unmatched caption leaves selected
                // null. If two verticals share a title, the last one iterated wins.
                general.availableVerticals.forEach { (_, u) -> if (u.title == itemCaption) selected = u }

                callback(selected)
            };
            // The dialog is not cancelable, so the only ways to close it are a list item,
            // including the Cancel entry.
            dialog.show("Select Vertical Type").setCancelable(false);
        };
    }

    /**
     * Holds the shared preference state that getState, startNextStep and startPrevStep read and
     * write, such as currentVerticalSettings and autoStep.
     */
    private val mPref = PrefManager(context);
    /**
     * This flag stays false until onDataChange runs. While it is false, every instance overload
     * throws.
     */
    private var isInit = false;
    /**
     * cvs is assigned only in onDataChange. Reading it earlier throws, which the isInit checks
     * prevent.
     */
    private lateinit var cvs: UserSettingPack;

    /**
     * Shows a waiting dialog and reads the vertical settings once. On success it parses them into
     * a UserSettingPack, stores it both in mPref and in cvs, and calls back with true. On
     * cancellation it only dismisses the dialog and calls back with false, so isInit stays false.
     */
    fun init(callback: (success: Boolean) -> Unit)
    {
        val dlg = DialogHelper.showWaitingDialog(context, "Please wait", "Loading vertical information...");
        val listener = object : ValueEventListener
        {
            override fun onCancelled(databaseError: DatabaseError)
            {
                dlg.dismiss();
                callback(false);
            }

            override fun onDataChange(dataSnapshot: DataSnapshot)
            {
                isInit = true;
                dlg.dismiss();
                val pack = UserSettingPack();
                pack.fillFromDataSnapshot(dataSnapshot);
                mPref.currentVerticalSettings = pack;
                cvs = pack;

                callback(true);
            }
        };

        DbVerticals(captureVerticalType).getVerticalSettings().addListenerForSingleValueEvent(listener);
    }

    /**
     * Builds a new capture pack from the general and vertical settings. If
     * mPref.generalUserSettings or mPref.membership is null, the !! operators throw.
     */
    fun instance(): AutomotivePack
    {
        if (!isInit) throw Exception("WorkFlowUtils doesn't init!!!");

        val pack = AutomotivePack();
        pack.aspectRatio = mPref.generalUserSettings!!.defaultFixedAspectRatio;
        pack.startTs = System.currentTimeMillis();
        pack.hasSpin = mPref.membership!!.spinCapture;
        pack.isRightHandDrive = cvs.isRightHandDrive;
        pack.verticalType = captureVerticalType ?: "cars";
        pack.isVinCorrectionDisabled = cvs.isVinCorrectionDisabled;
        pack.isAdvanceVinDecipherEnabled = cvs.isAdvanceVinDecipherEnabled;
        pack.defaultConditionColor = cvs.defaultConditionColor;
        pack.defaultConditionIcon = cvs.defaultConditionIcon;
        pack.defaultHotspotColor = cvs.defaultHotspotColor;
        pack.defaultHotspotIcon = cvs.defaultHotspotIcon;
        pack.defaultThumbNumber = cvs.defaultThumbNumber;
        pack.captureType = cvs.captureType;
        // This is true when at least one overall exterior setting is enabled. For example, 3
        // settings with 2 disabled gives a count of 1, so the result is true.
        pack.hasOverallEx = cvs.overallExPhotosSettings.count { !it.isDisable } > 0;
        pack.exConditionType = cvs.exConditionType;

        val steps = pack.steps;

        // Vin and CarType are always included, and SaveTour is always added last. Every other step
        // depends on a flag. The order added here does not decide navigation order, because
        // getState orders steps by captureStepSetting.
        steps.add(WorkFlowState.Vin.ordinal);

        if (!cvs.isCarSpecsDisable) steps.add(WorkFlowState.CarSpecs.ordinal);

        steps.add(WorkFlowState.CarType.ordinal);

        if (mPref.membership!!.spinCapture) steps.add(WorkFlowState.Capture360Spin.ordinal);

        if (!cvs.isOverallExPhotosDisable) steps.add(WorkFlowState.OverallExteriorPhoto.ordinal);

        if (!cvs.isExPhotosDisable) steps.add(WorkFlowState.ExCloseup.ordinal);

        // PanoramaPhoto needs all three conditions. The match against "panoramic" is
        // case-sensitive, because ignoreCase is false, so "Panoramic" would skip this step.
        if (!cvs.isPanoramaPhotosDisable && !cvs.isInteriorCaptureDisabled && "panoramic".equals(cvs.interiorCaptureType, false))
        {
            steps.add(WorkFlowState.PanoramaPhoto.ordinal);
        }

        if (!cvs.isInPhotosDisable) steps.add(WorkFlowState.InCloseUp.ordinal);

        if (!cvs.isExConditionDisable) steps.add(WorkFlowState.ConditionReport.ordinal);

        if (!cvs.isFeatureDisable) steps.add(WorkFlowState.FeatureReport.ordinal);

        if (cvs.isRenleDorEnabled) steps.add(WorkFlowState.ScanDocument.ordinal);

        if (cvs.isUndercarriageEnable) steps.add(WorkFlowState.UndercarriageMirror.ordinal);

        if (cvs.isWalkaroundVideoEnable) steps.add(WorkFlowState.WalkaroundVideo.ordinal);

        steps.add(WorkFlowState.SaveTour.ordinal);

        return pack;
    }

    /**
     * Builds a recapture pack from an existing model. It copies the model's galleries, features
     * and custom fields. It takes the aspect ratio, vertical, subcategory and VIN from the model
     * rather than from the settings. The step list is filtered by the same rules as the
     * no-argument instance.
     */
    fun instance(model: ModelPack): AutomotivePack
    {
        if (!isInit) throw Exception("WorkFlowUtils doesn't init!!!");

        val pack = AutomotivePack();
        pack.startTs = System.currentTimeMillis();
        pack.isRecapture = true;

        pack.capturedGalleries.addAll(model.capturedGalleryItems);
        pack.capturedFeatures.addAll(model.availableFeatureItems);

        // Each custom field entry becomes one spec whose id is the map key and whose defaultValue
        // is the map value.
        model.customFields.forEach { k, v -> pack.carSpecs.add(ModelCustomFieldPack().also { it.id = k; it.defaultValue = v }) };

        pack.aspectRatio = model.fixedAspectRatio;
        pack.hasSpin = mPref.membership!!.spinCapture;
        pack.listingUrl = model.listingUrl;
        pack.recaptureModelId = model.id;
        pack.recaptureModelOwnerId = model.ownerId;
        pack.isRightHandDrive = model.isRightHandDrive;
        // A null model vertical falls back to "cars", and a null carType falls back to an empty
        // subcategory.
        pack.verticalType = model.verticalType ?: "cars";
        pack.verticalSubcat = model.carType ?: "";
        pack.vinNumber = model.pin;
        pack.defaultThumbNumber = cvs.defaultThumbNumber;
        pack.defaultConditionColor = cvs.defaultConditionColor;
        pack.defaultConditionIcon = cvs.defaultConditionIcon;
        pack.defaultHotspotColor = cvs.defaultHotspotColor;
        pack.defaultHotspotIcon = cvs.defaultHotspotIcon;
        pack.captureType = cvs.captureType;
        pack.hasOverallEx = cvs.overallExPhotosSettings.count { !it.isDisable } > 0;
        pack.exConditionType = cvs.exConditionType;

        val steps = pack.steps;

        steps.add(WorkFlowState.Vin.ordinal);

        if (!cvs.isCarSpecsDisable) steps.add(WorkFlowState.CarSpecs.ordinal);

        steps.add(WorkFlowState.CarType.ordinal);

        if (mPref.membership!!.spinCapture) steps.add(WorkFlowState.Capture360Spin.ordinal);

        if (!cvs.isOverallExPhotosDisable) steps.add(WorkFlowState.OverallExteriorPhoto.ordinal);

        if (!cvs.isExPhotosDisable) steps.add(WorkFlowState.ExCloseup.ordinal);

        if (!cvs.isPanoramaPhotosDisable && !cvs.isInteriorCaptureDisabled && "panoramic".equals(cvs.interiorCaptureType, false))
        {
            steps.add(WorkFlowState.PanoramaPhoto.ordinal);
        }

        if (!cvs.isInPhotosDisable) steps.add(WorkFlowState.InCloseUp.ordinal);

        if (!cvs.isExConditionDisable) steps.add(WorkFlowState.ConditionReport.ordinal);

        if (!cvs.isFeatureDisable) steps.add(WorkFlowState.FeatureReport.ordinal);

        if (cvs.isRenleDorEnabled) steps.add(WorkFlowState.ScanDocument.ordinal);

        if (cvs.isUndercarriageEnable) steps.add(WorkFlowState.UndercarriageMirror.ordinal);

        if (cvs.isWalkaroundVideoEnable) steps.add(WorkFlowState.WalkaroundVideo.ordinal);

        steps.add(WorkFlowState.SaveTour.ordinal);

        return pack;
    }

    /**
     * This overload matches the recapture variant, except that the caller supplies the step list.
     * That list is appended as given, with no filtering against cvs.
     */
    fun instance(model: ModelPack, steps: ArrayList<Int>): AutomotivePack
    {
        if (!isInit) throw Exception("WorkFlowUtils doesn't init!!!");

        val pack = AutomotivePack();
        pack.startTs = System.currentTimeMillis();
        pack.isRecapture = true;

        pack.capturedGalleries.addAll(model.capturedGalleryItems);
        pack.capturedFeatures.addAll(model.availableFeatureItems);

        model.customFields.forEach { k, v -> pack.carSpecs.add(ModelCustomFieldPack().also { it.id = k; it.defaultValue = v }) };

        pack.aspectRatio = model.fixedAspectRatio;
        pack.hasSpin = mPref.membership!!.spinCapture;
        pack.listingUrl = model.listingUrl;
        pack.recaptureModelId = model.id;
        pack.recaptureModelOwnerId = model.ownerId;
        pack.isRightHandDrive = model.isRightHandDrive;
        pack.verticalType = model.verticalType ?: "cars";
        pack.verticalSubcat = model.carType ?: "";
        pack.vinNumber = model.pin;
        pack.steps.addAll(steps);
        pack.defaultThumbNumber = cvs.defaultThumbNumber;
        pack.defaultConditionColor = cvs.defaultConditionColor;
        pack.defaultConditionIcon = cvs.defaultConditionIcon;
        pack.defaultHotspotColor = cvs.defaultHotspotColor;
        pack.defaultHotspotIcon = cvs.defaultHotspotIcon;
        pack.captureType = cvs.captureType;
        pack.hasOverallEx = cvs.overallExPhotosSettings.count { !it.isDisable } > 0;
        pack.exConditionType = cvs.exConditionType;

        return pack;
    }

    /**
     * Offers a choice when a step has nothing to capture. Next finishes this screen and advances.
     * Back finishes it and reopens the workflow screen at the same state through cancelStep.
     */
    private fun noItemToCapture(pack: AutomotivePack, state: WorkFlowState)
    {
        DialogHelper.showAlertDialog(context, null, "There are no ${state.label} to capture!", "Next", "Back", { _, _ ->
            context.finish();
            startNextStep(pack, state);
        }, { _, _ ->
            context.finish();
            cancelStep(pack, state);
        })
    }

    /**
     * Opens the screen for currentStep. isBack is forwarded only to AutomotiveSpecsActivity.
     * States with no branch, such as SaveTour, fall into the empty else branch and do nothing.
     */
    fun startStep(pack: AutomotivePack, currentStep: WorkFlowState, isBack: Boolean = false)
    {
        when (currentStep)
        {
            WorkFlowState.Vin ->
            {
                VinNumActivity.start(context, pack);
                context.finish()
            }
            WorkFlowState.CarSpecs -> {
                AutomotiveSpecsActivity.start(context, pack, isBack);
                context.finish();
            }
            WorkFlowState.CarType ->
            {
                VerticalSubcategoryActivity.start(context, pack);
                context.finish();
            }
            WorkFlowState.Capture360Spin ->
            {
                CaptureAutomotiveSpinActivity.start(context, pack);
                context.finish();
            }
            WorkFlowState.OverallExteriorPhoto -> if (pack.hasOverallEx) CaptureAutomotiveOverallActivity.start(context, pack).apply { context.finish() } else noItemToCapture(pack, currentStep);
            // A missing carKindPack counts as zero active exteriors, so the user gets the no-item
            // dialog instead of a crash.
            WorkFlowState.ExCloseup               -> if ((pack.carKindPack?.exteriors?.count { it.isActive } ?: 0) == 0) noItemToCapture(pack, currentStep) else
            {
                HSAttachmentActivity.startExterior(context, pack);
                context.finish();
            }
            // With at least one active panorama, a camera picker appears. Position 0 opens Theta.
            // Any other position opens Insta360, but only if the device supports it; otherwise an
            // error is shown and the current screen stays open.
            WorkFlowState.PanoramaPhoto           -> when ((pack.carKindPack?.panoramas?.count { it.isActive } ?: 0))
            {
                0    -> noItemToCapture(pack, currentStep)
                else -> ListDialog(context, "Ricoh Theta", "Insta360").apply {
                    setListener { _, _, itemPos, _ ->
                        when (itemPos)
                        {
                            0 -> Theta360Activity.start(context, pack).apply { context.finish() }
                            else -> if (Utility.isSupportInsta360Camera())
                            {
                                Insta360Activity.start(context, pack);
                                context.finish();
                            }
                            else DialogHelper.showAlertDialog(context, "Error", "Your device doesn't support the requirements of the Insta360 camera connection.", "Got It!");
                        }
                    };
                }.show("Camera Type");
            }
            WorkFlowState.InCloseUp ->
            {
                if ((pack.carKindPack?.interiors?.count { it.isActive } ?: 0) == 0) noItemToCapture(pack, currentStep) else
                {
                    HSAttachmentActivity.startInterior(context, pack);
                    context.finish();
                }
            }
            WorkFlowState.ConditionReport ->
            {
                // The exConditionType value picks the report screen. "3d" leads to the spin
                // report, "gallery" leads to the unmapped report, and any other value, including
                // null, leads to the exterior report.
                if (pack.exConditionType == "3d")
                {
                    // Without a captured spin, a 3d report cannot be made. Next skips ahead, while
                    // Cancel closes only the dialog and leaves the current screen open.
                    if (pack.capture360SpinSkipped) DialogHelper.showAlertDialog(context, null, "Capture 360 Spin skipped!\n You can't add 360 spin condition report!", "Next", "Cancel", { _, _ ->
                        context.finish();
                        startNextStep(pack, currentStep);
                    }, { _, _ -> })
                    else
                    {
                        SpinConditionRepActivity.start(context, pack);
                        context.finish();
                    }
                }
                else if (pack.exConditionType == "gallery")
                {
                    NoMappingConditionActivity.start(context, pack);
                    context.finish();
                }
                else
                {
                    ConditionRepActivity.startEx(context, pack);
                    context.finish();
                }
            }
            WorkFlowState.FeatureReport ->
            {
                FeatureRepActivity.start(context, pack);
                context.finish();
            }
            WorkFlowState.ScanDocument ->
            {
                MainDocActivity.start(context, pack);
                context.finish();
            }
            WorkFlowState.UndercarriageMirror ->
            {
                UndercarriageMirrorActivity.start(context, pack);
                context.finish();
            }
            WorkFlowState.WalkaroundVideo ->
            {
                // The video screen opens, and this screen finishes, only if camera and microphone
                // access are granted. When access is denied, nothing happens.
                SensitivePermit(context).cameraAndMicPermit(object : SensitivePermit.Companion.IPermissionListener
                {
                    override fun onPermissionResult(isGranted: Boolean)
                    {
                        if (isGranted)
                        {
                            WalkaroundVideoActivity.start(context, pack).apply { context.finish() }
                        }
                    }
                });
            }
            else                             ->
            {

            }
        }
    }

    /**
     * Returns to the workflow overview screen at currentStep. It does not finish context.
     */
    fun cancelStep(pack: AutomotivePack, currentStep: WorkFlowState)
    {
        CaptureAutomotiveWorkFlowActivity.start(context, currentStep, pack);
    }

    /**
     * When getState finds no later step, the workflow ends: this screen finishes and the saved
     * autoStep is cleared. Otherwise, states with isInPath open in the workflow screen and other
     * states open directly. pack.step then records the new state, and the pack is saved for
     * resumption.
     */
    fun startNextStep(pack: AutomotivePack, currentStep: WorkFlowState)
    {
        val nextStep = getState(currentStep, pack.steps, 1);

        if (nextStep == null)
        {
            context.finish();
            mPref.autoStep = null;
        }
        else
        {
            if (nextStep.isInPath)
            {
                CaptureAutomotiveWorkFlowActivity.start(context, nextStep, pack);
            }
            else
            {
                startStep(pack, nextStep);
            }

            pack.step = nextStep.ordinal;
            mPref.autoStep = pack;
        }
    }

    /**
     * This mirrors startNextStep but searches backwards. It passes isBack = true so the specs
     * screen can tell that it was reached by going back.
     */
    fun startPrevStep(pack: AutomotivePack, currentStep: WorkFlowState)
    {
        val nextStep = getState(currentStep, pack.steps, -1);

        if (nextStep == null)
        {
            context.finish();
            mPref.autoStep = null;
        }
        else
        {
            if (nextStep.isInPath)
            {
                CaptureAutomotiveWorkFlowActivity.start(context, nextStep, pack);
            }
            else
            {
                startStep(pack, nextStep, true);
            }

            pack.step = nextStep.ordinal;
            mPref.autoStep = pack;
        }
    }

    // Walks the configured step order in the given direction until a step contained in states is found
    fun getState(currentStep: WorkFlowState, states: ArrayList<Int>, step: Int): WorkFlowState?
    {
        // The order comes from the stored vertical settings in mPref, not from cvs. If currentStep
        // has no entry, the search starts from order 0.
        val captureSettings = mPref.currentVerticalSettings;

        var curOrder = captureSettings.captureStepSetting.firstOrNull { it.localId == currentStep.ordinal }?.order ?: 0;
        val size = captureSettings.captureStepSetting.size;
        var localId: Int;

        // The loop makes size + 1 moves, so it can skip over gaps or disallowed steps. For
        // example, with Vin at order 1, CarSpecs at 2 and CarType at 3, and CarSpecs not in
        // states, a forward search from Vin tries order 2 and rejects it, then returns CarType at
        // order 3.
        for (i in 0..size)
        {
            curOrder += step;

            val order = captureSettings.captureStepSetting.firstOrNull { it.order == curOrder };
            // An order with no setting gives -1, which is rejected, and the loop keeps moving in
            // the same direction.
            localId = order?.localId ?: -1;

            // localId is treated as a WorkFlowState ordinal. Values outside the enum range are
            // skipped rather than indexed.
            if (localId >= 0 && localId < WorkFlowState.entries.toTypedArray().size)
            {
                val nextStep = WorkFlowState.entries[localId];
                if (states.contains(nextStep.ordinal))
                {
                    return nextStep;
                }
            }
        }

        return null;
    }

    fun resumeAutomotiveCapture(pack: AutomotivePack)
    {
        // A saved step at or beyond the number of states is ignored silently. A negative step
        // makes the index throw instead, which the catch below handles.
        if (pack.step >= WorkFlowState.entries.toTypedArray().size) return;

        try
        {
            val step = WorkFlowState.entries[pack.step];

            // Resuming follows the same split as forward and backward navigation. Direct screens
            // are opened with isBack = true.
            if (step.isInPath)
            {
                CaptureAutomotiveWorkFlowActivity.start(context, step, pack);
            }
            else
            {
                startStep(pack, step, true);
            }
        }
        catch (e: Exception)
        {
            // On any failure while resuming, the saved pack is cleared so the same resume is not
            // attempted again, and the message is logged.
            PrefManager(context).autoStep = null;
            Log.e("resume-capture", e.message + ":")
        }
    }
}
