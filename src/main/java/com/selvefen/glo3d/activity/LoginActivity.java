/*
 * Email and password sign-in screen. It checks the fields, then signs in through AuthRef behind a
 * waiting dialog. On success it can store the credentials with a nickname in PrefManager, then
 * returns RESULT_OK and finishes. A picker lists stored logins: choosing one fills the fields and
 * starts sign-in, and deleting one removes it by index.
 */
package com.selvefen.glo3d.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;

import com.afollestad.materialdialogs.MaterialDialog;
import com.selvefen.glo3d.R;
import com.selvefen.glo3d.dialog.DialogHelper;
import com.selvefen.glo3d.dialog.ListDialogV2;
import com.selvefen.glo3d.dto.LoginUser;
import com.selvefen.glo3d.firebase.AuthRef;
import com.selvefen.glo3d.utils.PrefManager;
import com.selvefen.glo3d.utils.Utility;
import com.selvefen.glo3d.view.IconEditText;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.List;

public class LoginActivity extends ScreenOnActivity {
    private IconEditText etEmail;
    private IconEditText etPassword;
    private IconEditText etNickname;
    private CheckBox chkRemember;
    /**
     * Holds the stored login list used by both the picker and the sign-in success path.
     */
    private PrefManager mPref;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        setupToolbar();
        mPref = new PrefManager(this);
        List<LoginUser> list = mPref.getLoginUsers();
        // With no stored logins the picker button is hidden. INVISIBLE keeps its space in the
        // layout.
        if(list.isEmpty()){
            findViewById(R.id.previous_email_sign_in_button).setVisibility(View.INVISIBLE);
        }
        chkRemember = findViewById(R.id.chk_remember);
        etNickname = findViewById(R.id.et_nickname);
        etPassword = findViewById(R.id.et_password);
        etEmail = findViewById(R.id.et_email);
        etEmail.enableClearTextIcon();
        // The nickname field is shown only while "remember" is checked, because the nickname is
        // stored only in that case.
        chkRemember.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if(isChecked){
                findViewById(R.id.nickname).setVisibility(View.VISIBLE);
            }else{
                findViewById(R.id.nickname).setVisibility(View.GONE);
            }
        });
    }

    private void setupToolbar() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_left_white_24dp);
    }

    /**
     * Chooses an action from the clicked view's id: sign in, open the reset screen, or show the
     * stored-login picker.
     */
    public void onClick(View v){
        if(v.getId() == R.id.email_sign_in_button){
            Utility.hideKeyboard(LoginActivity.this);
            attemptLogin();
        }else if(v.getId() == R.id.forgot_sign_in_Button){
            Intent i = new Intent(this, ForgotActivity.class);
            startActivity(i);
        }else if(v.getId() == R.id.previous_email_sign_in_button){
            // Kept final so onSelect can map the dialog index back to the same LoginUser the items
            // were built from.
            final List<LoginUser> list = mPref.getLoginUsers();
            ArrayList<SpannableString> items = new ArrayList<>();
            for(LoginUser item : list){
                items.add(ListDialogV2.Companion.getItem(item.getNickname(),item.getEmail()));
            }
            ListDialogV2 dialog = new ListDialogV2(this, new ListDialogV2.ListDialogListener() {
                @Override
                public void onDelete(MaterialDialog dialog, int index,SpannableString text) {
                    // Deletes by position in the stored list, then closes the dialog without
                    // rebuilding it.
                    mPref.deleteLoginUser(index);
                    DialogHelper.dismissDialog(dialog);
                }

                @Override
                public void onSelect(MaterialDialog dialog, int index,SpannableString text) {
                    DialogHelper.dismissDialog(dialog);
                    // Fills every field from the chosen entry and signs in at once, running the
                    // same checks as a manual attempt.
                    LoginUser selectedUser = list.get(index);
                    etEmail.setText(selectedUser.getEmail());
                    etPassword.setText(selectedUser.getPass());
                    etNickname.setText(selectedUser.getNickname());
                    attemptLogin();
                }
            });
            dialog.show("Select",items);
        }
    }

    /**
     * Checks run in order, and the first one that fails sets its error and stops. A password must
     * be longer than 4 characters, so "abcd" is rejected and "abcde" accepted.
     */
    private void attemptLogin() {
        String email    = etEmail.getEditableText().toString();
        String password = etPassword.getEditableText().toString();
        if (TextUtils.isEmpty(email)) {
            etEmail.setError(getString(R.string.error_field_required));
            return;
        }
        if (!isEmailValid(email)) {
            etEmail.setError(getString(R.string.error_invalid_email));
            return;
        }
        if (TextUtils.isEmpty(password)) {
            etPassword.setError(getString(R.string.error_field_required));
            return;
        }
        if (!isPasswordValid(password)) {
            etPassword.setError(getString(R.string.error_invalid_password));
            return;
        }
        final MaterialDialog dialog = DialogHelper.showWaitingDialog(this,
                getString(R.string.please_wait_dots),
                getString(R.string.authenticating_dots));
        AuthRef.getInstance()
                .signInWithEmailAndPassword(email, password)
                .addOnCompleteListener(this, task -> {
                    DialogHelper.dismissDialog(dialog);
                    // Success needs both a successful task and AuthRef reporting a signed-in user;
                    // otherwise the exception message is shown.
                    if (task.isSuccessful() && AuthRef.getInstance().isLogin()) {
                        // Credentials and nickname are stored only when "remember" is checked.
                        if(chkRemember.isChecked()){
                            LoginUser lu = new LoginUser(email,password,
                                    etNickname.getEditableText().toString());
                            mPref.insertNewLoginUser(lu);
                        }
                        // The password is passed to saveAccountToken on each successful sign-in,
                        // whether or not "remember" is checked.
                        mPref.saveAccountToken(password);
                        setResult(RESULT_OK);
                        finish();
                    } else {
                        DialogHelper.showAlertDialog(LoginActivity.this,
                                getString(R.string.sign_in_failed),
                                task.getException().getMessage(),
                                getString(R.string.ok));
                    }
                });
    }

    /**
     * Only checks for '@'. For example "x@y" passes.
     */
    private boolean isEmailValid(String email) {
        return email.contains("@");
    }

    private boolean isPasswordValid(String password) {
        return password.length() > 4;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home)
            finish();
        return true;
    }

    private void sendConfirmationEmail(){
        final MaterialDialog waitingDialog =
                DialogHelper.showWaitingDialog(LoginActivity.this,
                        getString(R.string.please_wait_dots),
                        getString(R.string.sending_email));
        AuthRef.getInstance().sendEmailVerification()
                .addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                DialogHelper.dismissDialog(waitingDialog);
                DialogHelper.showAlertDialog(LoginActivity.this,
                        getString(R.string.confirmation_email),
                        getString(R.string.confirmation_email_has_been_sent),
                        getString(R.string.ok));
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                DialogHelper.dismissDialog(waitingDialog);
                DialogHelper.showAlertDialog(LoginActivity.this,
                        getString(R.string.confirmation_email),
                        getString(R.string.confirmation_email_not_send),
                        getString(R.string.ok));
            }
        });
    }
}
