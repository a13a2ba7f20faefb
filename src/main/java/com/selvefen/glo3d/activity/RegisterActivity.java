/*
 * Handles sign-up: validates the terms checkbox, email and password, then creates an account
 * through AuthRef while a waiting dialog is shown. Once account creation succeeds, a value
 * listener on DbRef's user node stays attached until the user record reports a username status of
 * "valid". At that point it stores a token with PrefManager, detaches itself and finishes with
 * RESULT_OK. The same waiting dialog field is opened in createAccount and closed by whichever
 * callback ends the attempt, and onDestroy detaches the listener if the screen closes first.
 */
package com.selvefen.glo3d.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.method.PasswordTransformationMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.selvefen.glo3d.R;
import com.selvefen.glo3d.datapack.UserPack;
import com.selvefen.glo3d.dialog.DialogHelper;
import com.selvefen.glo3d.firebase.AuthRef;
import com.selvefen.glo3d.firebase.db.DbInteractor;
import com.selvefen.glo3d.firebase.db.DbRef;
import com.selvefen.glo3d.utils.PrefManager;
import com.selvefen.glo3d.utils.Utility;
import com.selvefen.glo3d.view.IconEditText;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

public class RegisterActivity extends ScreenOnActivity {

    private final DbInteractor mDb = DbInteractor.getInstance();

    private IconEditText etEmail, etPassword;
    private CheckBox chkBoxTerms;
    /**
     * Opened by createAccount and sendConfirmationEmailَAndLogout's caller flow, and dismissed
     * from the auth and database callbacks, so it must be assigned before any of those callbacks
     * can run.
     */
    private MaterialDialog mWaitingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        setupToolbar();
        etEmail = findViewById(R.id.et_email);
        etPassword = findViewById(R.id.et_password);

        etEmail.enableClearTextIcon();
        etPassword.setDrawableClickListener(new IconEditText.DrawableClickListener() {
            // Visibility state lives in the listener itself, so it starts hidden on every onCreate
            // and flips on each tap of the right-hand icon.
            private boolean seePass = false;
            @Override
            public void onClick(IconEditText.DrawablePosition target) {
                if(target == IconEditText.DrawablePosition.RIGHT) {
                    seePass = !seePass;
                    // Index 2 of getCompoundDrawables is the right drawable; its bounds are copied
                    // because setCompoundDrawables, unlike the intrinsic-bounds variant, draws
                    // with whatever bounds the drawable already has.
                    Drawable seePassIcon = etPassword.getCompoundDrawables()[2];
                    Drawable newDrawable = ContextCompat.getDrawable(RegisterActivity.this
                            , seePass ? R.drawable.ic_eye_off_gray_24dp :R.drawable.ic_eye_gray_24dp);
                    // A null transformation shows the password as plain text, while a fresh
                    // PasswordTransformationMethod masks it again.
                    etPassword.setTransformationMethod(seePass ? null : new PasswordTransformationMethod());
                    newDrawable.setBounds(seePassIcon.getBounds());
                    // Only the right slot is set, so any left, top or bottom drawable on this
                    // field is cleared by each toggle.
                    etPassword.setCompoundDrawables(null, null, newDrawable, null);
                    etPassword.invalidate();
                }
            }
        });
        findViewById(R.id.btn_sign_up).setOnClickListener(view -> attemptRegister());
        chkBoxTerms = findViewById(R.id.tv_terms_condition);

        String policyText = "By signing up, you confirm that you agree to Glo3D's Terms and Conditions.";
        Spannable spanPolicyText = Spannable.Factory.getInstance().newSpannable(policyText);
        // The clickable and coloured range runs from "Terms" to one character before the end, so
        // the closing period stays plain text.
        int start = spanPolicyText.toString().indexOf("Terms");
        spanPolicyText.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intent it = new Intent(RegisterActivity.this, TermsConditionActivity.class);
                it.putExtra("mode", 0);
                startActivity(it);
            }
        }, start, spanPolicyText.length() - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        // Change color for a part of text
        spanPolicyText.setSpan(new ForegroundColorSpan(0xff1093f5), // color #1093f5
                start, spanPolicyText.length() - 1, 0);

        chkBoxTerms.setText(spanPolicyText);
        // LinkMovementMethod is what lets taps reach the ClickableSpan; without it the link text
        // would not respond.
        chkBoxTerms.setMovementMethod(LinkMovementMethod.getInstance());
        chkBoxTerms.setOnCheckedChangeListener((compoundButton, b) -> {
            // Clears the error set by attemptRegister as soon as the box changes state, whether it
            // is checked or unchecked.
            chkBoxTerms.setError(null);
        });
    }

    private void setupToolbar() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true); // enable touch action bar back
        actionBar.setDisplayHomeAsUpEnabled(true); // add back arrow
        actionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_left_white_24dp);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        // Returns true for every item, so menu selections never fall through to the superclass.
        return true;
    }

    /**
     * Checks run in a fixed order (terms, then email, then password), and each failure returns at
     * once, so only the first problem gets an error message.
     */
    private void attemptRegister() {
        Utility.hideKeyboard(this);
        if(!chkBoxTerms.isChecked()) {
            chkBoxTerms.setError("Please indicate that you accept the Terms and Conditions.");
            chkBoxTerms.requestFocus();
            return;
        }
        String email = etEmail.getEditableText().toString();
        String password = etPassword.getEditableText().toString();

        // Email validation
        if(TextUtils.isEmpty(email) || !isEmailValid(email)) {
            // An empty field gets the "required" message; non-empty text that fails the format
            // check gets the "invalid" message.
            int strRes = TextUtils.isEmpty(email)
                    ? R.string.error_field_required
                    : R.string.error_invalid_email;
            etEmail.setError(getString(strRes));
            return;
        }

        // Password validation
        if(TextUtils.isEmpty(password) || !isPasswordValid(password)) {
            int strRes = TextUtils.isEmpty(password)
                    ? R.string.error_field_required
                    : R.string.error_invalid_password;
            etPassword.setError(getString(strRes));
            return;
        }

        // All is ok!
        createAccount(email, password);
    }

    private void createAccount(String email, String password) {
        // On success the dialog is left open here and is closed later by mUserListener, so the
        // user keeps waiting until the user node has loaded.
        mWaitingDialog = DialogHelper.showWaitingDialog(this
                        , getString(R.string.please_wait_dots)
                        , getString(R.string.make_new_account_dots));

        AuthRef.getInstance().createUserWithEmailAndPassword(email, password)
                .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(Task<AuthResult> task) {
                        if(!task.isSuccessful()) { // fail
                            DialogHelper.dismissDialog(mWaitingDialog);
                            // Shows the exception's own message in the alert, so the user sees the
                            // auth service's reason text.
                            String errMsg = task.getException().getMessage();
                            DialogHelper.showAlertDialog(RegisterActivity.this
                                    , getString(R.string.sign_up_field)
                                    , errMsg
                                    , getString(R.string.ok));
                        } else {
                            // Set listener to user node
                            DbRef.getInstance().getUserRef().addValueEventListener(mUserListener);
                        }
                    }
                });
    }

    /**
     * Fires once with the current user node and again on every change to it. Each call closes the
     * waiting dialog, but the screen only finishes once usernameStatus equals "valid"; any other
     * status leaves the listener attached and waiting for the next update.
     */
    private final ValueEventListener mUserListener = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            runOnUiThread(() -> DialogHelper.dismissDialog(mWaitingDialog));
            UserPack user = new UserPack();
            user.fillFromDataSnapshot(dataSnapshot);
            // Calling equals on the literal keeps this check from throwing when usernameStatus is
            // null.
            if("valid".equals(user.usernameStatus)) {
                // Save the account information on pref for auto login next time
                new PrefManager(RegisterActivity.this)
                        .saveAccountToken(etPassword.getEditableText().toString());

                // Release listener
                DbRef.getInstance().getUserRef().removeEventListener(this);

                // Finish current activity and back to previous screen
                setResult(Activity.RESULT_OK);
                finish();
            }
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {
            // Cancellation closes the dialog and reports the database error, but leaves the screen
            // open so the user can try again.
            DialogHelper.dismissDialog(mWaitingDialog);
            DialogHelper.showAlertDialog(RegisterActivity.this
                    , getString(R.string.sign_up_field)
                    , databaseError.getMessage()
                    , getString(R.string.ok));
        }
    };

    /**
     * Asks AuthRef to send a verification email, then closes the waiting dialog. On success,
     * confirming the alert sets RESULT_OK and finishes through positiveClick; on failure an alert
     * is shown and the screen stays open.
     */
    private void sendConfirmationEmailَAndLogout() {
        MaterialDialog.SingleButtonCallback positiveClick = new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(MaterialDialog dialog, DialogAction which) {
                setResult(Activity.RESULT_OK);
                finish();
            }
        };

        AuthRef.getInstance().sendEmailVerification().addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                DialogHelper.dismissDialog(mWaitingDialog);
                if(task.isSuccessful()) {
                    DialogHelper.showAlertDialog(RegisterActivity.this
                            , getString(R.string.account_create)
                            , getString(R.string.confirmation_email_has_been_sent)
                            , getString(R.string.ok)
                            , ""
                            , positiveClick);
                } else {
                    DialogHelper.showAlertDialog(RegisterActivity.this
                            , getString(R.string.account_create)
                            , getString(R.string.msg_sing_up_failed)
                            , getString(R.string.ok));
                }
            }
        });
    }

    private boolean isEmailValid(String email) {
        // Only checks for an '@', so for example "a@b" passes.
        return email.contains("@");
    }

    private boolean isPasswordValid(String password) {
        // Requires at least eight characters: "abcdefgh" (length 8) passes, while "abcdefg"
        // (length 7) fails.
        return password.length() > 7;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaches the user listener even if registration never reached it, so updates to the user
        // node cannot call back into a destroyed activity.
        DbRef.getInstance().getUserRef().removeEventListener(mUserListener);
    }
}
