/*
 * Robolectric tests, run with native graphics, of the model viewer opened as a home-list row opens
 * it. Models saves each test's model with generated frames (frame i painted grey level 20*i) and
 * Models.openViewer opens it. The tests spin ImageView360 with synthetic swipes or showFrame, tap
 * hotspot points and labels, open the gallery, and drive the share and more menus through Dialogs.
 * They then check the frame shown, the intents started and what the database holds, read back with
 * Models.read. Each test signs in during setUp and saves under its own model id.
 */
package com.selvefen.glo3d.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.selvefen.glo3d.R;
import com.selvefen.glo3d.firebase.db.DbRef;
import com.selvefen.glo3d.activity.ViewActivity;
import com.selvefen.glo3d.activity.attachments.gallery.FragGallery;
import com.selvefen.glo3d.activity.attachments.gallery.GalleryActivity;
import com.selvefen.glo3d.activity.attachments.gallery.GalleryPagerAdapter;
import com.selvefen.glo3d.datapack.HotspotPack;
import com.selvefen.glo3d.datapack.HotspotPosPack;
import com.selvefen.glo3d.datapack.ModelPack;
import com.selvefen.glo3d.utils.SaveManager;
import com.selvefen.glo3d.view.hotspot.HotspotPoint2;
import com.selvefen.glo3d.view.hotspot.HotspotTextView;
import com.selvefen.glo3d.view.imageview.ImageView360;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The model viewer opened from the home list: frames come from storage, the model spins, hotspots and gallery open. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewActivityTest {

    /**
     * Application context used to save models and to check files in its folders.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private String uid;

    @Before
    public void setUp() {
        // Models saves every model under this signed-in user as owner, and open() views models of
        // this same user.
        uid = Models.signIn();
    }

    private ViewActivity open(String modelId) {
        // Opens the viewer the way a home-list row does, on a device reporting free space.
        return Models.openViewer(uid, modelId);
    }

    private static void swipe(View view, float fromX, float toX) {
        // Down at fromX, one move to toX 400 ms later, up at 800 ms, all at y = 10; a swipe from
        // 100 to 80 drags 20 px left.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 400, MotionEvent.ACTION_MOVE, toX, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 800, MotionEvent.ACTION_UP, toX, 10, 0));
    }

    private static <T extends View> T find(ViewGroup parent, Class<T> type) {
        // Only direct children are checked and the first match wins; if none matches, the
        // assertion fails with the type's name.
        for (int i = 0; i < parent.getChildCount(); i++) {
            if (type.isInstance(parent.getChildAt(i))) return type.cast(parent.getChildAt(i));
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    @Test
    public void opensModelFromHomeListAndSpinsToFrame() throws Exception {
        ModelPack model = Models.saveWithFrames(app, "m1", 6);

        ViewActivity activity = open("m1");

        SaveManager saves = new SaveManager(activity);
        // Opening the viewer leaves each frame's smallest-size file in local storage.
        for (int i = 0; i < 6; i++) assertTrue(saves.isFileExist(model.getSmallestFileName(i)));
        ImageView360 viewer = activity.findViewById(R.id.img360_model_viewer);
        viewer.showFrame(0);
        // Two 20 px left drags starting from frame 0 must land on frame 2. Frame 2 was painted
        // grey 40, so its red channel reads 40, within 3 for JPEG loss.
        swipe(viewer, 100, 80);
        swipe(viewer, 100, 80);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, viewer.getCurrentFrameNo());
        Bitmap shown = ((BitmapDrawable) viewer.getImageView().getDrawable()).getBitmap();
        assertEquals(40, Color.red(shown.getPixel(10, 10)), 3);
    }

    @Test
    public void openingSpinOfAReversedModelTurnsOnceFromItsThumbnail() throws Exception {
        ModelPack model = Models.model("m7", 10);
        model.isReversed = true;
        model.thumbFrameNumber = 2;
        // A reversed model whose start frame is 2: after two seconds its opening spin has made a
        // full turn and is back on frame 2.
        Models.save(app, model);

        ImageView360 viewer = open("m7").findViewById(R.id.img360_model_viewer);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        assertEquals(2, viewer.getCurrentFrameNo());
    }

    /** Adds a hotspot of the turntable images with this text, on frame 1 at (x, 0.5). */
    private static HotspotPack hotspot(ModelPack model, String id, String text, double x) {
        // Parent "360Image" puts the hotspot on the turntable images; it has a position only on
        // frame 1, so tests must show frame 1 to see it.
        HotspotPack hotspot = new HotspotPack();
        hotspot.setId(id);
        hotspot.setParentId("360Image");
        hotspot.setTextContent(text);
        hotspot.getLocalFrames().put(1, new HotspotPosPack(x, 0.5));
        model.hotspots.add(hotspot);
        return hotspot;
    }

    @Test
    public void hotspotOnFrameShowsItsTextAndOpensItsLink() throws Exception {
        ModelPack model = Models.model("m2", 4);
        hotspot(model, "h1", "Alloy wheels", 0.5).setUrlContent("https://dealer.example/wheels");
        Models.save(app, model);

        ViewActivity activity = open("m2");
        ImageView360 viewer = activity.findViewById(R.id.img360_model_viewer);
        // The hotspot is placed on frame 1 only, so that frame is shown before looking for its
        // point.
        viewer.showFrame(1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        HotspotPoint2 point = find(viewer, HotspotPoint2.class);
        assertTrue(point.isShowing());
        // Tapping the point shows the label; tapping the label then starts an ACTION_VIEW intent
        // carrying the hotspot's URL.
        point.findViewById(R.id.iv_hotspot_point).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        TextView label = find(viewer, HotspotTextView.class).getTextView();
        assertTrue(label.getText().toString().startsWith("Alloy wheels"));
        label.performClick();
        Intent link = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://dealer.example/wheels", link.getDataString());
    }

    @Test
    public void galleryButtonOpensGalleryOfTheModelFrames() throws Exception {
        Models.saveWithFrames(app, "m3", 4);
        ViewActivity activity = open("m3");

        activity.findViewById(R.id.btn_attachment_gallery).performClick();
        // The gallery intent is built into a real activity, so the gallery loads the model's four
        // frames: four items under "All" and four rows in its list.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(GalleryActivity.class.getName(), next.getComponent().getClassName());
        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(4, gallery.getItems("All").size());
        RecyclerView list = gallery.findViewById(R.id.recycler);
        assertEquals(4, list.getAdapter().getItemCount());
    }

    @Test
    public void galleryTabsKeepTheirCategoryWhenTheScreenIsRebuilt() throws Exception {
        ModelPack model = Models.model("m8", 4);
        HotspotPack seat = new HotspotPack();
        seat.setId("h1");
        seat.setParentId("360Image");
        seat.setFilename("seat.jpg");
        seat.setGalleryType("interior");
        // One hotspot photo of type interior is added to the four frames. All should then hold 5
        // items (4 frames + 1 photo), Exterior the 4 frames and Interior the 1 photo.
        model.hotspots.add(seat);
        Models.save(app, model);
        ViewActivity viewer = open("m8");
        GalleryActivity.Companion.start(viewer, uid, "m8");
        // Built through a controller so the gallery can be recreated; the tab counts are read only
        // after the rebuild.
        ActivityController<GalleryActivity> controller = Robolectric.buildActivity(GalleryActivity.class,
                shadowOf(viewer).getNextStartedActivity()).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        controller.recreate();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        ViewPager pager = controller.get().findViewById(R.id.viewpager);
        List<Integer> shown = new ArrayList<>();  // items on the All, Exterior and Interior tabs
        for (int tab = 0; tab < 3; tab++) {
            pager.setCurrentItem(tab);
            shadowOf(Looper.getMainLooper()).idle();
            // The adapter's current fragment is read after idling, once setCurrentItem has brought
            // that tab's page up.
            FragGallery page = ((GalleryPagerAdapter) pager.getAdapter()).get_currentFragGallery();
            shown.add(((RecyclerView) page.requireView().findViewById(R.id.recycler)).getAdapter().getItemCount());
        }
        assertEquals(Arrays.asList(5, 4, 1), shown);
    }

    @Test
    public void aShortLabelAfterALongOneGetsItsOwnWidth() throws Exception {
        ModelPack model = Models.model("m9", 4);
        String[] texts = {"Panoramic glass roof with electric sunshade and ambient lighting all around", "Rim"};
        // Two hotspots at x = 0.3 and x = 0.7 (0.3 + 0.4 * 1), the first with a long text, the
        // second "Rim".
        for (int i = 0; i < 2; i++) hotspot(model, "h" + i, texts[i], 0.3 + 0.4 * i);
        Models.save(app, model);
        ImageView360 viewer = open("m9").findViewById(R.id.img360_model_viewer);
        viewer.showFrame(1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        HotspotTextView label = find(viewer, HotspotTextView.class);
        // Divides before multiplying: a 1000 px wide viewer gives 333 * 2 = 666.
        int cap = viewer.getWidth() / 3 * 2;

        List<HotspotPoint2> points = new ArrayList<>();
        for (int i = 0; i < viewer.getChildCount(); i++) {
            if (viewer.getChildAt(i) instanceof HotspotPoint2) points.add((HotspotPoint2) viewer.getChildAt(i));
        }
        // Points are tapped in child order, so the label ends on the short text. Its width must
        // drop below half the cap rather than keep the long text's width.
        for (HotspotPoint2 point : points) {
            point.findViewById(R.id.iv_hotspot_point).performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }

        assertEquals("Rim", label.getTextView().getText().toString());
        assertTrue(label.getWidth() < cap / 2);
    }

    @Test
    public void aLongLabelIsPlacedByItsCappedWidth() throws Exception {
        ModelPack model = Models.model("m10", 4);
        hotspot(model, "h0", "Panoramic glass roof with electric sunshade and ambient lighting all around", 0.5);
        Models.save(app, model);
        ImageView360 viewer = open("m10").findViewById(R.id.img360_model_viewer);
        viewer.showFrame(1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        find(viewer, HotspotPoint2.class).findViewById(R.id.iv_hotspot_point).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        // Centred on its point, at the capped width it is shown with.
        HotspotTextView label = find(viewer, HotspotTextView.class);
        View point = find(viewer, HotspotPoint2.class);
        // The label's centre (x plus half its width) must sit on the point's x plus its pivot,
        // within 1 px, at the width it is actually shown with.
        assertEquals(point.getX() + point.getPivotX(), label.getX() + label.getWidth() / 2f, 1);
    }

    @Test
    public void shareOfPrivateModelMakesItPublicAndSendsItsLink() throws Exception {
        Models.saveWithFrames(app, "m4", 3);
        // Written directly because the share link is built from this short id.
        DbRef.getInstance().getModelRef(uid, "m4").child("shortId").setValue("Ab12"); // the server gives short ids
        ViewActivity activity = open("m4");

        activity.findViewById(R.id.iv_share).performClick();
        // Sharing a private model first asks to make it public; the positive button writes
        // "public" to its permissionState.
        Dialogs.press(DialogAction.POSITIVE);
        assertEquals("public", Models.read(DbRef.getInstance().getModelRef(uid, "m4")).child("permissionState").getValue());
        // In the share dialog: the link row, then "Link", then the positive button send an
        // ACTION_SEND whose text is the link built from the short id.
        Dialogs.latest().getCustomView().findViewById(R.id.ll_link).performClick();
        Dialogs.choose("Link");
        Dialogs.press(DialogAction.POSITIVE);

        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("https://glo3d.net/Ab12", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void moreActionSetsTheCurrentViewAsStartPosition() throws Exception {
        ModelPack model = Models.saveWithFrames(app, "m5", 4);
        ViewActivity activity = open("m5");
        ImageView360 viewer = activity.findViewById(R.id.img360_model_viewer);
        // Frame 3 is shown, so "Set view as start position" should store 3.
        viewer.showFrame(3);

        activity.findViewById(R.id.iv_more).performClick();
        Dialogs.choose("Set view as start position");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        // Whole numbers come back from the database as Long, hence 3L.
        assertEquals(3L, Models.read(DbRef.getInstance().getModelRef(uid, "m5")).child("thumbFrameNumber").getValue());
        // Set only on the local copy, so getThumbFileName names the frame-3 thumbnail that the
        // action should have stored under the model's storage folder.
        model.thumbFrameNumber = 3;
        File thumb = new File(app.getFilesDir(), "firebase-storage/ModelPics/" + uid + "/m5/" + model.getThumbFileName());
        assertTrue(thumb.length() > 0);
    }

    @Test
    public void moreActionAsksTheServerToDeleteTheCurrentFrame() throws Exception {
        ModelPack model = Models.saveWithFrames(app, "m6", 4);
        ViewActivity activity = open("m6");
        ((ImageView360) activity.findViewById(R.id.img360_model_viewer)).showFrame(2);

        activity.findViewById(R.id.iv_more).performClick();
        Dialogs.choose("Delete current frame");
        Dialogs.press(DialogAction.POSITIVE);

        assertEquals("2", Models.read(DbRef.getInstance().getModelRequestRef("m6", "deleteFrames")).getValue());
        assertTrue(!new SaveManager(app).isFileExist(model.getSmallestFileName(2)));
    }
}
