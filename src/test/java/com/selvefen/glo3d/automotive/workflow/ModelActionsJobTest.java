/*
 * Tests three actions on models already in the database: requesting a blurred background,
 * searching models by name, and editing a feature report. Each test seeds models through saved()
 * and launches the screen under test from a bare host activity through its companion start method.
 * It then opens that screen from the intent recorded on the host. Finally it checks paths under
 * gRequests or gModels for the user's uid, or the search screen's result.
 */
package com.selvefen.glo3d.automotive.workflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.selvefen.glo3d.R;
import com.selvefen.glo3d.automotive.RequestAutomotiveBgEffectActivity;
import com.selvefen.glo3d.automotive.featurerep.FeatureRepEditActivity;
import com.selvefen.glo3d.automotive.modelsearch.ModelSearchActivity;
import com.selvefen.glo3d.automotive.pack.FeaturePack;
import com.selvefen.glo3d.datapack.ModelPack;
import com.selvefen.glo3d.datapack.UserPack;
import com.selvefen.glo3d.firebase.db.DbInteractor;
import com.selvefen.glo3d.utils.PrefManager;
import com.selvefen.glo3d.utils.SaveManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;

/** On a saved model: request background effects; edit its feature report; find a model by searching. */
public class ModelActionsJobTest extends AutomotiveTestBase {

    /**
     * Stores an uploaded automotive model owned by the signed-in user through the app's
     * DbInteractor. It idles so the write is done before any screen reads it, then returns the
     * model for further edits.
     */
    private ModelPack saved(String id, String name, String pin) {
        ModelPack model = new ModelPack();
        model.id = id;
        model.ownerId = uid;
        model.name = name;
        model.pin = pin;
        model.type = "automotive-multiImages";
        model.isUploaded = true;
        DbInteractor.getInstance().saveNewModel(model);
        idle();
        return model;
    }

    @Test
    public void blurBackgroundIsRequestedForASavedModel() throws Exception {
        // paidPlan stores a Pro user; blur is then switched on and stored again so the effects
        // screen sees it in preferences.
        UserPack user = paidPlan();
        user.membership.backgroundBlur = true;
        new PrefManager(app).updateUser(user);
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // start only launches from the host, so the intent is taken from the host and opened as an
        // activity of its own.
        RequestAutomotiveBgEffectActivity.Companion.start(host, saved("m1", "Civic", "2HGFC2F59JH000001"));

        RequestAutomotiveBgEffectActivity effects = open(RequestAutomotiveBgEffectActivity.class, started(host, RequestAutomotiveBgEffectActivity.class));
        effects.findViewById(R.id.rb_effect_blur_bg_auto_align).performClick();
        effects.findViewById(R.id.btn_save).performClick();
        // Advances the main looper in 25 steps of 100 ms while the save's work runs on other
        // threads.
        run(2500);

        assertTrue(effects.isFinishing());
        // The request is kept per user and per model, at gRequests/<uid>/<model id>/bgRequest.
        String request = "gRequests/" + uid + "/m1/bgRequest/";
        assertEquals("blurBg", stored(request + "type"));
        assertEquals("requested", stored(request + "processingState"));
        // The degree reads back as 1L because the database returns whole numbers as Long.
        assertEquals(1L, stored(request + "materials/blurDegree"));
    }

    @Test
    public void searchFindsAModelByNameAndReturnsIt() throws Exception {
        // The two names differ, so a search term can tell the models apart.
        saved("m1", "Blue Civic", "2HGFC2F59JH000001");
        saved("m2", "Red Tacoma", "3TMCZ5AN0KM000002");
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        ModelSearchActivity.Companion.start(host, 7);

        ShadowActivity.IntentForResult request = startedForResult(host, ModelSearchActivity.class);
        ModelSearchActivity search = open(ModelSearchActivity.class, request.intent);
        RecyclerView list = search.findViewById(R.id.recycler_model);
        // Both models are listed before any filtering, so the later count of 1 comes from the
        // search text.
        idleUntil(() -> list.getAdapter().getItemCount() == 2);
        ((EditText) search.findViewById(R.id.et_search)).setText("tacoma");
        // The lower-case term matches "Red Tacoma", so in this test the filter ignores case.
        idleUntil(() -> list.getAdapter().getItemCount() == 1);
        list.measure(0, 0);
        // Layout gives the list child views to click; without it getChildAt(0) returns null.
        list.layout(0, 0, 1000, 2000);
        list.getChildAt(0).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(search).getResultCode());
        // The chosen model is returned in the result intent and read back through the screen's own
        // getModel.
        assertEquals("m2", ModelSearchActivity.Companion.getModel(shadowOf(search).getResultIntent()).id);
    }

    @Test
    public void featureReportOfASavedModelIsEdited() throws Exception {
        paidPlan();
        // Seeds the cars vertical's comfort section with two features: sunroof in order 1 and
        // heated seats in order 2, each with a usa text.
        put("gAppInit/verticalFeatureReport/cars/comfort", map("id", "comfort", "title", "Comfort", "featureList", Arrays.asList(
                map("id", "sunroof", "order", 1, "textContents", Collections.singletonMap("usa", "Sunroof")),
                map("id", "heated", "order", 2, "textContents", Collections.singletonMap("usa", "Heated seats")))));
        // verticalType and the sunroof report are set on the in-memory model after it was saved,
        // so the screen gets them from what start passes.
        ModelPack model = saved("m1", "Civic", "2HGFC2F59JH000001");
        model.verticalType = "cars";
        FeaturePack sunroof = new FeaturePack();
        sunroof.setId("sunroof");
        sunroof.setFilename("m1_sunroof.jpg");
        sunroof.setContentType("image");
        model.featureReports.add(sunroof);
        // Writes a 300x200 JPEG to the location SaveManager gives for the sunroof's file name.
        Files.write(new SaveManager(app).getFileFromInt("m1_sunroof.jpg").toPath(), jpeg(300, 200));
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        FeatureRepEditActivity.Companion.start(host, model);

        FeatureRepEditActivity edit = open(FeatureRepEditActivity.class, started(host, FeatureRepEditActivity.class));
        // Gives the screen time to load the section and build its rows.
        run(1500);
        RecyclerView list = edit.findViewById(R.id.recycler);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        for (int i = 0; i < list.getChildCount(); i++) {
            // Rows are matched by title, so their order does not matter; only the Heated seats row
            // is toggled.
            if (!"Heated seats".contentEquals(((TextView) list.getChildAt(i).findViewById(R.id.tv_title)).getText())) continue;
            View heated = list.getChildAt(i).findViewById(R.id.switch_active);
            // The switch is marked pressed before the click, as a touch would leave it.
            heated.setPressed(true);
            heated.performClick();
        }
        // Leaving through back saves the reports. They must then hold both features and keep the
        // sunroof's file name.
        edit.findViewById(R.id.btn_back).performClick();
        idle();

        @SuppressWarnings("unchecked")
        Map<String, Map<String, Object>> reports = (Map<String, Map<String, Object>>) stored("gModels/" + uid + "/m1/featureReports");
        assertEquals(new HashSet<>(Arrays.asList("sunroof", "heated")), reports.keySet());
        assertEquals("m1_sunroof.jpg", reports.get("sunroof").get("filename"));
    }
}
