// Stand-in for Firebase Auth's FirebaseUser: the signed-in local account.
package com.google.firebase.auth;

import android.net.Uri;

import com.google.android.gms.tasks.Task;

import java.util.Collections;
import java.util.List;

public class FirebaseUser implements UserInfo {
    private final FirebaseAuth auth;
    private final String uid;
    private final String email;
    private final boolean emailVerified;

    FirebaseUser(FirebaseAuth auth, String uid, String email, boolean emailVerified) {
        this.auth = auth;
        this.uid = uid;
        this.email = email;
        this.emailVerified = emailVerified;
    }

    @Override
    public String getUid() {
        return uid;
    }

    @Override
    public String getEmail() {
        return email;
    }

    /** Local accounts carry no profile name or photo. */
    @Override
    public String getDisplayName() {
        return null;
    }

    @Override
    public Uri getPhotoUrl() {
        return null;
    }

    @Override
    public String getProviderId() {
        return "firebase";
    }

    /** Local accounts have one identity: email and password. */
    public List<? extends UserInfo> getProviderData() {
        return Collections.singletonList(new UserInfo() {
            public String getUid() { return email; }
            public String getProviderId() { return "password"; }
            public String getEmail() { return email; }
            public String getDisplayName() { return null; }
            public Uri getPhotoUrl() { return null; }
        });
    }

    public boolean isEmailVerified() {
        return emailVerified;
    }

    /** No mail leaves this machine; the request is accepted while the account exists. */
    public Task<Void> sendEmailVerification() {
        return auth.checkAccount(uid);
    }

    public Task<Void> reload() {
        return auth.checkAccount(uid);
    }

    public Task<GetTokenResult> getIdToken(boolean forceRefresh) {
        return auth.getIdToken(uid, forceRefresh);
    }

    public Task<Void> delete() {
        return auth.delete(uid);
    }
}
