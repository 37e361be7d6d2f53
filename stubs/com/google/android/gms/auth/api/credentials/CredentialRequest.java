/*
 * Keeps only the password-login flag; Play services' request also takes account types.
 */
package com.google.android.gms.auth.api.credentials;

/** Stand-in for Play services' CredentialRequest: which kinds of credential the app accepts. */
public final class CredentialRequest {

    private final boolean passwordLoginSupported;

    private CredentialRequest(boolean passwordLoginSupported) {
        this.passwordLoginSupported = passwordLoginSupported;
    }

    public boolean isPasswordLoginSupported() {
        return passwordLoginSupported;
    }

    public static final class Builder {

        private boolean passwordLoginSupported;

        public Builder setSupportsPasswordLogin(boolean supportsPasswordLogin) {
            passwordLoginSupported = supportsPasswordLogin;
            return this;
        }

        public CredentialRequest build() {
            return new CredentialRequest(passwordLoginSupported);
        }
    }
}
