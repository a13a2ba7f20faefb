/*
 * Entry screen that signs a user in by email login, email registration, Google or Apple, and
 * reports RESULT_OK to its caller once an account is ready. Email paths run in LoginActivity or
 * RegisterActivity and come back through onActivityResult. Google sign-in also returns there, and
 * handleGmailSignIn turns it into a Firebase credential. Apple sign-in runs through Firebase's
 * provider flow in appleLogin. The Google and Apple paths both end in addUserListener, which waits
 * on the database user record until its usernameStatus is "valid", then saves the avatar URL and
 * token and finishes. These paths share mWaitingDialog and mUserListener, and Google and Apple
 * need the terms checkbox ticked first.
 */
package com.selvefen.glo3d.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.afollestad.materialdialogs.MaterialDialog;
import com.selvefen.glo3d.R;
import com.selvefen.glo3d.SensitivePermit;
import com.selvefen.glo3d.datapack.UserPack;
import com.selvefen.glo3d.dialog.DialogHelper;
import com.selvefen.glo3d.firebase.AuthRef;
import com.selvefen.glo3d.firebase.db.DbRef;
import com.selvefen.glo3d.utils.PrefManager;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.auth.OAuthProvider;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;

public class WelcomeActivity extends ScreenOnActivity {
    /**
     * Request codes let onActivityResult tell which started screen is returning, so each value
     * must stay distinct.
     */
    private static final int LOGIN_EMAIL_REQUEST = 2015;
    private static final int SIGN_IN_EMAIL_REQUEST = 2016;
    private static final int SIGN_IN_GMAIL_REQUEST = 2017;
    private static final int SIGN_IN_APPLE_REQUEST = 2018;

    /**
     * Built in onCreate with auto-management, so it connects and disconnects with this activity's
     * lifecycle; onClick passes it to the Google sign-in intent.
     */
    private GoogleApiClient mGoogleApiClient;
    /**
     * Terms checkbox whose tick gates Google and Apple sign-in; its error hint is cleared whenever
     * its state changes.
     */
    private CheckBox chkBoxTerms;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Configure Google Sign In
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.default_web_client_id))
                .requestEmail()
                .build();
        // The ID token requested in the options is what handleGmailSignIn exchanges for a Firebase
        // credential, and Google only issues it because requestIdToken is set.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .enableAutoManage(this, null)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .build();
        // init sets the content view, so views can only be looked up after it runs.
        init();

        // Check Permissions
        SensitivePermit sensitivePermit = new SensitivePermit(this);
        // If storage permission is refused, the activity finishes straight away.
        sensitivePermit.storagePermit((storagePermitted) -> {
            if (!storagePermitted) WelcomeActivity.this.finish();
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Google results are handled whatever the result code, because handleGmailSignIn decodes
        // cancellation and errors itself. Email login and registration only matter on RESULT_OK,
        // which is passed back to this screen's caller before closing. Other codes and results are
        // ignored.
        if (requestCode == SIGN_IN_GMAIL_REQUEST) {
            handleGmailSignIn(resultCode, intent);
        } else if (requestCode == SIGN_IN_EMAIL_REQUEST && resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        } else if (requestCode == LOGIN_EMAIL_REQUEST && resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
    }

    /**
     * init view
     */
    private void init() {
        setContentView(R.layout.activity_welcome);
        chkBoxTerms = findViewById(R.id.tv_terms_condition);

        // The clickable, coloured span runs from the first "Terms" to one character before the end
        // of the text. It therefore covers "Terms and Conditions" but not the closing period.
        String fullText = "By signing up, you confirm that you agree to Glo3D's Terms and Conditions.";
        Spannable spannable = Spannable.Factory.getInstance().newSpannable(fullText);

        int startIndex = spannable
                .toString()
                .indexOf("Terms");

        ClickableSpan clickableSpan = new ClickableSpan() {
            public void onClick(View textView) {
                Intent intent = new Intent(WelcomeActivity.this, TermsConditionActivity.class);
                intent.putExtra("mode", 0);
                startActivity(intent);
            }
        };

        spannable.setSpan(clickableSpan, startIndex, spannable.length() - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannable.setSpan(new ForegroundColorSpan(0xff1093f5), startIndex, spannable.length() - 1, 0);

        chkBoxTerms.setText(spannable);
        // LinkMovementMethod is what makes the ClickableSpan respond to taps inside the checkbox
        // text.
        chkBoxTerms.setMovementMethod(LinkMovementMethod.getInstance());

        // Any change of the check clears the error that was set when sign-in was tried without
        // accepting the terms.
        chkBoxTerms.setOnCheckedChangeListener((buttonView, isChecked) -> {
            chkBoxTerms.setError(null);
        });
    }

    public void onClick(View view) {
        // Email login and registration open their own screens without checking the terms box.
        // Google and Apple return early with an error on the box until it is ticked.
        if (view.getId() == R.id.btn_login) {
            Intent intent = new Intent(this, LoginActivity.class);
            startActivityForResult(intent, LOGIN_EMAIL_REQUEST);
        } else if (view.getId() == R.id.btn_sign_in) {
            startActivityForResult(new Intent(this, RegisterActivity.class), SIGN_IN_EMAIL_REQUEST);
        } else if (view.getId() == R.id.btn_google_sign_in) {
            if (!chkBoxTerms.isChecked()) {
                chkBoxTerms.setError("Please indicate that you accept the Terms and Conditions.");
                chkBoxTerms.requestFocus();
                return;
            }

            Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
            startActivityForResult(signInIntent, SIGN_IN_GMAIL_REQUEST);
        } else if (view.getId() == R.id.btn_apple_sign_in) {
            if (!chkBoxTerms.isChecked()) {
                chkBoxTerms.setError("Please indicate that you accept the Terms and Conditions.");
                chkBoxTerms.requestFocus();
                return;
            }
            // Apple sign-in only starts when the dialog's positive "Continue" button is pressed.
            DialogHelper.showAlertDialog(this, null,
                    "We suggest sharing your email with us.\n" +
                            "Please note if you don’t share your email with us during Apple login process, we won’t be able to connect your account with alternative login options in future.",
                    "Continue", null,
                    (dialog, which) -> appleLogin());
        }
    }

    private void appleLogin() {
        // Firebase treats Apple as a generic OAuth provider identified by "apple.com".
        OAuthProvider.Builder provider = OAuthProvider.newBuilder("apple.com");

        // Request read access to a user’s email and name.
        provider.setScopes(new ArrayList<String>() {{
            add("email");
            add("name");
        }});

        FirebaseAuth mFirebaseAuth = FirebaseAuth.getInstance();
        // A non-null pending result means a provider sign-in started earlier is still completing,
        // so it is reused rather than starting a second flow. This path shows no waiting dialog,
        // and a failure is only logged.
        Task<AuthResult> authResultTask = mFirebaseAuth.getPendingAuthResult();
        if (authResultTask != null) {
            // There's something already here! Finish the sign-in for your user.
            authResultTask
                    .addOnSuccessListener(new OnSuccessListener<AuthResult>() {
                        @Override
                        public void onSuccess(AuthResult authResult) {
                            onAppleSigninSuccess(authResult);
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            // Handle failure.
                            Log.w("apple-login", "checkPending:onFailure", e);
                        }
                    });
        } else {
            Log.d("apple-login", "pending: null");
            // The waiting dialog stays up until addUserListener finishes or a failure handler
            // dismisses it.
            mWaitingDialog = DialogHelper.showWaitingDialog(this,
                    getString(R.string.signing_in), getString(R.string.please_wait_dots));
            // There's no pending result so you need to start the sign-in flow.
            mFirebaseAuth.startActivityForSignInWithProvider(this, provider.build())
                    .addOnSuccessListener(
                            new OnSuccessListener<AuthResult>() {
                                @Override
                                public void onSuccess(AuthResult authResult) {
                                    onAppleSigninSuccess(authResult);
                                }
                            })
                    .addOnFailureListener(
                            new OnFailureListener() {
                                @Override
                                public void onFailure(@NonNull Exception e) {
                                    // Handle failure.
                                    Log.w("apple-login", "activitySignIn:onFailure", e);

                                    DialogHelper.dismissDialog(mWaitingDialog);
                                    DialogHelper.showAlertDialog(WelcomeActivity.this,
                                            getString(R.string.sign_in_failed), e.getMessage(),
                                            getString(R.string.ok));
                                }
                            });
        }
    }

    /**
     * Apple supplies no photo URL or Google ID token here, so the avatar URL and token saved later
     * are both empty strings.
     */
    private void onAppleSigninSuccess(AuthResult authResult) {
        FirebaseUser user = authResult.getUser();

        String uid = user.getUid();
        String email = user.getEmail();
        String avatarUrl = "";
        String userName = user.getDisplayName();
        String token = "";
        addUserListener(uid, email, avatarUrl, userName, token);
    }

    // Handle sign-in result.
    private void handleGmailSignIn(int result, Intent data) {
        // result is the activity result code. The switch below compares the sign-in result's
        // status code against the sign-in status codes.
        GoogleSignInResult signInResult = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
        // errorMsg only gets a value from the status switch below; if it stays empty, no alert is
        // shown.
        String errorMsg = "";
        if (signInResult.isSuccess()) {
            GoogleSignInAccount account = signInResult.getSignInAccount();
            mWaitingDialog = DialogHelper.showWaitingDialog(this,
                    getString(R.string.signing_in), getString(R.string.please_wait_dots));

            // The Google ID token is exchanged for a Firebase credential, and the access-token
            // argument is left null.
            AuthCredential credential = GoogleAuthProvider
                    .getCredential(account.getIdToken(), null);
            AuthRef.getInstance().signInWithCredential(credential)
                    .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                        @Override
                        public void onComplete(@NonNull Task<AuthResult> task) {
                            // Success also requires AuthRef to report a logged-in user; otherwise
                            // the failure branch shows the task's exception message.
                            if (task.isSuccessful() && AuthRef.getInstance().isLogin()) {
                                String uid = task.getResult().getUser().getUid();
                                String email = task.getResult().getUser().getEmail();
                                // If the Firebase user has no email, the address on the Google
                                // account is used instead.
                                if (TextUtils.isEmpty(email)) {
                                    if (account != null) {
                                        email = account.getEmail();
                                    }
                                }
                                // accounts without a profile photo have no photo url
                                String avatarUrl = account.getPhotoUrl() != null
                                        ? account.getPhotoUrl().toString() : "";
                                String userName = task.getResult().getUser().getDisplayName();
                                // The Google ID token is what gets stored as the account token
                                // once the user record is valid.
                                String token = account.getIdToken();
                                addUserListener(uid, email, avatarUrl, userName, token);
                            } else {
                                // sign in was not successful
                                DialogHelper.dismissDialog(mWaitingDialog);
                                DialogHelper.showAlertDialog(WelcomeActivity.this,
                                        getString(R.string.sign_in_failed), task.getException().getMessage(),
                                        getString(R.string.ok));
                            }
                        }
                    });
        } else {
            String localErrorMsg = "";
            // Known status codes map to localized messages shown in an alert: SIGN_IN_REQUIRED
            // gives the account message, SIGN_IN_FAILED the network message, and SIGN_IN_CANCELLED
            // the cancel message. Any other code shows only a toast with the activity result code.
            // It shows nothing when that code is 0, which is RESULT_CANCELED.
            switch (signInResult.getStatus().getStatusCode()) {
                case CommonStatusCodes.SIGN_IN_REQUIRED: {
                    localErrorMsg = getString(R.string.msg_error_sign_in_account);
                }
                break;
                case GoogleSignInStatusCodes.SIGN_IN_FAILED: {
                    localErrorMsg = getString(R.string.msg_error_sign_in_network);
                }
                break;
                case GoogleSignInStatusCodes.SIGN_IN_CANCELLED: {
                    localErrorMsg = getString(R.string.sign_in_canceled);
                }
                break;
                default: {
                    if (result != 0)
                        Toast.makeText(this, "error code : " + result, Toast.LENGTH_LONG).show();
                }
                break;
            }

            if (!localErrorMsg.isEmpty()) {
                errorMsg = localErrorMsg;
            }

            if (!errorMsg.isEmpty())
                DialogHelper.showAlertDialog(this, getString(R.string.sign_in_failed),
                        errorMsg, getString(R.string.ok));
        }
    }


    /**
     * Kept so onDestroy can detach it if the activity closes before the user record becomes valid.
     */
    private ValueEventListener mUserListener;
    /**
     * Shared by the Google and Apple flows and dismissed by their failure handlers and by the
     * final success path.
     */
    private MaterialDialog mWaitingDialog;

    /**
     * The listener fires on the first read and on each later change of the user node, and it keeps
     * waiting while usernameStatus is anything but "valid". Once the status is valid, it removes
     * itself first so later changes cannot repeat the save and finish. It then stores the avatar
     * URL and token in PrefManager and finishes with RESULT_OK. A database cancellation dismisses
     * the waiting dialog and shows the error, leaving the screen open.
     */
    private void addUserListener(String uid, String email, String avatarUrl, String userName, String token) {
        mUserListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Get user value
                UserPack user = new UserPack();
                user.fillFromDataSnapshot(dataSnapshot);

                if ("valid".equals(user.usernameStatus)) {
                    DbRef.getInstance().getUserRef().removeEventListener(this);

                    PrefManager prefManager = new PrefManager(WelcomeActivity.this);
                    prefManager.saveUserAvatarUrl(avatarUrl);
                    prefManager.saveAccountToken(token);

                    DialogHelper.dismissDialog(mWaitingDialog);

                    setResult(RESULT_OK);
                    finish();
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                DialogHelper.dismissDialog(mWaitingDialog);
                DialogHelper.showAlertDialog(WelcomeActivity.this,
                        getString(R.string.sign_in_failed), databaseError.getMessage(),
                        getString(R.string.ok));
            }
        };
        DbRef.getInstance().getUserRef().addValueEventListener(mUserListener);
    }


    @Override
    public void onDestroy() {
        // The listener is only set once a Google or Apple sign-in has succeeded; detaching it here
        // stops a listener that is still waiting from outliving the activity.
        if (mUserListener != null) {
            DbRef.getInstance().getUserRef().removeEventListener(mUserListener);
        }
        super.onDestroy();
    }
}
