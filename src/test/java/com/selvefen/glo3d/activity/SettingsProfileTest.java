/*
 * Drives SettingsActivity, ProfileActivity, CropImageActivity and ProfileOtherUserActivity with a
 * user signed in through TestUser. Tests change switches, files and fields, then check
 * PrefManager, the files on disk and the gUsers and gProfiles records. The avatar test chains
 * activities by hand. It takes each started Intent from the shadow, builds the next activity from
 * it, and feeds that activity's result back with receiveResult. The path runs gallery pick, crop,
 * then save. TestUser.idleUntil waits for work that ends later, such as cache clearing, cropping
 * and finishing.
 */
package com.selvefen.glo3d.activity;

import static com.selvefen.glo3d.activity.TestUser.dialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.firebase.auth.FirebaseAuth;
import com.selvefen.glo3d.R;
import com.selvefen.glo3d.cropper.CropImage;
import com.selvefen.glo3d.cropper.CropImageActivity;
import com.selvefen.glo3d.utils.PrefManager;
import com.selvefen.glo3d.utils.SaveManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

/** Settings (Wi-Fi upload, cache, reset password, delete account), own profile, another user's profile. */
@RunWith(RobolectricTestRunner.class)
public class SettingsProfileTest {

    @Test
    public void settingsSwitchWifiUploadClearCacheAndSendPasswordReset() throws Exception {
        TestUser.signIn("settings@example.com", "settingsuser");
        Activity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        CompoundButton wifi = settings.findViewById(R.id.swch_upload_via_wifi);
        // Each toggle flips the current state, so the check holds whatever the stored default was.
        // PrefManager must match the switch right after the change.
        wifi.setChecked(!wifi.isChecked());
        assertEquals(wifi.isChecked(), new PrefManager(settings).isUploadViaWifi());
        CompoundButton saveExport = settings.findViewById(R.id.chk_save_export);
        saveExport.setChecked(!saveExport.isChecked());
        assertEquals(saveExport.isChecked(), new PrefManager(settings).isSaveExport());

        // A 200,000-byte file is placed in SaveManager's internal path, so clearing the cache has
        // something to delete.
        File frame = new File(new SaveManager(settings).getIntPath(), "frame_1.jpg");
        Files.write(frame.toPath(), new byte[200_000]);
        settings.findViewById(R.id.ll_clear_cache).performClick();
        TextView used = settings.findViewById(R.id.tv_cache_used_space);
        // Deletion and the size label update finish later, so the test waits until the file is
        // gone and the label reads 0.0 MB.
        TestUser.idleUntil(() -> !frame.exists() && used.getText().toString().equals("0.0 MB"));
        assertFalse(frame.exists());
        assertEquals("0.0 MB", used.getText().toString());

        settings.findViewById(R.id.tv_reset_password).performClick();
        // The reset mail is sent only after the confirm dialog's positive button is pressed.
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        TestUser.idle();
        assertEquals(settings.getString(R.string.reset_email_sent), dialog().getTitleView().getText().toString());
    }

    @Test
    public void leavingSettingsUntouchedKeepsTheStoredWatermark() {
        String uid = TestUser.signIn("watermark@example.com", "watermarker");
        TestUser.db().getReference("gUsers/" + uid + "/membership/watermark").setValue("custom");
        // The next payment is set 30 days ahead (86,400,000 ms per day times 30), so the
        // membership counts as current while settings are open.
        TestUser.db().getReference("gUsers/" + uid + "/membership/nextPaymentTimestamp").setValue(System.currentTimeMillis() + 86_400_000L * 30);
        TestUser.db().getReference("gProfiles/" + uid + "/watermarkContent").setValue("acme motors");
        TestUser.cache(uid);
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
        settings.get().onBackPressed();
        // The full lifecycle runs to destroy, so any save on leaving has happened before the
        // stored watermark is checked.
        settings.pause().stop().destroy();
        assertEquals("acme motors", new PrefManager(settings.get()).getUserProfile().watermarkContent);
        assertEquals("acme motors", TestUser.value("gProfiles/" + uid + "/watermarkContent"));
    }

    @Test
    public void deleteAccountNeedsAllThreeChecksThenRemovesTheAccount() {
        TestUser.signIn("leaving@example.com", "leaving");
        Activity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.tv_delete_account).performClick();
        MaterialDialog confirm = dialog();
        // The delete button starts disabled. All three boxes are ticked before it is clicked.
        assertFalse(confirm.getCustomView().findViewById(R.id.btn_delete_account).isEnabled());
        for (int id : new int[]{R.id.chk_one, R.id.chk_tow, R.id.chk_three}) {
            ((CheckBox) confirm.getCustomView().findViewById(id)).setChecked(true);
        }
        confirm.getCustomView().findViewById(R.id.btn_delete_account).performClick();
        TestUser.idle();
        // After deletion, no user is signed in and signing in with that email does not succeed.
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertFalse(FirebaseAuth.getInstance().signInWithEmailAndPassword("leaving@example.com", "secret123").isSuccessful());
        // The screen finishes with RESULT_OK only after a delay, and the 5 seconds of idling cover
        // it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        assertTrue(settings.isFinishing());
    }

    @Test
    public void ownProfileEditsAreSavedAndShown() {
        String uid = TestUser.signIn("profile@example.com", "profileuser");
        Activity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        TestUser.idle();
        // The username is shown with a leading @.
        assertEquals("@profileuser", ((TextView) profile.findViewById(R.id.tv_username)).getText().toString());
        ((EditText) profile.findViewById(R.id.et_display_name)).setText("Shop Owner");
        ((EditText) profile.findViewById(R.id.et_location)).setText("Austin");
        profile.findViewById(R.id.btn_save).performClick();
        // Save writes displayName and location to the user record and then closes the screen.
        TestUser.idle();
        assertEquals("Shop Owner", TestUser.value("gUsers/" + uid + "/displayName"));
        assertEquals("Austin", TestUser.value("gUsers/" + uid + "/location"));
        assertTrue(profile.isFinishing());

        Activity shown = Robolectric.buildActivity(ProfileActivity.class).setup().get();  // the profile record
        TestUser.idle();
        assertEquals("Shop Owner", ((TextView) shown.findViewById(R.id.tv_display_name)).getText().toString());
        assertEquals("austin", ((EditText) shown.findViewById(R.id.et_location)).getText().toString());  // loaded lowercased
    }

    @Test
    public void pickedAvatarIsCroppedUploadedAndItsVersionBumped() throws Exception {
        String uid = TestUser.signIn("avatar@example.com", "avataruser");
        // The stored avatarVersion starts at 3. A saved new avatar must raise it by one, to 4.
        TestUser.db().getReference("gProfiles/" + uid + "/avatarVersion").setValue(3);
        Activity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        TestUser.idle();
        profile.findViewById(R.id.ib_pick_avatar).performClick();
        // The row at index 1 of the source dialog opens the gallery chooser.
        TestUser.laidOut(dialog().getRecyclerView()).getChildAt(1).performClick(); // pick from gallery
        Intent chooser = shadowOf(profile).getNextStartedActivityForResult().intent;
        File picked = new File(profile.getCacheDir(), "picked.png");
        try (java.io.OutputStream out = new java.io.FileOutputStream(picked)) {
            android.graphics.Bitmap.createBitmap(400, 400, android.graphics.Bitmap.Config.ARGB_8888)
                    .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        // A real 400 by 400 PNG is handed back as the picked image, so the crop screen has a file
        // to load.
        shadowOf(profile).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(picked)));

        // Receiving the picked image makes ProfileActivity start the crop screen. Its Intent is
        // used to build CropImageActivity.
        Intent cropStart = shadowOf(profile).getNextStartedActivityForResult().intent;
        Activity crop = Robolectric.buildActivity(com.selvefen.glo3d.cropper.CropImageActivity.class, cropStart).setup().get();
        TestUser.idle();
        shadowOf(crop).clickMenuItem(R.id.crop_image_menu_crop);
        TestUser.idleUntil(crop::isFinishing);
        // The crop screen's result code and Intent are passed back to ProfileActivity, as a
        // finished crop would be.
        shadowOf(profile).receiveResult(cropStart, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());

        profile.findViewById(R.id.btn_save).performClick();
        // Save uploads the avatar and finishes, so the test waits for finishing before checking
        // the version.
        TestUser.idleUntil(profile::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(profile).getResultCode());
        assertEquals(4L, ((Number) TestUser.value("gUsers/" + uid + "/avatarVersion")).longValue());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aTurnedAndFlippedPictureIsCroppedAsShown() throws Exception {
        // Left half red, right half blue; turned right, the red half is on top, and a left-right
        // flip keeps it there.
        Bitmap picture = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        new Canvas(picture).drawColor(Color.BLUE);
        Canvas left = new Canvas(picture);
        left.clipRect(0, 0, 100, 100);
        left.drawColor(Color.RED);
        File picked = new File(RuntimeEnvironment.getApplication().getCacheDir(), "turned.png");
        try (java.io.OutputStream out = new java.io.FileOutputStream(picked)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        Activity crop = Robolectric.buildActivity(CropImageActivity.class,
                CropImage.activity(Uri.fromFile(picked)).getIntent(host)).setup().get();
        TestUser.idle();
        // Rotating right turns the 200 by 100 picture into 100 by 200. The expected width is
        // therefore 100, give or take 2.
        shadowOf(crop).clickMenuItem(R.id.crop_image_menu_rotate_right);
        shadowOf(crop).clickMenuItem(R.id.crop_image_menu_flip_horizontally);
        shadowOf(crop).clickMenuItem(R.id.crop_image_menu_crop);
        TestUser.idleUntil(crop::isFinishing);

        Bitmap cropped = BitmapFactory.decodeFile(CropImage.getActivityResult(shadowOf(crop).getResultIntent()).getUri().getPath());
        assertEquals(100, cropped.getWidth(), 2);
        // Pixel (50, 20) lies in the top half and must be red. Pixel (50, 180) lies in the bottom
        // half and must be blue.
        assertTrue(Color.red(cropped.getPixel(50, 20)) > 200);
        assertTrue(Color.blue(cropped.getPixel(50, 180)) > 200);
    }

    @Test
    public void anotherUsersProfileShowsTheirInfoAndAnUnknownOneCloses() {
        TestUser.signIn("viewer@example.com", "viewer");
        TestUser.otherUser("other1", "dealerone");
        TestUser.db().getReference("gProfiles/other1/publicPhone").setValue("5551234");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProfileOtherUserActivity.class).putExtra("user_id", "other1");
        Activity profile = Robolectric.buildActivity(ProfileOtherUserActivity.class, intent).setup().get();
        TestUser.idle();
        // The header shows the display name set up for other1, "dealerone name".
        assertEquals("dealerone name", ((TextView) profile.findViewById(R.id.tv_header_display_name)).getText().toString());
        profile.findViewById(R.id.tv_phone).performClick();
        // Tapping the phone number starts a dial Intent with a tel: URI built from publicPhone.
        assertEquals("tel:5551234", shadowOf(profile).getNextStartedActivity().getDataString());

        Intent unknown = new Intent(RuntimeEnvironment.getApplication(), ProfileOtherUserActivity.class).putExtra("user_id", "nobody");
        Activity missing = Robolectric.buildActivity(ProfileOtherUserActivity.class, unknown).setup().get();
        TestUser.idle();
        // For a user id with no record, the screen closes itself.
        assertTrue(missing.isFinishing());
    }
}
