/*
 * Checks two ways back into the capture workflow. The first saves a pack stopped at
 * ConditionReport through PrefManager, opens the home screen and confirms its Resume Capture
 * dialog. It expects the workflow screen to be started at that state, with the same VIN. The
 * second runs RecaptureManager on a saved model, ticks the condition box on the recapture chooser,
 * and checks the step list in the pack that the chooser starts the subcategory screen with.
 */
package com.selvefen.glo3d.automotive.workflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;

import com.afollestad.materialdialogs.DialogAction;
import com.selvefen.glo3d.R;
import com.selvefen.glo3d.activity.main.MainActivity;
import com.selvefen.glo3d.automotive.pack.AutomotivePack;
import com.selvefen.glo3d.automotive.subcategory.VerticalSubcategoryActivity;
import com.selvefen.glo3d.automotive.vin.RecaptureManager;
import com.selvefen.glo3d.datapack.ModelPack;
import com.selvefen.glo3d.utils.PrefManager;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;

/** Resume an interrupted capture from the home screen; recapture chosen steps of a saved model. */
public class ResumeRecaptureJobTest extends AutomotiveTestBase {

    @Test
    public void homeScreenResumesTheInterruptedCaptureAtItsStep() {
        paidPlan();
        AutomotivePack pack = newPack();
        pack.setVinNumber("JHMCM56557C404453");
        // The step is stored as an ordinal, the same form the resumed intent's "state" extra is
        // compared against.
        pack.setStep(WorkFlowState.ConditionReport.ordinal());
        new PrefManager(app).setAutoStep(pack);

        // setup() takes the home screen through create, start and resume; the Resume Capture
        // dialog is confirmed after that.
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        dialog("Resume Capture").getActionButton(DialogAction.POSITIVE).performClick();
        idle();

        Intent resumed = started(home, CaptureAutomotiveWorkFlowActivity.class);
        assertEquals(WorkFlowState.ConditionReport.ordinal(), resumed.getIntExtra("state", -1));
        assertEquals("JHMCM56557C404453", pack(resumed).getVinNumber());
    }

    @Test
    public void recaptureRedoesTheTickedStepsOfTheSavedModel() {
        paidPlan();
        ModelPack model = new ModelPack();
        model.id = "m1";
        model.ownerId = uid;
        model.pin = "JHMCM56557C404453";
        model.verticalType = "cars";
        model.carType = "sedan";
        // A bare AppCompatActivity hosts the manager, so the launch it makes can be read back from
        // this activity.
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        new RecaptureManager(host, null, RecaptureManager.RequestSource.RecaptureByUser).recaptureRequest(model);
        idle();

        RecaptureActivity choose = open(RecaptureActivity.class, started(host, RecaptureActivity.class));
        choose.findViewById(R.id.chk_condition).performClick();
        choose.findViewById(R.id.btn_start).performClick();
        idle();

        AutomotivePack pack = pack(started(choose, VerticalSubcategoryActivity.class));
        assertTrue(pack.isRecapture());
        assertEquals("m1", pack.getRecaptureModelId());
        // Ticking only the condition box still gives three steps, ConditionReport, CarType and
        // SaveTour, and they are compared in that order.
        assertEquals(Arrays.asList(WorkFlowState.ConditionReport.ordinal(), WorkFlowState.CarType.ordinal(),
                WorkFlowState.SaveTour.ordinal()), pack.getSteps());
    }
}
