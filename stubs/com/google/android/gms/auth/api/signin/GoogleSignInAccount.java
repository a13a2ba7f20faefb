// Stand-in for Play services' GoogleSignInAccount: a signed-in Google account's id token, email and photo.
package com.google.android.gms.auth.api.signin;

import android.net.Uri;

public class GoogleSignInAccount {
    private final String idToken;
    private final String email;
    private final Uri photoUrl;

    public GoogleSignInAccount(String idToken, String email, Uri photoUrl) {
        this.idToken = idToken;
        this.email = email;
        this.photoUrl = photoUrl;
    }

    public String getIdToken() {
        return idToken;
    }

    public String getEmail() {
        return email;
    }

    public Uri getPhotoUrl() {
        return photoUrl;
    }
}
