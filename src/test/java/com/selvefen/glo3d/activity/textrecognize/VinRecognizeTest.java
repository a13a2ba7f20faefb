/*
 * Robolectric test of reading a VIN from a photo, with TestCamera shadows standing in for the
 * camera device, session, image reader and frames. The test draws the VIN onto a JPEG and sets it
 * as the camera scene. It then clicks the VIN screen's detector row and builds
 * TextRecognizeActivity from the intent that click started for result. After previewing and
 * capturing, it hands the recognition screen's result intent back to the VIN screen. That screen
 * must then show the recognised VIN in its field and make the VIN image visible.
 */
package com.selvefen.glo3d.activity.textrecognize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.View;
import android.widget.EditText;

import com.selvefen.glo3d.R;
import com.selvefen.glo3d.automotive.pack.AutomotivePack;
import com.selvefen.glo3d.automotive.vin.VinNumActivity;
import com.selvefen.glo3d.photography.TestCamera;
import com.selvefen.glo3d.utils.JsonUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.Duration;

/** Reading a VIN from a photo: the VIN screen opens the camera, which shoots the VIN plate, and the text read fills the VIN field. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {TestCamera.Device.class, TestCamera.Session.class, TestCamera.Reader.class, TestCamera.Frame.class})
public class VinRecognizeTest {
    // Drawn onto the plate and expected back character for character in the VIN field.
    private static final String VIN = "1HGCM82633A004352";

    @Before
    public void setUp() {
        TestCamera.declare();
        // Camera permission is granted on the application shadow before any activity is built, so
        // the recognition screen can open the camera.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    /** The VIN printed large, black on white, as the lens sees it. */
    private static byte[] vinPlate() {
        // Sized from TestCamera.JPEG so the scene has the same dimensions as the frames the
        // shadows report.
        Bitmap plate = Bitmap.createBitmap(TestCamera.JPEG.getWidth(), TestCamera.JPEG.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(plate);
        // A new ARGB_8888 bitmap starts fully transparent, and JPEG has no alpha, so the white
        // background is painted before the text.
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setTypeface(Typeface.MONOSPACE);
        paint.setTextSize(120);
        // Text baseline sits at x 80, y 640 in bitmap pixels.
        canvas.drawText(VIN, 80, 640, paint);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // Quality 95 keeps the glyph edges sharp enough for recognition.
        plate.compress(Bitmap.CompressFormat.JPEG, 95, jpeg);
        return jpeg.toByteArray();
    }

    @Test
    public void vinReadFromPhotoFillsTheVinField() throws Exception {
        TestCamera.setScene(vinPlate());
        // The VIN screen gets an empty AutomotivePack, serialised to JSON, under the
        // "automotive_pack" extra.
        Intent toVin = new Intent(RuntimeEnvironment.getApplication(), VinNumActivity.class)
                .putExtra("automotive_pack", JsonUtil.Companion.toJson(new AutomotivePack()));
        VinNumActivity vin = Robolectric.buildActivity(VinNumActivity.class, toVin).setup().get();
        vin.findViewById(R.id.ll_vin_text_detector).performClick();
        // The detector row must start an activity for result. Its intent is used twice: to build
        // the recognition screen and, later, in receiveResult so the result reaches the same
        // request.
        ShadowActivity.IntentForResult scan = shadowOf(vin).getNextStartedActivityForResult();
        TextRecognizeActivity activity = Robolectric.buildActivity(TextRecognizeActivity.class, scan.intent).setup().get();
        TestCamera.showPreview(activity.findViewById(R.id.texture));
        // One simulated second of preview lets frames flow before the capture button is pressed.
        TestCamera.runFor(Duration.ofSeconds(1));

        activity.findViewById(R.id.btn_capture).performClick();
        // Up to 120 simulated seconds are allowed for capture and recognition. The boolean result
        // is ignored, so a timeout shows up in the assertions below.
        TestCamera.runUntil(activity::isFinishing, Duration.ofSeconds(120));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        // Success is signalled by an empty error message, not by a missing extra.
        assertEquals("", result.getStringExtra("error_message"));
        assertTrue(new File(result.getStringExtra("image_path")).isFile());
        // Delivers the result as if the recognition screen had returned to the VIN screen.
        shadowOf(vin).receiveResult(scan.intent, Activity.RESULT_OK, result);
        assertEquals(VIN, ((EditText) vin.findViewById(R.id.et_vin_number)).getText().toString());
        assertEquals(View.VISIBLE, vin.findViewById(R.id.iv_vin).getVisibility());
    }
}
