/*
 * Failure paths of the undercarriage flow: a rail out of range, the camera's Wi-Fi missing, a
 * download that fails, a rail duration out of range, and a VIN that is not in the listing. Each
 * test adds one bad condition on top of the base setup, drives the screen, and advances the looper
 * clock. It then checks both the message the dealer sees and that records, camera files or
 * settings are left as they were.
 */
package com.selvefen.glo3d.automotive.undercarriage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.selvefen.glo3d.R;
import com.selvefen.glo3d.activity.TestUser;
import com.selvefen.glo3d.automotive.undercarriage.glover.GloverSettings;
import com.selvefen.glo3d.automotive.undercarriage.glover.RemoteDevice;
import com.selvefen.glo3d.automotive.undercarriage.glover.UnderCrgSettingsActivity;
import com.selvefen.glo3d.automotive.undercarriage.glover.UnderCrgSyncActivity;
import com.selvefen.glo3d.automotive.undercarriage.glover.UnderCrgSyncPreparingActivity;
import com.selvefen.glo3d.automotive.undercarriage.glover.UnderCrgVinStockActivity;
import com.selvefen.glo3d.datapack.UserSettingPack;
import com.selvefen.glo3d.utils.PrefManager;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** What the dealer sees when the rail, the camera's Wi-Fi or a download fails, and what is kept. */
public class UnderCrgErrorsTest extends UnderCrgBase {

    @Test
    public void railNotInRangeIsReportedAndNothingIsRecorded() {
        PrefManager pref = new PrefManager(app);
        GloverSettings settings = pref.getGloverSettings();
        // The rail is named but has no address, so the capture cannot reach it.
        settings.setGlover(new RemoteDevice("GLOVER-7", null, ""));
        pref.setGloverSettings(settings);

        captureCar("1HGCM82633A004352", "");
        runFor(5);

        assertTrue(TestUser.dialog().getContentView().getText().toString().startsWith("Glover not found!"));
        // No record may exist under gUnderCarriages for this user after the failed attempt.
        assertNull(TestUser.value("gUnderCarriages/" + uid));
    }

    @Test
    public void cameraWifiNotJoinedStopsChecklistAndSyncAndKeepsTheVideoWaiting() throws Exception {
        String id = capturedVideo("VID_20261217_101500_0_1_0.mp4", "undercarriage pass");
        roomyStorage();
        // There is one waiting video and ample space, and Wi-Fi is off. The camera network is the
        // only failing check.
        app.getSystemService(WifiManager.class).setWifiEnabled(false);

        UnderCrgSyncPreparingActivity checks = Robolectric.buildActivity(UnderCrgSyncPreparingActivity.class).setup().get();
        Button start = checks.findViewById(R.id.btn_start_sync);
        start.performClick();
        runFor(3);
        // After 3 s the status names the SSID, and the button returns to Start Checking and is
        // enabled.
        assertTrue(text(checks, R.id.tv_camera_network_status).startsWith("Camera is not available " + SSID));
        assertEquals("Start Checking", start.getText().toString());
        assertTrue(start.isEnabled());
        // No sync screen may have been started by the checklist.
        assertNull(shadowOf(checks).getNextStartedActivity());

        // The sync screen is also opened directly, skipping the checklist, and given 30 s of
        // looper time. It must report the same error.
        UnderCrgSyncActivity sync = Robolectric.buildActivity(UnderCrgSyncActivity.class).setup().get();
        runFor(30);
        assertTrue(text(sync, R.id.tv_general_status), text(sync, R.id.tv_general_status).startsWith("Camera is not available " + SSID));
        // The record stays capturing and the file stays on the camera, so the video is still
        // waiting for a later sync.
        assertEquals("capturing", TestUser.value("gUnderCarriages/" + uid + "/" + id + "/videoStatus"));
        assertTrue(cameraFile("VID_20261217_101500_0_1_0.mp4").exists());
    }

    @Test
    public void failedDownloadIsNeitherUploadedNorDeletedOnTheCamera() throws Exception {
        String goodId = capturedVideo("VID_20261217_101500_0_1_0.mp4", "undercarriage pass");
        // The empty video is the one whose download is expected to fail.
        String emptyId = capturedVideo("VID_20261217_102000_0_1_0.mp4", "");
        roomyStorage();

        UnderCrgSyncActivity sync = Robolectric.buildActivity(UnderCrgSyncActivity.class).setup().get();
        // The back-to-home button turning visible marks the end of the sync run.
        TestUser.idleUntil(() -> sync.findViewById(R.id.btn_back_to_home).getVisibility() == View.VISIBLE);
        assertTrue(text(sync, R.id.tv_download_status).endsWith("Couldn't download 1 video file[s] from camera."));
        // The good video moves to requested and is removed from the camera. The failed one stays
        // capturing and stays on the camera.
        assertEquals("requested", TestUser.value("gUnderCarriages/" + uid + "/" + goodId + "/videoStatus"));
        assertEquals("capturing", TestUser.value("gUnderCarriages/" + uid + "/" + emptyId + "/videoStatus"));
        assertTrue(cameraFile("VID_20261217_102000_0_1_0.mp4").exists());
        assertFalse(cameraFile("VID_20261217_101500_0_1_0.mp4").exists());
    }

    @Test
    public void railDurationOutside30To300SecondsIsNotSaved() {
        UnderCrgSettingsActivity screen = Robolectric.buildActivity(UnderCrgSettingsActivity.class).setup().get();
        EditText duration = screen.findViewById(R.id.et_glover_duration);
        // 301 is one above the limit, so it gets the error and the stored duration stays at the
        // 120 the base settings held.
        duration.setText("301");
        shadowOf(screen).clickMenuItem(R.id.action_save);
        runFor(1);
        assertEquals("Please enter valid number between 30 and 300 Secs.", duration.getError().toString());
        assertEquals(120, new PrefManager(app).getGloverSettings().getRailDuration());
        // 300 is saved, so the upper bound is inclusive.
        duration.setText("300");
        shadowOf(screen).clickMenuItem(R.id.action_save);
        runFor(1);
        assertEquals(300, new PrefManager(app).getGloverSettings().getRailDuration());
    }

    @Test
    public void vinNotInListingIsNotFoundThoughAListedCarHasNoStockNumber() {
        PrefManager pref = new PrefManager(app);
        UserSettingPack general = pref.getGeneralUserSettings();
        // With capture of cars outside the inventory disabled, the VIN has to match a listed car.
        general.isNonInvCaptureDisabled = true;
        pref.setGeneralUserSettings(general);
        Map<String, Object> model = new HashMap<>();
        model.put("id", "m1");
        model.put("ownerId", uid);
        model.put("isUploaded", true);
        model.put("pin", "2T1BURHE0JC000001");
        // The listed car has a different VIN and an empty stock number. The stock field is left
        // empty below, so an empty stock number must not count as a match.
        model.put("customFields", Collections.singletonMap("stock_number", ""));
        TestUser.db().getReference("gModels/" + uid + "/m1").setValue(model);
        TestUser.idle();

        UnderCrgVinStockActivity vinStock = Robolectric.buildActivity(UnderCrgVinStockActivity.class).setup().get();
        ((EditText) vinStock.findViewById(R.id.et_vin_number)).setText("1HGCM82633A004352");
        vinStock.findViewById(R.id.btn_start_capture).performClick();
        TestUser.idle();

        assertEquals("Car Unit Not Found", TestUser.dialog().getTitleView().getText().toString());
        // The screen stays open, and no capture result goes back.
        assertFalse(vinStock.isFinishing());
    }
}
