/*
 * Runs the product capture flow under Robolectric with native graphics and the TestCamera shadows,
 * which return a set byte array as each captured frame. setUp gives the signed-in user a Pro
 * membership, a device with 4 GiB of memory, registered storage and a declared camera. Each test
 * opens ScanActivity2, starts the preview, and advances camera time with runFor or runUntil. It
 * then reads the ModelPack from the intent that opens PreviewCameraImageActivity. Saved frames are
 * checked on disk through SaveManager file names, which are indexed from zero.
 */
package com.selvefen.glo3d.activity.scan.rc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.speech.SpeechRecognizer;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.selvefen.glo3d.R;
import com.selvefen.glo3d.activity.PreviewCameraImageActivity;
import com.selvefen.glo3d.activity.TestUser;
import com.selvefen.glo3d.automotive.NewModelActivity;
import com.selvefen.glo3d.datapack.ModelPack;
import com.selvefen.glo3d.datapack.StandPack;
import com.selvefen.glo3d.photography.TestCamera;
import com.selvefen.glo3d.utils.JsonUtil;
import com.selvefen.glo3d.utils.PrefManager;
import com.selvefen.glo3d.utils.SaveManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/** 360° product capture: the product dialog opens the camera, which shoots every turntable frame (or one per tap in time-lapse) and opens the preview. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {TestCamera.Device.class, TestCamera.Session.class, TestCamera.Reader.class, TestCamera.Frame.class})
public class ProductCaptureTest {

    @Before
    public void setUp() {
        // The membership allows up to 72 frames at 2160 resolution, so the default 36 frames pass
        // the plan checks. The user is then passed to TestUser.cache.
        String uid = TestUser.signIn("maker@example.com", "maker");
        Map<String, Object> plan = new HashMap<>();
        plan.put("title", "Pro");
        plan.put("totalCaptures", 10);
        plan.put("numberOfFramesMax", 72);
        plan.put("resolution", 2160);
        TestUser.db().getReference("gUsers").child(uid).child("membership").setValue(plan);
        TestUser.cache(uid);
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // 4L << 30 is 4 GiB of total memory, reported through the ActivityManager shadow.
        memory.totalMem = 4L << 30;
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        // Registers the data directory with 1,048,576 blocks, of which 524,288 are free and
        // 524,288 available.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1 << 20, 1 << 19, 1 << 19);
        TestCamera.declare();
        // Every media source gets an empty MediaInfo, so the player shadow can prepare any sound
        // the screen loads instead of failing on an unknown source.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
    }

    @Test
    public void turntableShootsEveryFrameThenOpensPreview() throws Exception {
        NewModelActivity home = Robolectric.buildActivity(NewModelActivity.class).setup().get();
        // Choosing another object on the home screen opens a MaterialDialog of products, and
        // tapping its first row starts ScanActivity2.
        home.findViewById(R.id.cv_other_object).performClick();
        TestUser.idle();
        MaterialDialog products = (MaterialDialog) ShadowDialog.getLatestDialog();
        products.getRecyclerView().findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent scan = shadowOf(home).getNextStartedActivity();
        assertEquals(ScanActivity2.class.getName(), scan.getComponent().getClassName());

        // The camera is built from the intent the product row started, so it receives whatever
        // that row put in the extras.
        ScanActivity2 camera = Robolectric.buildActivity(ScanActivity2.class, scan).setup().get();
        byte[] scene = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3, (byte) 0xFF, (byte) 0xD9};
        // The same bytes come back for every frame, so each saved file can be compared with them
        // afterwards.
        TestCamera.setScene(scene);
        TestCamera.showPreview(camera.findViewById(R.id.texture));
        // Two seconds of camera time let the preview start before the capture button is pressed.
        TestCamera.runFor(Duration.ofSeconds(2));
        camera.findViewById(R.id.mbtn_capture).performClick();
        // 36 frames (the default) over the stand's 24 s, after focusing.
        TestCamera.runUntil(() -> shadowOf(camera).peekNextStartedActivity() != null, Duration.ofSeconds(120));
        // Frames are written on their own threads; let the last writes land.
        Thread.sleep(200);

        Intent preview = shadowOf(camera).getNextStartedActivity();
        assertEquals(PreviewCameraImageActivity.class.getName(), preview.getComponent().getClassName());
        ModelPack model = JsonUtil.Companion.getPack(preview.getStringExtra("model"), ModelPack.class);
        // frameRate holds the number of frames and lastFrame the last zero-based index, so 36
        // frames end at 35.
        assertEquals(36, model.frameRate);
        assertEquals(35, model.lastFrame);
        assertEquals("motorizeTurntable", model.type);
        SaveManager save = new SaveManager(camera);
        // Each frame from 0 to 35 must be on disk with exactly the scene bytes, which also shows
        // no write was cut short.
        for (int i = 0; i < 36; i++) {
            assertArrayEquals(scene, Files.readAllBytes(new File(save.getFile("preview", i, ".jpg")).toPath()));
        }
    }

    @Test
    public void timeLapseTakesOneFramePerTapAndRetakeDropsTheLast() throws Exception {
        ScanActivity2 camera = timeLapseCamera();
        TextView count = camera.findViewById(R.id.tv_captured_frame);
        View done = camera.findViewById(R.id.btn_timelapse_done);
        // Each tap takes one frame. The counter is stored asynchronously, so the test waits for it
        // to read "i / 36" before checking.
        for (int i = 1; i <= 5; i++) {
            camera.findViewById(R.id.mbtn_capture).performClick();
            String shown = i + " / 36";
            TestCamera.runUntil(() -> count.getText().toString().equals(shown), Duration.ofSeconds(10));
            assertEquals(shown, count.getText().toString());
            // Done needs at least 4 frames.
            assertEquals(i >= 4 ? View.VISIBLE : View.INVISIBLE, done.getVisibility());
        }
        // Retake removes the newest frame. After five taps the frames are 0 to 4, so file 4 goes
        // and the counter falls to 4 / 36.
        camera.findViewById(R.id.btn_timelapse_retake).performClick();
        TestUser.idle();
        assertEquals("4 / 36", count.getText().toString());
        SaveManager save = new SaveManager(camera);
        assertFalse(new File(save.getFile("preview", 4, ".jpg")).exists());

        // Done finishes with the four frames kept, giving frameRate 4 and lastFrame 3.
        done.performClick();
        Intent preview = shadowOf(camera).getNextStartedActivity();
        assertEquals(PreviewCameraImageActivity.class.getName(), preview.getComponent().getClassName());
        ModelPack model = JsonUtil.Companion.getPack(preview.getStringExtra("model"), ModelPack.class);
        assertEquals("timelapse", model.type);
        assertEquals(4, model.frameRate);
        assertEquals(3, model.lastFrame);
    }

    @Test
    public void menuMutesBeepSilencesDoNotDisturbAndVoiceShootsUnderOnionSkin() throws Exception {
        ScanActivity2 camera = timeLapseCamera();
        PrefManager pref = new PrefManager(RuntimeEnvironment.getApplication());

        camera.findViewById(R.id.action_volume).performClick();
        assertTrue(pref.isCardBoardBeepMute());

        // Without policy access the app offers the settings screen; with it, the tap silences everything.
        NotificationManager notifications = camera.getSystemService(NotificationManager.class);
        camera.findViewById(R.id.action_disturb).performClick();
        TestUser.idle();
        // Without policy access, the positive button of the offered dialog opens the system screen
        // for notification policy access.
        TestUser.dialog().getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS, shadowOf(camera).getNextStartedActivity().getAction());
        shadowOf(notifications).setNotificationPolicyAccessGranted(true);
        camera.findViewById(R.id.action_disturb).performClick();
        // INTERRUPTION_FILTER_NONE lets no interruptions through.
        assertEquals(NotificationManager.INTERRUPTION_FILTER_NONE, notifications.getCurrentInterruptionFilter());

        // The audio permission is granted first, so the speech tap starts a SpeechRecognizer
        // instead of asking for the permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        camera.findViewById(R.id.action_speech).performClick();
        TestUser.idle();
        Bundle heard = new Bundle();
        // The results hold "camera" and "Capture" in mixed case, and delivering them takes one
        // frame, the same as a tap on capture.
        heard.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList("camera", "Capture")));
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(heard);
        TextView count = camera.findViewById(R.id.tv_captured_frame);
        TestCamera.runUntil(() -> count.getText().toString().equals("1 / 36"), Duration.ofSeconds(10));
        assertEquals("1 / 36", count.getText().toString());

        // Onion skin: the last frame lies over the preview, its opacity set by the seek bar (20 at least).
        assertEquals(View.VISIBLE, camera.findViewById(R.id.ll_seekbar_timelaps_opacity).getVisibility());
        ((SeekBar) camera.findViewById(R.id.vsb_timelapse_opacity)).setProgress(30);
        // With progress 30, the image view over the preview must be at half opacity.
        assertEquals(0.5f, camera.findViewById(R.id.texture_image_view).getAlpha(), 0.001f);
    }

    /** Opens the capture screen on a stand without turntable (time-lapse), 36 frames, preview running. */
    private static ScanActivity2 timeLapseCamera() throws InterruptedException {
        StandPack stand = new StandPack();
        // A stand with no turntable puts the screen in time-lapse mode, where frames come one per
        // tap.
        stand.standType = StandPack.StandType.NoTurntable;
        stand.name = "Custom";
        stand.durationTime = 24;
        PrefManager pref = new PrefManager(RuntimeEnvironment.getApplication());
        pref.saveSelectedStand(stand);
        pref.saveFrameRate(36);
        ScanActivity2 camera = Robolectric.buildActivity(ScanActivity2.class).setup().get();
        // These tests do not compare file contents, so a shorter byte array serves as the scene.
        TestCamera.setScene(new byte[]{(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9});
        TestCamera.showPreview(camera.findViewById(R.id.texture));
        TestCamera.runFor(Duration.ofSeconds(2));
        return camera;
    }
}
