package com.selvefen.glo3d.automotive.settings;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;

import com.google.firebase.auth.FirebaseAuth;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import com.selvefen.glo3d.R;
import com.selvefen.glo3d.activity.TestUser;
import com.selvefen.glo3d.datapack.UserPack;
import com.selvefen.glo3d.firebase.AuthRef;
import com.selvefen.glo3d.utils.PrefManager;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * A signed-in dealer whose settings record the server keeps under the uid, one active capture
 * language on the server, a device camera offering the HDR scene mode, and a host screen to start from.
 */
abstract class SettingsTestBase {

    protected AppCompatActivity host;
    protected String uid;

    @Before
    public void signIn() {
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("dealer@example.com", "secret1");
        idle();
        uid = AuthRef.getInstance().getUserId();
        host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        Map<String, Object> lang = new HashMap<>();
        lang.put("id", "usa");
        lang.put("title", "English (United States)");
        lang.put("isActive", true);
        db("gAppInit/languages/usa").setValue(lang);
        db("gUserSettings/" + uid + "/id").setValue(uid);
        idle();
        CameraCharacteristics camera = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(camera).set(CameraCharacteristics.CONTROL_AVAILABLE_SCENE_MODES, new int[]{18});
        shadowOf((CameraManager) host.getSystemService(Context.CAMERA_SERVICE)).addCamera("0", camera);
    }

    /** What MainActivity caches after loading the user record; spinCapture stands for a paid plan. */
    protected void plan(boolean spinCapture) {
        UserPack user = new UserPack();
        user.membership.spinCapture = spinCapture;
        new PrefManager(host).updateUser(user);
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static DatabaseReference db(String path) {
        return FirebaseDatabase.getInstance("https://default-db.example/").getReference(path);
    }

    protected static Object stored(String path) {
        return TestUser.value(path);
    }

    /** As MainActivity's drawer does: AutomotiveSettingsActivity.start, then the screen it picked. */
    protected Activity openSettings() {
        AutomotiveSettingsActivity.Companion.start(host, 7);
        Intent next = shadowOf(host).getNextStartedActivity();
        Class<? extends Activity> screen = next.getComponent().getClassName().equals(AutomotiveSettingsActivity.class.getName())
                ? AutomotiveSettingsActivity.class : AutomotiveBasicSettingsActivity.class;
        Activity activity = Robolectric.buildActivity(screen, next).setup().get();
        idle();
        return activity;
    }

    /** The screen `from` started, built from the intent it sent. */
    protected static <T extends Activity> T openNext(Activity from, Class<T> expected) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        T activity = Robolectric.buildActivity(expected, next).setup().get();
        idle();
        return activity;
    }

    protected static RecyclerView.ViewHolder row(RecyclerView recycler, int position) {
        recycler.measure(1080, 1920);
        recycler.layout(0, 0, 1080, 1920);
        return recycler.findViewHolderForAdapterPosition(position);
    }

    protected static MaterialDialog latestDialog() {
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    /** Picks item `which` of the list dialog on top. */
    protected static void chooseFromList(int which) {
        row(latestDialog().getRecyclerView(), which).itemView.performClick();
        idle();
    }

    /** An image of the given size in the app's cache dir, returned as the picker returns it. */
    protected Intent pickedImage(int width, int height) throws Exception {
        File file = new File(host.getCacheDir(), "picked_" + width + "x" + height + ".png");
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", file);
        return new Intent().setData(Uri.fromFile(file));
    }

    /** The text of the upgrade warning SubscriptionWarningHlp shows, or null when none is showing. */
    protected static String upgradeMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) return null;
        TextView warning = dialog.findViewById(R.id.tv_warning_content);
        return warning == null ? null : warning.getText().toString();
    }
}
