package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for Play services' ActivityRecognitionClient. Transition subscriptions are kept per
 * PendingIntent; there is no recognizer here, so whatever plays one (a test, a simulator) hands
 * events to deliver(), which sends them to each PendingIntent that asked for them.
 */
public class ActivityRecognitionClient {

    private static final Map<PendingIntent, ActivityTransitionRequest> subscriptions =
            Collections.synchronizedMap(new LinkedHashMap<>());

    ActivityRecognitionClient() {
    }

    public Task<Void> requestActivityTransitionUpdates(ActivityTransitionRequest request, PendingIntent pendingIntent) {
        subscriptions.put(pendingIntent, request);
        return Tasks.forResult(null);
    }

    public Task<Void> removeActivityTransitionUpdates(PendingIntent pendingIntent) {
        subscriptions.remove(pendingIntent);
        return Tasks.forResult(null);
    }

    /** Sends a detected transition, as an ActivityTransitionResult extra, to its subscribers. */
    public static void deliver(Context context, ActivityTransitionEvent event) {
        Map<PendingIntent, ActivityTransitionRequest> current;
        synchronized (subscriptions) {
            current = new LinkedHashMap<>(subscriptions);
        }
        for (Map.Entry<PendingIntent, ActivityTransitionRequest> subscription : current.entrySet()) {
            if (subscription.getValue().wants(event)) {
                Intent fillIn = new Intent().putExtra(ActivityTransitionResult.EXTRA,
                        new ActivityTransitionResult(Collections.singletonList(event)));
                try {
                    subscription.getKey().send(context, 0, fillIn);
                } catch (PendingIntent.CanceledException e) {
                    subscriptions.remove(subscription.getKey()); // the subscriber is gone
                }
            }
        }
    }
}
