/*
 * Receives activity-transition results from Google Play Services on the IntentService worker
 * thread, handling one intent at a time. For each transition event it turns the activity type and
 * the enter or exit type into localized strings and writes them to the app log. It then sends a
 * local "activity_intent" broadcast only when the user enters a vehicle or bicycle activity.
 */
package com.calralor.service;

import android.app.IntentService;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.location.ActivityTransition;
import com.google.android.gms.location.ActivityTransitionEvent;
import com.google.android.gms.location.ActivityTransitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.calralor.AppConstant;
import com.calralor.R;
import com.calralor.utility.Utils;

public class DetectedActivitiesIntentService extends IntentService {

    /**
     * Used both as the worker thread's name and as the log tag.
     */
    protected static final String TAG = DetectedActivitiesIntentService.class.getSimpleName();

    /**
     * This constructor is required, and calls the super IntentService(String)
     * constructor with the name for a worker thread.
     */
    public DetectedActivitiesIntentService() {
        // Use the TAG to name the worker thread.
        super(TAG);
    }

    @Override
    public void onCreate() {
        super.onCreate();

    }

    /**
     * Called when a new activity detection update is available.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents that carry no transition result are dropped without logging.
        if(ActivityTransitionResult.hasResult(intent)){
            ActivityTransitionResult result = ActivityTransitionResult.extractResult(intent);
            for(ActivityTransitionEvent event: result.getTransitionEvents()) {
                // Activity types not listed in this switch leave the string empty, so the log line
                // shows an empty type.
                String activityType = "";
                switch (event.getActivityType()) {
                    case DetectedActivity.IN_VEHICLE: {
                        activityType = getApplicationContext().getString(R.string.activity_in_vehicle);
                        break;
                    }
                    case DetectedActivity.ON_BICYCLE: {
                        activityType = getApplicationContext().getString(R.string.activity_on_bicycle);
                        break;
                    }
                    case DetectedActivity.ON_FOOT: {
                        activityType = getApplicationContext().getString(R.string.activity_on_foot);
                        break;
                    }
                    case DetectedActivity.WALKING: {
                        activityType = getApplicationContext().getString(R.string.activity_walking);
                        break;
                    }
                    case DetectedActivity.RUNNING:{
                        activityType = getApplicationContext().getString(R.string.activity_running);
                        break;
                    }
                    case DetectedActivity.STILL: {
                        activityType = getApplicationContext().getString(R.string.activity_still);
                        break;
                    }
                }

                // Any transition type other than ENTER or EXIT likewise stays empty.
                String transitionType = "";
                switch (event.getTransitionType()) {
                    case ActivityTransition.ACTIVITY_TRANSITION_ENTER: {
                        transitionType = getApplicationContext().getString(R.string.enter);
                        break;
                    }
                    case ActivityTransition.ACTIVITY_TRANSITION_EXIT: {
                        transitionType = getApplicationContext().getString(R.string.exit);
                        break;
                    }
                }

                 Utils.appendLog(getApplicationContext(),TAG, "Detected activity: type => " + activityType+",transition type => " + transitionType,
                         AppConstant.COLOR_BLUE);
                // Every event reaches broadcastActivity, which decides on its own whether to
                // broadcast.
                broadcastActivity(event);
            }
        }
    }

    private void broadcastActivity(ActivityTransitionEvent event) {
        // Both conditions must hold. For example, ENTER with IN_VEHICLE broadcasts, while EXIT
        // with IN_VEHICLE or ENTER with WALKING does not.
        if ((event.getActivityType()==DetectedActivity.IN_VEHICLE || event.getActivityType() == DetectedActivity.ON_BICYCLE)
                && event.getTransitionType()==ActivityTransition.ACTIVITY_TRANSITION_ENTER) {
            // The intent carries no extras, so receivers learn only that such an entry happened,
            // not which activity it was.
            Intent intent = new Intent("activity_intent");
            // LocalBroadcastManager delivers only to receivers registered within this app's
            // process.
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }
    }



}
