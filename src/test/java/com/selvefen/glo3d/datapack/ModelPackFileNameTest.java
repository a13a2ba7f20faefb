/*
 * Saves a ModelPack through DbInteractor and reads it back from the same database path into a new
 * ModelPack. It then checks the file names the reloaded pack builds from its id, edit version,
 * image info, thumb frame number and background state. Going through the database also checks that
 * the fields these names need survive a save and a load. A user is created, and so signed in,
 * before each test so the saves have an owner.
 */
package com.selvefen.glo3d.datapack;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import com.selvefen.glo3d.firebase.db.DbInteractor;
import com.selvefen.glo3d.firebase.db.DbRef;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** File names of a model's frames and thumbnails, for models saved and read back from the database. */
@RunWith(RobolectricTestRunner.class)
public class ModelPackFileNameTest {

    @Before
    public void signIn() {
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("names@example.com", "secret1");
        // Runs the sign-up task's callbacks so the user exists before a test saves.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Width and height are fixed; the names checked here use only the prefix and the format.
     */
    private static ModelImageInfo info(String prefix, String format) {
        ModelImageInfo i = new ModelImageInfo();
        i.prefix = prefix;
        i.format = format;
        i.width = 100;
        i.height = 50;
        return i;
    }

    private ModelPack saveAndReload(ModelPack model) {
        DbInteractor.getInstance().saveNewModel(model);
        ModelPack loaded = new ModelPack();
        // The listener fires on the main looper, so without the idle below the returned pack would
        // still be empty; if the read is cancelled it stays empty as well.
        DbRef.getInstance().getModelsRef().child(model.id).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                loaded.fillFromDataSnapshot(snapshot);
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        return loaded;
    }

    @Test
    public void editedModelNamesUseTheEditedSuffixAndEditedSizes() {
        ModelPack model = new ModelPack();
        model.id = "m1";
        // An edit version of 2 makes the names carry the "_edited" suffix and use the edited image
        // sizes.
        model.editVersion = 2;
        model.thumbFrameNumber = 5;
        model.originalImageInfo.put("png1080", info("rez1080", "png"));
        model.editedImageInfo.put("jpg700", info("rez700", "jpg"));
        model.editedImageInfo.put("jpg2160", info("rez2160", "jpg"));
        ModelPack m = saveAndReload(model);

        assertEquals("m1_edited", m.getFileName());
        // Among the edited sizes the largest is 2160 and the smallest 700, each name ending in the
        // frame number given.
        assertEquals("rez2160_m1_edited_3.jpg", m.getLargestFileName(3));
        assertEquals("rez700_m1_edited_0.jpg", m.getSmallestFileName(0));
        // 1080 exists only among the original sizes, so the edited lookup falls back to 700.
        assertEquals("rez700_m1_edited_1.jpg", m.getSpecificSizeFileName(1080, 1));
        // The thumb name joins the id, the suffix, edit version 2 and thumb frame 5.
        assertEquals("thumb_m1_edited_2_5.jpg", m.getThumbFileNameByVersion());
    }

    @Test
    public void originalModelWithoutImageInfoFallsBackToDefaultSizes() {
        ModelPack model = new ModelPack();
        model.id = "m2";
        // An edit version of -1 with no image info at all: the names have no suffix and the sizes
        // fall back to rez1080 and rez700 as jpg.
        model.editVersion = -1;
        ModelPack m = saveAndReload(model);

        assertEquals("m2", m.getFileName());
        assertEquals("rez1080_m2_4.jpg", m.getLargestFileName(4));
        assertEquals("rez700_m2_4.jpg", m.getSmallestFileName(4));
        assertEquals("thumb_m2.jpg", m.getThumbFileName());
    }

    @Test
    public void pendingImageBackgroundUsesThePngThumbAndWebpFrame() {
        ModelPack model = new ModelPack();
        model.id = "m3";
        model.thumbFrameNumber = 7;
        model.isWebpAvailable = true;
        // A background that is requested but still being processed, with webp frames available.
        model.bgProcessingState = "requested";
        model.originalImageInfo.put("png700", info("rez700", "png"));
        ModelPack m = saveAndReload(model);

        // While processing, the thumb is the plain id as png and the candidate frame is the webp
        // of frame 7.
        assertEquals("m3.png", m.getThumbFileNameByVersion());
        assertEquals("m3_7.webp", m.getCandidateFrameNameForThumb());

        // The same model is saved again with the state done, overwriting m3 in the database.
        model.bgProcessingState = "done";
        m = saveAndReload(model);
        // Once done, the thumb takes the png format of the image info, with 0 where the m1 name
        // had its edit version, and the candidate frame uses the rez700 png prefix.
        assertEquals("thumb_m3_0_7.png", m.getThumbFileNameByVersion());
        assertEquals("rez700_m3_7.png", m.getCandidateFrameNameForThumb());
    }
}
