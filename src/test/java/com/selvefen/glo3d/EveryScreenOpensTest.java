/*
 * Checks that each activity in the manifest can be created and resumed for a signed-in user with
 * realistic data. The test signs a user up and fakes the device: a locked keyguard, Wi-Fi with no
 * scan results, and a back and a front camera. It then runs MainActivity once and seeds
 * preferences, the database, storage and app files with one model and its related records. One
 * intent carrying the union of all extras is copied for each activity. A failure does not stop the
 * loop; it is recorded with its root cause and a short stack trace, and the final assertion lists
 * every failure. idle here runs only tasks already due, without moving the clock.
 */
package com.selvefen.glo3d;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.util.Range;
import android.util.Rational;
import android.util.Size;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.storage.FirebaseStorage;
import com.renledor.data.Document;
import com.renledor.data.Frame;
import com.selvefen.glo3d.activity.main.MainActivity;
import com.selvefen.glo3d.automotive.pack.AutomotivePack;
import com.selvefen.glo3d.automotive.pack.CarKindPack;
import com.selvefen.glo3d.automotive.pack.OEPack;
import com.selvefen.glo3d.datapack.FlatHotspotPack;
import com.selvefen.glo3d.datapack.HotspotPack;
import com.selvefen.glo3d.datapack.ModelPack;
import com.selvefen.glo3d.datapack.UserSettingPack;
import com.selvefen.glo3d.datapack.VidYoutubePack;
import com.selvefen.glo3d.firebase.AuthRef;
import com.selvefen.glo3d.firebase.db.DbInteractor;
import com.selvefen.glo3d.utils.JsonUtil;
import com.selvefen.glo3d.utils.PrefManager;
import com.selvefen.glo3d.utils.SaveManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Every activity the manifest registers comes up for a signed-in user, given the extras its code reads. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EveryScreenOpensTest {

    @Test
    public void everyRegisteredActivityOpens() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PERMISSIONS).requestedPermissions);
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1 << 20, 1 << 19, 1 << 19);  // 2 GB free of 4 GB
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("dealer@example.com", "secret123");
        // Lets account creation finish before the uid is read.
        idle();
        String uid = AuthRef.getInstance().getUserId();
        // The device: a locked screen (capture screens ask to dismiss it), Wi-Fi, a back and a front camera.
        shadowOf(app.getSystemService(KeyguardManager.class)).setKeyguardLocked(true);
        shadowOf(app.getSystemService(WifiManager.class)).setScanResults(new ArrayList<>());
        CameraManager cameras = app.getSystemService(CameraManager.class);
        // The same characteristics are built for each lens facing, differing only in LENS_FACING.
        for (int facing : new int[]{CameraCharacteristics.LENS_FACING_BACK, CameraCharacteristics.LENS_FACING_FRONT}) {
            CameraCharacteristics c = ShadowCameraCharacteristics.newCameraCharacteristics();
            Size hd = new Size(1920, 1080);
            Size small = new Size(320, 240);
            shadowOf(c).set(CameraCharacteristics.LENS_FACING, facing);
            shadowOf(c).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP,
                    StreamConfigurationMapBuilder.newBuilder().addOutputSize(0x21 /* BLOB: JPEG */, hd).addOutputSize(hd)
                            .addOutputSize(0x22 /* PRIVATE */, small).addOutputSize(0x23 /* YUV_420_888 */, small).build());
            shadowOf(c).set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES,
                    new int[]{CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE});
            shadowOf(c).set(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS, new float[]{4.2f});
            shadowOf(c).set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
            shadowOf(c).set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
            shadowOf(c).set(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE, new Range<>(-12, 12));
            shadowOf(c).set(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP, new Rational(1, 6));
            // The id is the number of cameras so far, so the back camera becomes "0" and the front
            // one "1".
            shadowOf(cameras).addCamera(String.valueOf(cameras.getCameraIdList().length), c);
        }
        Robolectric.buildActivity(MainActivity.class).setup();  // fills PrefManager's user, profile and settings
        idle();

        UserSettingPack vertical = new UserSettingPack();  // what WorkFlowUtils keeps of the chosen vertical's settings
        OEPack front = new OEPack();
        front.setId("front");
        vertical.getOverallExPhotosSettings().add(front);
        // Stores a vertical whose overall-ex photo settings hold a single entry with id "front".
        new PrefManager(app).setCurrentVerticalSettings(vertical);
        Map<String, Object> language = new HashMap<>();  // the server's app data the settings screens list
        language.put("id", "usa");
        language.put("isActive", true);
        // Writes one active language with id "usa" straight to its path in the database.
        FirebaseDatabase.getInstance("https://default-db.example/").getReference("gAppInit/languages/usa").setValue(language);
        ModelPack model = new ModelPack();
        model.id = "m1";
        model.ownerId = uid;
        model.name = "Demo car";
        model.type = ModelPack.TYPE_AUTOMOTIVE_MULTI_IMAGES;
        model.width = 640;
        model.height = 480;
        // 640 / 480.0 is about 1.333; the division is done in double, so it is not truncated to 1.
        model.aspectRatio = 640 / 480.0;
        HotspotPack hotspot = new HotspotPack();
        hotspot.setId("h1");
        // Hotspot h1 sits under the parent id "default" and holds an image.
        hotspot.setParentId("default");
        hotspot.setContentType("image");
        model.hotspots.add(hotspot);
        // Saves model m1, owned by the signed-up user, through the app's own database layer.
        DbInteractor.getInstance().saveNewModel(model);
        SaveManager files = new SaveManager(app);  // the model's first captured frame
        // Writes the blank 640 by 480 bitmap into the app's files as m1_0.jpg, the name the later
        // steps read back.
        files.setFileToInt(Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888), model.id + "_0.jpg", 90, ".jpg");
        // The same frame file is uploaded to storage and its path is stored in the user's
        // settings, so a screen that shows the chosen background finds both the setting and the
        // file.
        FirebaseStorage.getInstance().getReference().child("vt/bg.jpg")  // a chosen virtual-turntable background
                .putFile(Uri.fromFile(files.getFileFromInt(model.id + "_0.jpg")));
        FirebaseDatabase.getInstance("https://default-db.example/").getReference("gUserSettings").child(uid)
                .child("vtBackgroundFullPath").setValue("vt/bg.jpg");
        AutomotivePack auto = new AutomotivePack();
        auto.setCarKindPack(new CarKindPack());
        // Both frame names are the model id, which ties the car to m1's files.
        auto.setResultFrameName(model.id);
        auto.setCaptureFrameName(model.id);  // the car's captured frames are the model's
        auto.setCaptureType(UserSettingPack.Companion.getCAPTURE_TYPE_MULTI_IMAGES());
        Document doc = new Document();
        Frame frame = new Frame(1L, doc.getId(), 0, 0, files.getFileFromInt(model.id + "_0.jpg").getPath(), null,
                files.getFileFromInt(model.id + "_0.jpg").getPath());
        // Records the frame as captured in the document before the document is serialized below.
        doc.captured(frame);
        // The union of the extras the screens read (each screen reads its own few): a model, a car, a document, ids.
        Intent extras = new Intent()
                .putExtra("model", JsonUtil.Companion.toJson(model)).putExtra("model_pack", JsonUtil.Companion.toJson(model))
                .putExtra("model_id", model.id).putExtra("owner_id", uid).putExtra("user_id", uid).putExtra("album_id", "a1")
                .putExtra("automotive_pack", JsonUtil.Companion.toJson(auto))
                .putExtra("hotspot_pack", JsonUtil.Companion.toJson(hotspot)).putExtra("parent_hotspot", JsonUtil.Companion.toJson(hotspot))
                .putExtra("flat_hotspot_pack", JsonUtil.Companion.toJson(new FlatHotspotPack()))
                .putExtra("panorama_hotspots", JsonUtil.Companion.toJson(new ArrayList<>(List.of(hotspot))))
                .putExtra("object_id", "R0010001.JPG").putExtra("camera_ip_address", "127.0.0.1")
                .putExtra("video", JsonUtil.Companion.toJson(new VidYoutubePack()))
                .putExtra("doc", JsonUtil.Companion.toJson(doc)).putExtra("document", JsonUtil.Companion.toJson(doc))
                .putExtra("frame", JsonUtil.Companion.toJson(frame)).putExtra("filename", model.id + "_0.jpg");

        List<String> failed = new ArrayList<>();
        for (ActivityInfo info : app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_ACTIVITIES).activities) {
            Intent intent = new Intent(extras).setClassName(app, info.name);
            try {
                Robolectric.buildActivity(Class.forName(info.name).asSubclass(Activity.class), intent).setup();
                // Runs 1.1 seconds of looper time, so tasks a screen posts with a delay of up to a
                // second also fail inside this try.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
            } catch (Throwable e) {
                // Reports the innermost cause rather than the exceptions wrapping it.
                Throwable root = e;
                while (root.getCause() != null) root = root.getCause();
                StringBuilder at = new StringBuilder();
                // Keeps only frames outside Robolectric and stops adding once about 600 characters
                // are collected. The check comes before each append, so the last frame may run
                // past that length.
                for (StackTraceElement el : root.getStackTrace()) {
                    if (at.length() < 600 && !el.getClassName().startsWith("org.robolectric")) at.append("\n    at ").append(el);
                }
                failed.add(info.name + ": " + root + at);
                // Each idle can throw again from another queued task. Up to ten attempts are made,
                // ending at the first idle that completes, so the next screen does not inherit
                // those tasks unless all ten attempts throw.
                for (int i = 0; i < 10; i++) {  // what the failed screen left queued is its own
                    try {
                        idle();
                        break;
                    } catch (Throwable ignored) {
                    }
                }
            }
        }
        // The message is every failure joined by line breaks, so a single run shows all screens
        // that failed.
        assertEquals(String.join("\n", failed), 0, failed.size());
    }

    private static void idle() {
        // Runs only tasks that are already due, unlike idleFor, which also advances the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
