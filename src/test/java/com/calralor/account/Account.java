package com.calralor.account;

import android.app.Activity;
import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.calralor.AppHost;
import com.calralor.R;

import org.robolectric.Shadows;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/** What the account tests share: the screen on top, following a started activity, a hand-made token. */
class Account {

    /** The sign-in screen the user sees: the last one added to the launcher's container. */
    static Fragment top(Activity launcher) {
        AppHost.idle();
        return ((AppCompatActivity) launcher).getSupportFragmentManager().findFragmentById(R.id.idLlFragmentContainer);
    }

    /** Waits until the app starts the given activity, passing over the other starts, and returns its intent. */
    static Intent started(Activity from, Class<?> activity) throws Exception {
        Intent[] found = new Intent[1];
        AppHost.waitFor(() -> {
            for (Intent intent; (intent = Shadows.shadowOf(from).getNextStartedActivity()) != null; )
                if (intent.getComponent() != null && intent.getComponent().getClassName().equals(activity.getName()))
                    found[0] = intent;
            return found[0] != null;
        });
        return found[0];
    }

    /** A JWT with the given exp (seconds from now), signed by nobody: the app only reads its exp. */
    static String token(long expiresInSeconds) {
        Base64.Encoder base64 = Base64.getUrlEncoder().withoutPadding();
        String claims = "{\"sub\":\"1\",\"exp\":" + (System.currentTimeMillis() / 1000 + expiresInSeconds) + "}";
        return base64.encodeToString("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + base64.encodeToString(claims.getBytes(StandardCharsets.UTF_8)) + "." + base64.encodeToString(new byte[32]);
    }
}
