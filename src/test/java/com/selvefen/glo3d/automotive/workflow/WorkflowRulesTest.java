/*
 * Checks the rules of the automotive capture screens by driving real activities under Robolectric.
 * Most tests first call paidPlan and seed database entries with put, then open a screen whose
 * intent carries an AutomotivePack. They click its buttons and idle the main looper, then check
 * the dialog that appeared, the intent the screen started, the pack that intent carries, or what
 * is stored. Workflow screens take their step as a WorkFlowState ordinal in the "state" extra.
 */
package com.selvefen.glo3d.automotive.workflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.selvefen.glo3d.R;
import com.selvefen.glo3d.activity.ViewActivity;
import com.selvefen.glo3d.automotive.NewModelActivity;
import com.selvefen.glo3d.automotive.pack.AutomotivePack;
import com.selvefen.glo3d.automotive.pano360.NetworkActivity;
import com.selvefen.glo3d.automotive.pano360.theta360.Theta360Activity;
import com.selvefen.glo3d.automotive.specs.AutomotiveSpecsActivity;
import com.selvefen.glo3d.automotive.subcategory.VerticalSubcategoryActivity;
import com.selvefen.glo3d.automotive.vin.VinNumActivity;
import com.selvefen.glo3d.datapack.HotspotPack;
import com.selvefen.glo3d.utils.PrefManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.net.ServerSocket;

/** The rules the capture workflow rests on: VIN checks, duplicates, plan limits, skipped steps, an unreachable camera. */
public class WorkflowRulesTest extends AutomotiveTestBase {

    /**
     * Opens the VIN screen with a fresh pack, as the three VIN and stock number tests need.
     */
    private VinNumActivity vinScreen() {
        return open(VinNumActivity.class, withPack(VinNumActivity.class, newPack()));
    }

    @Test
    public void vinOfWrongLengthIsFlaggedAndDecodesToNoSpecs() throws Exception {
        paidPlan();
        // One template field mapped to "Make" gives the specs list a row to wait for, so a loaded
        // form can be told from one still loading.
        put("gModelTemplates/" + uid + "/defaultTemplate/fields/0", map("id", "make", "title", "Make", "mappingKey", "Make"));
        VinNumActivity vin = vinScreen();
        ((EditText) vin.findViewById(R.id.et_vin_number)).setText("1HGCM82633A00435");
        // The VIN typed is 16 characters, one short of the 17 in the duplicate VIN test. The hint
        // shows right after setText with no idle, so the length check runs on the text change
        // itself.
        assertEquals(View.VISIBLE, vin.findViewById(R.id.tv_vin_hint).getVisibility());
        vin.findViewById(R.id.btn_next).performClick();
        idle();

        // The specs screen is built from the intent the VIN screen started, so it sees the pack
        // exactly as the VIN step passed it on.
        AutomotiveSpecsActivity specs = open(AutomotiveSpecsActivity.class, started(vin, AutomotiveSpecsActivity.class));
        RecyclerView fields = specs.findViewById(R.id.recycler_car_specs);
        // Fields arrive asynchronously from the template in the database; clicking Next before
        // they load would test an empty form.
        idleUntil(() -> fields.getAdapter().getItemCount() > 0);
        specs.findViewById(R.id.btn_next).performClick();
        idle();
        // A wrong-length VIN decodes to nothing, so the pack handed on carries no specs.
        assertTrue(pack(started(specs, VerticalSubcategoryActivity.class)).getCarSpecs().isEmpty());
    }

    @Test
    public void duplicateStockNumberOffersRecaptureOfTheListing() {
        paidPlan();
        // The stored model is uploaded, has an empty pin, and keeps its stock number in
        // customFields, so only the stock number can match.
        put("gModels/" + uid + "/m1", map("id", "m1", "ownerId", uid, "isUploaded", true, "pin", "",
                "customFields", map("stock_number", "S123")));
        VinNumActivity vin = vinScreen();
        ((EditText) vin.findViewById(R.id.et_stock_number)).setText("s123");
        vin.findViewById(R.id.btn_next).performClick();
        idle();
        // The positive button takes the recapture path rather than viewing the listing.
        dialog("Duplicate Stock Number").getActionButton(DialogAction.POSITIVE).performClick();
        idle();

        // Recapture goes to the specs screen with a pack flagged as a recapture of m1, and the VIN
        // screen finishes instead of staying behind it.
        AutomotivePack recapture = pack(started(vin, AutomotiveSpecsActivity.class));
        assertTrue(recapture.isRecapture());
        assertEquals("m1", recapture.getRecaptureModelId());
        assertTrue(vin.isFinishing());
    }

    @Test
    public void duplicateVinOffersViewingTheListing() {
        paidPlan();
        // Here the stored pin equals the typed VIN exactly, which is what raises the Duplicate VIN
        // dialog.
        put("gModels/" + uid + "/m2", map("id", "m2", "ownerId", uid, "isUploaded", true, "pin", "1HGCM82633A004352"));
        VinNumActivity vin = vinScreen();
        ((EditText) vin.findViewById(R.id.et_vin_number)).setText("1HGCM82633A004352");
        vin.findViewById(R.id.btn_next).performClick();
        idle();
        // The neutral button opens the existing listing in the viewer instead of recapturing it.
        dialog("Duplicate VIN").getActionButton(DialogAction.NEUTRAL).performClick();
        idle();

        assertEquals("m2", started(vin, ViewActivity.class).getStringExtra("model_id"));
    }

    @Test
    public void freePlanGetsTheCreditMessageInsteadOfANewModel() {
        // There is no paidPlan call, so the user keeps the plan the test starts with, which the
        // test expects to lack credits.
        NewModelActivity home = open(NewModelActivity.class, new Intent(app, NewModelActivity.class));
        home.findViewById(R.id.cv_automotive).performClick();
        idle();

        TextView warning = ShadowDialog.getLatestDialog().findViewById(R.id.tv_warning_content);
        assertEquals("You don't have enough credits to use Capture New Model. Please buy credits to continue.", warning.getText().toString());
        // The credit dialog takes the place of the new model screen, so nothing is started.
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void savingWithABackgroundImageNeedsItInThePlan() {
        paidPlan();
        AutomotivePack pack = newPack();
        // The spin counts as done, so only the plan check is left to stop the save.
        pack.setCapture360SpinSkipped(false);
        CaptureAutomotiveWorkFlowActivity overview = open(CaptureAutomotiveWorkFlowActivity.class,
                withPack(CaptureAutomotiveWorkFlowActivity.class, pack).putExtra("state", WorkFlowState.SaveTour.ordinal()));
        // Choosing this effect is what the test expects to need the image background feature.
        overview.findViewById(R.id.rb_effect_vt_auto_align).performClick();
        overview.findViewById(R.id.btn_next).performClick();
        idle();

        TextView warning = ShadowDialog.getLatestDialog().findViewById(R.id.tv_warning_content);
        assertEquals("Your Pro plan does not support Image Background feature.", warning.getText().toString());
        // The overview stays open and nothing is written under the user's gModels path, so a
        // refused save leaves no model behind.
        assertFalse(overview.isFinishing());
        assertNull(stored("gModels/" + uid));
    }

    @Test
    public void skippedStepsMoveOnWithoutTheirScreens() {
        paidPlan();
        AutomotivePack pack = newPack();
        CaptureAutomotiveWorkFlowActivity overview = open(CaptureAutomotiveWorkFlowActivity.class,
                withPack(CaptureAutomotiveWorkFlowActivity.class, pack).putExtra("state", WorkFlowState.OverallExteriorPhoto.ordinal()));
        // Skip acts at once, without idling: the title moves to the next step and the step
        // PrefManager keeps is updated in the same click.
        overview.findViewById(R.id.btn_skip).performClick();
        assertEquals(WorkFlowState.ExCloseup.getUsTitle(), ((TextView) overview.findViewById(R.id.tv_title)).getText().toString());
        assertEquals(WorkFlowState.ExCloseup.ordinal(), new PrefManager(app).getAutoStep().getStep());

        // No exterior hotspot is active: nothing to capture, Next goes on to the following step.
        overview.findViewById(R.id.btn_next).performClick();
        dialog("There are no Exterior Close-ups to capture!").getActionButton(DialogAction.POSITIVE).performClick();
        idle();
        // After the dialog is confirmed, the workflow is expected at InCloseUp, the step after
        // ExCloseup.
        overview(overview, WorkFlowState.InCloseUp);

        // A 3D damage report needs the spin, which was skipped.
        pack.setExConditionType("3d");
        // A new overview is opened with the same pack, now holding the 3d condition type, straight
        // at ConditionReport.
        CaptureAutomotiveWorkFlowActivity damage = open(CaptureAutomotiveWorkFlowActivity.class,
                withPack(CaptureAutomotiveWorkFlowActivity.class, pack).putExtra("state", WorkFlowState.ConditionReport.ordinal()));
        damage.findViewById(R.id.btn_next).performClick();
        dialog("Capture 360 Spin skipped!").getActionButton(DialogAction.POSITIVE).performClick();
        idle();
        // Confirming the dialog passes over the damage report and moves on to FeatureReport.
        overview(damage, WorkFlowState.FeatureReport);
    }

    @Test
    public void unreachableThetaCameraAsksToJoinItsWifi() throws Exception {
        paidPlan();
        // Port 0 lets the OS pick a free port, and the socket closes when the try block ends. The
        // host property therefore names a local port nothing listens on, and connections to it are
        // refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("glo3d.theta.host", "127.0.0.1:" + closed.getLocalPort());
        }
        // With the GPS provider on, the unreachable camera is the failure under test.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        AutomotivePack pack = newPack();
        // One panorama hotspot gives the screen something to capture.
        HotspotPack front = new HotspotPack();
        front.setId("front");
        pack.getCarKindPack().getPanoramas().add(front);
        Theta360Activity theta = open(Theta360Activity.class, withPack(Theta360Activity.class, pack));
        // contentEquals compares the CharSequence the TextView holds, which need not be a String.
        idleUntil(() -> "Failed to start live view".contentEquals(((TextView) theta.findViewById(R.id.tv_general_status)).getText()));

        // Capture stays disabled while live view has failed.
        assertFalse(theta.findViewById(R.id.mbtn_capture).isEnabled());
        dialog("Please scan and connect to your camera WiFi.").getActionButton(DialogAction.POSITIVE).performClick();
        // Joining the camera WiFi happens in NetworkActivity, which is started for a result rather
        // than plainly.
        assertNotNull(startedForResult(theta, NetworkActivity.class));
    }

    @Test
    public void denyingLocationClosesTheCameraWifiScreen() {
        // With fine location denied, the WiFi screen asks for it in a dialog.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        NetworkActivity wifi = open(NetworkActivity.class, new Intent(app, NetworkActivity.class));

        dialog("Location Permission").getActionButton(DialogAction.NEGATIVE).performClick();
        // Refusing in that dialog closes the screen.
        assertTrue(wifi.isFinishing());
    }
}
