/*
 * Exercises the undercarriage screens end to end under Robolectric. Each test starts a real
 * activity and then checks what it leaves in preferences, in the user's gUnderCarriages records,
 * in storage or among the camera's files. The settings test writes through one screen and reads
 * back through a second instance. The capture test checks the battery labels and the saved record
 * after time passes. The dashboard test seeds two records through DbInteractor before its screen
 * opens. The sync test passes the preparing screen's started intent on to the sync screen. The uid
 * and helpers such as runFor, text and cameraFile come from UnderCrgBase.
 */
package com.selvefen.glo3d.automotive.undercarriage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.selvefen.glo3d.R;
import com.selvefen.glo3d.activity.TestUser;
import com.selvefen.glo3d.automotive.pack.UndercarriageVidPack;
import com.selvefen.glo3d.automotive.undercarriage.glover.GloverSettings;
import com.selvefen.glo3d.automotive.undercarriage.glover.RemoteDevice;
import com.selvefen.glo3d.automotive.undercarriage.glover.UnderCrgCaptureActivity;
import com.selvefen.glo3d.automotive.undercarriage.glover.UnderCrgDashActivity;
import com.selvefen.glo3d.automotive.undercarriage.glover.UnderCrgSettingsActivity;
import com.selvefen.glo3d.automotive.undercarriage.glover.UnderCrgSyncActivity;
import com.selvefen.glo3d.automotive.undercarriage.glover.UnderCrgSyncPreparingActivity;
import com.google.firebase.storage.FirebaseStorage;
import com.selvefen.glo3d.firebase.db.DbInteractor;
import com.selvefen.glo3d.utils.PrefManager;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

/** Each job of the undercarriage area, from its screen's start to what it leaves behind. */
public class UnderCrgJobsTest extends UnderCrgBase {

    @Test
    public void settingsAreSavedAndReadBackKeepingThePairedRail() {
        // The paired rail is stored before the settings screen opens, so the save has to carry it
        // through alongside the typed camera and duration values.
        PrefManager pref = new PrefManager(app);
        GloverSettings paired = pref.getGloverSettings();
        paired.setGlover(new RemoteDevice("GLOVER", "02:00:00:00:0C:01", ""));
        pref.setGloverSettings(paired);

        UnderCrgSettingsActivity screen = Robolectric.buildActivity(UnderCrgSettingsActivity.class).setup().get();
        ((EditText) screen.findViewById(R.id.et_camera_ssid)).setText("X3 999999.OSC");
        ((EditText) screen.findViewById(R.id.et_camera_password)).setText("12345678");
        ((EditText) screen.findViewById(R.id.et_glover_duration)).setText("90");
        // Saving goes through the toolbar menu item, and runFor(1) gives the save time to complete
        // before the check that the screen closed.
        shadowOf(screen).clickMenuItem(R.id.action_save);
        runFor(1);
        assertTrue(screen.isFinishing());

        // A fresh instance reads the values back, so they must come from storage and not from the
        // first screen's views.
        UnderCrgSettingsActivity again = Robolectric.buildActivity(UnderCrgSettingsActivity.class).setup().get();
        assertEquals("X3 999999.OSC", text(again, R.id.et_camera_ssid));
        assertEquals("12345678", text(again, R.id.et_camera_password));
        assertEquals("90", text(again, R.id.et_glover_duration));
        // The serial field shows the paired device's name, and the preferences still hold its
        // address unchanged after the save.
        assertEquals("GLOVER", text(again, R.id.et_glover_serial_number));
        assertEquals("02:00:00:00:0C:01", new PrefManager(app).getGloverSettings().getGlover().getAddress());
    }

    @Test
    public void captureDrivesTheRailWhileTheCameraRecordsAndSavesTheRecord() {
        UnderCrgCaptureActivity capture = captureCar("1HGCM82633A004352", "ST-42");
        // Once this time has passed, both battery readings are on screen; the camera's is exact,
        // while only the shape of the rail's label is checked.
        runFor(10);
        assertEquals("Camera 100%", text(capture, R.id.tv_battery_camera));
        assertTrue(text(capture, R.id.tv_battery_glover), text(capture, R.id.tv_battery_glover).matches("Glover \\d+%"));
        // The longer wait lets the capture run to its end in this test, so the record and the
        // result code can be checked.
        runFor(120);

        Map<?, ?> saved = (Map<?, ?>) TestUser.value("gUnderCarriages/" + uid);
        // Exactly one record is under the user, so one capture saves once.
        assertEquals(1, saved.size());
        Map<?, ?> record = (Map<?, ?>) saved.values().iterator().next();
        assertEquals("1HGCM82633A004352", record.get("vin"));
        assertEquals("ST-42", record.get("stockNumber"));
        // The status is still capturing because the video has not left the camera yet, as the file
        // check on originalFileName shows.
        assertEquals("capturing", record.get("videoStatus"));
        assertTrue(cameraFile((String) record.get("originalFileName")).isFile());
        assertEquals(Activity.RESULT_OK, shadowOf(capture).getResultCode());
    }

    @Test
    public void dashboardListsCapturesAndDeletesOneWaitingForUpload() {
        // Two records in different states are seeded: one done and one still capturing. Only the
        // waiting one's id is kept, because only that one is deleted.
        UndercarriageVidPack done = new UndercarriageVidPack();
        done.setVin("VINDONE");
        done.setUndercarriageProcessingState("done");
        DbInteractor.getInstance().saveOrUpdateUndercarriageVid(done);
        UndercarriageVidPack waiting = new UndercarriageVidPack();
        waiting.setVin("VINWAITING");
        waiting.setVideoStatus("capturing");
        String waitingId = DbInteractor.getInstance().saveOrUpdateUndercarriageVid(waiting);
        // Flushes the database writes so the dashboard finds both records on its first load.
        TestUser.idle();

        UnderCrgDashActivity dash = Robolectric.buildActivity(UnderCrgDashActivity.class).setup().get();
        RecyclerView list = dash.findViewById(R.id.recycler);
        // The list fills asynchronously, so the test idles until both items are present and then
        // lays the list out so child views exist.
        TestUser.idleUntil(() -> list.getAdapter().getItemCount() == 2);
        TestUser.laidOut(list);
        // The waiting record is listed first.
        assertEquals("VIN: VINWAITING", ((TextView) list.getChildAt(0).findViewById(R.id.tv_vin)).getText().toString());

        // Tapping the waiting item asks for confirmation. Once confirm() accepts it, the record
        // must be gone from both the database and the list while the dashboard stays open.
        list.getChildAt(0).performClick();
        confirm();
        assertNull(TestUser.value("gUnderCarriages/" + uid + "/" + waitingId));
        assertEquals(1, list.getAdapter().getItemCount());
        assertFalse(dash.isFinishing());
    }

    @Test
    public void syncDownloadsTheCameraVideoUploadsItAndDeletesItOnTheCamera() throws Exception {
        // The returned id ties the later database checks to this camera file's record.
        String id = capturedVideo("VID_20261217_101500_0_1_0.mp4", "undercarriage pass");
        roomyStorage();
        UnderCrgSyncPreparingActivity checks = Robolectric.buildActivity(UnderCrgSyncPreparingActivity.class).setup().get();
        checks.findViewById(R.id.btn_start_sync).performClick();
        runFor(3);
        // The preparing screen hands on to the sync screen by intent, and that same intent, extras
        // included, builds the sync screen.
        Intent next = shadowOf(checks).getNextStartedActivity();
        assertEquals(UnderCrgSyncActivity.class.getName(), next.getComponent().getClassName());

        UnderCrgSyncActivity sync = Robolectric.buildActivity(UnderCrgSyncActivity.class, next).setup().get();
        // Sync runs on other threads; the back-to-home button becoming visible marks its end.
        TestUser.idleUntil(() -> sync.findViewById(R.id.btn_back_to_home).getVisibility() == View.VISIBLE);
        // After the upload, the record's status has moved from capturing to requested.
        assertEquals("requested", TestUser.value("gUnderCarriages/" + uid + "/" + id + "/videoStatus"));
        File uploaded = new File(app.getCacheDir(), "uploaded.mp4");
        // The upload is fetched back through the stored videoFullPath and compared as text with
        // what the camera held, and the camera's copy must then be gone.
        FirebaseStorage.getInstance().getReference().child((String) TestUser.value("gUnderCarriages/" + uid + "/" + id + "/videoFullPath")).getFile(uploaded);
        assertEquals("undercarriage pass", new String(Files.readAllBytes(uploaded.toPath()), StandardCharsets.UTF_8));
        assertFalse(cameraFile("VID_20261217_101500_0_1_0.mp4").exists());
    }
}
