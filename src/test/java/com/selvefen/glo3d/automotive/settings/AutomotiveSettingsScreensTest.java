/*
 * Robolectric tests that open settings screens through their start helpers, perform one user
 * action on each, and then check what the test database, local storage or preferences hold. Each
 * test builds the intent the host started with openNext and simulates taps, picker results or
 * dialog input. Picks and gallery choices come back through receiveResult, as if another activity
 * had returned them. The main looper is drained with idle after every step so that posted work and
 * database writes land before the next action or assertion reads them.
 */
package com.selvefen.glo3d.automotive.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.storage.FirebaseStorage;
import com.selvefen.glo3d.R;
import com.selvefen.glo3d.automotive.settings.banners.BannerImagesActivity;
import com.selvefen.glo3d.automotive.settings.dbimage.DbImageActivity;
import com.selvefen.glo3d.automotive.settings.overallex.OverallExSettingActivity;
import com.selvefen.glo3d.automotive.settings.promotional.PromotionalSettingActivity;
import com.selvefen.glo3d.automotive.settings.specs.AutomotiveSpecsSetting;
import com.selvefen.glo3d.automotive.settings.vtt.ManageVTBackgroundActivity;
import com.selvefen.glo3d.automotive.settings.vtt.customize.CustomizeVTActivity;
import com.selvefen.glo3d.automotive.settings.vtt.customize.EditSloganDialog;
import com.selvefen.glo3d.datapack.HotspotPack;
import com.selvefen.glo3d.datapack.UserPack;
import com.selvefen.glo3d.utils.PrefManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

/** Settings screens that nothing in the app starts yet, each through its own start and main action. */
@RunWith(RobolectricTestRunner.class)
public class AutomotiveSettingsScreensTest extends SettingsTestBase {

    /**
     * Builds a screen with no starting intent and runs it to resumed with setup. It then idles so
     * that work posted during creation runs before the test touches the views.
     */
    private <T extends Activity> T open(Class<T> screen) {
        T activity = Robolectric.buildActivity(screen).setup().get();
        idle();
        return activity;
    }

    /**
     * Answers the most recent intent the activity started with RESULT_OK and the given data, as a
     * picker would. getNextStartedActivity consumes that intent, so a second call answers the next
     * intent started, not the same one.
     */
    private static void returnResult(Activity activity, Intent data) {
        Intent request = shadowOf(activity).getNextStartedActivity();
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, data);
        idle();
    }

    @Test
    public void attachmentHiddenFlagIsKept() {
        Map<String, Object> ref = new HashMap<>();
        ref.put("id", "ex_front");
        ref.put("type", "gallery");
        ref.put("textContents", Collections.singletonMap("usa", "Front"));
        // Seeds a single exterior hotspot reference under gAppInit, so the attachment list has
        // exactly one row, at position 0.
        db("gAppInit/hotspotReferences/exteriors/ex_front").setValue(ref);
        AttachmentSettingActivity.Companion.start(host, AttachmentSettingActivity.Companion.getEXTERIORS());
        Activity screen = openNext(host, AttachmentSettingActivity.class);

        // Lays out the list, takes the first row and taps its hidden icon. The result is expected
        // to land in local preferences, not in the database.
        row(screen.findViewById(R.id.recycler), 0).itemView.findViewById(R.id.iv_hidden).performClick();

        // The check uses a fresh pack that carries only the id, so the hidden flag has to be found
        // by that id alone.
        HotspotPack pack = new HotspotPack();
        pack.setId("ex_front");
        assertTrue(new PrefManager(host).isHotspotReferenceHidden(pack));
    }

    @Test
    public void pickedTopBannerIsUploadedAndSaved() throws Exception {
        BannerImagesActivity.Companion.start(host, 3);
        Activity screen = openNext(host, BannerImagesActivity.class);
        screen.findViewById(R.id.btn_choose_top_banner).performClick();
        // A 1920 by 200 image comes back from the chooser. After the save, the banner switch must
        // be on, and the upload must sit under firebase-storage in the files dir, at the filename
        // the database recorded.
        returnResult(screen, pickedImage(1920, 200));
        shadowOf(screen).clickMenuItem(R.id.action_save);
        idle();

        assertTrue(((Switch) screen.findViewById(R.id.switch_top_banner_enable)).isChecked());
        assertEquals(true, stored("gUserSettings/" + uid + "/isTopBannerEnable"));
        String name = (String) stored("gUserSettings/" + uid + "/topBannerFilename");
        assertTrue(new File(host.getFilesDir(), "firebase-storage/Backgrounds/" + uid + "/" + name).isFile());
    }

    @Test
    public void overallExteriorAngleSwitchedOffIsSaved() {
        // Caches a user with spinCapture set, so this screen opens on the paid plan.
        plan(true);
        OverallExSettingActivity.Companion.start(host);
        Activity screen = openNext(host, OverallExSettingActivity.class);
        // Row 1 is the second angle, which the assertions below tie to angle_45. Row 0 is angle_0
        // and is left alone.
        Switch active = row(screen.findViewById(R.id.recycler), 1).itemView.findViewById(R.id.switch_active);
        // Marks the switch as pressed so the click counts as a user touch for a listener that
        // tests isPressed.
        active.setPressed(true);
        active.performClick();
        shadowOf(screen).clickMenuItem(R.id.action_save);
        idle();

        assertEquals(true, stored("gUserSettings/" + uid + "/overallExPhotosSettings/angle_45/isDisable"));
        // angle_0 was never touched, yet it must be stored with isDisable false. The save
        // therefore writes the untouched angle too.
        assertEquals(false, stored("gUserSettings/" + uid + "/overallExPhotosSettings/angle_0/isDisable"));
    }

    @Test
    public void promotionalPhotoFromDeviceIsUploadedAndSaved() throws Exception {
        PromotionalSettingActivity.Companion.start(host);
        Activity screen = openNext(host, PromotionalSettingActivity.class);
        screen.findViewById(R.id.fab_add_promotional_photo).performClick();
        // Item 0 of the source list is taken here as the device option. The picked 400 by 300
        // image is then fed back as the picker result.
        chooseFromList(0);
        returnResult(screen, pickedImage(400, 300));
        // Once the image is back, a title dialog is expected on top. Its edit_text takes the
        // title, and the positive button confirms it.
        MaterialDialog title = latestDialog();
        ((EditText) title.getCustomView().findViewById(R.id.edit_text)).setText("Spring sale");
        title.getActionButton(DialogAction.POSITIVE).performClick();
        idle();
        shadowOf(screen).clickMenuItem(R.id.action_save);
        idle();

        assertEquals("Spring sale", stored("gUserSettings/" + uid + "/promotionImages/0/title"));
        // The first promotion entry's id also names the uploaded jpg under UserFiles for this uid.
        String id = (String) stored("gUserSettings/" + uid + "/promotionImages/0/id");
        assertTrue(new File(host.getFilesDir(), "firebase-storage/UserFiles/" + uid + "/" + id + ".jpg").isFile());
    }

    @Test
    public void customSpecFieldIsAddedToTemplate() {
        AutomotiveSpecsSetting.Companion.start(host);
        Activity screen = openNext(host, AutomotiveSpecsSetting.class);
        screen.findViewById(R.id.ll_add_field).performClick();
        // Item 1 of the add-field list leads to a dialog with an et_key field for a custom field.
        chooseFromList(1);
        MaterialDialog field = latestDialog();
        ((EditText) field.getCustomView().findViewById(R.id.et_key)).setText("Warranty");
        field.getActionButton(DialogAction.POSITIVE).performClick();
        idle();

        // The key the new field is stored under is not known to the test, so it reads the first
        // value in the map. That is the new field because nothing else is seeded in this template.
        @SuppressWarnings("unchecked")
        Map<String, Object> fields = (Map<String, Object>) stored("gModelTemplates/" + uid + "/defaultTemplate/fields");
        assertEquals("Warranty", ((Map<?, ?>) fields.values().iterator().next()).get("title"));
    }

    @Test
    public void newCarSpecFieldReachesTemplateWhenALaterOneIsUnchanged() {
        Map<String, Object> make = new HashMap<>();
        make.put("id", "make");
        make.put("title", "Make");
        Map<String, Object> model = new HashMap<>();
        model.put("id", "model");
        model.put("title", "Model");
        db("gAppInit/carSpecsTemplate/make").setValue(make);
        db("gAppInit/carSpecsTemplate/model").setValue(model);
        // The user's template already holds a model entry identical to the app-wide one, and it
        // has no make entry.
        db("gModelTemplates/" + uid + "/defaultTemplate/fields/model").setValue(model);
        idle();
        AutomotiveSpecsSetting.Companion.start(host);
        openNext(host, AutomotiveSpecsSetting.class);

        // Opening the screen alone is expected to copy the missing make field, with its title,
        // into the user's template.
        assertEquals("Make", stored("gModelTemplates/" + uid + "/defaultTemplate/fields/make/title"));
    }

    /** One gallery background on the server, and the background screen with its gallery button tapped. */
    private ManageVTBackgroundActivity openGloGallery() {
        Map<String, Object> image = new HashMap<>();
        image.put("id", "v1");
        image.put("folderName", "Indoor");
        image.put("filename", "vt_i_02.jpg");
        image.put("title", "Showroom");
        // Written through a separate database instance from the one db() returns, under
        // gVirtualTurntables/Indoor.
        FirebaseDatabase.getInstance("https://init-db.example/").getReference("gVirtualTurntables/Indoor/v1").setValue(image);
        idle();
        // The background screen is opened directly rather than through a start helper.
        ManageVTBackgroundActivity screen = open(ManageVTBackgroundActivity.class);
        screen.findViewById(R.id.btn_from_glo_gallery_background).performClick();
        return screen;
    }

    @Test
    public void galleryBackgroundIsSavedOnBack() {
        ManageVTBackgroundActivity screen = openGloGallery();
        Activity gallery = openNext(screen, DbImageActivity.class);
        // The gallery's recycler is looked up inside the viewpager. Tapping row 0 sets the
        // gallery's result intent.
        row((RecyclerView) gallery.findViewById(R.id.viewpager).findViewById(R.id.recycler), 0).itemView.performClick();
        // openNext already consumed the started intent, so a new request naming DbImageActivity
        // carries the gallery's result back.
        Intent request = new Intent(screen, DbImageActivity.class);
        shadowOf(screen).receiveResult(request, Activity.RESULT_OK, shadowOf(gallery).getResultIntent());
        idle();
        // The background choice is saved on back. The path check uses startsWith, so only the
        // folder and the file stem vt_i_02 are fixed, not the extension.
        screen.onBackPressed();
        idle();

        assertEquals("Showroom", stored("gUserSettings/" + uid + "/vtBackgroundTitle"));
        assertTrue(((String) stored("gUserSettings/" + uid + "/vtBackgroundFullPath")).startsWith("Backgrounds/VirtualTurntables/Indoor/vt_i_02"));
    }

    @Test
    public void galleryBackgroundPageIsRebuiltAfterTheScreenRotates() {
        ManageVTBackgroundActivity screen = openGloGallery();
        // Keeps the controller so the gallery can be recreated. The gallery is built from the
        // intent the background screen started.
        ActivityController<DbImageActivity> gallery = Robolectric.buildActivity(DbImageActivity.class, shadowOf(screen).getNextStartedActivity()).setup();
        idle();

        // recreate runs the gallery through a configuration change. The rebuilt page must still
        // show the one seeded image, a count of 1.
        gallery.recreate();
        idle();
        RecyclerView page = gallery.get().findViewById(R.id.viewpager).findViewById(R.id.recycler);
        assertEquals(1, page.getAdapter().getItemCount());
    }

    @Test
    public void customizedBackgroundWithEditedSloganIsUploadedAndSavedOnBack() throws Exception {
        // The manage screen is opened before the background is seeded. The idle that follows
        // delivers the storage upload and the path write.
        ManageVTBackgroundActivity manage = open(ManageVTBackgroundActivity.class);
        File bg = new File(host.getCacheDir(), "bg.jpg");
        // A 1280 by 720 jpg is written to the cache dir, uploaded under Backgrounds for this uid,
        // and recorded as the current background path. The customize screen then has an image to
        // work on.
        ImageIO.write(new BufferedImage(1280, 720, BufferedImage.TYPE_INT_RGB), "jpg", bg);
        FirebaseStorage.getInstance().getReference().child("Backgrounds/" + uid + "/bg.jpg").putFile(Uri.fromFile(bg));
        db("gUserSettings/" + uid + "/vtBackgroundFullPath").setValue("Backgrounds/" + uid + "/bg.jpg");
        idle();
        manage.findViewById(R.id.ibtn_more_background).performClick();
        // Item 0 of the more-background list starts CustomizeVTActivity.
        chooseFromList(0);
        CustomizeVTActivity customize = openNext(manage, CustomizeVTActivity.class);
        // Advances the looper clock by 100 ms, so work posted with a short delay runs before the
        // slogan is tapped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

        customize.findViewById(R.id.tv_slogan).performClick();
        // The slogan editor is an EditSloganDialog rather than a MaterialDialog, so it is fetched
        // from ShadowDialog directly.
        EditSloganDialog slogan = (EditSloganDialog) ShadowDialog.getLatestDialog();
        ((EditText) slogan.findViewById(R.id.et_slogan)).setText("Drive home today");
        slogan.findViewById(R.id.btn_save).performClick();
        idle();
        assertEquals("Drive home today", ((TextView) customize.findViewById(R.id.tv_slogan)).getText().toString());
        customize.findViewById(R.id.btn_save).performClick();
        // Two seconds of looper time let the save and its upload finish before the result intent
        // is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        Intent result = shadowOf(customize).getResultIntent();
        // The result carries the storage path under vt_bg_full_path. The uploaded file must exist
        // at that path under firebase-storage in the files dir.
        String path = result.getStringExtra("vt_bg_full_path");
        assertTrue(new File(host.getFilesDir(), "firebase-storage/" + path).isFile());
        // As in the gallery test, the result goes back through a new request intent.
        shadowOf(manage).receiveResult(new Intent(manage, CustomizeVTActivity.class), Activity.RESULT_OK, result);
        idle();
        manage.onBackPressed();
        idle();
        assertEquals(path, stored("gUserSettings/" + uid + "/vtBackgroundFullPath"));
        // A customized background is stored with the title Custom Image.
        assertEquals("Custom Image", stored("gUserSettings/" + uid + "/vtBackgroundTitle"));
    }

    @Test
    public void storedLightEdgeStyleIsKeptOnBack() {
        UserPack user = new UserPack();
        user.membership.virtualTurntable = true;
        new PrefManager(host).updateUser(user);
        // The user has the virtual turntable membership and a stored edge type of light. The back
        // press that follows saves the settings, and the value must still be light afterwards.
        db("gUserSettings/" + uid + "/vtEdgeType").setValue("light");
        idle();
        ManageVTBackgroundActivity screen = open(ManageVTBackgroundActivity.class);
        screen.onBackPressed();
        idle();

        assertEquals("light", stored("gUserSettings/" + uid + "/vtEdgeType"));
    }
}
