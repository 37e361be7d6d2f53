package com.google.android.gms.auth.api.credentials;

import android.app.Activity;
import android.os.Bundle;

/**
 * Stand-in for Play services' credential picker: the resolution of a credential request. It picks
 * the credential it was started with and returns it to the requester at once.
 */
public class CredentialPickerActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_OK, getIntent());
        finish();
    }
}
