/*
 * Drives the report and panorama screens in Robolectric, each opened from the intent the step
 * overview builds for one workflow state. Screens launched for a result are answered by hand. For
 * the single-image camera and the damage-point editor, the test reads the launch intent, writes or
 * fills in what that screen would, and feeds the result back through the launching activity's
 * shadow. Each test then reads the capture from the intent the finished screen starts for the
 * overview at the next state, and checks the saved text and a non-empty photo file. The Theta
 * panorama test also starts a ThetaCameraServer before the camera screen opens, and stops it
 * afterwards.
 */
package com.selvefen.glo3d.automotive.workflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.selvefen.glo3d.R;
import com.selvefen.glo3d.automotive.conditionrep.ConditionAttachmentActivity;
import com.selvefen.glo3d.automotive.conditionrep.ConditionRepActivity;
import com.selvefen.glo3d.automotive.conditionrep.SpinConditionRepActivity;
import com.selvefen.glo3d.automotive.featurerep.FeatureRepActivity;
import com.selvefen.glo3d.automotive.imagecapture.ImageCaptureActivity;
import com.selvefen.glo3d.automotive.pack.AutomotivePack;
import com.selvefen.glo3d.automotive.pack.FeaturePack;
import com.selvefen.glo3d.automotive.pano360.insta360.Insta360Activity;
import com.selvefen.glo3d.automotive.pano360.theta360.PreviewTheta360Activity;
import com.selvefen.glo3d.automotive.pano360.theta360.Theta360Activity;
import com.selvefen.glo3d.datapack.FlatHotspotPack;
import com.selvefen.glo3d.datapack.HotspotPack;
import com.selvefen.glo3d.utils.SaveManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import standin.ThetaCameraServer;

/** The report and panorama steps, each started from the step overview, handing the capture back to it. */
public class ReportStepsJobTest extends AutomotiveTestBase {

    /** What the single-image camera screen hands back: the photo written at the path it was given. */
    private void photograph(Activity from) throws Exception {
        // Uses the launch the screen recorded instead of running the camera. The "filename" extra
        // is where the caller expects the photo, so a 300x200 JPEG written there and the same path
        // sent back look like a successful shot.
        ShadowActivity.IntentForResult camera = startedForResult(from, ImageCaptureActivity.class);
        String path = camera.intent.getStringExtra("filename");
        Files.write(new File(path).toPath(), jpeg(300, 200));
        // The result is delivered to the activity that asked for it, so a damage point's photo
        // goes to the point screen, not to the report.
        shadowOf(from).receiveResult(camera.intent, Activity.RESULT_OK, new Intent().putExtra("filename", path));
        idle();
    }

    /**
     * A down and an up at the same point (40, 30), 40 ms apart, reach the view's touch handling.
     * performClick would only call the click listener, and a touch position is needed here.
     */
    private static void tap(View view) throws Exception {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 40, 30, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 40, 30, 0));
        run(500);
    }

    /** The damage point's own screen: a photo and a note, saved back to the report. */
    private void describeDamage(Activity report, String note) throws Exception {
        // The one launch intent is used twice: to open the point screen, and to match its result
        // back to the report's request.
        Intent attach = startedForResult(report, ConditionAttachmentActivity.class).intent;
        ConditionAttachmentActivity point = open(ConditionAttachmentActivity.class, attach);
        photograph(point);
        ((EditText) point.findViewById(R.id.et_text)).setText(note);
        // The note is typed before Save so the saved result carries it.
        point.findViewById(R.id.btn_save).performClick();
        // Save only sets the point screen's result. Nothing passes it to the report, so its code
        // and intent are handed over here.
        shadowOf(report).receiveResult(attach, shadowOf(point).getResultCode(), shadowOf(point).getResultIntent());
        idle();
    }

    @Test
    public void damageReportPinsAPhotographedPoint() throws Exception {
        paidPlan();
        ConditionRepActivity rep = open(ConditionRepActivity.class,
                startFromOverview(newPack(), WorkFlowState.ConditionReport, ConditionRepActivity.class));
        // The silhouette tap comes before describeDamage, which expects the report to have
        // launched the attachment screen.
        tap(rep.findViewById(R.id.iv_silhouette));
        describeDamage(rep, "Scratch on door");
        rep.findViewById(R.id.btn_done).performClick();
        idle();

        // Done hands the capture to the overview at FeatureReport. The hotspot's filename has no
        // extension, so ".jpg" is added to find its photo.
        FlatHotspotPack damage = pack(overview(rep, WorkFlowState.FeatureReport)).getConditionReportHotspots().get(0);
        assertEquals("Scratch on door", damage.getTextContent());
        assertTrue(new SaveManager(rep).getFileFromInt(damage.getFilename() + ".jpg").length() > 0);
    }

    @Test
    public void spinDamageReportPinsAPointOnTheSpin() throws Exception {
        paidPlan();
        AutomotivePack pack = newPack();
        // The "3d" condition type, with the spin not skipped, is the setup under which the spin
        // report screen is started.
        pack.setExConditionType("3d");
        pack.setCapture360SpinSkipped(false);
        pack.setResultFrameName("tmp_spin");
        pack.setFrameRate(8);
        // Eight frames, tmp_spin_0.jpg to tmp_spin_7.jpg, match the result frame name and the
        // frame rate of 8, so there is a file for every frame index.
        for (int k = 0; k < 8; k++) Files.write(new SaveManager(app).getFileFromInt("tmp_spin_" + k + ".jpg").toPath(), jpeg(300, 200));
        SpinConditionRepActivity rep = open(SpinConditionRepActivity.class,
                startFromOverview(pack, WorkFlowState.ConditionReport, SpinConditionRepActivity.class));
        // Add-new-hotspot comes first; the tap on the viewer places the point, and attach opens
        // the point screen that describeDamage answers.
        rep.findViewById(R.id.btn_add_new_hotspot).performClick();
        tap(rep.findViewById(R.id.img360_model_viewer));
        rep.findViewById(R.id.btn_hotspot_attach).performClick();
        idle();
        describeDamage(rep, "Dent on bumper");
        rep.findViewById(R.id.btn_all_done).performClick();
        idle();

        // Spin points are read from their own list, of HotspotPack rather than FlatHotspotPack.
        HotspotPack damage = pack(overview(rep, WorkFlowState.FeatureReport)).getSpinConditionReportHotspots().get(0);
        assertEquals("Dent on bumper", damage.getTextContent());
        assertTrue(new SaveManager(rep).getFileFromInt(damage.getFilename() + ".jpg").length() > 0);
    }

    @Test
    public void featureReportChecksAFeatureWithItsPhoto() throws Exception {
        paidPlan();
        // Stores one feature category whose list holds a single feature, sunroof, titled under the
        // "usa" key, for the report screen to show.
        put("gAppInit/verticalFeatureReport/cars/comfort", map("id", "comfort", "title", "Comfort", "featureList",
                Collections.singletonList(map("id", "sunroof", "textContents", Collections.singletonMap("usa", "Sunroof")))));
        FeatureRepActivity report = open(FeatureRepActivity.class,
                startFromOverview(newPack(), WorkFlowState.FeatureReport, FeatureRepActivity.class));
        RecyclerView list = report.findViewById(R.id.recycler);
        // A RecyclerView has no child rows until it is measured and laid out. The 1000x2000 box
        // makes room for the first row, so getChildAt(0) exists.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        // Tapping the first row's image starts the single-image camera for that feature.
        list.getChildAt(0).findViewById(R.id.iv_image).performClick();
        photograph(report);
        report.findViewById(R.id.btn_done).performClick();
        idle();

        // The capture is read from the overview launch without checking its state, and its
        // filename is used as is, with no extension added.
        FeaturePack sunroof = pack(started(report, CaptureAutomotiveWorkFlowActivity.class)).getFeatureReportHotspots().get(0);
        assertEquals("sunroof", sunroof.getId());
        assertTrue(sunroof.isChecked());
        assertTrue(new SaveManager(report).getFileFromInt(sunroof.getFilename()).length() > 0);
    }

    @Test
    public void featureReportListIsKeptWhenTheScreenRotates() {
        paidPlan();
        put("gAppInit/verticalFeatureReport/cars/comfort", map("id", "comfort", "title", "Comfort", "featureList",
                Collections.singletonList(map("id", "sunroof", "textContents", Collections.singletonMap("usa", "Sunroof")))));
        // Built through a controller, not open(), so the same screen can be recreated later.
        ActivityController<FeatureRepActivity> report = Robolectric.buildActivity(FeatureRepActivity.class,
                startFromOverview(newPack(), WorkFlowState.FeatureReport, FeatureRepActivity.class)).setup();
        idle();

        // recreate destroys the activity and builds it again, as the system does on a rotation.
        report.recreate();
        idle();
        RecyclerView list = report.get().findViewById(R.id.recycler);
        assertEquals(2, list.getAdapter().getItemCount()); // the sunroof and the list's blank end row
    }

    /** A capture whose car has one interior panorama to shoot, with location on. */
    private AutomotivePack panoramaPack() {
        paidPlan();
        // The panorama pack is used with the GPS provider switched on.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        AutomotivePack pack = newPack();
        // The car gets exactly one panorama, "front", so the shot is index 0 and its file is
        // tmp_hs_pn_0.
        HotspotPack front = new HotspotPack();
        front.setId("front");
        front.setTextContent("Front seats");
        front.setLocation("default");
        pack.getCarKindPack().getPanoramas().add(front);
        return pack;
    }

    /** The 360 preview opens on the shot and Next keeps it; returns the kept file. */
    private File keepPanorama(Activity camera) throws Exception {
        // The one-slot array lets the lambda keep the launch it finds, because a lambda can only
        // capture effectively final locals. The wait ends once the camera screen has launched the
        // preview.
        ShadowActivity.IntentForResult[] preview = new ShadowActivity.IntentForResult[1];
        idleUntil(() -> (preview[0] = startedForResult(camera, PreviewTheta360Activity.class)) != null);
        PreviewTheta360Activity sphere = open(PreviewTheta360Activity.class, preview[0].intent);
        File shot = new File(new SaveManager(camera).getFile("tmp_hs_pn_0", ".jpg"));
        // Next is pressed only after the shot's file exists, so the kept panorama has content.
        idleUntil(shot::exists);
        sphere.findViewById(R.id.btn_next).performClick();
        shadowOf(camera).receiveResult(preview[0].intent, shadowOf(sphere).getResultCode(), shadowOf(sphere).getResultIntent());
        idle();
        // Once the preview's result arrives, the camera screen passes the capture to the overview
        // at InCloseUp. The first panorama then carries the shot's name without its extension.
        assertEquals("tmp_hs_pn_0", pack(overview(camera, WorkFlowState.InCloseUp)).getCarKindPack().getPanoramas().get(0).getFilename());
        return shot;
    }

    @Test
    public void interiorPanoramaIsShotWithTheThetaCamera() throws Exception {
        // The server is started before any screen is opened, and stopped only after the shot has
        // been kept.
        ThetaCameraServer camera = new ThetaCameraServer();
        camera.start();
        CaptureAutomotiveWorkFlowActivity start = open(CaptureAutomotiveWorkFlowActivity.class,
                withPack(CaptureAutomotiveWorkFlowActivity.class, panoramaPack()).putExtra("state", WorkFlowState.PanoramaPhoto.ordinal()));
        start.findViewById(R.id.btn_next).performClick();
        idle();
        pick(0);

        Theta360Activity theta = open(Theta360Activity.class, started(start, Theta360Activity.class));
        View shoot = theta.findViewById(R.id.mbtn_capture);
        // The capture button is waited on until it is enabled before it is clicked.
        idleUntil(shoot::isEnabled);
        shoot.performClick();
        File shot = keepPanorama(theta);
        camera.stop();
        assertTrue(shot.length() > 0);
    }

    @Test
    public void interiorPanoramaIsShotWithTheInsta360() throws Exception {
        // The Insta360 screen is opened straight from the pack, not from the overview, and the
        // panorama is kept through the same preview path.
        Insta360Activity insta = open(Insta360Activity.class, withPack(Insta360Activity.class, panoramaPack()));
        View shoot = insta.findViewById(R.id.mbtn_capture);
        idleUntil(shoot::isEnabled);
        shoot.performClick();
        assertTrue(keepPanorama(insta).length() > 0);
    }
}
