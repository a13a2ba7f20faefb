/*
 * Drives LoginActivity, RegisterActivity, ForgotActivity, UsernameActivity and MainActivity
 * through their failure paths against the test Firebase backend. Each test builds a screen, types
 * with the type helper from AccountTest, clicks, and idles through TestUser so pending tasks
 * finish. It then reads the dialog that TestUser.dialog returns, field errors, or the database.
 * Accounts created with createUserWithEmailAndPassword are signed in right away, so tests that
 * need a signed-out screen call signOut first.
 */
package com.selvefen.glo3d.activity;

import static com.selvefen.glo3d.activity.TestUser.dialog;
import static com.selvefen.glo3d.activity.AccountTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.selvefen.glo3d.R;
import com.selvefen.glo3d.firebase.AuthRef;
import com.selvefen.glo3d.activity.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/** Rules and error paths of sign-in, sign-up and the username step. */
@RunWith(RobolectricTestRunner.class)
public class AccountRulesTest {

    @Test
    public void wrongPasswordKeepsLoginOpenWithTheError() {
        // Creating the account also signs it in. Signing out lets LoginActivity open on a
        // signed-out state.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("owner@example.com", "rightpass");
        TestUser.idle();
        FirebaseAuth.getInstance().signOut();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.et_email, "owner@example.com");
        type(login, R.id.et_password, "wrongpass");
        login.findViewById(R.id.email_sign_in_button).performClick();
        TestUser.idle();
        assertEquals(login.getString(R.string.sign_in_failed), dialog().getTitleView().getText().toString());
        assertEquals("The password is invalid.", dialog().getContentView().getText().toString());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        // A failed sign-in keeps the screen open and leaves no current user.
        assertFalse(login.isFinishing());
    }

    @Test
    public void registerNeedsTermsAnEmailAndALongPassword() {
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        CheckBox terms = register.findViewById(R.id.tv_terms_condition);
        EditText email = register.findViewById(R.id.et_email);
        EditText password = register.findViewById(R.id.et_password);
        password.setText("password1");
        register.findViewById(R.id.btn_sign_up).performClick();
        assertEquals("Please indicate that you accept the Terms and Conditions.", terms.getError().toString());

        terms.setChecked(true);
        register.findViewById(R.id.btn_sign_up).performClick();
        assertEquals(register.getString(R.string.error_field_required), email.getError().toString());

        email.setText("short@example.com");
        // "pass123" has 7 characters and is rejected. AccountTest registers with the 9-character
        // "password1".
        password.setText("pass123");
        register.findViewById(R.id.btn_sign_up).performClick();
        assertEquals(register.getString(R.string.error_invalid_password), password.getError().toString());
        TestUser.idle();
        // After idling, no user exists, so a rejected form never starts account creation.
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
    }

    @Test
    public void forgotPasswordForAnUnknownEmailFails() {
        ForgotActivity forgot = Robolectric.buildActivity(ForgotActivity.class).setup().get();
        type(forgot, R.id.ed_email, "nobody@example.com");
        forgot.findViewById(R.id.forgot_reset_button).performClick();
        TestUser.idle();
        assertEquals(forgot.getString(R.string.send_email_failed), dialog().getTitleView().getText().toString());
    }

    @Test
    public void usernameStepRefusesShortInvalidAndTakenNames() {
        // other1 already holds takenname, so the third name typed below collides with an existing
        // user.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("second@example.com", "secondpass");
        TestUser.idle();
        TestUser.otherUser("other1", "takenname");

        UsernameActivity screen = Robolectric.buildActivity(UsernameActivity.class).setup().get();
        TestUser.idle();
        TextView status = screen.findViewById(R.id.tv_username_indicator_status);
        type(screen, R.id.et_username, "abc");
        // The length and character checks answer as soon as the text changes, with no idling. The
        // duplicate answer comes only after the clock is moved on.
        assertEquals(screen.getString(R.string.username_short), status.getText().toString());
        type(screen, R.id.et_username, "a-b-c");
        assertEquals(screen.getString(R.string.username_invalid), status.getText().toString());
        type(screen, R.id.et_username, "takenname");
        // Advancing the main looper clock by 1300 ms lets the delayed duplicate lookup run and
        // report.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1300));
        assertEquals(screen.getString(R.string.username_duplicate), status.getText().toString());
        assertFalse(screen.findViewById(R.id.btn_save).isEnabled());
    }

    @Test
    public void serverAnswersDuplicateForATakenUsernameAndHomeSendsToWelcome() {
        // MainActivity is built later in this test, so the media-read permissions are granted
        // first, as AccountTest does before each of its tests.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_MEDIA_VIDEO);
        TestUser.otherUser("other1", "takenname");
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("late@example.com", "latepass1");
        TestUser.idle();
        String uid = AuthRef.getInstance().getUserId();
        // The new account's own record is given the name other1 already holds. This stands for the
        // server having assigned a duplicate.
        TestUser.db().getReference("gUsers").child(uid).child("username").setValue("takenname");

        UsernameActivity screen = Robolectric.buildActivity(UsernameActivity.class).setup().get();
        TestUser.idle();
        TextView status = screen.findViewById(R.id.tv_username_indicator_status);
        assertEquals(screen.getString(R.string.username_duplicate), status.getText().toString());
        assertFalse(screen.isFinishing());

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestUser.idle();
        // Faced with that duplicate, MainActivity signs the user out and starts WelcomeActivity.
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertEquals(WelcomeActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
