/*
 * Runs the main account tasks end to end with Robolectric activities and the test Firebase
 * backend. The tasks are register, sign in with a remembered login, forgot password, terms, names
 * and log out. Each test builds the screens in order. Where one screen starts another, the Intent
 * it started is taken from the shadow and used to build the next one. TestUser idles until writes
 * and lookups finish, and then database paths, PrefManager or activity results are checked. type
 * is shared with AccountRulesTest through a static import.
 */
package com.selvefen.glo3d.activity;

import static com.selvefen.glo3d.activity.TestUser.dialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.auth.FirebaseAuth;
import com.selvefen.glo3d.R;
import com.selvefen.glo3d.activity.main.MainActivity;
import com.selvefen.glo3d.activity.main.MyPageFrag2;
import com.selvefen.glo3d.firebase.AuthRef;
import com.selvefen.glo3d.utils.PrefManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.Map;

/** Account jobs: register (the server gives the username), sign in with a remembered login, forgot password, terms, name, sign out. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * Runs before every test. MainActivity is built in several tests, and the media-read
     * permissions are granted for it up front.
     */
    @Before
    public void grant() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_MEDIA_VIDEO);
    }

    /**
     * Sets the text directly, so any text watchers on the field fire just as they would from
     * typing.
     */
    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    @Test
    public void registerWithATakenSuggestedNameGetsAFreeOneAndHomeOpens() {
        // With newdealer already held by other1, the new account ends up as newdealer1. That name
        // is written to both the gUsers and the gProfiles record.
        TestUser.otherUser("other1", "newdealer");
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        ((CheckBox) register.findViewById(R.id.tv_terms_condition)).setChecked(true);
        type(register, R.id.et_email, "new.dealer@example.com");
        type(register, R.id.et_password, "password1");
        register.findViewById(R.id.btn_sign_up).performClick();
        TestUser.idle();
        String uid = AuthRef.getInstance().getUserId();
        assertEquals("newdealer1", TestUser.value("gUsers/" + uid + "/username"));
        assertEquals("newdealer1", TestUser.value("gProfiles/" + uid + "/username"));
        assertTrue(register.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(register).getResultCode());

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The home fragment is attached only after the account data loads, so the test idles until
        // the container holds a fragment.
        TestUser.idleUntil(() -> main.getSupportFragmentManager().findFragmentById(R.id.fragment_container) != null);
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof MyPageFrag2);
        // No next activity means MainActivity did not redirect the new user elsewhere, such as to
        // a username or welcome screen.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void signInRemembersTheLoginAndThePickerSignsInAgain() {
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("seller@example.com", "sellerpass");
        TestUser.idle();
        FirebaseAuth.getInstance().signOut();

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((CheckBox) login.findViewById(R.id.chk_remember)).setChecked(true);
        type(login, R.id.et_nickname, "Shop");
        type(login, R.id.et_email, "seller@example.com");
        type(login, R.id.et_password, "sellerpass");
        login.findViewById(R.id.email_sign_in_button).performClick();
        TestUser.idle();
        assertTrue(AuthRef.getInstance().isLogin());
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertEquals(1, new PrefManager(login).getLoginUsers().size());

        FirebaseAuth.getInstance().signOut();
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The previous-login button shows only because a login was stored by the first
        // LoginActivity.
        View picker = again.findViewById(R.id.previous_email_sign_in_button);
        assertEquals(View.VISIBLE, picker.getVisibility());
        picker.performClick();
        RecyclerView rows = dialog().getCustomView().findViewById(R.id.recycler_album);
        // The dialog's list is measured and laid out by hand to 1000 by 1000, so that it has child
        // rows to read and click.
        rows.measure(0, 0);
        rows.layout(0, 0, 1000, 1000);
        TextView row = rows.getChildAt(0).findViewById(R.id.tv_caption);
        // The row caption begins with the nickname typed at the first sign-in.
        assertTrue(row.getText().toString().startsWith("Shop"));
        row.performClick();
        TestUser.idle();
        // Clicking the stored row signs in again with no password typed, and closes the screen.
        assertTrue(AuthRef.getInstance().isLogin());
        assertTrue(again.isFinishing());
    }

    @Test
    public void forgotPasswordSendsTheResetMail() {
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("forgot@example.com", "forgotpass");
        TestUser.idle();
        FirebaseAuth.getInstance().signOut();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.forgot_sign_in_Button).performClick();
        // The Intent LoginActivity started is reused, so ForgotActivity opens exactly as the app
        // would open it.
        Intent next = shadowOf(login).getNextStartedActivity();

        ForgotActivity forgot = Robolectric.buildActivity(ForgotActivity.class, next).setup().get();
        type(forgot, R.id.ed_email, "forgot@example.com");
        forgot.findViewById(R.id.forgot_reset_button).performClick();
        TestUser.idle();
        assertEquals(forgot.getString(R.string.reset_email_sent), dialog().getTitleView().getText().toString());
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        // Confirming the sent-mail dialog closes the screen.
        assertTrue(forgot.isFinishing());
    }

    @Test
    public void termsAreShownAndAcceptedOnlyOutsideReadOnlyMode() {
        TestUser.signIn("terms@example.com", "termsuser");
        Map<String, Object> terms = new HashMap<>();
        terms.put("isActive", true);
        terms.put("content", "<html><body >Terms</body></html>");
        // An active terms record is written for TermsConditionActivity to load and show.
        TestUser.db().getReference("gAppInit/texts/termsAndConditions/t1").setValue(terms);
        String uid = AuthRef.getInstance().getUserId();

        // Mode 0 opens the terms for reading only: the screen stays open and the accept box is
        // hidden.
        Intent readOnly = new Intent(RuntimeEnvironment.getApplication(), TermsConditionActivity.class).putExtra("mode", 0);
        TermsConditionActivity shown = Robolectric.buildActivity(TermsConditionActivity.class, readOnly).setup().get();
        TestUser.idle();
        assertFalse(shown.isFinishing());
        assertEquals(View.GONE, shown.findViewById(R.id.ckb_terms_accepted).getVisibility());

        // Without the mode extra, the accept box is shown. Ticking it and pressing OK sets
        // isTermsAccepted on the user record and returns RESULT_OK.
        TermsConditionActivity accept = Robolectric.buildActivity(TermsConditionActivity.class).setup().get();
        TestUser.idle();
        ((CheckBox) accept.findViewById(R.id.ckb_terms_accepted)).setChecked(true);
        accept.findViewById(R.id.fab_ok).performClick();
        assertEquals(true, TestUser.value("gUsers/" + uid + "/isTermsAccepted"));
        assertEquals(Activity.RESULT_OK, shadowOf(accept).getResultCode());
    }

    @Test
    public void userInfoPassesTheNamesToRegister() {
        UserInfoActivity info = Robolectric.buildActivity(UserInfoActivity.class).setup().get();
        View fab = info.findViewById(R.id.fab);
        // The button stays disabled until a first name is typed.
        assertFalse(fab.isEnabled());
        type(info, R.id.et_first_name, "Ann");
        assertTrue(fab.isEnabled());
        fab.performClick();
        Intent next = shadowOf(info).getNextStartedActivity();
        assertEquals(RegisterActivity.class.getName(), next.getComponent().getClassName());
        // The typed first name travels to RegisterActivity as the first_name extra.
        assertEquals("Ann", next.getStringExtra("first_name"));
    }

    @Test
    public void drawerLogOutSignsOut() {
        TestUser.signIn("bye@example.com", "byeuser");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The drawer menu is used only once the home fragment has loaded, and a last idle lets the
        // remaining data load finish.
        TestUser.idleUntil(() -> main.getSupportFragmentManager().findFragmentById(R.id.fragment_container) != null);
        TestUser.idle();
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_log_out, 0);
        assertEquals(main.getString(R.string.logout_question), dialog().getContentView().getText().toString());
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        // signed out at once; the app restarts 3 s later (not run here: it ends the process)
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        // The sign-out has already happened while a dialog is still on screen.
        assertNotNull(ShadowDialog.getLatestDialog());
    }
}
