/*
 * Robolectric tests that drive ViewActivity through the helper classes Models and Dialogs. setUp
 * signs a user in and keeps the uid. Each test saves model data, then starts or opens the viewer.
 * It then checks the newest dialog, the 360 view's frame, a view's visibility or a stored value.
 * The ownership test changes accounts partway through, so the order of its sign-ins decides who
 * owns the saved model.
 */
package com.selvefen.glo3d.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.view.View;

import com.afollestad.materialdialogs.DialogAction;
import com.google.firebase.auth.FirebaseAuth;
import com.selvefen.glo3d.R;
import com.selvefen.glo3d.activity.ViewActivity;
import com.selvefen.glo3d.datapack.ModelPack;
import com.selvefen.glo3d.firebase.db.DbRef;
import com.selvefen.glo3d.view.imageview.ImageView360;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The viewer's rules: storage before opening, broken models, the spin's ends, and what owners and others may do. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewerRulesTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private String uid;

    @Before
    public void setUp() {
        // The uid is passed to the viewer and to getModelRef as the owner of the models the test
        // saves.
        uid = Models.signIn();
    }

    @Test
    public void lowStorageKeepsTheViewerClosed() {
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();

        // Nothing is saved here. start is expected to raise the low-storage dialog instead of
        // launching the viewer, so home records no started activity.
        ViewActivity.start(home, uid, "m1");

        assertEquals("Low space memory", Dialogs.latest().getTitleView().getText().toString());
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void missingModelIsReportedAndTheViewerCloses() {
        // No model named gone was saved, so loading it fails and an error dialog is expected.
        ViewActivity activity = Models.openViewer(uid, "gone");

        assertEquals("Error", Dialogs.latest().getTitleView().getText().toString());
        // Confirming the error dialog must finish the activity.
        Dialogs.press(DialogAction.POSITIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void spinWrapsOnA360ModelAndStopsAtTheEndOfA180One() throws Exception {
        Models.saveWithFrames(app, "round", 3);
        ModelPack half = Models.model("half", 3);
        // This is set before saving so the stored model carries 180 degrees.
        half.degree = 180;
        Models.save(app, half);

        ImageView360 round = Models.openViewer(uid, "round").findViewById(R.id.img360_model_viewer);
        round.showFrame(2);
        // With 3 frames the indices run from 0 to 2. Stepping past 2 wraps to 0 on the 360 model
        // but stays at 2 on the 180 one.
        round.showNextFrame();
        assertEquals(0, round.getCurrentFrameNo());

        ImageView360 stops = Models.openViewer(uid, "half").findViewById(R.id.img360_model_viewer);
        stops.showFrame(2);
        stops.showNextFrame();
        assertEquals(2, stops.getCurrentFrameNo());
    }

    @Test
    public void thumbnailFrameCannotBeDeleted() throws Exception {
        Models.saveWithFrames(app, "m2", 3);
        ViewActivity activity = Models.openViewer(uid, "m2");
        ((ImageView360) activity.findViewById(R.id.img360_model_viewer)).showFrame(0);

        // Frame 0 is the thumbnail, so the menu's delete choice must refuse it.
        activity.findViewById(R.id.iv_more).performClick();
        Dialogs.choose("Delete current frame");

        assertEquals("You can not delete thumbnail frame!", Dialogs.message());
        // frameRate stays 3, read back as a Long, so no frame was removed.
        assertEquals(3L, Models.read(DbRef.getInstance().getModelRef(uid, "m2")).child("frameRate").getValue());
    }

    @Test
    public void anotherDealersModelOffersNoEditingOrDownload() throws Exception {
        FirebaseAuth.getInstance().signOut();
        String other = Models.signIn("other@example.com");
        Models.saveWithFrames(app, "t1", 3);
        FirebaseAuth.getInstance().signOut();
        FirebaseAuth.getInstance().signInWithEmailAndPassword("dealer@example.com", "secret1");
        // Runs the pending main-looper tasks so the dealer sign-in completes before the viewer
        // opens.
        shadowOf(Looper.getMainLooper()).idle();

        // The model belongs to other, not to the signed-in dealer, so the viewer opens it as a
        // non-owner.
        ViewActivity activity = Models.openViewer(other, "t1");

        assertEquals(View.GONE, activity.findViewById(R.id.iv_edit).getVisibility());
        activity.findViewById(R.id.iv_more).performClick();
        // Only one menu item remains, and it is frame deletion.
        assertEquals(1, Dialogs.latest().getItems().size());
        assertEquals("Delete current frame", Dialogs.latest().getItems().get(0).toString());
    }
}
