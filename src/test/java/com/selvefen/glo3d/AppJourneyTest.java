/*
 * Drives one user through the app with Robolectric, following each screen the previous one starts:
 * splash, main, welcome and register, then results back up that chain, then the capture button and
 * the model viewer. open builds and sets up the activity named by an intent's component, then
 * idles. idle advances the main looper's clock by a second so that delayed tasks and queued
 * callbacks run. Results travel in reverse order, from register to welcome to main, and each
 * hand-back needs an idle before the next step reads its outcome. The auth and database singletons
 * carry the signed-up user from one step to the next.
 */
package com.selvefen.glo3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.selvefen.glo3d.activity.RegisterActivity;
import com.selvefen.glo3d.activity.ViewActivity;
import com.selvefen.glo3d.activity.WelcomeActivity;
import com.selvefen.glo3d.activity.main.MainActivity;
import com.selvefen.glo3d.activity.main.MyPageFrag2;
import com.selvefen.glo3d.automotive.NewModelActivity;
import com.selvefen.glo3d.datapack.ModelPack;
import com.selvefen.glo3d.firebase.AuthRef;
import com.selvefen.glo3d.firebase.db.DbInteractor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.time.Duration;

/** From the launcher through sign-up to the home screen, then into a capture flow and the viewer. */
@RunWith(RobolectricTestRunner.class)
public class AppJourneyTest {

    @Test
    public void launcherSignUpHomeCaptureAndView() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Grants every permission the manifest requests, so the app's permission checks pass.
        shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PERMISSIONS).requestedPermissions);
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1 << 20, 1 << 19, 1 << 19);  // 2 GB free of 4 GB
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity splash = open(launch);
        // Advances two seconds so that the activity the splash screen starts has been started
        // before the next line reads it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        MainActivity main = (MainActivity) open(shadowOf(splash).getNextStartedActivity());
        // The request intent is kept so the result can later be delivered against it with
        // receiveResult.
        IntentForResult toWelcome = shadowOf(main).getNextStartedActivityForResult();
        WelcomeActivity welcome = (WelcomeActivity) open(toWelcome.intent);
        welcome.findViewById(R.id.btn_sign_in).performClick();
        IntentForResult toRegister = shadowOf(welcome).getNextStartedActivityForResult();
        RegisterActivity register = (RegisterActivity) open(toRegister.intent);
        ((EditText) register.findViewById(R.id.et_email)).setText("dealer@example.com");
        ((EditText) register.findViewById(R.id.et_password)).setText("secret123");
        ((CheckBox) register.findViewById(R.id.tv_terms_condition)).setChecked(true);
        register.findViewById(R.id.btn_sign_up).performClick();
        idle();
        // Read after idling, once the callbacks queued by sign-up have run; the uid keys the
        // user's node under gUsers.
        String uid = AuthRef.getInstance().getUserId();
        DatabaseReference user = FirebaseDatabase.getInstance("https://default-db.example/").getReference("gUsers").child(uid);
        assertTrue(register.isFinishing());  // the server gave the new account a valid username
        assertEquals(Activity.RESULT_OK, shadowOf(register).getResultCode());
        // Hands the register result to welcome as if register had returned. Welcome then finishes
        // with its own result, which goes to main the same way.
        shadowOf(welcome).receiveResult(toRegister.intent, shadowOf(register).getResultCode(), null);
        idle();
        assertEquals(Activity.RESULT_OK, shadowOf(welcome).getResultCode());
        shadowOf(main).receiveResult(toWelcome.intent, shadowOf(welcome).getResultCode(), null);
        idle();
        // Once the result is OK, main shows this fragment in its container.
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof MyPageFrag2);

        // Capture: a plan with captures left (written as the payment would), then the home capture button.
        user.child("membership").child("totalCaptures").setValue(10);
        idle();
        // Drops the activities started earlier, so the next read returns what the capture click
        // started.
        shadowOf(app).clearNextStartedActivities();
        main.findViewById(R.id.fab_capture).performClick();
        idle();
        Intent toNewModel = shadowOf(main).getNextStartedActivity();
        assertEquals(NewModelActivity.class.getName(), toNewModel.getComponent().getClassName());
        // isShown is true only when the view and all its ancestors are visible.
        assertTrue(open(toNewModel).findViewById(R.id.cv_automotive).isShown());

        // Viewer: a model of this user in the database opens in ViewActivity.
        ModelPack model = new ModelPack();
        model.id = "m1";
        model.ownerId = uid;
        model.name = "Demo car";
        model.isUploaded = true;
        model.width = 640;
        model.height = 480;
        DbInteractor.getInstance().saveNewModel(model);
        // Starts the viewer from main with the owner's uid and the saved model's id; the started
        // intent is then opened like the others.
        ViewActivity.start(main, uid, model.id);
        ViewActivity view = (ViewActivity) open(shadowOf(main).getNextStartedActivity());
        assertEquals(View.VISIBLE, view.findViewById(R.id.img360_model_viewer).getVisibility());
        assertEquals(View.VISIBLE, view.findViewById(R.id.iv_edit).getVisibility());
    }

    private static Activity open(Intent intent) throws Exception {
        Activity activity = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        idle();
        return activity;
    }

    private static void idle() {
        // Moves the looper clock forward one second, running tasks posted with delays up to that
        // length.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }
}
