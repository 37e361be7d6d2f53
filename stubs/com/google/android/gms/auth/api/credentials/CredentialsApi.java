package com.google.android.gms.auth.api.credentials;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for Play services' CredentialsApi (Smart Lock for Passwords). Saved credentials are
 * kept in memory, one per id. A request finds none (SIGN_IN_REQUIRED, no resolution) or asks the
 * user to pick one (RESOLUTION_REQUIRED): the resolution starts CredentialPickerActivity, which
 * returns the most recently saved credential under Credential.EXTRA_KEY.
 */
public final class CredentialsApi {

    private static final int SIGN_IN_REQUIRED = 4;
    private static final int RESOLUTION_REQUIRED = 6;

    private static final Map<String, Credential> saved = new LinkedHashMap<>();

    public PendingResult<Status> save(GoogleApiClient client, Credential credential) {
        synchronized (saved) {
            saved.remove(credential.getId());
            saved.put(credential.getId(), credential);
        }
        return new PendingResult<>(new Status(0, null, null));
    }

    public PendingResult<CredentialRequestResult> request(GoogleApiClient client, CredentialRequest request) {
        Credential latest = null;
        synchronized (saved) {
            if (request.isPasswordLoginSupported()) {
                for (Credential credential : saved.values()) {
                    latest = credential;
                }
            }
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
