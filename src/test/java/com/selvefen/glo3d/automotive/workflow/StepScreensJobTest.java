/*
 * Runs each camera step screen in Robolectric under the TestCamera shadows, with a 1600x1200 JPEG
 * as the scene, and checks what the screen hands on. A screen is built from the intent that the
 * overview or a launcher produced. Its preview TextureView is then given a surface through
 * TestCamera, and camera taps write files that the test finds by name through SaveManager. Most
 * tests read the updated pack from the overview launch at the next workflow state. The rotation
 * tests recreate the activity, or the activity hosting the dialogs, and check that the camera view
 * or the preview images come back.
 */
package com.selvefen.glo3d.automotive.workflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.TextureView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.selvefen.glo3d.R;
import com.selvefen.glo3d.automotive.capture.CaptureAutomotiveOverallActivity;
import com.selvefen.glo3d.automotive.capture.CaptureAutomotiveSpinActivity;
import com.selvefen.glo3d.automotive.capture.PreviewPhotographyActivity;
import com.selvefen.glo3d.automotive.capture.dialogs.OverallExteriorImageDialog;
import com.selvefen.glo3d.automotive.capture.dialogs.PreviewMultiImageDialog;
import com.selvefen.glo3d.automotive.capture.sensor.Angle;
import com.selvefen.glo3d.automotive.capture.sensor.DevicePosition;
import com.selvefen.glo3d.automotive.conditionrep.nomapping.NoMappingConditionActivity;
import com.selvefen.glo3d.automotive.hotspotrep.HSAttachmentActivity;
import com.selvefen.glo3d.automotive.imagecapture.ImageCaptureActivity;
import com.selvefen.glo3d.automotive.pack.AutomotivePack;
import com.selvefen.glo3d.automotive.pack.OEPack;
import com.selvefen.glo3d.automotive.undercarriage.mirror.UndercarriageMirrorActivity;
import com.selvefen.glo3d.automotive.video.PreviewRecordedVideoActivity;
import com.selvefen.glo3d.automotive.walkarounvideo.WalkaroundVideoActivity;
import com.selvefen.glo3d.datapack.GalleryPack;
import com.selvefen.glo3d.datapack.HotspotPack;
import com.selvefen.glo3d.datapack.UserSettingPack;
import com.selvefen.glo3d.photography.TestCamera;
import com.selvefen.glo3d.utils.PrefManager;
import com.selvefen.glo3d.utils.SaveManager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;

/** The camera steps, each started from the step overview: they shoot their files and hand the capture back to the overview. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {TestCamera.Device.class, StillCaptureSession.class, TestCamera.Reader.class, TestCamera.Frame.class})
public class StepScreensJobTest extends AutomotiveTestBase {
    // Rebuilt for each test by the @Before method, so no test sees another's changes.
    private AutomotivePack pack;

    @Before
    public void camera() throws Exception {
        paidPlan();
        // The camera is declared and given its scene before any screen is built, so every screen
        // opened afterwards finds it.
        TestCamera.declare();
        TestCamera.setScene(jpeg(1600, 1200));
        pack = newPack();
    }

    /** Opens a camera screen: the window system hands its preview a surface and the camera opens. */
    private <T extends Activity> T openCamera(Class<T> screen, Intent intent, int texture) throws Exception {
        // The class built is the one the intent names; if it is not the requested screen, the cast
        // throws ClassCastException.
        return screen.cast(cameraScreen(intent, texture).get());
    }

    /** As openCamera, under a controller that can rebuild the screen the intent names. */
    private static ActivityController<? extends FragmentActivity> cameraScreen(Intent intent, int texture) throws Exception {
        // The activity class comes from the intent's component, so one helper serves every screen.
        // asSubclass throws if that class is not a FragmentActivity.
        ActivityController<? extends FragmentActivity> camera = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(FragmentActivity.class), intent).setup();
        idle();
        // The surface is handed over only after setup and idle, once the layout holding the
        // texture exists. run(1000) follows before the controller is returned.
        TestCamera.showPreview((TextureView) camera.get().findViewById(texture));
        run(1000);
        return camera;
    }

    /** Rebuilds the screen as the system does after a rotation; its camera view comes back. */
    private static void rotate(ActivityController<? extends FragmentActivity> camera) {
        camera.recreate();
        idle();
        // A non-null camera view shows that the rebuilt layout includes it again.
        assertNotNull(camera.get().findViewById(R.id.aspect_ratio_texture));
    }

    @Test
    public void spinShootsEveryAngle() throws Exception {
        CaptureAutomotiveSpinActivity spin = openCamera(CaptureAutomotiveSpinActivity.class,
                startFromOverview(pack, WorkFlowState.Capture360Spin, CaptureAutomotiveSpinActivity.class), R.id.aspect_ratio_texture);
        TextView title = spin.findViewById(R.id.tv_photo_title);
        // Eight taps, i from 2 to 9. After tap n the title should read (n+1)/8, and Math.min caps
        // it, so taps 7 and 8 both expect "8/8".
        for (int i = 2; i <= 9; i++) {
            spin.findViewById(R.id.mbtn_capture).performClick();
            // A fresh local for each turn gives the lambda the effectively final value it needs.
            String next = Math.min(i, 8) + "/8";
            idleUntil(() -> title.getText().toString().equals(next));
        }
        Fragment frag = spin.getSupportFragmentManager().findFragmentById(R.id.container);
        // The preview is a dialog held by the container fragment's child manager, found by its
        // tag.
        idleUntil(() -> frag.getChildFragmentManager().findFragmentByTag("multi_photo_preview") != null);
        ((DialogFragment) frag.getChildFragmentManager().findFragmentByTag("multi_photo_preview"))
                .requireView().findViewById(R.id.btn_done).performClick();
        idle();

        assertEquals(8, pack(overview(spin, WorkFlowState.OverallExteriorPhoto)).getFrameRate());
        assertTrue(new SaveManager(spin).getFileFromInt("tmp_mi_done_7.jpg").length() > 0);
    }

    @Test
    public void spinPreviewPicksAFrameForEachAngle() throws Exception {
        // What a turntable spin hands over: 48 shots, one every 7.5 degrees.
        pack.setCaptureType(UserSettingPack.Companion.getCAPTURE_TYPE_TURNTABLE());
        pack.setCaptureFrameName("tmp_cap");
        SaveManager files = new SaveManager(app);
        for (int k = 0; k < 48; k++) {
            // Frame k sits at k * 7.5 degrees, so frame 47 is at 352.5; the other two angles are
            // 0.
            pack.getFrameAngles().put(k, new DevicePosition(new Angle(k * 7.5f), new Angle(0f), new Angle(0f), k));
            Files.write(files.getFileFromInt("tmp_cap_" + k + ".jpg").toPath(), jpeg(300, 200));
        }
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // start launches the preview from the host, and that launch is then opened as a real
        // screen.
        PreviewPhotographyActivity.Companion.start(host, pack);
        PreviewPhotographyActivity preview = open(PreviewPhotographyActivity.class, started(host, PreviewPhotographyActivity.class));
        View next = preview.findViewById(R.id.btn_next);
        idleUntil(next::isEnabled);
        next.performClick();
        idle();

        // From 48 shots the overview receives a frame rate of 24, with manual frames 0 to 23; the
        // last one is checked for content.
        assertEquals(24, pack(overview(preview, WorkFlowState.OverallExteriorPhoto)).getFrameRate());
        assertTrue(files.getFileFromInt("tmp_preview_manual_frame_23.jpg").length() > 0);
    }

    @Test
    public void overallExteriorShootsAPhoto() throws Exception {
        CaptureAutomotiveOverallActivity overall = openCamera(CaptureAutomotiveOverallActivity.class,
                startFromOverview(pack, WorkFlowState.OverallExteriorPhoto, CaptureAutomotiveOverallActivity.class), R.id.aspect_ratio_texture);
        overall.findViewById(R.id.mbtn_capture).performClick();
        Fragment frag = overall.getSupportFragmentManager().findFragmentById(R.id.container);
        idleUntil(() -> frag.getChildFragmentManager().findFragmentByTag("overall_photo_preview") != null);
        // Skip-next is tapped eight times before the capture is read from the overview at
        // ExCloseup.
        for (int i = 0; i < 8; i++) overall.findViewById(R.id.btn_skip_next).performClick();
        idle();

        File photo = new SaveManager(overall).getFileFromInt("angle_0.jpg");
        // The pack stores the absolute path of angle_0.jpg as the first overall photo.
        assertEquals(photo.getAbsolutePath(), pack(overview(overall, WorkFlowState.ExCloseup)).getOverallExPhotos().get(0).getFile());
        assertTrue(photo.length() > 0);
        assertFalse(overall.findViewById(R.id.guid_line_view).willNotDraw()); // the guide lines are drawn
    }

    @Test
    public void photoPreviewsAreShownAgainAfterTheScreenRotates() throws Exception {
        File photo = new SaveManager(app).getFileFromInt("angle_0.jpg");
        Files.write(photo.toPath(), jpeg(300, 200));
        // A captured angle pointing at the written photo gives the multi-image dialog one image to
        // show.
        OEPack angle = new OEPack();
        angle.setFile("angle_0.jpg");
        angle.setCaptured(true);
        ActivityController<AppCompatActivity> host = Robolectric.buildActivity(AppCompatActivity.class).setup();
        // Both dialogs are shown on the same host, so one recreate covers both, and each is found
        // again by its tag.
        new OverallExteriorImageDialog(photo.getAbsolutePath(), 0, 8).show(host.get().getSupportFragmentManager());
        new PreviewMultiImageDialog(new ArrayList<>(Collections.singletonList(angle)), 0).show(host.get().getSupportFragmentManager());
        idle();

        host.recreate();
        idle();
        for (String tag : new String[]{"overall_photo_preview", "multi_photo_preview"}) {
            DialogFragment preview = (DialogFragment) host.get().getSupportFragmentManager().findFragmentByTag(tag);
            // A drawable on the rebuilt dialog's image view shows the photo was loaded again after
            // the rebuild.
            assertNotNull(((ImageView) preview.requireView().findViewById(R.id.iv)).getDrawable());
        }
    }

    /** Gives the car one exterior close-up to shoot, the front wheel. */
    private void addFrontWheel() {
        HotspotPack wheel = new HotspotPack();
        wheel.setId("wheel");
        wheel.setTextContent("Front wheel");
        pack.getCarKindPack().getExteriors().add(wheel);
    }

    @Test
    public void cameraScreensAreRebuiltAfterTheScreenRotates() throws Exception {
        // The two spin intents differ only in capture type, turntable then walk-around, which is
        // set before each one is built.
        pack.setCaptureType(UserSettingPack.Companion.getCAPTURE_TYPE_TURNTABLE());
        Intent turntable = withPack(CaptureAutomotiveSpinActivity.class, pack);
        pack.setCaptureType(UserSettingPack.Companion.getCAPTURE_TYPE_WALKAROUND());
        Intent walkAround = withPack(CaptureAutomotiveSpinActivity.class, pack);
        for (Intent screen : new Intent[]{turntable, walkAround, withPack(CaptureAutomotiveOverallActivity.class, pack)}) {
            rotate(cameraScreen(screen, R.id.aspect_ratio_texture));
        }
    }

    @Test
    public void shotPreviewsSurviveTheScreenRotating() throws Exception {
        addFrontWheel();
        // With the "gallery" condition type, the ConditionReport step is started as
        // NoMappingConditionActivity.
        pack.setExConditionType("gallery");
        Intent[] screens = {startFromOverview(pack, WorkFlowState.ExCloseup, HSAttachmentActivity.class),
                startFromOverview(pack, WorkFlowState.ConditionReport, NoMappingConditionActivity.class)};
        // Tags are matched to screens by index: close-up, then condition.
        String[] previews = {"hotspot_photo_preview", "condition_photo_preview"};
        for (int i = 0; i < screens.length; i++) {
            ActivityController<? extends FragmentActivity> camera = cameraScreen(screens[i], R.id.aspect_ratio_texture);
            camera.get().findViewById(R.id.mbtn_capture).performClick();
            // The manager is looked up once and kept, so the lambda waits on that same manager.
            FragmentManager shown = camera.get().getSupportFragmentManager().findFragmentById(R.id.container).getChildFragmentManager();
            String preview = previews[i];
            idleUntil(() -> shown.findFragmentByTag(preview) != null);
            assertNotNull(shown.findFragmentByTag(preview));
            rotate(camera);
        }
    }

    @Test
    public void exteriorCloseUpShootsEachHotspot() throws Exception {
        addFrontWheel();
        // With "hs_preview_off" set, the test waits only for the screen to finish after the one
        // capture, without handling a preview.
        new PrefManager(app).setValue("hs_preview_off", true);
        HSAttachmentActivity closeUps = openCamera(HSAttachmentActivity.class,
                startFromOverview(pack, WorkFlowState.ExCloseup, HSAttachmentActivity.class), R.id.aspect_ratio_texture);
        closeUps.findViewById(R.id.mbtn_capture).performClick();
        idleUntil(closeUps::isFinishing);

        // The close-up filename is used as stored, with no extension added.
        String filename = pack(overview(closeUps, WorkFlowState.InCloseUp)).getCarKindPack().getExteriors().get(0).getFilename();
        assertTrue(new SaveManager(closeUps).getFileFromInt(filename).length() > 0);
    }

    @Test
    public void galleryDamageReportShootsATitledPhoto() throws Exception {
        pack.setExConditionType("gallery");
        NoMappingConditionActivity rep = openCamera(NoMappingConditionActivity.class,
                startFromOverview(pack, WorkFlowState.ConditionReport, NoMappingConditionActivity.class), R.id.aspect_ratio_texture);
        rep.findViewById(R.id.mbtn_capture).performClick();
        Fragment frag = rep.getSupportFragmentManager().findFragmentById(R.id.container);
        idleUntil(() -> frag.getChildFragmentManager().findFragmentByTag("condition_photo_preview") != null);
        View preview = ((DialogFragment) frag.getChildFragmentManager().findFragmentByTag("condition_photo_preview")).requireView();
        ((EditText) preview.findViewById(R.id.et_title)).setText("Dent");
        preview.findViewById(R.id.btn_next).performClick();
        idle();
        // After the titled photo is kept, skip-next ends the step, and the capture goes on to
        // FeatureReport.
        rep.findViewById(R.id.btn_skip_next).performClick();
        idle();

        GalleryPack dent = pack(overview(rep, WorkFlowState.FeatureReport)).getConditionReportNoMapping().get(0);
        assertEquals("Dent", dent.getTextContent());
        assertTrue(new SaveManager(rep).getFileFromInt(dent.getFilename()).length() > 0);
    }

    /** What the recorder writes while it records. */
    private static void recorded(File video) throws Exception {
        // Called between start and stop, so the file the screen names exists and is non-empty when
        // recording stops.
        Files.write(video.toPath(), new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});
    }

    @Test
    public void walkAroundVideoIsRecorded() throws Exception {
        WalkaroundVideoActivity walk = openCamera(WalkaroundVideoActivity.class,
                startFromOverview(pack, WorkFlowState.WalkaroundVideo, WalkaroundVideoActivity.class), R.id.texture);
        // The first tap starts recording, run(3000) passes time, and the second tap stops it.
        walk.findViewById(R.id.iv_stop_start).performClick();
        run(3000);
        recorded(new SaveManager(walk).getFileFromInt("tmp_walkaround_video_0.mp4"));
        walk.findViewById(R.id.iv_stop_start).performClick();
        idle();

        AutomotivePack done = pack(overview(walk, WorkFlowState.SaveTour));
        assertTrue(done.getWalkaroundVideo().getCaptured());
        // The first recorded file is index 0, named without a folder.
        assertEquals("tmp_walkaround_video_0.mp4", done.getWalkaroundVideo().getFilenames().get(0));
    }

    @Test
    public void undercarriageMirrorVideoIsRecordedAndPreviewed() throws Exception {
        UndercarriageMirrorActivity mirror = openCamera(UndercarriageMirrorActivity.class,
                startFromOverview(pack, WorkFlowState.UndercarriageMirror, UndercarriageMirrorActivity.class), R.id.texture);
        mirror.findViewById(R.id.mbtn_capture).performClick();
        // Recording runs for run(6000) before the file is written and the second tap stops it.
        run(6000);
        recorded(new SaveManager(mirror).getFileFromInt("tmp_mirror_undercarriage.mp4"));
        mirror.findViewById(R.id.mbtn_capture).performClick();
        idle();

        // Stopping launches the video preview; Next there hands the capture to the overview at
        // SaveTour.
        PreviewRecordedVideoActivity preview = open(PreviewRecordedVideoActivity.class, started(mirror, PreviewRecordedVideoActivity.class));
        preview.findViewById(R.id.btn_next).performClick();
        idle();
        assertEquals("tmp_mirror_undercarriage.mp4", pack(overview(preview, WorkFlowState.SaveTour)).getMirrorUndercarriageFilename());
    }

    @Test
    public void singleImageCameraWritesThePhotoItWasAskedFor() throws Exception {
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        String path = new SaveManager(app).getFileFromInt("damage_photo.jpg").getAbsolutePath();
        // The host launches the camera for a result with the path to write; that launch's intent
        // builds the screen.
        ImageCaptureActivity.Companion.start(host, path, 1.5, 7);
        ImageCaptureActivity camera = openCamera(ImageCaptureActivity.class,
                startedForResult(host, ImageCaptureActivity.class).intent, R.id.aspect_ratio_texture);
        camera.findViewById(R.id.mbtn_capture).performClick();
        idleUntil(camera::isFinishing);

        // The result code is checked on the screen itself, since nothing passes it back to the
        // host.
        assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
        assertTrue(new File(path).length() > 0);
    }
}
