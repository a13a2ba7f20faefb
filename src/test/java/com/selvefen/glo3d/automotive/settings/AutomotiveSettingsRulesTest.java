/*
 * Robolectric tests of the rules behind the settings screens. They cover: perspective-warped art
 * fitting its box, plan gates that refuse a switch and show an upgrade message, and the
 * unsaved-changes prompt on back. They also cover: a resize request written only when the aspect
 * ratio changes, a banner image size check, the rule that one overall exterior angle stays active,
 * and gallery tab order. Besides the SettingsTestBase helpers, they use latestDialog,
 * upgradeMessage, chooseFromList, pickedImage and host. Most tests check both the UI state and
 * what was or was not written to the database.
 */
package com.selvefen.glo3d.automotive.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Looper;
import android.widget.Switch;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.afollestad.materialdialogs.DialogAction;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.database.FirebaseDatabase;
import com.selvefen.glo3d.R;
import com.selvefen.glo3d.automotive.settings.banners.BannerImagesActivity;
import com.selvefen.glo3d.automotive.settings.dbimage.DbImageActivity;
import com.selvefen.glo3d.automotive.settings.overallex.OverallExSettingActivity;
import com.selvefen.glo3d.automotive.settings.vtt.customize.BannerProp;
import com.selvefen.glo3d.automotive.settings.vtt.customize.LRLogoProp;
import com.selvefen.glo3d.datapack.DbImagePack.Companion.DbImageType;
import com.selvefen.glo3d.utils.PrefManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

/** Plan gates, the unsaved-changes prompt and the checks the settings screens rest on. */
@RunWith(RobolectricTestRunner.class)
public class AutomotiveSettingsRulesTest extends SettingsTestBase {

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void bannerAndLogoArtIsNarrowedInsideItsBox() {
        // 400 × 100 art placed into a 1280 × 720 frame.
        Bitmap art = Bitmap.createBitmap(400, 100, Bitmap.Config.ARGB_8888);
        BannerProp banner = new BannerProp(art, 1280, 720);
        Bitmap warped = banner.getScaledPerspective();
        // The warped bitmap must match the width and height the prop reports, within one pixel
        // either way, allowing for rounding.
        assertEquals(banner.getWidth(), warped.getWidth(), 1);
        assertEquals(banner.getHeight(), warped.getHeight(), 1);
        LRLogoProp logo = new LRLogoProp(art, 1280, 720);
        Bitmap tilted = logo.getScaledPerspective(true);
        assertEquals(logo.getWidth(), tilted.getWidth(), 1);
        assertEquals(logo.getHeight(), tilted.getHeight(), 1);
    }

    @Test
    public void basicPlanGatedOptionShowsItsStoredStateAndUpgradeMessage() {
        plan(false);
        Activity basic = openSettings();
        Switch blur = basic.findViewById(R.id.switch_blur_plate_enable);
        // With the basic plan the blur switch starts off. A tap is refused: the upgrade message
        // appears and the switch stays off.
        assertFalse(blur.isChecked());
        blur.performClick();

        assertEquals("Your Free plan does not support Blur Plate feature.", upgradeMessage());
        assertFalse(blur.isChecked());
    }

    @Test
    public void vinDecipherNeedsItsPlanFlag() {
        // A full plan is still not enough here; the switch is refused with the same upgrade text.
        plan(true);
        Activity settings = openSettings();
        Switch vin = settings.findViewById(R.id.switch_advance_vin_decipher);
        vin.performClick();

        assertEquals("Your Free plan does not support VIN Decipher feature.", upgradeMessage());
        assertFalse(vin.isChecked());
    }

    @Test
    public void backPromptsOnlyWithUnsavedChangesAndDoNotSaveDiscards() {
        plan(true);
        Activity unchanged = openSettings();
        unchanged.onBackPressed();
        // With nothing changed, back finishes immediately and shows no prompt.
        assertTrue(unchanged.isFinishing());

        Activity settings = openSettings();
        settings.findViewById(R.id.iv_uk).performClick();
        settings.onBackPressed();
        // After a change, back keeps the screen open and raises the leave-without-saving prompt.
        assertFalse(settings.isFinishing());
        assertEquals("Would you like to leave without saving the changes?", latestDialog().getContentView().getText().toString());
        // The negative action discards the change: the screen finishes and isRightHandDrive is
        // never written, so it stays null.
        latestDialog().getActionButton(DialogAction.NEGATIVE).performClick();
        idle();

        assertTrue(settings.isFinishing());
        assertNull(stored("gUserSettings/" + uid + "/isRightHandDrive"));
    }

    @Test
    public void saveFromTheBackPromptStoresAndCloses() {
        plan(true);
        Activity settings = openSettings();
        settings.findViewById(R.id.iv_uk).performClick();
        settings.onBackPressed();
        latestDialog().getActionButton(DialogAction.POSITIVE).performClick();
        // Advances the main looper by a full second rather than just idling, so work posted with a
        // delay after the positive action also runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertEquals(true, stored("gUserSettings/" + uid + "/isRightHandDrive"));
        assertTrue(settings.isFinishing());
    }

    @Test
    public void changedAspectRatioRequestsResizeOnlyWhenItChanged() {
        plan(true);
        Activity settings = openSettings();
        settings.findViewById(R.id.btn_default_fixed_aspect_ratio).performClick();
        // The third choice in the ratio list is later stored as 1.778.
        chooseFromList(2);
        shadowOf(settings).clickMenuItem(R.id.action_save);
        idle();
        assertEquals(1.778, (Double) stored("gUserSettings/" + uid + "/defaultFixedAspectRatio"), 1e-9);
        // The first save with a changed ratio also writes a resize request carrying the same
        // ratio.
        assertEquals(1.778, (Double) stored("gRequests/" + uid + "/resizePromotionalPhotos/aspectRatio"), 1e-9);

        // The request node is cleared so that a second save, with the ratio unchanged, can be
        // checked for not writing a new one.
        db("gRequests/" + uid).removeValue();
        idle();
        shadowOf(settings).clickMenuItem(R.id.action_save);
        idle();
        assertNull(stored("gRequests/" + uid + "/resizePromotionalPhotos"));
    }

    @Test
    public void bannerNeedsAnImageOfTheValidSize() throws Exception {
        BannerImagesActivity.Companion.start(host, 3);
        Activity banners = openNext(host, BannerImagesActivity.class);
        Switch top = banners.findViewById(R.id.switch_top_banner_enable);
        top.performClick();
        // Enabling the top banner before an image is chosen is refused.
        assertFalse(top.isChecked());

        banners.findViewById(R.id.btn_choose_top_banner).performClick();
        // The picker returns a 1000 × 200 image, which must be rejected with the resolution
        // dialog.
        shadowOf(banners).receiveResult(shadowOf(banners).getNextStartedActivity(), Activity.RESULT_OK, pickedImage(1000, 200));
        idle();
        assertTrue(latestDialog().getContentView().getText().toString().startsWith("The resolution of the selected image is not valid."));
        assertFalse(top.isChecked());
        // The rejected image leaves no file under the user's Backgrounds folder.
        assertFalse(new File(host.getFilesDir(), "firebase-storage/Backgrounds/" + uid).exists());
    }

    @Test
    public void withoutSpinCaptureOneOverallExteriorAngleStaysActive() {
        plan(false);
        Map<String, Object> front = new HashMap<>();
        front.put("id", "angle_0");
        front.put("order", 0);
        front.put("isDisable", false);
        Map<String, Object> side = new HashMap<>();
        side.put("id", "angle_90");
        side.put("order", 1);
        side.put("isDisable", true);
        db("gUserSettings/" + uid + "/overallExPhotosSettings/angle_0").setValue(front);
        // On the basic plan, angle_0 is the only active angle because angle_90 is seeded disabled.
        // Turning angle_0 off would leave none active.
        db("gUserSettings/" + uid + "/overallExPhotosSettings/angle_90").setValue(side);
        idle();
        OverallExSettingActivity.Companion.start(host);
        Activity screen = openNext(host, OverallExSettingActivity.class);
        RecyclerView recycler = screen.findViewById(R.id.recycler);
        Switch first = row(recycler, 0).itemView.findViewById(R.id.switch_active);
        first.setPressed(true);
        first.performClick();
        idle();

        assertEquals("You must have at least one item active!", latestDialog().getContentView().getText().toString());
        // Read back from the recycler after idle(), the first switch is still on.
        assertTrue(((Switch) recycler.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.switch_active)).isChecked());
    }

    @Test
    public void galleryTabsKeepReversedCategoryOrderAndOpenTheSavedCategory() {
        // Categories are seeded in alphabetical order, each holding one image at
        // gPromotionals/<category>/<category>.
        for (String category : new String[]{"Autumn", "Spring", "Winter"}) {
            Map<String, Object> image = new HashMap<>();
            image.put("id", category);
            image.put("filename", category + ".jpg");
            FirebaseDatabase.getInstance("https://init-db.example/")
                    .getReference("gPromotionals/" + category + "/" + category).setValue(image);
        }
        // Spring is stored as the selected promotional category before the gallery opens.
        new PrefManager(host).setSelectedPromotionalCategory("Spring");
        idle();
        DbImageActivity.Companion.start(host, DbImageType.PR, 5, null);
        Activity gallery = openNext(host, DbImageActivity.class);

        TabLayout tabs = gallery.findViewById(R.id.tab_filter);
        // Tabs appear in reverse of the seeded order: Winter, Spring, Autumn.
        assertEquals("Winter", tabs.getTabAt(0).getText().toString());
        assertEquals("Spring", tabs.getTabAt(1).getText().toString());
        assertEquals("Autumn", tabs.getTabAt(2).getText().toString());
        // The pager opens at index 1, the Spring tab, matching the stored selection.
        assertEquals(1, ((ViewPager) gallery.findViewById(R.id.viewpager)).getCurrentItem());
    }
}
