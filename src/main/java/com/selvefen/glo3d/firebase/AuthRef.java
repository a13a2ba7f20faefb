package com.selvefen.glo3d.firebase;

import android.net.Uri;

import com.selvefen.glo3d.App;
import com.selvefen.glo3d.utils.PrefManager;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FacebookAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.auth.UserInfo;

/**
 * Process-wide wrapper around FirebaseAuth; every call reads the live auth state, so nothing about
 * the user is cached here.
 */
public class AuthRef {
    /**
     * Built with the singleton, so App.getInstance() must be ready before the first getInstance()
     * call.
     */
    private final PrefManager mPref = new PrefManager(App.getInstance());
    private static AuthRef instance;

    private AuthRef() {
    }

    public static AuthRef getInstance() {
        // Created lazily on first use; later calls return the same instance.
        if (instance == null) instance = new AuthRef();

        return instance;
    }

    public String getDeviceId() {
        return mPref.getDeviceId();
    }

    private FirebaseAuth getAuth() {
        return FirebaseAuth.getInstance();
    }

    public FirebaseUser getCurrentUser() {
        return getAuth().getCurrentUser();
    }

    public String getEmail() {
        // Signed-out users get an empty string rather than null.
        if (getAuth() != null && getCurrentUser() != null) return getCurrentUser().getEmail();
        else return "";
    }

    public Uri getPhotoUrl() {
        if (getAuth() != null && getCurrentUser() != null) return getCurrentUser().getPhotoUrl();
        else return null;
    }

    public String getUserId() {
        if (getAuth() != null && getAuth().getCurrentUser() != null) {
            String uid = getAuth().getCurrentUser().getUid();
            // A null uid becomes ""; for example "a.b[1]" is returned as "ab1".
            if (uid == null) uid = "";
            // Strip . # $ [ and ], which are not allowed in Firebase database keys
            return uid.replace(".", "").replace("#", "").replace("$", "").replace("[", "").replace("]", "");
        } else return "";
    }

    /**
     * Function check if we have authenticated user
     *
     * @return if user login return true else return false
     */
    public boolean isLogin() {
        return getCurrentUser() != null;
    }

    /**
     * Checks whether the current user has finished verification.
     *
     * @return The function return login steps:
     * 1 - if the current user does not login return false.
     * 2 - if user login by Facebook or Google return true, it is considered fully verified
     * 3 - if current user verification is true return true else false
     */
    public boolean isEmailVerified() {
        // Signed-out users always count as unverified.
        if (!isLogin()) return false;
        // Facebook and Google accounts need no email verification
        for (UserInfo userInfo : FirebaseAuth.getInstance().getCurrentUser().getProviderData()) {
            if (userInfo.getProviderId().equals(FacebookAuthProvider.PROVIDER_ID)
                    || userInfo.getProviderId().equals(GoogleAuthProvider.PROVIDER_ID)) {
                return true;
            }
        }
        //Check Email verification
        if (!getCurrentUser().isEmailVerified()) {
            // Accounts without a Facebook or Google provider reach here, so the email flag alone
            // decides.
            return false;
        } else return true;
    }

    /**
     * Returns the Facebook or Google provider id, or "" when signed out or using neither.
     */
    public String getProvider() {
        if (!isLogin()) return "";
        // Returns the first Facebook or Google provider, if any
        for (UserInfo userInfo : FirebaseAuth.getInstance().getCurrentUser().getProviderData()) {
            if (userInfo.getProviderId().equals(FacebookAuthProvider.PROVIDER_ID)
                    || userInfo.getProviderId().equals(GoogleAuthProvider.PROVIDER_ID)) {
                return userInfo.getProviderId();
            }
        }
        return "";
    }

    public boolean isFacebookAccount() {
        // Only the first social provider counts, so an account linked to both reports just one.
        String p = getProvider();
        return FacebookAuthProvider.PROVIDER_ID.equals(p);
    }

    public boolean isGoogleAccount() {
        String p = getProvider();
        return GoogleAuthProvider.PROVIDER_ID.equals(p);
    }

    public void logout() {
        getAuth().signOut();
    }

    public Task<Void> sendPasswordResetEmail(String email) {
        return getAuth().sendPasswordResetEmail(email);
    }

    public Task<AuthResult> signInWithEmailAndPassword(String email, String pass) {
        return getAuth().signInWithEmailAndPassword(email, pass);
    }

    public Task<AuthResult> createUserWithEmailAndPassword(String email, String pass) {
        return getAuth().createUserWithEmailAndPassword(email, pass);
    }

    public Task<Void> sendEmailVerification() {
        // Needs a signed-in user; getCurrentUser() returns null otherwise.
        return getCurrentUser().sendEmailVerification();
    }

    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        return getAuth().signInWithCredential(credential);
    }

    public void removeAuthStateListener(FirebaseAuth.AuthStateListener listener) {
        getAuth().removeAuthStateListener(listener);
    }

    public void addAuthStateListener(FirebaseAuth.AuthStateListener listener) {
        getAuth().addAuthStateListener(listener);
    }

    /**
     * Reloads the current user, if there is one.
     *
     * @param listener callback is fired when the reload request is completed.
     */
    public void isValidUser(OnCompleteListener listener) {
        // With no signed-in user the listener is never called.
        if (getAuth() == null || getAuth().getCurrentUser() == null) {
            return;
        }
        getAuth().getCurrentUser()
                .reload()
                .addOnCompleteListener(listener);
    }

    public void getToken(OnCompleteListener listener) {
        // Passing true forces a fresh token from the server; a user must be signed in.
        getAuth()
                .getCurrentUser()
                .getIdToken(true)
                .addOnCompleteListener(listener);
    }
}
