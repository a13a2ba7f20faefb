/*
 * Robolectric tests of the screen that edits a stored model's name, VIN and description. Each test
 * signs in, stores a model, launches the screen from a bare host activity through its companion
 * start method, fills the fields, taps save and reads the model back from the database. The uid
 * that setUp gets from signing in is part of every model path read here, so setUp must run before
 * any read. The VIN typed into the screen is stored under the "pin" key, and a VIN already held by
 * another stored model stops the save.
 */
package com.selvefen.glo3d.edit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.widget.EditText;

import com.google.firebase.database.DataSnapshot;
import com.selvefen.glo3d.R;
import com.selvefen.glo3d.activity.edit.EditModelInfoActivity;
import com.selvefen.glo3d.datapack.ModelPack;
import com.selvefen.glo3d.firebase.db.DbRef;
import com.selvefen.glo3d.viewer.Dialogs;
import com.selvefen.glo3d.viewer.Models;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Editing a model's name and VIN; a VIN that another listing holds is refused. */
@RunWith(RobolectricTestRunner.class)
public class EditModelInfoActivityTest {

    /**
     * Application context that the Models helpers use to store models and their frames.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Id of the signed-in user, set in setUp and used to build each model reference that the tests
     * read back.
     */
    private String uid;

    @Before
    public void setUp() {
        uid = Models.signIn();
    }

    /**
     * Builds the screen from the exact intent that the companion start method fired on the host,
     * so the screen receives the model's extras the way it would on a phone.
     */
    private EditModelInfoActivity open(ModelPack model) {
        // A bare Activity is enough as a host, because only the intent it was asked to start is
        // used.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        EditModelInfoActivity.Companion.start(host, model);
        EditModelInfoActivity activity = Robolectric.buildActivity(EditModelInfoActivity.class,
                shadowOf(host).getNextStartedActivity()).setup().get();
        Dialogs.latest();
        return activity;
    }

    /**
     * Sets both text fields and then clicks save, so the save handler reads the values just typed.
     */
    private static void save(EditModelInfoActivity activity, String name, String vin) {
        ((EditText) activity.findViewById(R.id.et_name)).setText(name);
        ((EditText) activity.findViewById(R.id.et_vin)).setText(vin);
        activity.findViewById(R.id.btn_save).performClick();
        // Dialogs.latest() is called after the click, as it is after setup in open.
        Dialogs.latest();
    }

    @Test
    public void savesNameAndVinIntoTheModel() throws Exception {
        ModelPack model = Models.saveWithFrames(app, "i1", 1);
        EditModelInfoActivity activity = open(model);

        save(activity, "Blue sedan", "1HGCM82633A004352");

        DataSnapshot saved = Models.read(DbRef.getInstance().getModelRef(uid, "i1"));
        assertEquals("Blue sedan", saved.child("name").getValue());
        // The VIN comes back under the "pin" key, not under a key named vin.
        assertEquals("1HGCM82633A004352", saved.child("pin").getValue());
        // A successful save closes the screen.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void savesTheTypedDescriptionIntoTheModel() throws Exception {
        ModelPack model = Models.saveWithFrames(app, "i4", 1);
        EditModelInfoActivity activity = open(model);
        ((EditText) activity.findViewById(R.id.et_description)).setText("One owner, new tyres");

        // An empty VIN does not block the save, and the description typed before save is stored
        // alongside it.
        save(activity, "Green van", "");

        DataSnapshot saved = Models.read(DbRef.getInstance().getModelRef(uid, "i4"));
        assertEquals("One owner, new tyres", saved.child("description").getValue());
    }

    @Test
    public void vinOfAnotherListingIsRefused() throws Exception {
        // A second model, i2, holds the same VIN that the edited model i3 will try to take.
        ModelPack other = Models.model("i2", 1);
        other.pin = "1HGCM82633A004352";
        Models.save(app, other);
        ModelPack model = Models.saveWithFrames(app, "i3", 1);
        EditModelInfoActivity activity = open(model);

        save(activity, "Red coupe", "1HGCM82633A004352");

        // The refusal appears as a dialog titled "Duplicate VIN", and the screen stays open.
        assertEquals("Duplicate VIN", Dialogs.latest().getTitleView().getText().toString());
        assertFalse(activity.isFinishing());
        // The stored name is still the one that saveWithFrames gave i3, so nothing was written for
        // the refused save.
        assertEquals("Model i3", Models.read(DbRef.getInstance().getModelRef(uid, "i3")).child("name").getValue());
    }
}
