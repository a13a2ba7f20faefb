/*
 * Follows app start from SplashScreen into MainActivity. Signed-out users are sent on to
 * WelcomeActivity, while signed-in users get the home fragment. Drawer items either start
 * activities or show dialogs, depending on membership. startMain chains splash and main the way a
 * launch would, and returns once main has either a fragment or a pending started activity, because
 * a signed-out run never gets a fragment. Tests then assert on started intents recorded by the
 * activity shadows, on dialogs and toasts, and on values synced into PrefManager.
 */
package com.selvefen.glo3d.activity.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.Build;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.selvefen.glo3d.R;
import com.selvefen.glo3d.activity.FeedbackActivity;
import com.selvefen.glo3d.activity.LoginActivity;
import com.selvefen.glo3d.activity.SettingsActivity;
import com.selvefen.glo3d.activity.SplashScreen;
import com.selvefen.glo3d.activity.TestUser;
import com.selvefen.glo3d.activity.WelcomeActivity;
import com.selvefen.glo3d.activity.tutorial.TutorialActivity3;
import com.selvefen.glo3d.automotive.settings.AutomotiveBasicSettingsActivity;
import com.selvefen.glo3d.automotive.undercarriage.glover.UnderCrgDashActivity;
import com.selvefen.glo3d.socialvid.history.SocialVidListActivity;
import com.selvefen.glo3d.utils.PrefManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

/** The launcher path: splash, main, welcome for a signed-out user, the home list and drawer for a signed-in one. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void grant() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.CAMERA);
    }

    /**
     * Advances the main looper 1250 ms so the splash's delayed start fires. It asserts that the
     * target is MainActivity, then builds main from that same intent so any extras carry over.
     */
    private MainActivity startMain() {
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1250));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // Either condition ends the wait: a fragment for a signed-in user, or a started activity
        // for a signed-out one. peek leaves that intent in place for the caller to take.
        TestUser.idleUntil(() -> main.getSupportFragmentManager().findFragmentById(R.id.fragment_container) != null
                || shadowOf(main).peekNextStartedActivity() != null);
        return main;
    }

    @Test
    public void signedOutStartLeadsToWelcomeAndItsLogin() {
        MainActivity main = startMain();
        // Welcome is started for a result, so it is read from the for-result queue rather than
        // getNextStartedActivity.
        Intent welcome = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(WelcomeActivity.class.getName(), welcome.getComponent().getClassName());

        WelcomeActivity screen = Robolectric.buildActivity(WelcomeActivity.class, welcome).setup().get();
        screen.findViewById(R.id.btn_login).performClick();
        assertEquals(LoginActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void signedInUserSeesModelsOnHome() {
        String uid = TestUser.signIn("home@example.com", "homeuser");
        String[] names = {"Blue Civic", "Red Truck"};
        // Writes m0 "Blue Civic" and m1 "Red Truck" for the signed-in user before main starts.
        for (int i = 0; i < names.length; i++) {
            Map<String, Object> model = new HashMap<>();
            model.put("id", "m" + i);
            model.put("ownerId", uid);
            model.put("name", names[i]);
            model.put("isUploaded", true);
            TestUser.db().getReference("gModels").child(uid).child("m" + i).setValue(model);
        }

        MainActivity main = startMain();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof MyPageFrag2);
        RecyclerView list = main.findViewById(R.id.recycler_model);
        TestUser.idleUntil(() -> list.getAdapter().getItemCount() == 2);
        assertEquals(2, list.getAdapter().getItemCount());

        ((EditText) main.findViewById(R.id.et_search)).setText("truck");
        TestUser.idleUntil(() -> list.getAdapter().getItemCount() == 1);
        assertEquals(1, list.getAdapter().getItemCount());
    }

    @Test
    public void drawerItemsLeadWhereTheCodeSends() {
        // Sets Build.SUPPORTED_64_BIT_ABIS to a single arm64-v8a entry before any activity is
        // built, so the screens that read it see that value.
        ReflectionHelpers.setStaticField(Build.class, "SUPPORTED_64_BIT_ABIS", new String[]{"arm64-v8a"});
        TestUser.signIn("drawer@example.com", "draweruser");
        MainActivity main = startMain();
        NavigationView nav = main.findViewById(R.id.nav_view);
        TestUser.idle();

        Map<Integer, Class<?>> targets = new HashMap<>();
        targets.put(R.id.nav_automotive_setting, AutomotiveBasicSettingsActivity.class); // free plan: no spin capture
        targets.put(R.id.nav_setting, SettingsActivity.class);
        targets.put(R.id.nav_glover, UnderCrgDashActivity.class);
        targets.put(R.id.nav_tutorial, TutorialActivity3.class);
        targets.put(R.id.nav_feedback, FeedbackActivity.class);
        // Each item is checked on its own. getNextStartedActivity takes the intent off the queue,
        // so the next item sees only the intent it starts itself. The map's iteration order does
        // not matter.
        for (Map.Entry<Integer, Class<?>> e : targets.entrySet()) {
            nav.getMenu().performIdentifierAction(e.getKey(), 0);
            Intent started = shadowOf(main).getNextStartedActivity();
            assertNotNull(e.getValue().getSimpleName(), started);
            assertEquals(e.getValue().getName(), started.getComponent().getClassName());
        }

        // A free plan has no social videos: the upgrade message shows and nothing starts.
        nav.getMenu().performIdentifierAction(R.id.nav_social_vid_list, 0);
        // On the free plan nothing is started; the warning is read from the most recent dialog
        // instead.
        assertEquals(null, shadowOf(main).getNextStartedActivity());
        TextView warning = ShadowDialog.getLatestDialog().findViewById(R.id.tv_warning_content);
        assertTrue(warning.getText().toString().contains("Social Vid"));

        nav.getMenu().performIdentifierAction(R.id.nav_quick_start_guide, 0);
        Dialog tour = ShadowDialog.getLatestDialog();
        assertTrue(tour.isShowing());

        nav.getMenu().performIdentifierAction(R.id.nav_app_version, 0);
        assertNotNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backFromSettingsStillReceivesUserChanges() {
        String uid = TestUser.signIn("back@example.com", "backuser");
        MainActivity main = startMain();
        NavigationView nav = main.findViewById(R.id.nav_view);
        TestUser.idle();

        // The user opens Settings from the drawer and goes back without logging out.
        nav.getMenu().performIdentifierAction(R.id.nav_setting, 0);
        Intent settings = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
        // Settings is cancelled with null data, as going back without logging out does.
        // Afterwards, a display name written under gUsers must still reach PrefManager, and main
        // must not be finishing.
        shadowOf(main).receiveResult(settings, Activity.RESULT_CANCELED, null);

        TestUser.db().getReference("gUsers").child(uid).child("displayName").setValue("Renamed Dealer");
        TestUser.idle();
        assertEquals("Renamed Dealer", new PrefManager(main).getUser().displayName);
        assertFalse(main.isFinishing());
    }

    @Test
    public void paidPlanOpensSocialVideoList() {
        String uid = TestUser.signIn("paid@example.com", "paiduser");
        // videoSocial is set before startMain, so the membership read at start already includes
        // it.
        TestUser.db().getReference("gUsers").child(uid).child("membership").child("videoSocial").setValue(true);
        MainActivity main = startMain();
        NavigationView nav = main.findViewById(R.id.nav_view);
        nav.getMenu().performIdentifierAction(R.id.nav_social_vid_list, 0);
        assertEquals(SocialVidListActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
