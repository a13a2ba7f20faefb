/*
 * Collects the username, display name and optional avatar that finish a sign-in, and closes with
 * RESULT_OK once the user record reports the username as valid. On create it listens on the user
 * record, whose snapshots prefill the fields and whose usernameStatus decides the outcome after a
 * save, and on a rules record shown as help text. Each edit to the username runs local checks and
 * then a delayed database lookup, and only a non-duplicate lookup enables Save. Save uploads the
 * avatar first when the image view holds a bitmap, then writes the username and display name. The
 * result then comes back through the user listener. Back press offers to abandon sign-in, which
 * signs out and restarts.
 */
package com.selvefen.glo3d.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.selvefen.glo3d.R;
import com.selvefen.glo3d.datapack.TextPack;
import com.selvefen.glo3d.datapack.UserPack;
import com.selvefen.glo3d.dialog.DialogHelper;
import com.selvefen.glo3d.firebase.AuthRef;
import com.selvefen.glo3d.firebase.StorageRef;
import com.selvefen.glo3d.firebase.db.DbInteractor;
import com.selvefen.glo3d.firebase.db.DbRef;
import com.selvefen.glo3d.utils.BitmapUtils;
import com.selvefen.glo3d.utils.PrefManager;
import com.selvefen.glo3d.utils.SaveManager;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.UploadTask;
import com.yalantis.ucrop.UCrop;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;

public class UsernameActivity extends ConnectionActivity {
    private final static int REQUEST_PICK_AVATAR = 10;
    private final static int REQUEST_TAKE_PHOTO = 11;
    /**
     * Updated by onNetworkConnectionChange and read by the Save click; it starts false, so a click
     * before the first connection callback only shows the disconnected toast.
     */
    private boolean isConnectedToDb = false;

    private CircleImageView ivAvatar;
    private EditText etDisplayName;
    private EditText etUsername;
    private Button btnSave;

    private Query mUserRef;
    private Query mUsernameRuleRef;
    /**
     * Replaced on every lookup; the shared lookup listener is detached from the previous query in
     * checkUsername and from the last one in onDestroy.
     */
    private Query mUsernameLookupRef;
    private UserPack mUserPack;
    private Handler mHandler;
    private GoogleApiClient mGoogleApiClient;
    private MaterialDialog mWaitingDialog;

    private TextView tvUsernameIndicatorStatus;
    private SaveManager mSaveMgr;
    /**
     * Keeps the camera's target Uri until onActivityResult, because that result is cropped from
     * this Uri rather than from the returned intent.
     */
    private Uri takenPhotoUri;
    private Uri pickedAvatarUri;

    private ValueEventListener mUserListener = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            mUserPack = new UserPack();
            mUserPack.fillFromDataSnapshot(dataSnapshot);
            // Fields are filled only while empty, so later snapshots of the same record do not
            // overwrite what the user typed. Setting the username text fires mUsernameWatcher, so
            // the prefilled name is checked at once.
            if (TextUtils.isEmpty(etUsername.getEditableText().toString())) {
                // Uses the part of the email before "@" with dots removed; for example a local
                // part "jo.ann" becomes "joann". An email without "@" is used whole.
                String username = mUserPack.email.split("@")[0].replace(".", "");
                etUsername.setText(username);
                etUsername.setSelection(username.length());
            }

            if (TextUtils.isEmpty(etDisplayName.getEditableText().toString())) {
                String displayName = mUserPack.displayName;
                etDisplayName.setText(displayName);
                etDisplayName.setSelection(displayName.length());
            }

            loadAvatarFromProvider(ivAvatar);

            // The stored usernameStatus decides what happens after a save. "duplicate" and
            // "invalid" keep the activity open and show the stored username with the error.
            // "valid" ends the activity. Any other value, including none, leaves the UI unchanged.
            if ("duplicate".equals(mUserPack.usernameStatus)) {
                DialogHelper.dismissDialog(mWaitingDialog);
                changeUsernameIndicatorStatus(mUserPack.username, UsernameIndicatorStatus.Duplicate);

            } else if ("invalid".equals(mUserPack.usernameStatus)) {
                DialogHelper.dismissDialog(mWaitingDialog);
                changeUsernameIndicatorStatus(mUserPack.username, UsernameIndicatorStatus.Invalid);

            } else if ("valid".equals(mUserPack.usernameStatus)) {
                // Detached before finishing so later changes to the record cannot call setResult
                // and finish again.
                mUserRef.removeEventListener(this);
                DialogHelper.dismissDialog(mWaitingDialog);
                setResult(Activity.RESULT_OK);
                finish();
            }
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {

        }
    };

    @Override
    protected void onCreateConnectionActivity(Bundle savedInstanceState) {
        // The views are bound before either listener is registered because both listeners write
        // into those views.
        setContentView(R.layout.activity_username);
        setupToolbar();
        bindUi();

        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.default_web_client_id))
                .requestEmail()
                .build();

        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .enableAutoManage(this, null)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .build();

        mSaveMgr = new SaveManager(this);
        mUsernameRuleRef = DbRef.getInstance().getUsernameRuleRef();
        mUsernameRuleRef.addValueEventListener(mUsernameRuleListener);
        mUserRef = DbRef.getInstance().getUserRef();
        mUserRef.addValueEventListener(mUserListener);
    }


    private void setupToolbar() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_left_white_24dp);
        setTitle("User Information");
    }


    private void bindUi() {
        mHandler = new Handler();
        ivAvatar = findViewById(R.id.iv_avatar);
        etDisplayName = findViewById(R.id.et_display_name);
        etUsername = findViewById(R.id.et_username);
        tvUsernameIndicatorStatus = findViewById(R.id.tv_username_indicator_status);
        btnSave = findViewById(R.id.btn_save);

        tvUsernameIndicatorStatus.setText("");
        // Save stays disabled until mUsernameLookupListener reports that the current name is not
        // taken.
        btnSave.setEnabled(false);


        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isConnectedToDb) {
                    save();

                } else {
                    Toast.makeText(UsernameActivity.this, R.string.msg_disconnected, Toast.LENGTH_SHORT).show();
                }
            }
        });
        etUsername.addTextChangedListener(mUsernameWatcher);
    }

    /**
     * The waiting dialog shown here is dismissed by mUserListener when the record's status
     * arrives, or by the upload failure handler.
     */
    private void save() {
        mWaitingDialog = DialogHelper.showWaitingDialog(this, getString(R.string.register_username), getString(R.string.please_wait_dots));

        BitmapDrawable avatarDrawable = null;
        // Without a BitmapDrawable in the avatar view, only the text fields are saved and nothing
        // is uploaded.
        if (ivAvatar.getDrawable() instanceof BitmapDrawable) {
            avatarDrawable = (BitmapDrawable) ivAvatar.getDrawable();
        }

        if (avatarDrawable == null) {
            DbInteractor.getInstance().saveNewUsernameAndUserDisplayName(
                    etUsername.getEditableText().toString(),
                    etDisplayName.getEditableText().toString());

        } else {
            Bitmap avatarBitmap = avatarDrawable.getBitmap();
            // The bitmap is written to the internal file "avatar.jpg" at quality 100 and uploaded
            // from that file's Uri. The camera capture and the crop use the same file name, so
            // each step overwrites the previous one.
            mSaveMgr.setFileToInt(avatarBitmap, "avatar.jpg", 100, ".jpg");
            Uri avatarUri = mSaveMgr.getFileUriFromInt("avatar.jpg");

            // The upload goes to the avatar path keyed by the current user id. The names are
            // written only after the upload succeeds; on failure nothing is written.
            StorageRef.getInstance().getUserAvatarStorage(AuthRef.getInstance().getUserId()).putFile(avatarUri)
                    .addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                        @Override
                        public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                            // The fields are read when the upload finishes, not when Save was
                            // clicked, so edits made in between are what get saved.
                            DbInteractor.getInstance().saveNewUsernameAndUserDisplayName(
                                    etUsername.getEditableText().toString(),
                                    etDisplayName.getEditableText().toString());
                        }
                    }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    DialogHelper.dismissDialog(mWaitingDialog);
                    Toast.makeText(UsernameActivity.this, "Error uploading avatar!", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return false;
        }
        return true;
    }


    /**
     * Fires on every change to the username field, including the setText in mUserListener.
     */
    private TextWatcher mUsernameWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            checkUsername(s.toString());
        }
    };


    /**
     * The checks run in order: empty, then character and format rules, then length below 4, then
     * length above 15, then the delayed lookup. Each earlier check returns before the later ones.
     * Examples: "ab" passes the format rules and is Short; "abc-de-f" has two hyphens and is
     * Invalid; "ab_cd" fails the pattern and is Invalid.
     */
    private void checkUsername(final String username) {
        // Disabling Save on every edit prevents saving a name whose lookup has not returned yet.
        btnSave.setEnabled(false);
        mHandler.removeCallbacks(null);
        mHandler.removeMessages(0);
        // Detaches the lookup for earlier text so its callbacks no longer update the indicator.
        if (mUsernameLookupRef != null) {
            mUsernameLookupRef.removeEventListener(mUsernameLookupListener);
        }

        if (TextUtils.isEmpty(username)) {
            changeUsernameIndicatorStatus(username, UsernameIndicatorStatus.Empty);
            return;
        }

        if (!username.matches("[0-9A-Za-z-]*") || username.startsWith(".")
                || username.startsWith("-") || username.endsWith(".") || username.endsWith("-")
                // Reject 10-character usernames starting with "m"
                || username.startsWith("m") && username.length() == 10
                || countChar(username, '.') > 1
                || countChar(username, '-') > 1) {
            changeUsernameIndicatorStatus(username, UsernameIndicatorStatus.Invalid);
            return;
        }

        // The length checks come after the format checks, so a 20-character name with a bad
        // character reports Invalid, not Long.
        if (username.length() < 4) {
            changeUsernameIndicatorStatus(username, UsernameIndicatorStatus.Short);
            return;
        }

        if (username.length() > 15) {
            changeUsernameIndicatorStatus(username, UsernameIndicatorStatus.Long);
            return;
        }

        changeUsernameIndicatorStatus(username, UsernameIndicatorStatus.Checking);

        // The lookup starts 1200 ms later on the main thread handler; mUsernameLookupListener then
        // reads the field's current text instead of this captured value.
        mHandler.postDelayed(() -> {
            mUsernameLookupRef = DbRef.getInstance().getUsername2UserIdLookup(username);
            mUsernameLookupRef.addValueEventListener(mUsernameLookupListener);
        }, 1200);
    }

    /**
     * Counts the occurrences with one linear pass; for example countChar("a-b-c", '-') returns 2.
     */
    public int countChar(String str, char target) {
        int count = 0;
        for (int i = 0; i < str.length(); i++) {
            if (str.charAt(i) == target) {
                count++;
            }
        }
        return count;
    }

    /**
     * An existing snapshot means the name already maps to a user id, so it is Duplicate and Save
     * stays disabled. As a value listener it keeps firing while attached, so the indicator and
     * Save follow later changes to that mapping.
     */
    private ValueEventListener mUsernameLookupListener = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            boolean isDuplicated = dataSnapshot.exists();
            String username = etUsername.getEditableText().toString();
            btnSave.setEnabled(!isDuplicated);

            if (isDuplicated) {
                changeUsernameIndicatorStatus(username, UsernameIndicatorStatus.Duplicate);
            } else {
                changeUsernameIndicatorStatus(username, UsernameIndicatorStatus.Valid);
            }
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {

        }
    };


    private enum UsernameIndicatorStatus {
        Empty, Checking, Duplicate, Invalid, Short, Long, Valid,
    }

    /**
     * The defaults are red with the invalid text, and each case overwrites both. Only Valid puts
     * the username into its message (through String.format), and Empty clears the text.
     */
    private void changeUsernameIndicatorStatus(String username, UsernameIndicatorStatus status) {
        int color = ContextCompat.getColor(this, R.color.red);
        String text = getString(R.string.username_invalid);

        switch (status) {
            case Checking:
                color = ContextCompat.getColor(this, R.color.gray_secondary);
                text = getString(R.string.checking_username);
                break;

            case Invalid:
                color = ContextCompat.getColor(this, R.color.red);
                text = getString(R.string.username_invalid);
                break;

            case Duplicate:
                color = ContextCompat.getColor(this, R.color.red);
                text = getString(R.string.username_duplicate);
                break;

            case Short:
                color = ContextCompat.getColor(this, R.color.red);
                text = getString(R.string.username_short);
                break;

            case Long:
                color = ContextCompat.getColor(this, R.color.red);
                text = getString(R.string.username_long);
                break;

            case Valid:
                color = ContextCompat.getColor(this, R.color.green);
                text = String.format(getString(R.string.username_valid), username);
                break;

            case Empty:
                color = ContextCompat.getColor(this, R.color.gray_secondary);
                text = "";
                break;
        }

        tvUsernameIndicatorStatus.setTextColor(color);
        tvUsernameIndicatorStatus.setText(text);
    }


    public void pickAvatar(View v) {

        MaterialDialog.ListCallback callback = new MaterialDialog.ListCallback() {
            @Override
            public void onSelection(MaterialDialog materialDialog, View view, int position, CharSequence charSequence) {
                // The positions map to camera (0), gallery chooser (1) and reloading the provider
                // avatar (2). The dialog built by DialogHelper receives the account-type flags.
                switch (position) {
                    case 0:
                        openCamera();
                        break;

                    case 1:
                        Intent getIntent = new Intent();
                        getIntent.setType("image/*");
                        getIntent.setAction(Intent.ACTION_GET_CONTENT);
                        startActivityForResult(Intent.createChooser(getIntent, getString(R.string.pick_new_avatar)), REQUEST_PICK_AVATAR);
                        break;

                    case 2:
                        loadAvatarFromProvider(ivAvatar);
                        break;
                }
            }
        };
        DialogHelper.showChangeUserAvatarDialog(this, AuthRef.getInstance().isGoogleAccount(), AuthRef.getInstance().isFacebookAccount(), callback);
    }


    private void openCamera() {
        // The camera writes its full image to the internal "avatar.jpg" Uri, which is kept in
        // takenPhotoUri for the result.
        takenPhotoUri = mSaveMgr.getFileUriFromInt("avatar.jpg");
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, takenPhotoUri);
        startActivityForResult(intent, REQUEST_TAKE_PHOTO);
    }


    private void openCrop(Uri uri) {
        // The crop writes its output over the same internal "avatar.jpg". The output is square
        // (1:1), at most 300 by 300, with JPEG quality 70.
        Uri destinationUri = Uri.fromFile(new File(mSaveMgr.getIntPath() + File.separator + "avatar.jpg"));

        UCrop.Options options = new UCrop.Options();
        options.setCompressionQuality(70);
        options.withAspectRatio(1, 1);
        options.setCropGridRowCount(1);
        options.setCropGridColumnCount(1);
        options.setFreeStyleCropEnabled(true);
        options.setKeepAspectRatioCrop(true);
        options.setHideBottomControls(true);
        options.withMaxResultSize(300, 300);
        UCrop.of(uri, destinationUri)
                .withOptions(options)
                .start(this);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
        // Any cancelled or failed result is ignored. The gallery and camera results both go
        // through the crop, and the crop result is decoded into ivAvatar. save() later reads the
        // avatar back from that view.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        switch (requestCode) {
            case REQUEST_PICK_AVATAR:
                openCrop(imageReturnedIntent.getData());
                break;

            case REQUEST_TAKE_PHOTO:
                openCrop(takenPhotoUri);
                break;

            case UCrop.REQUEST_CROP:
                pickedAvatarUri = UCrop.getOutput(imageReturnedIntent);
                ivAvatar.setImageBitmap(BitmapUtils.loadBitmap(pickedAvatarUri.toString()));
                break;
        }
    }


    @Override
    protected void onNetworkConnectionChange(boolean isConnectedToDb) {
        super.onNetworkConnectionChange(isConnectedToDb);
        this.isConnectedToDb = isConnectedToDb;
    }


    @Override
    public void onBackPressed() {
        // super.onBackPressed is never called, so the confirmation dialog is the only way out
        // through back. Confirming logs out of the app's auth and then signs out of Google.
        MaterialDialog.SingleButtonCallback callback = new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                DialogHelper.dismissDialog(dialog);
                AuthRef.getInstance().logout();
                // Google sign out
                Auth.GoogleSignInApi.signOut(mGoogleApiClient).setResultCallback(new ResultCallback<Status>() {
                    @Override
                    public void onResult(@NonNull Status status) {
                        // The cache and preferences are cleared and the app restarted only after
                        // the Google sign-out result arrives.
                        new SaveManager(UsernameActivity.this).clearCache();
                        new PrefManager(UsernameActivity.this).logout();
                        restart();
                    }
                });
            }
        };
        DialogHelper.showAlertDialog(this, "Cancel", "Your Sign-in is not completed.\n Are you sure you want to leave?", "Yes", "cancel", callback);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mUserRef != null) {
            mUserRef.removeEventListener(mUserListener);
        }
        if (mUsernameRuleRef != null) {
            mUsernameRuleRef.removeEventListener(mUsernameRuleListener);
        }
        if (mUsernameLookupRef != null) {
            mUsernameLookupRef.removeEventListener(mUsernameLookupListener);
        }
    }


    private ValueEventListener mUsernameRuleListener = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            // Detaches at the first callback, so the rules are read once. Only the first child
            // whose TextPack is valid is shown, rendered as HTML.
            mUsernameRuleRef.removeEventListener(this);
            for (DataSnapshot child: dataSnapshot.getChildren()) {
                TextPack textPack = new TextPack();
                textPack.fillFromDataSnapshot(child);
                if (!textPack.isValid()) continue;

                TextView tvDescriptionRules = findViewById(R.id.tv_des_username_rule);
                // API 24 (N) and newer use the flagged fromHtml with compact mode, and older
                // versions use the flagless overload.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                    tvDescriptionRules.setText(android.text.Html.fromHtml(textPack.content, android.text.Html.FROM_HTML_MODE_COMPACT));
                } else {
                    tvDescriptionRules.setText(android.text.Html.fromHtml(textPack.content));
                }
                break;
            }
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {
            mUsernameRuleRef.removeEventListener(this);
        }
    };
}
