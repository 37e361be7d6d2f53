package com.google.android.gms.auth.api.credentials;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

/**
 * Stand-in for Play services' CredentialsApi (Smart Lock for Passwords). The most recently saved
 * credential is kept in the app's preferences, so a new device (as each Robolectric test is) has
 * none. A request finds none (SIGN_IN_REQUIRED, no resolution) or asks the user to pick it
 * (RESOLUTION_REQUIRED): the resolution starts CredentialPickerActivity, which returns it under
 * Credential.EXTRA_KEY.
 */
public final class CredentialsApi {

    private static final int SIGN_IN_REQUIRED = 4;
    private static final int RESOLUTION_REQUIRED = 6;

    private static SharedPreferences store(GoogleApiClient client) {
        return client.getContext().getSharedPreferences("com.google.android.gms.auth.api.credentials", Context.MODE_PRIVATE);
    }

    public PendingResult<Status> save(GoogleApiClient client, Credential credential) {
        store(client).edit().putString("id", credential.getId()).putString("password", credential.getPassword()).apply();
        return new PendingResult<>(new Status(0, null, null));
    }

    public PendingResult<CredentialRequestResult> request(GoogleApiClient client, CredentialRequest request) {
        SharedPreferences store = store(client);
        Credential latest = null;
        if (request.isPasswordLoginSupported() && store.contains("id")) {
            latest = new Credential.Builder(store.getString("id", null)).setPassword(store.getString("password", null)).build();
        }
        if (latest == null) {
            return new PendingResult<>(new CredentialRequestResult(new Status(SIGN_IN_REQUIRED, "No saved credential", null)));
        }
        Context context = client.getContext();
        Intent picker = new Intent(context, CredentialPickerActivity.class).putExtra(Credential.EXTRA_KEY, latest);
        PendingIntent resolution = PendingIntent.getActivity(context, 0, picker,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new PendingResult<>(new CredentialRequestResult(new Status(RESOLUTION_REQUIRED, "Pick a credential", resolution)));
    }
}
