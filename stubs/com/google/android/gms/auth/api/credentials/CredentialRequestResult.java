package com.google.android.gms.auth.api.credentials;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

/** Stand-in for Play services' CredentialRequestResult: the outcome of a credential request. */
public final class CredentialRequestResult implements Result {

    private final Status status;

    CredentialRequestResult(Status status) {
        this.status = status;
    }

    @Override
    public Status getStatus() {
        return status;
    }
}
