/*
 * Covers list and form screens outside the home tab. Each test writes its data under paths such as
 * gModels, gAlbums, gFeeds or gModelTemplates, then builds the screen with Robolectric, either
 * from an Intent or through home(). The test drives the screen with clicks, menu items or typed
 * text. It then checks database values read back through TestUser.value, the list's item count, or
 * the intent the screen started or returned. model() and home() are package-visible and are also
 * used by HomeTest and PlanRulesTest. The thumbnail test starts a StorageServer and, in its
 * finally block, stops it and clears the glo3d.storage.url property.
 */
package com.selvefen.glo3d.activity.main;

import static com.selvefen.glo3d.activity.TestUser.dialog;
import static com.selvefen.glo3d.activity.TestUser.laidOut;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.storage.FirebaseStorage;
import com.selvefen.glo3d.R;
import com.selvefen.glo3d.activity.AlbumActivity;
import com.selvefen.glo3d.activity.EditTagsActivity;
import com.selvefen.glo3d.activity.FeedbackActivity;
import com.selvefen.glo3d.activity.FullScreenInputActivity;
import com.selvefen.glo3d.activity.ModelTemplateActivity;
import com.selvefen.glo3d.activity.TestUser;
import com.selvefen.glo3d.activity.ViewActivity;
import com.selvefen.glo3d.activity.other.OtherMainActivity;
import com.selvefen.glo3d.adapter.ModelAdapter;
import com.selvefen.glo3d.datapack.ModelPack;
import com.selvefen.glo3d.utils.JsonUtil;
import com.selvefen.glo3d.viewer.Models;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import standin.StorageServer;

/** Lists and pages: album, feed and explore, tags, model template, description input, feedback, app review. */
@RunWith(RobolectricTestRunner.class)
public class PagesTest {

    /**
     * Grants the media read permissions before each test, as the other test classes in this
     * package do.
     */
    @Before
    public void grant() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_MEDIA_VIDEO);
    }

    /**
     * Writes an uploaded, active model. The permission goes into permissionState; tests pass
     * "public" or "private" to check which models another user's screens list.
     */
    static void model(String owner, String id, String name, String permission) {
        Map<String, Object> model = new HashMap<>();
        model.put("id", id);
        model.put("ownerId", owner);
        model.put("name", name);
        model.put("isUploaded", true);
        model.put("permissionState", permission);
        model.put("status", "active");
        TestUser.db().getReference("gModels/" + owner + "/" + id).setValue(model);
    }

    /**
     * Builds MainActivity through setup, which creates, starts and resumes it. It returns only
     * after a fragment sits in fragment_container, then idles once more so loads started by that
     * fragment settle. Callers rely on this before looking up views that live inside the fragment,
     * such as recycler_model.
     */
    static MainActivity home() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestUser.idleUntil(() -> main.getSupportFragmentManager().findFragmentById(R.id.fragment_container) != null);
        TestUser.idle();
        return main;
    }

    @Test
    public void albumListsItsPublicModelsAndStaysOpenableAfterMore() {
        TestUser.signIn("albums@example.com", "albums");
        TestUser.otherUser("other1", "dealerone");
        // other1 owns one public and one private model, and the album lists both. The album screen
        // is expected to show only the public one, hence the count of 1 checked below.
        model("other1", "m1", "Public car", "public");
        model("other1", "m2", "Private car", "private");
        Map<String, Object> album = new HashMap<>();
        album.put("id", "a1");
        album.put("ownerId", "other1");
        album.put("name", "Trucks");
        Map<String, Object> models = new HashMap<>();
        // The album's models map is keyed by model id, and each entry names the id and its owner.
        for (String id : new String[]{"m1", "m2"}) {
            Map<String, Object> entry = new HashMap<>();
            entry.put("id", id);
            entry.put("ownerId", "other1");
            models.put(id, entry);
        }
        album.put("models", models);
        TestUser.db().getReference("gAlbums/other1/a1").setValue(album);

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AlbumActivity.class)
                .putExtra("album_id", "a1").putExtra("owner_id", "other1");
        AlbumActivity screen = Robolectric.buildActivity(AlbumActivity.class, intent).setup().get();
        TestUser.idle();
        assertEquals("Trucks", ((TextView) screen.findViewById(R.id.tv_title)).getText().toString());
        RecyclerView list = laidOut(screen.findViewById(R.id.recycler));
        assertEquals(1, list.getAdapter().getItemCount());

        // Opens the more menu and dismisses it, then checks that the card still opens the viewer
        // afterwards.
        list.getChildAt(0).findViewById(R.id.btn_more).performClick();
        dialog().dismiss();
        TestUser.idle();
        // Reports 1,000,000 total blocks, with 500,000 free and 500,000 available, for the data
        // directory before the card is clicked.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1_000_000, 500_000, 500_000); // room to open a model
        list.getChildAt(0).findViewById(R.id.card_view).performClick();
        Intent viewer = shadowOf(screen).getNextStartedActivity();
        assertEquals(ViewActivity.class.getName(), viewer.getComponent().getClassName());
    }

    @Test
    public void userPageModelThumbnailLoadsFromItsStorageAddress() throws Exception {
        TestUser.signIn("thumbs@example.com", "thumbs");
        TestUser.otherUser("other1", "dealerone");
        model("other1", "m1", "Public car", "public");
        // Copies the stored model node as is into gPublicModels, the index the user page reads.
        TestUser.db().getReference("gPublicModels/other1/m1").setValue(TestUser.value("gModels/other1/m1"));  // the server's public index
        ModelPack pack = new ModelPack();
        // Fills a pack from the stored model, so the thumbnail file name is built from the same
        // thumbFrameNumber the page uses.
        pack.fillFromDataSnapshot(Models.read(TestUser.db().getReference("gModels/other1/m1")));
        File jpg = new File(RuntimeEnvironment.getApplication().getCacheDir(), "thumb.jpg");
        try (OutputStream out = new FileOutputStream(jpg)) {
            // A 64 by 48 bitmap compressed as JPEG at quality 90 gives a small but decodable
            // picture to upload.
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        FirebaseStorage.getInstance().getReference().child("ModelPics/other1/m1/" + pack.getSmallestFileName(pack.thumbFrameNumber))
                .putFile(Uri.fromFile(jpg));  // the frame the server keeps for the model
        // The server is started before the page opens and stopped in finally, so it stops even
        // when an assertion fails.
        StorageServer storage = new StorageServer(RuntimeEnvironment.getApplication());
        storage.start();
        try {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), OtherMainActivity.class).putExtra("user_id", "other1");
            OtherMainActivity page = Robolectric.buildActivity(OtherMainActivity.class, intent).setup().get();
            TestUser.idle();
            View thumb = laidOut((RecyclerView) page.findViewById(R.id.recycler_model)).getChildAt(0).findViewById(R.id.iv_thumbnail);
            // The thumbnail view only becomes shown once the picture has loaded, so the test waits
            // on isShown rather than idling a fixed time.
            TestUser.idleUntil(thumb::isShown);
            assertTrue(thumb.isShown());  // shown once the picture arrived
        } finally {
            storage.stop();
            System.clearProperty("glo3d.storage.url");
        }
    }

    /** A public model of other1 at the given place in the server's public index (newest lowest). */
    private static void publicModel(String id, long sortAscendingTimestamp) {
        // The order of the three writes matters: sortAscendingTimestamp is added to the model
        // before the node is copied into gPublicModels, so the index entry carries it.
        model("other1", id, "Car " + id, "public");
        TestUser.db().getReference("gModels/other1/" + id + "/sortAscendingTimestamp").setValue(sortAscendingTimestamp);
        TestUser.db().getReference("gPublicModels/other1/" + id).setValue(TestUser.value("gModels/other1/" + id));
    }

    @Test
    public void pullingTheUserPageDownListsAModelPostedSinceItOpened() {
        TestUser.signIn("refresher@example.com", "refresher");
        TestUser.otherUser("other1", "dealerone");
        // m1 sits at -1 and the later m2 at -2; lower values are the newer ones in this index.
        publicModel("m1", -1);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OtherMainActivity.class).putExtra("user_id", "other1");
        OtherMainActivity page = Robolectric.buildActivity(OtherMainActivity.class, intent).setup().get();
        TestUser.idle();
        RecyclerView list = page.findViewById(R.id.recycler_model);
        assertEquals(1, list.getAdapter().getItemCount());

        publicModel("m2", -2);
        // No swipe gesture is made. Instead, the listener the page registered on swipe_container
        // is read from its mListener field by reflection and called directly.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(page.findViewById(R.id.swipe_container), "mListener").onRefresh();
        // Advances the main looper's clock by 1200 ms, so delayed tasks posted by the refresh run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
        TestUser.idle();
        assertEquals(2, list.getAdapter().getItemCount());

        ((ModelAdapter) list.getAdapter()).showOriginalData(); // the page's models stay when the filter is cleared
        // After showOriginalData, both models are still counted.
        assertEquals(2, list.getAdapter().getItemCount());
    }

    @Test
    public void feedAndExploreListTheirModels() {
        String uid = TestUser.signIn("feeder@example.com", "feeder");
        model("other1", "m1", "Followed car", "public");
        // One MODEL entry with timestamp 1 is written to both the user's feed and the explore
        // list, so either fragment has exactly one source item.
        Map<String, Object> entry = new HashMap<>();
        entry.put("id", "m1");
        entry.put("ownerId", "other1");
        entry.put("type", "MODEL");
        entry.put("timestamp", 1);
        TestUser.db().getReference("gFeeds/" + uid + "/m1").setValue(entry);
        TestUser.db().getReference("gExplore/m1").setValue(entry);

        MainActivity main = home();
        // commitNow attaches the fragment and its views at once. replace removes the previous
        // fragment, so findViewById on main finds the new fragment's recycler.
        main.getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, new FeedFrag()).commitNow();
        TestUser.idle();
        RecyclerView list = main.findViewById(R.id.recycler);
        assertEquals(1, list.getAdapter().getItemCount());

        main.getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, new ExploreFrag()).commitNow();
        TestUser.idle();
        RecyclerView explore = main.findViewById(R.id.recycler);
        assertTrue(explore.getAdapter().getItemCount() > 0); // ExploreFrag has no page boundary: a short list may repeat
    }

    @Test
    public void tagsAreAddedAndSavedOnTheModel() {
        String uid = TestUser.signIn("tagger@example.com", "tagger");
        model(uid, "m1", "Tagged", "public");
        // Tags are stored as one comma-separated string, and pack.tags is set to match the
        // database value.
        TestUser.db().getReference("gModels/" + uid + "/m1/tags").setValue("car,red");
        ModelPack pack = new ModelPack();
        pack.id = "m1";
        pack.ownerId = uid;
        pack.tags = "car,red";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditTagsActivity.class).putExtra("model", pack.toJson());
        EditTagsActivity tags = Robolectric.buildActivity(EditTagsActivity.class, intent).setup().get();
        ((EditText) tags.findViewById(R.id.et_tags)).setText("suv");
        View add = tags.findViewById(R.id.btn_add_tag);
        // The add button is expected to be visible once the tag field holds text.
        assertEquals(View.VISIBLE, add.getVisibility());
        add.performClick();
        shadowOf(tags).clickMenuItem(R.id.action_save);
        TestUser.idle();
        // The new tag is placed in front: "suv" before "car,red" gives "suv,car,red". The same
        // string is returned to the caller as the "tags" extra.
        assertEquals("suv,car,red", TestUser.value("gModels/" + uid + "/m1/tags"));
        assertEquals("suv,car,red", shadowOf(tags).getResultIntent().getStringExtra("tags"));
    }

    @Test
    public void modelTemplateAddsACustomField() {
        String uid = TestUser.signIn("template@example.com", "templater");
        Activity template = Robolectric.buildActivity(ModelTemplateActivity.class).setup().get();
        TestUser.idle();
        // The fab opens a dialog whose custom view holds the et_key field for the new field's
        // title.
        template.findViewById(R.id.fab).performClick();
        MaterialDialog add = dialog();
        ((EditText) add.getCustomView().findViewById(R.id.et_key)).setText("Stock number");
        add.getActionButton(DialogAction.POSITIVE).performClick();
        TestUser.idle();
        @SuppressWarnings("unchecked")
        Map<String, Object> fields = (Map<String, Object>) TestUser.value("gModelTemplates/" + uid + "/defaultTemplate/fields");
        assertEquals(1, fields.size());
        assertEquals("Stock number", ((Map<?, ?>) fields.values().iterator().next()).get("title"));
        assertEquals(1, ((RecyclerView) template.findViewById(R.id.recycler)).getAdapter().getItemCount());
    }

    @Test
    public void descriptionInputReturnsTheText() {
        ModelPack pack = new ModelPack();
        pack.id = "m1";
        pack.description = "Old";
        // No sign-in or database is involved. The screen only takes the pack as JSON and returns
        // the edited text with RESULT_OK under the "text" extra.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FullScreenInputActivity.class)
                .putExtra("model", JsonUtil.Companion.toJson(pack));
        FullScreenInputActivity input = Robolectric.buildActivity(FullScreenInputActivity.class, intent).setup().get();
        ((EditText) input.findViewById(R.id.edit_text)).setText("One owner, low miles");
        shadowOf(input).clickMenuItem(R.id.action_save);
        assertEquals(Activity.RESULT_OK, shadowOf(input).getResultCode());
        assertEquals("One owner, low miles", shadowOf(input).getResultIntent().getStringExtra("text"));
    }

    @Test
    public void feedbackFromTheDrawerIsSaved() {
        String uid = TestUser.signIn("helpme@example.com", "helpme");
        MainActivity main = home();
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_feedback, 0);
        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        EditText text = feedback.findViewById(R.id.et_comment);
        // Sending with empty text must set msg_feedback_empty as the field error and save nothing.
        // Only the second send, after text is entered, writes to gFeedbacks.
        shadowOf(feedback).clickMenuItem(R.id.action_send);
        assertEquals(feedback.getString(R.string.msg_feedback_empty), text.getError().toString());
        text.setText("Please add dark mode");
        shadowOf(feedback).clickMenuItem(R.id.action_send);
        @SuppressWarnings("unchecked")
        Map<String, Map<String, Object>> all = (Map<String, Map<String, Object>>) TestUser.value("gFeedbacks");
        // The entry key is generated, so the only saved entry is taken from the map's values.
        Map<String, Object> saved = all.values().iterator().next();
        assertEquals("Please add dark mode", saved.get("content"));
        assertEquals(uid, saved.get("userId"));
        assertTrue(feedback.isFinishing());
    }

    @Test
    public void appReviewAsksAfterTwentyModelsAndSendsTheComment() {
        String uid = TestUser.signIn("reviewme@example.com", "reviewme");
        // A modelsCounter of 20 is what the dialog text is checked against ("20th capture").
        TestUser.db().getReference("gProfiles/" + uid + "/modelsCounter").setValue(20);
        MainActivity main = home();
        // The static instance field is set to null before create(main) is called, so each run
        // starts with that field empty.
        ReflectionHelpers.setStaticField(AppReview.class, "instance", null);
        AppReview.Companion.create(main).checkForAskingReview();
        MaterialDialog ask = dialog();
        assertTrue(((TextView) ask.getCustomView().findViewById(R.id.tv_message)).getText().toString().contains("20th capture"));
        // The negative button is clicked first, and the looper runs 750 ms. The comment field is
        // then filled and sent, and the looper runs 1750 ms before gFeedbacks is read.
        ask.getCustomView().findViewById(R.id.btn_negative).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(750));
        ((EditText) ask.getCustomView().findViewById(R.id.et_comment)).setText("Slow uploads");
        ask.getCustomView().findViewById(R.id.btn_positive).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1750));
        @SuppressWarnings("unchecked")
        Map<String, Map<String, Object>> all = (Map<String, Map<String, Object>>) TestUser.value("gFeedbacks");
        assertEquals("Slow uploads", all.values().iterator().next().get("content"));
    }
}
