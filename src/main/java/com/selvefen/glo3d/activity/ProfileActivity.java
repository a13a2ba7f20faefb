/*
 * Shows and edits the signed-in user's profile, saving changes to the Firebase database and avatar
 * and watermark images to Firebase Storage. On creation, a waiting dialog opens and a one-shot
 * profile read starts. The profile listener fills the form and then starts a one-shot user read,
 * which fills email and phone and closes the dialog. Picked or captured avatars go through the
 * crop screen before they are shown. onSaveClick uploads any pending watermark image first, then
 * the avatar if it changed, and only then writes the text fields. Back navigation compares the
 * form with the loaded profile and offers to save.
 */
package com.selvefen.glo3d.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bumptech.glide.Glide;
import com.selvefen.glo3d.R;
import com.selvefen.glo3d.SubscriptionWarningHlp;
import com.selvefen.glo3d.cropper.CropImage;
import com.selvefen.glo3d.datapack.ProfilePack;
import com.selvefen.glo3d.datapack.UserPack;
import com.selvefen.glo3d.dialog.DialogHelper;
import com.selvefen.glo3d.firebase.AuthRef;
import com.selvefen.glo3d.firebase.DownloadBitmapListener;
import com.selvefen.glo3d.firebase.StorageRef;
import com.selvefen.glo3d.firebase.UploadListener;
import com.selvefen.glo3d.firebase.db.DbInteractor;
import com.selvefen.glo3d.firebase.db.DbRef;
import com.selvefen.glo3d.utils.PrefManager;
import com.selvefen.glo3d.utils.SaveManager;
import com.selvefen.glo3d.utils.Utility;
import com.selvefen.glo3d.view.IconEditText;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.UploadTask;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;

public class ProfileActivity extends ConnectionActivity {

    /**
     * Values for the "focused_field" extra; bindView focuses the matching field or, for
     * FOCUSED_AVATAR, opens the avatar picker at once.
     */
    public static final int FOCUSED_DISPLAY_NAME = 1;
    public static final int FOCUSED_DESCRIPTION = 2;
    public static final int FOCUSED_WEB_PAGE = 3;
    public static final int FOCUSED_AVATAR = 4;

    /**
     * Request codes told apart in onActivityResult; crop results arrive under CropImage's own code
     * instead.
     */
    private static final int REQUEST_PICK_AVATAR = 10;
    private static final int REQUEST_TAKE_PHOTO = 11;
    private static final int REQUEST_PICK_IMAGE_WATERMARK = 12;
    private Uri pickedAvatarUri = null;
    /**
     * Output Uri given to the camera, kept so REQUEST_TAKE_PHOTO can hand the same file to the
     * crop screen.
     */
    private Uri takenPhotoUri = null;
    /**
     * Set by a crop result or the provider-avatar option; it makes onSaveClick upload the avatar
     * and makes onBackPressed treat the form as changed.
     */
    private boolean isAvatarChanged = false;
    /**
     * Watermark image picked but not yet uploaded; non-null tells onSaveClick to upload it before
     * anything else.
     */
    private Uri mImageWatermarkUri = null;

    private ImageButton ibPickAvatar;
    private CircleImageView ivAvatar;
    private CircleImageView ivImageWatermark;
    private TextView tvDisplayName, tvUsername, tvEmail2;
    private IconEditText etDisplayName, etWebPage, etDes, etProfession, etLocation, etUrlWatermark;
    private EditText etWatermark, etPhone2;
    private Switch switchVisibleEmail, switchVisiblePhone, switchImageWatermark, switchTextWatermark;


    private DbInteractor mDb;
    private SaveManager mSaveMgr;

    /**
     * Stays null until the profile snapshot arrives; onSaveClick reads mProfile.avatarVersion, so
     * saving needs it loaded.
     */
    private ProfilePack mProfile;
    private Query mProfileRef;
    private UserPack mUserPack;
    private Query mUserRef;
    private MaterialDialog mWaitingDlg;


    /**
     * Pass one of the FOCUSED_* constants; any other value, such as 0, leaves focus unchanged.
     */
    public static void start(Context context, int fieldFocused) {
        Intent starter = new Intent(context, ProfileActivity.class);
        starter.putExtra("focused_field", fieldFocused);
        context.startActivity(starter);
    }

    @Override
    protected void onCreateConnectionActivity(Bundle savedInstanceState) {
        setContentView(R.layout.activity_profile);
        bindView();

        mWaitingDlg = DialogHelper.showWaitingDialog(this, "Loading",
                getString(R.string.please_wait_dots));

        mSaveMgr = new SaveManager(this);
        mDb = DbInteractor.getInstance();

        mUserRef = DbRef.getInstance().getUserRef();
        mProfileRef = DbRef.getInstance().getProfileRef();
        // Only the profile read starts here; its listener starts the user read, so the two
        // snapshots are handled in order.
        mProfileRef.addValueEventListener(mProfileListener);
    }

    private void bindView() {
        ivAvatar = findViewById(R.id.iv_avatar);
        ivImageWatermark = findViewById(R.id.iv_watermark_image);
        ibPickAvatar = findViewById(R.id.ib_pick_avatar);
        tvDisplayName = findViewById(R.id.tv_display_name);
        tvUsername = findViewById(R.id.tv_username);

        etDisplayName = findViewById(R.id.et_display_name);
        etWebPage = findViewById(R.id.et_webpage);
        tvEmail2 = findViewById(R.id.tv_email_2);
        etPhone2 = findViewById(R.id.et_phone_2);
        switchVisibleEmail = findViewById(R.id.switch_visible_email);
        switchVisiblePhone = findViewById(R.id.switch_visible_phone);
        etDes = findViewById(R.id.et_description);
        etProfession = findViewById(R.id.et_profession);
        etLocation = findViewById(R.id.et_location);
        etWatermark = findViewById(R.id.et_watermark);
        etUrlWatermark = findViewById(R.id.et_watermark_url);
        switchTextWatermark = findViewById(R.id.switch_watermark_text);
        switchImageWatermark = findViewById(R.id.switch_watermark_image);

        etDisplayName.enableClearTextIcon();
        etWebPage.enableClearTextIcon();
        etDes.enableClearTextIcon();
        etProfession.enableClearTextIcon();
        etLocation.enableClearTextIcon();
        etUrlWatermark.enableClearTextIcon();
        // -1 is the default when the extra is missing and matches none of the branches below.
        int focusedField = getIntent().getIntExtra("focused_field", -1);
        if (focusedField == FOCUSED_DISPLAY_NAME)
            etDisplayName.requestFocus();
        else if (focusedField == FOCUSED_DESCRIPTION)
            etDes.requestFocus();
        else if (focusedField == FOCUSED_WEB_PAGE)
            etWebPage.requestFocus();
        else if (focusedField == FOCUSED_AVATAR) {
            // The keyboard is hidden because the avatar source dialog opens right away instead of
            // a text field taking focus.
            Utility.hideKeyboard(this);
            pickAvatar(null);
        }

        ibPickAvatar.setOnClickListener(view -> pickAvatar(view));


    }


    public void onBackClick(View view) {
        onBackPressed();
    }

    /**
     * Validates the watermark URL, then saves in up to three passes: watermark image upload,
     * avatar upload, database write.
     */
    public void onSaveClick(View view) {
        String urlWatermark = etUrlWatermark.getEditableText().toString()
                .replace("http://", "")
                .replace("https://", "")
                .trim();
        if(!TextUtils.isEmpty(urlWatermark) && !Patterns.WEB_URL.matcher(urlWatermark).matches()) {
            etUrlWatermark.setError(getString(R.string.error_invalid_url));
            etUrlWatermark.requestFocus();
            return;
        }

        BitmapDrawable bitmapDrawable = (BitmapDrawable) ivAvatar.getDrawable();
        // The upload finishes asynchronously; its callback clears the Uri and calls onSaveClick
        // again with the same view, so the second pass skips this branch. The success flag is not
        // checked.
        if (mImageWatermarkUri != null) {
            StorageRef.getInstance().uploadImageWatermark(this, mImageWatermarkUri, true, new UploadListener() {
                @Override
                public void onFinish(boolean success) {
                    mImageWatermarkUri = null;
                    onSaveClick(view);
                }
            });
            return;
        }

        // The avatar is uploaded only when the user changed it and the view holds a bitmap;
        // otherwise the text fields are written straight away.
        if (bitmapDrawable != null && isAvatarChanged) {
            MaterialDialog dialog = DialogHelper.showWaitingDialog(this,
                    getString(R.string.please_wait_dots),
                    getString(R.string.uploading_avatar));

            Bitmap bitmap = bitmapDrawable.getBitmap();
            // Writes the shown (cropped) bitmap to internal file avatar.jpg so Storage can upload
            // it from a file Uri.
            mSaveMgr.setFileToInt(bitmap, "avatar.jpg", 100, ".jpg");
            Uri imgUri = mSaveMgr.getFileUriFromInt("avatar.jpg");
            StorageRef.getInstance().getUserAvatarStorage(AuthRef.getInstance().getUserId())
                    .putFile(imgUri)
                    .addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                        @Override
                        public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                            // The database write happens only after a successful upload, so the
                            // stored version is never bumped for an avatar that failed to reach
                            // Storage.
                            mDb.updateUserInfo(etDisplayName.getEditableText().toString(),
                                    etWebPage.getEditableText().toString()
                                            .replace("http://", "")
                                            .replace("https://", ""),
                                    (switchVisibleEmail.isChecked() ? getEmail() : ""),
                                    etDes.getEditableText().toString(),
                                    etProfession.getEditableText().toString(),
                                    etLocation.getEditableText().toString(),
                                    ++mProfile.avatarVersion,
                                    etPhone2.getEditableText().toString(),
                                    (switchVisiblePhone.isChecked() ? etPhone2.getEditableText().toString() : ""),
                                    etWatermark.getEditableText().toString(),
                                    urlWatermark
                            );
                            DialogHelper.dismissDialog(dialog);
                            finish(true);
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            // On failure the activity stays open with the form intact, so the user
                            // can retry saving.
                            DialogHelper.dismissDialog(dialog);
                            Toast.makeText(ProfileActivity.this, "Error uploading avatar!", Toast.LENGTH_SHORT).show();
                        }
                    });
        } else {
            mDb.updateUserInfo(etDisplayName.getEditableText().toString(),
                    etWebPage.getEditableText().toString()
                            .replace("http://", "")
                            .replace("https://", ""),
                    (switchVisibleEmail.isChecked() ? getEmail() : ""),
                    etDes.getEditableText().toString(),
                    etProfession.getEditableText().toString(),
                    etLocation.getEditableText().toString(),
                    mProfile.avatarVersion,
                    etPhone2.getEditableText().toString(),
                    (switchVisiblePhone.isChecked() ? etPhone2.getEditableText().toString() : ""),
                    etWatermark.getEditableText().toString(),
                    urlWatermark
            );
            // The result is RESULT_CANCELED here, so callers can tell that no new avatar was
            // uploaded.
            finish(false);
        }
    }

    /**
     * Uses the auth account email and falls back to the user record email when the account has
     * none, for example on some provider sign-ins.
     */
    private String getEmail() {
        String email = AuthRef.getInstance().getEmail();
        if (TextUtils.isEmpty(email) && mUserPack != null)
            email = mUserPack.email;

        return email;
    }

    /**
     * The picked image is only previewed in onActivityResult; it is uploaded on the next save.
     */
    public void pickWatermarkImage(View view) {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent, "Pick Image watermark"),
                REQUEST_PICK_IMAGE_WATERMARK);
    }

    /**
     * The list positions map to sources: 0 camera, 1 gallery picker, 2 the avatar from the sign-in
     * provider. The dialog gets the Google and Facebook account flags.
     */
    public void pickAvatar(View view) {
        MaterialDialog.ListCallback callback = new MaterialDialog.ListCallback() {
            @Override
            public void onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                switch (which) {
                    case 0:
                        openCamera();
                        break;
                    case 1:
                        Intent intent = new Intent();
                        intent.setType("image/*");
                        intent.setAction(Intent.ACTION_GET_CONTENT);
                        startActivityForResult(Intent.createChooser(intent, getString(R.string.pick_new_avatar)),
                                REQUEST_PICK_AVATAR);
                        break;
                    case 2:
                        // The provider avatar skips the crop screen, so the change flag is set
                        // here rather than in onActivityResult.
                        isAvatarChanged = true;
                        loadAvatarFromProvider(ivAvatar);
                        break;
                }
            }
        };
        DialogHelper.showChangeUserAvatarDialog(ProfileActivity.this,
                AuthRef.getInstance().isGoogleAccount(),
                AuthRef.getInstance().isFacebookAccount(),
                callback);
    }

    /**
     * RESULT_OK signals to the caller that a new avatar was uploaded.
     */
    private void finish(boolean isUploadAvatar) {
        setResult(isUploadAvatar ? RESULT_OK : RESULT_CANCELED);
        finish();
    }


    @Override
    public void onBackPressed() {
        // An email or phone visibility switch counts as changed when its state disagrees with the
        // stored public value. For example, an empty publicEmail with the switch on means the user
        // turned visibility on. Before the profile loads, the result is false.
        boolean isDataChanged = mProfile != null
                && (!mProfile.displayName.equals(etDisplayName.getEditableText().toString())
                        || !mProfile.webpage.equals(etWebPage.getEditableText().toString())
                        || (mProfile.publicEmail.isEmpty() == switchVisibleEmail.isChecked())
                        || !mProfile.description.equals(etDes.getEditableText().toString())
                        || !mProfile.profession.equals(etProfession.getEditableText().toString())
                        || !mProfile.location.equals(etLocation.getEditableText().toString())
                        || !etPhone2.getEditableText().toString().equals(mUserPack.phone)
                        || (mProfile.publicPhone.isEmpty()==switchVisiblePhone.isChecked())
                );

        if (isDataChanged || isAvatarChanged) {
            DialogHelper.showAlertDialog(this,
                    getString(R.string.profile),
                    getString(R.string.msg_profile_change),
                    getString(R.string.save),
                    getString(R.string.discard),
                    new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            // Save runs the full onSaveClick flow, including validation, which may
                            // stop on an invalid watermark URL and keep the screen open.
                            onSaveClick(null);
                        }
                    },
                    new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            // Discard calls the framework finish directly, leaving the result
                            // unset.
                            finish();
                        }
                    });
        } else super.onBackPressed();
    }

    private final ValueEventListener mProfileListener = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            // Removing itself makes this a single read, so later remote changes do not overwrite
            // what the user is typing.
            mProfileRef.removeEventListener(this);
            mProfile = new ProfilePack();
            mProfile.fillFromDataSnapshot(dataSnapshot);
            PrefManager prefMgr = new PrefManager(ProfileActivity.this);
            // Caches the fresh profile in preferences for other screens.
            prefMgr.setUserProfile(mProfile);

            // Reload avatar
            ConnectionActivity.loadUserAvatar(ProfileActivity.this, ivAvatar, mProfile);
            StorageRef.getInstance().downloadImageWatermark(ProfileActivity.this,
                    mProfile, new DownloadBitmapListener() {
                        @Override
                        public void onBitmapDownload(String url, Bitmap bitmap) {
                            ivImageWatermark.setImageBitmap(bitmap);
                        }
                    });

            tvDisplayName.setText(mProfile.displayName);
            tvUsername.setText("@" + mProfile.username);
            etDisplayName.setText(mProfile.displayName);
            etWebPage.setText(mProfile.webpage);
            switchVisibleEmail.setChecked(!TextUtils.isEmpty(mProfile.publicEmail));
            switchVisiblePhone.setChecked(!TextUtils.isEmpty(mProfile.publicPhone));
            etDes.setText(mProfile.description);
            etProfession.setText(mProfile.profession);
            etLocation.setText(mProfile.location);
            etUrlWatermark.setText(mProfile.urlWatermark);
            // The user read starts only now, so by the time mUserListener runs, mProfile is
            // already set.
            mUserRef.addValueEventListener(mUserListener);
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {
            // Finishing here drops the user read, which was never started, and onDestroy's
            // removals have nothing left to detach.
            ProfileActivity.this.finish();
        }
    };

    private final ValueEventListener mUserListener = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            // Also one-shot; the waiting dialog closes only here, after both profile and user data
            // are in the form.
            mUserRef.removeEventListener(mUserListener);

            mUserPack = new UserPack();
            mUserPack.fillFromDataSnapshot(dataSnapshot);
            tvEmail2.setText(mUserPack.email);
            etPhone2.setText(mUserPack.phone);
            DialogHelper.dismissDialog(mWaitingDlg);

            // Set up the watermark widgets
            SubscriptionWarningHlp hlp = new SubscriptionWarningHlp(ProfileActivity.this);
            // Both watermark setups run once user data is loaded; their behaviour is defined in
            // SubscriptionWarningHlp.
            hlp.setupWatermarkWidget(etWatermark, switchTextWatermark, switchImageWatermark);
            hlp.setupWatermarkWidget(etWatermark);
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {
            DialogHelper.dismissDialog(mWaitingDlg);
            ProfileActivity.this.finish();
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled camera, picker or crop screens leave the current state untouched.
        if (resultCode != RESULT_OK) return;
        // Result of the crop screen
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            // The flag is set even when the crop result is null, so a later save may upload
            // whatever bitmap the view still shows.
            isAvatarChanged = true;
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            if (result != null) {
                pickedAvatarUri = result.getUri();
                ivAvatar.setImageBitmap(result.getBitmap());
            }
        } else {
            switch (requestCode) {
                case REQUEST_PICK_AVATAR:
                    // Gallery and camera images both go through the square crop before reaching
                    // the avatar view.
                    openCrop(data.getData());
                    break;

                case REQUEST_TAKE_PHOTO:
                    openCrop(takenPhotoUri);
                    break;

                case REQUEST_PICK_IMAGE_WATERMARK:
                    // Only the Uri is stored; the Glide preview lets the user see the choice
                    // before saving.
                    mImageWatermarkUri = data.getData();
                    Glide.with(this)
                            .load(mImageWatermarkUri)
                            .into(ivImageWatermark);
                    break;
            }
        }
    }

    private void openCamera() {
        // The camera writes to this internal Uri, and takenPhotoUri keeps it for the
        // REQUEST_TAKE_PHOTO result.
        takenPhotoUri = mSaveMgr.getFileUriFromInt("avatar.jpg");
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, takenPhotoUri);
        startActivityForResult(intent, REQUEST_TAKE_PHOTO);
    }

    private void openCrop(Uri imgUri) {
        // The crop output goes to the same internal avatar.jpg file the camera writes to,
        // replacing it.
        String strOutputPath = mSaveMgr.getIntPath() + File.separator + "avatar.jpg";
        Uri outputUri = Uri.fromFile(new File(strOutputPath));
        // Crops to a 1:1 square of 300 by 300 at compression quality 70; the result comes back
        // under CROP_IMAGE_ACTIVITY_REQUEST_CODE.
        CropImage.activity(imgUri)
                .setOutputUri(outputUri)
                .setAspectRatio(1, 1)
                .setOutputCompressQuality(70)
                .setRequestedSize(300, 300)
                .start(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaches listeners that have not fired yet, so callbacks cannot touch views after the
        // activity is destroyed.
        if (mProfileRef != null) mProfileRef.removeEventListener(mProfileListener);
        if (mUserRef != null) mUserRef.removeEventListener(mUserListener);
    }
}
