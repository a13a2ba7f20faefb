// Stand-in for Firebase Auth's OAuthProvider: a federated provider (e.g. "apple.com") and its scopes.
package com.google.firebase.auth;

import java.util.ArrayList;
import java.util.List;

public class OAuthProvider {
    private final String providerId;
    /**
     * Nothing in this stub reads the scopes; the library sends them with the sign-in request.
     */
    private final List<String> scopes;

    private OAuthProvider(String providerId, List<String> scopes) {
        this.providerId = providerId;
        this.scopes = scopes;
    }

    public static Builder newBuilder(String providerId) {
        return new Builder(providerId);
    }

    public String getProviderId() {
        return providerId;
    }

    public static class Builder {
        private final String providerId;
        private final List<String> scopes = new ArrayList<>();

        private Builder(String providerId) {
            this.providerId = providerId;
        }

        public Builder setScopes(List<String> scopes) {
            this.scopes.clear();
            this.scopes.addAll(scopes);
            return this;
        }

        public OAuthProvider build() {
            return new OAuthProvider(providerId, new ArrayList<>(scopes));
        }
    }
}
