/*
 * Follows a new car model from the home card through VIN entry, specs and sub-category to the step
 * overview, and also checks VIN dictation. The first test seeds a template field mapped to Make
 * and one active sedan sub-category. It then clicks next on each screen, takes the started intent
 * and opens the next screen from it, checking the pack that each intent carries. The second test
 * feeds one result to Robolectric's speech recognizer shadow and reads the VIN field.
 */
package com.selvefen.glo3d.automotive.workflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.selvefen.glo3d.R;
import com.selvefen.glo3d.automotive.NewModelActivity;
import com.selvefen.glo3d.automotive.pack.AutomotivePack;
import com.selvefen.glo3d.automotive.specs.AutomotiveSpecsActivity;
import com.selvefen.glo3d.automotive.subcategory.VerticalSubcategoryActivity;
import com.selvefen.glo3d.automotive.vin.VinNumActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowSpeechRecognizer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

/** New model: the automotive card → VIN → specs decoded by the web API → sub-category → the step overview. */
public class NewModelJobTest extends AutomotiveTestBase {

    @Test
    public void newModelGoesFromVinAndSpecsToTheStepOverview() throws Exception {
        paidPlan();
        // The template's single field has mappingKey Make, so decoding the specs fills the field
        // whose id is make.
        put("gModelTemplates/" + uid + "/defaultTemplate/fields/0", map("id", "make", "title", "Make", "mappingKey", "Make", "order", 1));
        // One active sub-category gives the list a first row to tap.
        put("gAppInit/verticals/cars/vehicleType/sedan", map("id", "sedan", "title", "Sedan", "isActive", true, "order", 1));

        NewModelActivity home = open(NewModelActivity.class, new Intent(app, NewModelActivity.class));
        home.findViewById(R.id.cv_automotive).performClick();
        idle();
        VinNumActivity vin = open(VinNumActivity.class, started(home, VinNumActivity.class));

        ((EditText) vin.findViewById(R.id.et_vin_number)).setText("1hgcm82633a0o4352");
        vin.findViewById(R.id.btn_next).performClick();
        idle();
        Intent toSpecs = started(vin, AutomotiveSpecsActivity.class);
        // The typed VIN is lower case, with a letter o among the digits. The pack handed to specs
        // carries it upper-cased, with that o read as 0.
        assertEquals("1HGCM82633A004352", pack(toSpecs).getVinNumber());

        AutomotiveSpecsActivity specs = open(AutomotiveSpecsActivity.class, toSpecs);
        RecyclerView fields = specs.findViewById(R.id.recycler_car_specs);
        // Specs arrive from the web API on other threads, so the test waits until rows appear.
        idleUntil(() -> fields.getAdapter().getItemCount() > 0);
        specs.findViewById(R.id.btn_next).performClick();
        idle();
        Intent toType = started(specs, VerticalSubcategoryActivity.class);
        AutomotivePack decoded = pack(toType);
        // The decoded make is carried as the default value of the make field.
        assertEquals("Honda", decoded.getCarSpecs().stream().filter(f -> f.id.equals("make")).findFirst().get().defaultValue);

        VerticalSubcategoryActivity type = open(VerticalSubcategoryActivity.class, toType);
        RecyclerView kinds = type.findViewById(R.id.recycler);
        kinds.measure(0, 0);
        // Layout creates the row views so the first one can be tapped.
        kinds.layout(0, 0, 1000, 2000);
        kinds.getChildAt(0).performClick();
        Intent[] overview = new Intent[1];
        // The next screen may start only after asynchronous work, so the test polls for it; the
        // one-element array lets the lambda keep the intent it found.
        idleUntil(() -> (overview[0] = shadowOf(type).getNextStartedActivity()) != null);
        assertEquals(CaptureAutomotiveWorkFlowActivity.class.getName(), overview[0].getComponent().getClassName());
        // The overview opens at the 360 spin step with the chosen sedan in the pack, and the
        // opened screen shows its breadcrumb.
        assertEquals(WorkFlowState.Capture360Spin.ordinal(), overview[0].getIntExtra("state", -1));
        assertEquals("sedan", pack(overview[0]).getCarKindPack().getId());
        assertTrue(open(CaptureAutomotiveWorkFlowActivity.class, overview[0]).findViewById(R.id.ll_bread_crumb).isShown());
    }

    @Test
    public void vinIsDictated() {
        // newPack builds the pack the way the app's flow does, so the VIN screen can open without
        // the earlier screens.
        VinNumActivity vin = open(VinNumActivity.class, withPack(VinNumActivity.class, newPack()));
        vin.findViewById(R.id.ll_vin_speech_to_text).performClick();
        idle();
        ShadowSpeechRecognizer speech = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        // Dictation asks the recognizer for the device's default language.
        assertEquals(Locale.getDefault().toLanguageTag(), speech.getLastRecognizerIntent().getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        Bundle heard = new Bundle();
        // The heard text is lower case and split by a space; the field ends up upper-cased with
        // the space removed.
        heard.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList("1hg cm82633a004352")));
        speech.triggerOnResults(heard);
        idle();

        assertEquals("1HGCM82633A004352", ((EditText) vin.findViewById(R.id.et_vin_number)).getText().toString());
    }
}
