// Stand-in for Play services' GoogleSignInApi: Google sign-in, which has no Google accounts here.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public class GoogleSignInApi {
    /** Names this app's own package; no screen answers it, so the sign-in comes back without an account. */
    public Intent getSignInIntent(GoogleApiClient client) {
        String pkg = client.getContext().getPackageName();
        return new Intent(pkg + ".GOOGLE_SIGN_IN").setPackage(pkg);
    }

    /** No result data means the user backed out; any other data still carries no account. */
    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        int code = data == null ? CommonStatusCodes.CANCELED : GoogleSignInStatusCodes.SIGN_IN_FAILED;
        return new GoogleSignInResult(null, new Status(code));
    }

    /** No Google account is ever signed in, so signing out always succeeds. */
    public PendingResult<Status> signOut(GoogleApiClient client) {
        return new PendingResult<>(Status.RESULT_SUCCESS);
    }
}
