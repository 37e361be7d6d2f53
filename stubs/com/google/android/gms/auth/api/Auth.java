package com.google.android.gms.auth.api;

import com.google.android.gms.auth.api.credentials.CredentialsApi;
import com.google.android.gms.common.api.Api;

/** Stand-in for Play services' Auth: the entry to the Smart Lock for Passwords API. */
public final class Auth {

    public static final Api CREDENTIALS_API = new Api();
    public static final CredentialsApi CredentialsApi = new CredentialsApi();
}
