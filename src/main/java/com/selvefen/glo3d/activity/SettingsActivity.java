/*
 * Settings screen that reads stored preferences into its views on creation and writes toggle
 * changes back to PrefManager as soon as they happen. It shows the size of the internal cache
 * folder and can clear it on a background task, recomputing the size afterwards. It also sends a
 * password-reset email for the signed-in user, and deletes the account through Firebase, then
 * signs out of Google and clears local data. Watermark text is only persisted, locally and through
 * DbInteractor, when the activity is destroyed and the membership allows editing.
 */
package com.selvefen.glo3d.activity;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import com.afollestad.materialdialogs.MaterialDialog;
import com.selvefen.glo3d.R;
import com.selvefen.glo3d.datapack.MembershipPack;
import com.selvefen.glo3d.datapack.ProfilePack;
import com.selvefen.glo3d.dialog.DialogHelper;
import com.selvefen.glo3d.firebase.AuthRef;
import com.selvefen.glo3d.firebase.db.DbInteractor;
import com.selvefen.glo3d.utils.PrefManager;
import com.selvefen.glo3d.utils.SaveManager;
import com.selvefen.glo3d.utils.Utility;
import com.selvefen.glo3d.view.SeekbarWithIntervals;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.firebase.auth.FirebaseUser;

import java.io.File;
import java.text.DecimalFormat;

public class SettingsActivity extends ScreenOnActivity {
    private TextView tvCacheUsedSpace, tvResetPassword;
    private SeekbarWithIntervals sbiUploadQuality, sbiUploadSize, sbiEditPreviewResolution;
    private CheckBox chkSaveExport;
    private Switch swchUploadViaWifi;
    private Switch switchWatermark;
    private EditText etWatermark;

    /**
     * Shared by clearing the cache, resetting the password and deleting the account; each flow
     * assigns it before starting work and dismisses it in its completion callback.
     */
    private MaterialDialog mWaitingDialog;
    private SaveManager mSaveMgr;
    private PrefManager mPrefMgr;

    /**
     * Built in initManageAccount and needed by onDeletedAccount to sign out of Google.
     */
    private GoogleApiClient mGoogleApiClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        setupToolbar();

        mSaveMgr = new SaveManager(this);
        mPrefMgr = new PrefManager(this);

        initViews();
        initSpaceManageItem();
        initManageAccount();
    }

    private void setupToolbar() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true); // enable touch action bar back
        actionBar.setDisplayHomeAsUpEnabled(true); // add back arrow
        actionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_left_white_24dp);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.text_button, menu);
        MenuItem item = menu.findItem(R.id.action_text_button);
        // Sets the condensed title of the text menu item to the app version with a "v" prefix.
        item.setTitleCondensed(Utility.getVersion("v"));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        } else if(item.getItemId() == R.id.action_text_button) {
            // Show build number
            Toast.makeText(this, Utility.getBuildNumber(this), Toast.LENGTH_SHORT).show();
        }
        return true;
    }

    private void initViews() {
        tvCacheUsedSpace = findViewById(R.id.tv_cache_used_space);
        tvResetPassword = findViewById(R.id.tv_reset_password);
        sbiUploadQuality = findViewById(R.id.sbi_upload_quality);
        sbiUploadSize = findViewById(R.id.sbi_upload_size);
        sbiEditPreviewResolution = findViewById(R.id.sbi_edit_preview_size);
        swchUploadViaWifi = findViewById(R.id.swch_upload_via_wifi);

        chkSaveExport = findViewById(R.id.chk_save_export);

        chkSaveExport.setChecked(mPrefMgr.isSaveExport());
        swchUploadViaWifi.setChecked(mPrefMgr.isUploadViaWifi());

        switchWatermark = findViewById(R.id.switch_watermark_text);
        etWatermark = findViewById(R.id.et_watermark);
        // Starts from the stored watermark so saveChanges can tell whether the user edited it.
        etWatermark.setText(mPrefMgr.getUserProfile().watermarkContent);

        // Action listener
        swchUploadViaWifi.setOnCheckedChangeListener((compoundBtn, b) -> {
            mPrefMgr.setUploadViaWifi(b);
        });
        chkSaveExport.setOnCheckedChangeListener((compoundBtn, b) -> {
            mPrefMgr.setSaveExport(b);
        });
    }

    private void initSpaceManageItem() {
        // Get used space size
        String intPath = mSaveMgr.getIntPath();
        File cacheDir = new File(intPath);
        // Folder size is divided by 1024² and shown with one decimal; for example 1,572,864
        // becomes 1.5, displayed as "1.5 MB".
        double size = mSaveMgr.getFolderSize(cacheDir) / Math.pow(1024, 2);

        // Convert double to String
        DecimalFormat df = new DecimalFormat("0.0");
        tvCacheUsedSpace.setText(df.format(size).concat(" MB"));
    }

    public void clearCache(View v) {
        // Clearing is refused while the upload queue still has entries, so the files it needs are
        // not deleted mid-upload.
        if(new PrefManager(this).getUploadModelQueue().size() > 0) {
            DialogHelper.showAlertDialog(this
                    , "Uploading"
                    , "You need to complete upload process before you start clear cache."
                    , "Ok");
            return;
        }
        getClearCacheTask().execute();
    }

    private AsyncTask<Void, Integer, Void> getClearCacheTask() {
        // Run the task in background
        return new AsyncTask<Void, Integer, Void>() {
            // Filled in onPreExecute on the UI thread before doInBackground uses them.
            private File cacheDir;
            private int remindFile, totalFileCount;

            @Override
            protected void onPreExecute() {
                // Set delete flag
                mPrefMgr.setAutoStep(null);

                String intPath = mSaveMgr.getIntPath();
                cacheDir = new File(intPath);

                mWaitingDialog = DialogHelper.showWaitingDialog(SettingsActivity.this
                        , getString(R.string.please_wait_dots)
                        , getString(R.string.clear_cache));
            }

            @Override
            protected Void doInBackground(Void... param) {
                // Both counters start at the total file count, and remindFile then counts down
                // once per deletion.
                remindFile = totalFileCount = mSaveMgr.getFileCount(cacheDir);
                deleteFiles(cacheDir);

                // Wait a moment to clear cache completely
                try {
                    Thread.sleep(700);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                return null;
            }

            private void deleteFiles(File dir) {
                for (File f : dir.listFiles()) {
                    if(f.isFile()) {
                        // Keep thumbnails
                        if(!f.getAbsolutePath().contains("thumb.jpg")) {
                            f.delete();
                            // Publishes how many files have been deleted so far: with 10 files,
                            // the first deletion lowers remindFile to 9 and publishes 1.
                            publishProgress(totalFileCount - --remindFile); // fake progress
                        }
                    } else {
                        // Recurses into subfolders but only deletes files, so the folder tree
                        // itself stays in place.
                        deleteFiles(f);
                    }
                }
            }

            @Override
            protected void onPostExecute(Void v) {
                DialogHelper.dismissDialog(mWaitingDialog);
                // Runs on the UI thread after the pause, refreshing the size label to reflect what
                // remains.
                initSpaceManageItem();
            }
        };
    }

    public void resetPassword(View v) {
        // Runs only when the dialog's confirm button is pressed, and only then shows the waiting
        // dialog and sends the email.
        MaterialDialog.SingleButtonCallback confirmCallback = (dialog, which) -> {
            mWaitingDialog = DialogHelper.showWaitingDialog(this
                    , getString(R.string.please_wait_dots)
                    , getString(R.string.sending_email_dots));

            // The email is sent to the address AuthRef reports, while the confirmation text below
            // uses the address stored in PrefManager.
            String email = AuthRef.getInstance().getEmail();
            AuthRef.getInstance().sendPasswordResetEmail(email)
                    .addOnCompleteListener(task -> {
                DialogHelper.dismissDialog(mWaitingDialog);

                String dialogTitle, dialogMessage;
                if(task.isSuccessful()) {
                    dialogTitle = getString(R.string.reset_email_sent);
                    dialogMessage = getString(R.string.msg_sent_resetting_email);
                } else {
                    dialogTitle = getString(R.string.send_email_failed);
                    // On failure the alert shows the exception's own message.
                    dialogMessage = task.getException().getMessage();
                }
                DialogHelper.showAlertDialog(this
                        , dialogTitle
                        , dialogMessage
                        , getString(R.string.ok));
            });
        };
        DialogHelper.showAlertDialog(this
                , "Confirm!"
                , "We send email instructions to " + mPrefMgr.getUser().email + " to reset password."
                , "Reset password"
                , "Cancel"
                , confirmCallback);
    }

    private void initManageAccount() {
        // Code init google api client for google account
        GoogleSignInOptions gso = new GoogleSignInOptions
                .Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.default_web_client_id))
                .requestEmail()
                .build();

        // enableAutoManage ties the client's connect and disconnect to this activity's lifecycle,
        // so it is connected when onDeletedAccount signs out.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .enableAutoManage(this, null)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .build();
    }

    public void deleteAccount(View v) {
        // The user is captured before the dialog opens, so the confirm callback deletes the
        // account that was signed in when the button was pressed.
        FirebaseUser currentUser = AuthRef.getInstance().getCurrentUser();

        DialogHelper.showConfirmDeleteAccountDialog(this, (dialog, which) -> {
            // Dismiss confirmation dialog
            DialogHelper.dismissDialog(dialog);

            // Show loading anim
            mWaitingDialog = DialogHelper.showWaitingDialog(SettingsActivity.this
                    , getString(R.string.please_wait_dots)
                    , getString(R.string.delete_account));

            // Delete account
            currentUser.delete()
                    .addOnSuccessListener(vs -> onDeletedAccount())
                    .addOnFailureListener(e -> {
                        DialogHelper.dismissDialog(mWaitingDialog);
                        DialogHelper.showAlertDialog(SettingsActivity.this
                                , "Error"
                                , e.getMessage()
                                , "Ok");
                    });
        });
    }

    /**
     * Starts the Google sign-out, then signs out of Firebase right away without waiting for it.
     * When the Google result arrives, it clears the cache files and logged-in preferences, then
     * waits 5 seconds before closing the dialog and finishing with RESULT_OK.
     */
    private void onDeletedAccount() {
        // Sign out Google account (if current user login by Google account)
        Auth.GoogleSignInApi.signOut(mGoogleApiClient).setResultCallback(
                status -> {
                    // Clear old cache files
                    new SaveManager(SettingsActivity.this).clearCache();
                    new PrefManager(SettingsActivity.this).logout();

                    new Handler().postDelayed(() -> {
                        DialogHelper.dismissDialog(mWaitingDialog);
                        setResult(Activity.RESULT_OK);
                        finish();
                    }, 5000);
        });

        // Sign out Firebase account
        AuthRef.getInstance().logout();
    }

    /**
     * Only writes when the membership allows watermark editing, has days remaining, and the text
     * differs from the stored value; otherwise the edit is dropped.
     */
    private void saveChanges() {
        String watermark = etWatermark.getEditableText().toString();
        ProfilePack profilePack = mPrefMgr.getUserProfile();
        MembershipPack membershipPack = mPrefMgr.getMembership();

        if(membershipPack.watermarkIsEditable()
                && membershipPack.getRemainDays() > 0
                && !watermark.equals(profilePack.watermarkContent)) {
            profilePack.watermarkContent = watermark;
            mPrefMgr.setUserProfile(profilePack);

            // The local profile is saved first, then the same text is sent to the database.
            DbInteractor.getInstance().updateWatermarkContent(watermark);
        }
    }

    @Override
    public void onDestroy() {
        // Runs before super.onDestroy so the watermark field is still readable when it is saved.
        saveChanges();
        super.onDestroy();
    }
}
