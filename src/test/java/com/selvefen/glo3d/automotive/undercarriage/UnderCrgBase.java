/*
 * Shared setup for the undercarriage tests. Before each test it grants location, Bluetooth and
 * camera permissions, turns on Bluetooth and the GPS provider, signs in a dealer and stores
 * settings that name the camera by its SSID. The helpers then drive the screens. captureCar starts
 * the capture screen and completes the VIN/stock screen it asks for. confirm and runFor advance
 * dialogs and the main looper. capturedVideo and roomyStorage stage camera files, waiting records
 * and free space for the sync tests. The instance helpers rely on app and uid, which setUpPhone
 * sets, so they are only usable after it has run.
 */
package com.selvefen.glo3d.automotive.undercarriage;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.selvefen.glo3d.R;
import com.selvefen.glo3d.activity.TestUser;
import com.selvefen.glo3d.automotive.pack.UndercarriageVidPack;
import com.selvefen.glo3d.automotive.undercarriage.glover.GloverSettings;
import com.selvefen.glo3d.automotive.undercarriage.glover.RemoteDevice;
import com.selvefen.glo3d.automotive.undercarriage.glover.UnderCrgCaptureActivity;
import com.selvefen.glo3d.automotive.undercarriage.glover.UnderCrgVinStockActivity;
import com.selvefen.glo3d.firebase.db.DbInteractor;
import com.selvefen.glo3d.utils.PrefManager;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

/** A signed-in dealer whose phone has Bluetooth on, the permissions granted and the camera's Wi-Fi set in the settings. */
@RunWith(RobolectricTestRunner.class)
public abstract class UnderCrgBase {
    /**
     * The camera's network name. Error messages in the tests are matched against it.
     */
    static final String SSID = "X3 000001.OSC";
    Application app;
    String uid;

    @Before
    public void setUpPhone() {
        app = RuntimeEnvironment.getApplication();
        // Runtime permissions are granted up front, so permission checks in the screens pass.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.CAMERA);
        shadowOf(app.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(true);
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Every database path the tests read is built from this uid.
        uid = TestUser.signIn("rail@example.com", "raildealer");
        GloverSettings settings = new GloverSettings();
        // The camera is stored with this SSID and no device address. No rail device is set here;
        // tests that need one add it.
        settings.setCamera(new RemoteDevice(SSID, null, "88888888"));
        new PrefManager(app).setGloverSettings(settings);
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Opens the capture screen as the dashboard does and enters the car on the VIN/stock screen it opens. */
    static UnderCrgCaptureActivity captureCar(String vin, String stock) {
        // The capture screen is built with no intent. The helper expects it to have asked for a
        // result from the VIN/stock screen during setup, and takes that request with
        // getNextStartedActivityForResult.
        UnderCrgCaptureActivity capture = Robolectric.buildActivity(UnderCrgCaptureActivity.class).setup().get();
        Intent vinIntent = shadowOf(capture).getNextStartedActivityForResult().intent;
        UnderCrgVinStockActivity vinStock = Robolectric.buildActivity(UnderCrgVinStockActivity.class, vinIntent).setup().get();
        ((EditText) vinStock.findViewById(R.id.et_vin_number)).setText(vin);
        ((EditText) vinStock.findViewById(R.id.et_stock_number)).setText(stock);
        // Tapping start must finish the VIN/stock screen, which is asserted. Its result code and
        // intent are then delivered to the capture screen through the same request intent.
        vinStock.findViewById(R.id.btn_start_capture).performClick();
        TestUser.idle();
        assertTrue(vinStock.isFinishing());
        shadowOf(capture).receiveResult(vinIntent, shadowOf(vinStock).getResultCode(), shadowOf(vinStock).getResultIntent());
        return capture;
    }

    static void confirm() {
        // Presses the positive button of the latest dialog, then idles so its handler runs.
        TestUser.dialog().getActionButton(DialogAction.POSITIVE).performClick();
        TestUser.idle();
    }

    static void runFor(int seconds) {
        // Moves the main looper clock forward and runs every task that falls due within that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** The camera's SD card (the camera stand-in keeps it in the app's files). */
    File cameraFile(String name) {
        return new File(app.getFilesDir(), "insta360-sd/DCIM/Camera01/" + name);
    }

    /** A captured video on the camera's card and its record waiting for upload, as a capture leaves them; the record's id. */
    String capturedVideo(String name, String content) throws IOException {
        File video = cameraFile(name);
        video.getParentFile().mkdirs();
        Files.write(video.toPath(), content.getBytes(StandardCharsets.UTF_8));
        UndercarriageVidPack pack = new UndercarriageVidPack();
        // The VIN comes from the name's hash, which gives each file name used in these tests its
        // own VIN.
        pack.setVin("VIN" + name.hashCode());
        pack.setVideoStatus("capturing");
        pack.setOriginalFileName(name);
        // The record is saved with status capturing and the file name, and the id it was saved
        // under is returned for later lookups.
        String id = DbInteractor.getInstance().saveOrUpdateUndercarriageVid(pack);
        TestUser.idle();
        return id;
    }

    /** The phone's storage holds 4 GB free, room for the downloads. */
    void roomyStorage() {
        // Registers 1,000,000 total, free and available blocks. At the shadow's 4096-byte block
        // size that is about 4.1 GB. The stats cover only the external cache dir, so only a space
        // check on that path sees them.
        ShadowStatFs.registerStats(app.getExternalCacheDir(), 1_000_000, 1_000_000, 1_000_000);
    }
}
