/*
 * Password-reset screen. It checks the entered email, asks AuthRef to send a reset email, and
 * shows a waiting dialog until the task completes. It then shows a result dialog whose OK button
 * closes the screen only after a successful send, so after a failure the user stays on the screen
 * to try again.
 */
package com.selvefen.glo3d.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.selvefen.glo3d.R;
import com.selvefen.glo3d.dialog.DialogHelper;
import com.selvefen.glo3d.firebase.AuthRef;
import com.selvefen.glo3d.view.IconEditText;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

public class ForgotActivity extends ScreenOnActivity {

    /**
     * Email field with a clear-text icon, read when the reset button is pressed.
     */
    private IconEditText etEmail;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot);
        setupToolbar();
        etEmail = findViewById(R.id.ed_email);
        etEmail.enableClearTextIcon();
        findViewById(R.id.forgot_reset_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptSendResetPass();
            }
        });
    }

    private void setupToolbar() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_left_white_24dp);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home arrow closes the screen. True is returned for every item, so no menu item is
        // passed on.
        if (item.getItemId() == android.R.id.home)
            finish();
        return true;
    }
    /**
     * Clears any earlier error first. An empty field gives "required" and text without "@" gives
     * "invalid". Either case puts focus on the field and sends nothing.
     */
    private void attemptSendResetPass() {
        etEmail.setError(null);
        String email = etEmail.getEditableText().toString();
        View focusView = null;
        boolean cancel = false;
        if (TextUtils.isEmpty(email)) {
            etEmail.setError(getString(R.string.error_field_required));
            focusView = etEmail;
            cancel = true;
        } else if (!isEmailValid(email)) {
            etEmail.setError(getString(R.string.error_invalid_email));
            focusView = etEmail;
            cancel = true;
        }
        if (cancel) {
            focusView.requestFocus();
        } else {
            // Kept final so the completion callback can dismiss it.
            final MaterialDialog waitingDialog =
                    DialogHelper.showWaitingDialog(ForgotActivity.this,
                            getString(com.selvefen.glo3d.R.string.please_wait_dots),
                            getString(com.selvefen.glo3d.R.string.sending_email_dots));
            AuthRef.getInstance()
                    .sendPasswordResetEmail(email)
                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                            // The waiting dialog is closed before the result dialog opens, so the
                            // two never stack.
                            DialogHelper.dismissDialog(waitingDialog);
                            String title = null;
                            String msg = null;
                            MaterialDialog.SingleButtonCallback cb = null;
                            if (task.isSuccessful()) {
                                title = getString(com.selvefen.glo3d.R.string.reset_email_sent);
                                msg = getString(com.selvefen.glo3d.R.string.msg_if_account_exist_sent_resetting_email);
                                // Only the success path attaches a callback, so OK closes the
                                // activity after a sent email but only dismisses the dialog after
                                // a failure.
                                cb = mFinish;
                            } else {
                                title = getString(com.selvefen.glo3d.R.string.send_email_failed);
                                // On failure the task's exception message is shown as is.
                                msg = task.getException().getMessage();
                            }
                            DialogHelper.showAlertDialog(
                                    ForgotActivity.this,
                                    title,
                                    msg,
                                    getString(com.selvefen.glo3d.R.string.ok),
                                    null,
                                    cb);
                        }
                    });
        }
    }
    /**
     * Only checks for an '@' character. For example "a@b" passes and "ab" fails.
     */
    private boolean isEmailValid(String email) {
        return email.contains("@");
    }

    /**
     * Closes the activity when the success dialog's button is pressed.
     */
    private final MaterialDialog.SingleButtonCallback mFinish =
            new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(@NonNull MaterialDialog dialog,
                                    @NonNull DialogAction which) {
                    finish();
                }
            };


}
