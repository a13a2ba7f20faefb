/*
 * Shows another user's profile, read once from the database. start passes the user id as an intent
 * extra, and onCreateConnectionActivity binds the views, shows a waiting dialog and attaches a
 * listener to that user's profile query. The first data callback dismisses the dialog, detaches
 * the listener and parses the snapshot into a ProfilePack. If the profile is invalid the screen
 * closes; otherwise iniUi fills the views and wires tap actions for phone and email. onDestroy
 * detaches the listener and dismisses the dialog in case no callback ever came.
 */
package com.selvefen.glo3d.activity;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.selvefen.glo3d.R;
import com.selvefen.glo3d.datapack.ProfilePack;
import com.selvefen.glo3d.dialog.DialogHelper;
import com.selvefen.glo3d.firebase.db.DbRef;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import de.hdodenhof.circleimageview.CircleImageView;

public class ProfileOtherUserActivity extends ConnectionActivity {
    private Query mProfileRef;

    private ProfilePack mProfile;

    private CircleImageView ivAvatar;
    private TextView tvHDisplayName;
    private TextView tvHUsername;
    private TextView tvWebpage;
    private TextView tvEmail;
    private TextView tvPhone;
    private TextView tvProfession;
    private TextView tvCity;
    private TextView tvDes;

    private MaterialDialog mWaitingDlg;

    public static void start(Context c, String user_id) {
        Intent intent = new Intent(c, ProfileOtherUserActivity.class);
        // The "user_id" key must match the one read back in onCreateConnectionActivity.
        intent.putExtra("user_id", user_id);
        c.startActivity(intent);
    }

    @Override
    protected void onCreateConnectionActivity(Bundle savedInstanceState) {
        setContentView(R.layout.activity_profile_other_user);
        bindView();

        // The dialog stays up until onDataChange dismisses it, or until onDestroy does after
        // onCancelled finishes the screen.
        mWaitingDlg = DialogHelper.showWaitingDialog(this, "Loading", getString(R.string.please_wait_dots));

        String userId = getIntent().getStringExtra("user_id");
        mProfileRef = DbRef.getInstance().getProfileRef(userId);
        // This is a continuous listener, but onDataChange removes it on the first delivery, so it
        // acts as a one-shot read.
        mProfileRef.addValueEventListener(mProfileListener);
    }

    private void bindView() {
        ivAvatar = (CircleImageView) findViewById(R.id.iv_avatar);
        tvHDisplayName = (TextView) findViewById(R.id.tv_header_display_name);
        tvHUsername = (TextView) findViewById(R.id.tv_header_username);
        tvWebpage = (TextView) findViewById(R.id.tv_web_page);
        tvEmail = (TextView)findViewById(R.id.tv_email);
        tvPhone = (TextView)findViewById(R.id.tv_phone);
        tvProfession = (TextView) findViewById(R.id.tv_profession);
        tvCity = (TextView) findViewById(R.id.tv_city);
        tvDes = (TextView) findViewById(R.id.tv_description);
    }

    /**
     * Requires mProfile to be set and valid, which holds because only onDataChange calls it, after
     * the isValid check.
     */
    private void iniUi() {
        loadUserAvatar(this, ivAvatar, mProfile);
        tvHDisplayName.setText(mProfile.displayName);
        tvHUsername.setText("@" + mProfile.username);

        tvDes.setText(mProfile.description);
        tvProfession.setText(mProfile.profession);

        // validate webpage
        if (!TextUtils.isEmpty(mProfile.webpage)  &&
                mProfile.webpage.length() > 0 && !mProfile.webpage.startsWith("www.")) {
            mProfile.webpage = "www." + mProfile.webpage;
        }
        tvWebpage.setText(mProfile.webpage);
        tvEmail.setText(mProfile.publicEmail);
        tvPhone.setText(mProfile.publicPhone);
        tvCity.setText(mProfile.location);

        // With no address, the row's compound drawables are cleared, so it shows no icon beside
        // the empty text.
        if (TextUtils.isEmpty(mProfile.publicEmail)) {
            tvEmail.setCompoundDrawables(null, null, null, null);
        }
        if (TextUtils.isEmpty(mProfile.publicPhone)) {
            tvPhone.setCompoundDrawables(null, null, null, null);
        }

        tvPhone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // DIAL opens the dialer with the number filled in rather than placing the call. If
                // no dialer exists, the fallback toast shows the number instead.
                Intent dial = new Intent("android.intent.action.DIAL");
                dial.setData(Uri.parse("tel:" + mProfile.publicPhone));
                try {
                    startActivity(dial);
                } catch (ActivityNotFoundException ex) {
                    Toast.makeText(ProfileOtherUserActivity.this, mProfile.publicPhone, Toast.LENGTH_SHORT).show();
                }
            }
        });

        tvEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent email = new Intent(Intent.ACTION_SEND);
                // EXTRA_EMAIL takes an array of recipients, here just the one public address.
                email.putExtra(Intent.EXTRA_EMAIL, new String[]{mProfile.publicEmail});
                // The message/rfc822 type limits matching apps to mail handlers.
                email.setType("message/rfc822");
                try {
                    // Started without a chooser, so a device with no mail app throws here (a
                    // resolveActivity check sees no app on Android 11+ without a <queries> entry).
                    startActivity(email);
                } catch (ActivityNotFoundException ex) {
                    // With no mail app to start, the address is copied to the clipboard so the
                    // user can still reach it.
                    ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("user_public_email", mProfile.publicEmail);
                    clipboard.setPrimaryClip(clip);
                    Toast.makeText(ProfileOtherUserActivity.this, "Email address copied in clipboard.", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    public void onBackClick(View v) {
        onBackPressed();
    }

    private ValueEventListener mProfileListener = new ValueEventListener() {

        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            // The dialog is dismissed before validation, so it also closes on the path that
            // finishes the screen.
            DialogHelper.dismissDialog(mWaitingDlg);
            // clear listener
            mProfileRef.removeEventListener(this);

            // parse data
            mProfile = new ProfilePack();
            mProfile.fillFromDataSnapshot(dataSnapshot);
            // An unparseable or incomplete profile closes the screen instead of showing empty
            // fields.
            if (!mProfile.isValid()) {
                // handle error
                finish();
                return;
            }

            iniUi();
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {
            //handle error
            finish();
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // mProfileRef is null if the query was never created. Detaching here stops a late callback
        // from calling finish or touching views after destruction.
        if (mProfileRef != null) {
            mProfileRef.removeEventListener(mProfileListener);
            DialogHelper.dismissDialog(mWaitingDlg);
        }
    }
}
